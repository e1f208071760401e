package de.selsaren.lib.gui.tree;

import static de.selsaren.lib.tree.NodeAdapter.node;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selsaren.lib.gui.tree.filter.FilterTextTreeModelFilter;
import de.selsaren.lib.tree.NodeAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;

class FilteredTreeTest {

	final DefaultMutableTreeNode apple = node("apple"), carrot = node("carrot"),
			root = node("food", node("fruit", apple, node("banana")), node("veg", carrot, node("cabbage")));
	final DefaultTreeModel realModel = new DefaultTreeModel(root);
	final JTree tree = new JTree(realModel);
	final FilterTextTreeModelFilter filter = new FilterTextTreeModelFilter();
	FilteredTreeHelper helper;

	void prepare(String type) {
		filter.setType(type);
		helper = new FilteredTreeHelper(tree, new NodeAdapter(false), filter);
		helper.prepareTree();
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	void apply(String text) {
		FilteredTreeModel model = helper.getFilteredModel();
		filter.reset();
		model.maybeUpdateFilter();
		if (text != null) {
			filter.setFilterText(text);
			model.maybeUpdateFilter();
		}
		filter.fireFilterChanged();
	}

	List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int row = 0; row < tree.getRowCount(); row++) {
			rows.add("  ".repeat(tree.getPathForRow(row).getPathCount() - 1) + tree.getPathForRow(row).getLastPathComponent());
		}
		return rows;
	}

	@Test
	void filterTextHidesLeavesKeepsAncestorsAndSelection() {
		prepare(AbstractTreeModelFilter.FILTER_TYPE_HIERARCHY);
		List<String> all = rows();
		assertEquals(7, all.size());
		tree.setSelectionRow(5);

		apply("CA");
		assertEquals(List.of("food", "  veg", "    carrot", "    cabbage"), rows());
		assertEquals(carrot, tree.getLastSelectedPathComponent());

		// a change in the real model keeps the filtered view
		realModel.nodeChanged(apple);
		assertEquals(List.of("food", "  veg", "    carrot", "    cabbage"), rows());

		// the whole tree again, with the selection and the expansion that the filtered view had
		apply(null);
		assertEquals(List.of("food", "  fruit", "  veg", "    carrot", "    cabbage"), rows());
		assertEquals(carrot, tree.getLastSelectedPathComponent());

		apply("nothing");
		assertEquals(List.of("food"), rows());

		helper.cleanup();
		assertEquals(0, filter.getListeners().size());
	}

	@Test
	void flatFilterListsTheHits() {
		prepare(AbstractTreeModelFilter.FILTER_TYPE_FLAT);
		apply("a");
		assertEquals(List.of("food", "  apple", "  banana", "  carrot", "  cabbage"), rows());
		apply("veg");
		assertEquals(List.of("food", "  veg"), rows());
		apply(null);
		assertEquals(List.of("food", "  fruit", "  veg"), rows());
	}
}
