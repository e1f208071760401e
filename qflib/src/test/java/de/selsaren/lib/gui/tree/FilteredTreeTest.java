package de.selsaren.lib.gui.tree;

import static de.selsaren.lib.tree.NodeAdapter.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsaren.lib.gui.tree.filter.FilterTextTreeModelFilter;
import de.selsaren.lib.gui.tree.filter.FilteredTreeGUIHelper;
import de.selsaren.lib.gui.tree.filter.IFilteredTreeTextfieldTarget;
import de.selsaren.lib.tree.NodeAdapter;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FilteredTreeTest {

	final DefaultMutableTreeNode apple = node("apple"), carrot = node("carrot"), cabbage = node("cabbage"),
			fruit = node("fruit", apple, node("banana")), veg = node("veg", carrot, cabbage), root = node("food", fruit, veg);
	final DefaultTreeModel realModel = new DefaultTreeModel(root);
	final JTree tree = new JTree(realModel);
	final FilterTextTreeModelFilter filter = new FilterTextTreeModelFilter();
	final FilteredTreeGUIHelper helper = new FilteredTreeGUIHelper();
	final JFrame frame = new JFrame();

	/** The tree under a filter field (6 or 7 arguments) in a shown window, as a program has it. */
	JPanel show(String type, boolean sevenArguments) throws Exception {
		filter.setType(type);
		JPanel[] panel = new JPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			helper.prepare(tree, new NodeAdapter(false), filter, FilteredTreeContextFactory.createFilteredTreeCellRenderer(filter));
			expandAll();
			IFilteredTreeTextfieldTarget target = reset -> helper.doUpdateFilter(reset, tree, true);
			JScrollPane pane = new JScrollPane(tree);
			panel[0] = sevenArguments ? helper.setupTreeWithFilterField(target, pane, "Filter", "f", "", false, true)
					: helper.setupTreeWithFilterField(target, pane, "Filter", "f", "", true);
			helper.registerTreeListeners(tree);
			frame.add(panel[0]);
			frame.setSize(300, 300);
			frame.setVisible(true);
		});
		waitFor(frame::isFocused);
		return panel[0];
	}

	/** The user changes the text, then the key is released. */
	void type(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> helper.getFilterTextField().setText(text));
		key(helper.getFilterTextField(), text.isEmpty() ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_A);
	}

	void key(Component c, int code) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
		});
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> { });
		}
		assertTrue(condition.getAsBoolean());
	}

	List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int row = 0; row < tree.getRowCount(); row++) {
			rows.add("  ".repeat(tree.getPathForRow(row).getPathCount() - 1) + tree.getPathForRow(row).getLastPathComponent());
		}
		return rows;
	}

	void expandAll() {
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	/** The selected nodes, sorted. */
	List<String> selection() {
		return Arrays.stream(tree.getSelectionPaths()).map(p -> p.getLastPathComponent().toString()).sorted().toList();
	}

	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void typingFiltersTheTreeKeepsSelectionAndKeysMoveBetweenFieldAndTree() throws Exception {
		show(AbstractTreeModelFilter.FILTER_TYPE_HIERARCHY, false);
		assertEquals(7, rows().size());
		tree.setSelectionRow(5);

		type("CA");
		assertEquals(List.of("food", "  veg", "    carrot", "    cabbage"), rows());
		assertEquals(carrot, tree.getLastSelectedPathComponent());

		// changes in the real model show in the filtered view, the selection stays: an inserted node
		// the filter accepts, a renamed one it no longer accepts
		SwingUtilities.invokeAndWait(() -> {
			realModel.insertNodeInto(node("cauliflower"), veg, 2);
			realModel.valueForPathChanged(new TreePath(cabbage.getPath()), "kale");
		});
		assertEquals(List.of("food", "  veg", "    carrot", "    cauliflower"), rows());
		assertEquals(carrot, tree.getLastSelectedPathComponent());

		// cleared: the whole tree again, with the selection and the expansion that the filtered view had
		type("");
		assertEquals(List.of("food", "  fruit", "  veg", "    carrot", "    kale", "    cauliflower"), rows());
		assertEquals(carrot, tree.getLastSelectedPathComponent());

		// without filter text as well: an inserted node shows, a removed one goes
		SwingUtilities.invokeAndWait(() -> {
			realModel.insertNodeInto(node("cress"), veg, 0);
			realModel.removeNodeFromParent(cabbage);
		});
		assertEquals(List.of("food", "  fruit", "  veg", "    cress", "    carrot", "    cauliflower"), rows());
		assertEquals(carrot, tree.getLastSelectedPathComponent());

		type("nothing");
		assertEquals(List.of("food"), rows());

		// Down jumps to the tree, Up on row 0 back to the field
		key(helper.getFilterTextField(), KeyEvent.VK_DOWN);
		waitFor(tree::isFocusOwner);
		key(tree, KeyEvent.VK_UP);
		waitFor(helper.getFilterTextField()::isFocusOwner);

		// the window goes first: a cleaned-up model paints nothing
		SwingUtilities.invokeAndWait(() -> {
			frame.dispose();
			helper.cleanup();
		});
		assertEquals(0, filter.getListeners().size());
	}

	@Test
	void aNewFilterTextOverAFilteredViewShowsItsHits() throws Exception {
		filter.setType(AbstractTreeModelFilter.FILTER_TYPE_HIERARCHY);
		SwingUtilities.invokeAndWait(() -> {
			helper.prepare(tree, new NodeAdapter(false), filter, null);
			FilteredTreeModel model = (FilteredTreeModel) tree.getModel();
			filter.setFilterText("carrot");
			model.maybeUpdateFilter();
			filter.setFilterText("an");
			model.maybeUpdateFilter();
			expandAll();
		});
		assertEquals(List.of("food", "  fruit", "    banana"), rows());
		// apple is not shown: no siblings
		FilteredTreeModelAdapter adapter = ((FilteredTreeModel) tree.getModel()).getFilteredTreeAdapter();
		assertNull(adapter.getPreviousSibling(apple));
		assertNull(adapter.getNextSibling(apple));

		// a traversal cleaned up and given its model again builds anew
		SwingUtilities.invokeAndWait(() -> {
			FilteredTreeModel model = (FilteredTreeModel) tree.getModel();
			model.getFilterTraversal().cleanup();
			model.getFilterTraversal().setFilteredModel(model);
			filter.reset();
			model.setFilter(filter);
		});
		assertEquals(List.of("food", "  fruit", "  veg"), rows());
	}

	@Test
	void aRebuildSelectsTheShownNodesOfTheSelection() throws Exception {
		filter.setType(AbstractTreeModelFilter.FILTER_TYPE_HIERARCHY);
		List<List<String>> selected = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			helper.prepare(tree, new NodeAdapter(false), filter, null);
			FilteredTreeModel model = (FilteredTreeModel) tree.getModel();
			// carrot (the lead) and apple, under parents that the rebuild collapses
			expandAll();
			tree.setSelectionRows(new int[] { 5, 2 });
			model.setFilter(filter);
			selected.add(selection());
			// apple (the lead), carrot, banana and cabbage; "ca" hides apple and banana
			expandAll();
			tree.setSelectionRows(new int[] { 2, 5, 3, 6 });
			filter.setFilterText("ca");
			model.maybeUpdateFilter();
			selected.add(selection());
			// without a filter: the selection stays through the change, an edit and a change of the real model
			model.setFilter(null);
			model.valueForPathChanged(new TreePath(new Object[] { root, veg }), "veg");
			realModel.insertNodeInto(node("leek"), veg, 0);
			selected.add(selection());
		});
		assertEquals(List.of(List.of("apple", "carrot"), List.of("cabbage", "carrot"), List.of("cabbage", "carrot")), selected);
	}

	@Test
	void flatFilterListsTheHitsUnderTheSevenArgumentField() throws Exception {
		JPanel panel = show(AbstractTreeModelFilter.FILTER_TYPE_FLAT, true);
		// the search shortcut from the library's resources
		assertNotNull(panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK)));

		type("a");
		assertEquals(List.of("food", "  apple", "  banana", "  carrot", "  cabbage"), rows());
		// changes in the real model show in the list: an inserted node, a removed one, one renamed
		// out of the filter
		SwingUtilities.invokeAndWait(() -> {
			realModel.insertNodeInto(node("pear"), fruit, 2);
			realModel.removeNodeFromParent(apple);
			realModel.valueForPathChanged(new TreePath(carrot.getPath()), "leek");
		});
		assertEquals(List.of("food", "  banana", "  pear", "  cabbage"), rows());
		type("veg");
		assertEquals(List.of("food", "  veg"), rows());
		type("");
		assertEquals(List.of("food", "  fruit", "  veg"), rows());
		// and without filter text: a node inserted under the root shows
		SwingUtilities.invokeAndWait(() -> realModel.insertNodeInto(node("nuts"), root, 2));
		assertEquals(List.of("food", "  fruit", "  veg", "  nuts"), rows());
	}
}
