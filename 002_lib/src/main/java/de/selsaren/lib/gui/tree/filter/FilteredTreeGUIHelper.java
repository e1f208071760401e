package de.selsaren.lib.gui.tree.filter;

import de.selsaren.lib.gui.PlaceholderTextField;
import de.selsaren.lib.gui.tree.AbstractTreeModelFilter;
import de.selsaren.lib.gui.tree.FilteredTreeHelper;
import de.selsaren.lib.gui.tree.FilteredTreeModel;
import de.selsaren.lib.gui.tree.TreeModelFilter;
import de.selsaren.lib.gui.tree.hierarchyfilter.HierarchicalTreeModelAdapter;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.edit.KeyOptionEdit;
import de.selsaren.lib.tree.ReturnFromTraversalException;
import de.selsaren.lib.tree.Traversal;
import de.selsaren.lib.tree.TraversalCallback;
import de.selsaren.lib.tree.TreeAdapter;
import de.selsaren.lib.tree.TreeUtil;
import de.selsaren.lib.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import lombok.NonNull;

public class FilteredTreeGUIHelper {

	private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.tree.filter.FilteredTreeGUIHelper");

	private PlaceholderTextField filterTextField;
	private FilteredTreeHelper treeHelper;
	private IFilteredTreeTextfieldTarget filterTarget;
	private String prevFilterText = "";
	private KeyListener jumpToFilterListener = new JumpToFilterListener();
	protected boolean searchFlag = false;

	public FilteredTreeGUIHelper() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "FilteredTreeGUIHelper()", 73).log();
	}

	/**
	 * Setup the tree-model, preparing automatic filter-usage in the {@link FilteredTreeModel}.
	 *
	 * @param tree     - The tree to operate on
	 * @param adapter  - The {@link TreeAdapter} for {@code tree}
	 * @param filter   - The used filter
	 * @param renderer - An optional renderer for the tree nodes
	 */
	public void prepare(final JTree tree, final TreeAdapter adapter, final AbstractTreeModelFilter filter,
			@Nullable final TreeCellRenderer renderer) {
		if (logger.level >= 7)
			logger
					.lvlBuild(7,
							"prepare(JTree,TreeAdapter,AbstractTreeModelFilter,TreeCellRenderer)", 132)
					.addDetail("tree", tree)
					.addDetail("adapter", adapter)
					.addDetail("treeFilter", filter)
					.addDetail("renderer", renderer)
					.log();

		treeHelper = new FilteredTreeHelper(tree, adapter, filter);
		// The renderer may be null. It is handed to the helper before prepareTree runs.
		treeHelper.setTreeNodeRenderer(renderer);
		treeHelper.prepareTree();
	}

	/**
	 * Creates a panel with the filter text field above the given tree pane.
	 */
	public JPanel setupTreeWithFilterField(final IFilteredTreeTextfieldTarget filterTarget, final JComponent treePane,
			final String positionInOptions,
			final String name, final String tooltip, final boolean border, final boolean physicalKeys) {
		if (logger.level >= 7)
			logger
					.lvlBuild(7,
							"setupTreeWithFilterField(IFilteredTreeTextfieldTarget,JComponent,String,String,String,boolean,boolean)",
							156)
					.addDetail("target", filterTarget)
					.addDetail("treePane", treePane)
					.addDetail("placeholder", positionInOptions)
					.addDetail("name", name)
					.addDetail("tooltip", tooltip)
					.addDetail("withBorder", border)
					.addDetail("withShortCut", physicalKeys)
					.log();

		this.filterTarget = filterTarget;
		filterTextField = new PlaceholderTextField();
		// positionInOptions is used as the placeholder text of the field.
		filterTextField.setPlaceholder(positionInOptions);
		filterTextField.setName(name);
		filterTextField.addKeyListener(new FilterTextFieldListener());
		filterTextField.setToolTipText(tooltip);
		AbstractBorder border0;
		if (border) {
			// The outer line is drawn on top, left and right but not at the bottom. The empty
			// border adds padding inside the line.
			MatteBorder matteBorder = BorderFactory.createMatteBorder(1, 1, 0, 1, new Color(150, 150, 150));
			Border right = BorderFactory.createEmptyBorder(1, 2, 2, 0);
			border0 = new CompoundBorder(matteBorder, right);
		} else {
			// Without a frame, only a 1 px line under the field is drawn, in the field's disabled
			// text color.
			Color c = filterTextField.getDisabledTextColor();
			border0 = BorderFactory.createMatteBorder(0, 0, 1, 0, c);
		}
		filterTextField.setBorder(border0);
		JumpToTreeListener jumpToTreeListener = new JumpToTreeListener();
		filterTextField.addKeyListener(jumpToTreeListener);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(filterTextField, BorderLayout.NORTH);
		panel.add(treePane, BorderLayout.CENTER);

		if (physicalKeys) {
			// WHEN_IN_FOCUSED_WINDOW lets the shortcut focus the field from anywhere in the
			// window, not only from inside the panel.
			KeyStroke stroke = KeyOptionEdit.getKeyStrokeForResource("option.isearch");
			panel.registerKeyboardAction(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					if (logger.level >= 7)
						logger
								.lvlBuild(7,
										"setupTreeWithFilterField(IFilteredTreeTextfieldTarget,JComponent,String,String,String,boolean,boolean).ActionListener.actionPerformed(ActionEvent)",
										190)
								.addDetail("actionEvent", e)
								.log();
					filterTextField.requestFocusInWindow();
				}
			}, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		}
		return panel;
	}

	public void registerTreeListeners(final JTree filteredTree) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "registerTreeListeners(JTree)", 210)
					.addDetail("tree", filteredTree)
					.log();
		// Removing the listener before adding it keeps repeated calls from registering it twice.
		filteredTree.removeKeyListener(jumpToFilterListener);
		filteredTree.addKeyListener(jumpToFilterListener);
	}

	/**
	 * This returns null until prepare or setTreeHelper has supplied a helper.
	 */
	public TreeModelFilter getFilter() {
		if (treeHelper == null)
			return null;
		return treeHelper.getFilter();
	}

	/**
	 * Updates the tree model: applies the text of the filter field to the filter, or resets the filter.
	 */
	public void doUpdateFilter(final boolean doReset, final JTree filteredTree, final boolean expandAfterSearch) {
		if (logger.level >= 7)
			logger
					.lvlBuild(7, "doUpdateFilter(boolean,JTree,boolean)", 245)
					.addDetail("doReset", doReset)
					.addDetail("tree", filteredTree)
					.addDetail("expandAfterSearch", expandAfterSearch)
					.dumpStack();

		if (getTreeHelper() == null) {
			if (logger.level >= 9)
				logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 247)
						.add("No helper")
						.log();
			return;
		}
		// This requires the helper's filter to be a FilterTextTreeModelFilter, or the cast throws.
		// When no helper has been prepared, the method simply returns.
		FilterTextTreeModelFilter filter = (FilterTextTreeModelFilter) getTreeHelper().getFilter();
		if (filter == null) {
			if (logger.level >= 9)
				logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 252)
						.add("No filter")
						.log();
			return;
		}

		final boolean wasActive = filter.isActive();
		if (logger.level >= 9)
			logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 256)
					.add("isActive", wasActive)
					.log();
		// If a reset is asked for but no filter is active, only the field and prevFilterText are
		// cleared. The model and the tree are left untouched.
		if (doReset && !wasActive) {
			if (logger.level >= 9)
				logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 260)
						.add("No active filter to reset, so leave.")
						.log();
			filterTextField.setText("");
			prevFilterText = "";
			return;
		}
		final String txt = getFilterTextField().getText();
		if (logger.level >= 9)
			logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 267)
					.add("txt", txt)
					.add("prevFilterText", prevFilterText)
					.log();
		// An unchanged text is skipped only when it is not empty. While prevFilterText is empty,
		// the same text is applied again each time.
		if (!doReset && !Misc.emptyOrNull(prevFilterText) && prevFilterText.equals(txt)) {
			if (logger.level >= 9)
				logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 270)
						.add("No filter change, leave.")
						.log();
			return;
		}

		// This requires the tree's model to be a FilteredTreeModel.
		FilteredTreeModel filteredModel = (FilteredTreeModel) filteredTree.getModel();
		// The filter is cleared and the model refreshed before any new text is set. The new text
		// is then applied to an unfiltered model rather than on top of the previous result.
		filter.reset();
		filteredModel.maybeUpdateFilter();
		filter.fireFilterChanged();
		filteredTree.treeDidChange();
		// An empty or null text is handled like a reset, so the field and prevFilterText are
		// cleared together.
		if (doReset || Misc.emptyOrNull(txt)) {
			filterTextField.setText("");
			prevFilterText = "";
		} else {
			filter.setFilterText(txt);
			filteredModel.maybeUpdateFilter();
			filter.fireFilterChanged();
			// getRowCount() is read again on every pass, so rows that appear when row i is
			// expanded are reached later in the same loop. The result is that every node in the
			// filtered tree ends up expanded.
			if (expandAfterSearch)
				for (int i = 0; i < filteredTree.getRowCount(); ++i)
					filteredTree.expandRow(i);
			filteredTree.treeDidChange();
			prevFilterText = txt;
		}
		// After filtering, the first row is selected when rows exist and nothing is selected.
		if (filteredTree.isSelectionEmpty() && filteredTree.getRowCount() > 0)
			filteredTree.setSelectionRow(0);
		// The search flag is set and focus goes back to the field after every update that gets
		// this far, including resets of an active filter.
		setSearchFlag(true);
		getFilterTextField().requestFocusInWindow();
		if (logger.level >= 9)
			logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 309)
					.add("prevFilterText", prevFilterText)
					.log();
	}

	@NonNull
	public List<Integer> collectExpandedRowsFromHierarchicalFilter(final JTree filteredTree) {
		if (logger.level >= 7)
			logger.lvlBuild(7, "collectExpandedRowsFromHierarchicalFilter(JTree)", 324)
					.addDetail("tree", filteredTree)
					.log();
		// The result is an empty list when the model is not a FilteredTreeModel. Otherwise it is
		// an unmodifiable list of the collected rows.
		if (filteredTree.getModel() instanceof FilteredTreeModel) {
			FilteredTreeModel model = (FilteredTreeModel)filteredTree.getModel();
			ExpansionCollectorTraversal cb = new ExpansionCollectorTraversal(filteredTree);
			TreeUtil.traverse(model.getFilteredTreeAdapter(), model.getRoot(), cb);
			return Collections.unmodifiableList(cb.getExpandedRows());
		}
		return Collections.emptyList();
	}

	public void cleanup() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "cleanup()", 343).log();
		if (filterTextField != null) {
			// Every key listener on the field is removed, including any registered by other code.
			KeyListener[] keyListeners = filterTextField.getKeyListeners();
			for (int i = 0; i < keyListeners.length; i++)
				filterTextField.removeKeyListener(keyListeners[i]);
			filterTextField.resetKeyboardActions();
		}
		getTreeHelper().getTree().removeKeyListener(jumpToFilterListener);
		// The listener is dropped after it is removed from the tree, so getJumpToFilterListener
		// returns null after cleanup.
		jumpToFilterListener = null;
		getTreeHelper().cleanup();
	}

	public PlaceholderTextField getFilterTextField() {
		return filterTextField;
	}

	public FilteredTreeGUIHelper setFilterTextField(final PlaceholderTextField filterTextField) {
		this.filterTextField = filterTextField;
		return this;
	}

	public FilteredTreeHelper getTreeHelper() {
		return treeHelper;
	}

	public FilteredTreeGUIHelper setTreeHelper(final FilteredTreeHelper treeHelper) {
		this.treeHelper = treeHelper;
		return this;
	}

	public IFilteredTreeTextfieldTarget getFilterTarget() {
		return filterTarget;
	}

	public FilteredTreeGUIHelper setFilterTarget(final IFilteredTreeTextfieldTarget filterTarget) {
		this.filterTarget = filterTarget;
		return this;
	}

	public String getPrevFilterText() {
		return prevFilterText;
	}

	public KeyListener getJumpToFilterListener() {
		return jumpToFilterListener;
	}

	/**
	 * Marks whether a search was performed.
	 */
	public FilteredTreeGUIHelper setSearchFlag(final boolean searchFlag) {
		this.searchFlag = searchFlag;
		return this;
	}

	/**
	 * Tells whether a search was performed.
	 */
	public boolean isSearchFlag() {
		if (logger.level >= 7)
			logger.lvlBuild(7, "isSearchFlag()", 116).log();
		return searchFlag;
	}

	/**
	 * Traversal callback collecting the rows of all expanded tree nodes.
	 */
	protected class ExpansionCollectorTraversal implements TraversalCallback {

		@NonNull
		protected final List<Integer> expandedRows;
		protected final JTree tree;

		public ExpansionCollectorTraversal(final JTree tree) {
			this.expandedRows = new ArrayList<>();
			if (logger.level >= 7)
				logger.lvlBuild(7, "ExpansionCollectorTraversal.ExpansionCollectorTraversal(JTree)", 550)
						.addDetail("tree", tree)
						.log();
			this.tree = tree;
		}

		@Override
		public boolean nodeEntered(final Traversal traversal) throws ReturnFromTraversalException {
			if (logger.level >= 7)
				logger.lvlBuild(7, "ExpansionCollectorTraversal.nodeEntered(Traversal)", 559)
						.addDetail("traversal", traversal)
						.log();
			Object sourceNode = traversal.getNode();
			HierarchicalTreeModelAdapter ad = (HierarchicalTreeModelAdapter) traversal.getAdapter();
			FilteredTreeModel model = (FilteredTreeModel) tree.getModel();
			if (model != null && model.getTree() != null) {
				// The path is built from the traversal adapter, and its row is looked up in the
				// model's tree. Only rows that tree reports as expanded are collected.
				final Object[] array = TreeUtil.getPath(ad, sourceNode);
				final TreePath treePath = new TreePath(array);
				int rowForPath = model.getTree().getRowForPath(treePath);
				if (model.getTree().isExpanded(rowForPath)) {
					expandedRows.add(rowForPath);
				}
			}
			return true;
		}

		@Override
		public void nodeExited(final Traversal traversal) throws ReturnFromTraversalException {
			if (logger.level >= 7)
				logger.lvlBuild(7, "ExpansionCollectorTraversal.nodeExited(Traversal)", 582)
						.addDetail("traversal", traversal)
						.log();
		}

		@NonNull
		public List<Integer> getExpandedRows() {
			if (logger.level >= 7)
				logger.lvlBuild(7, "ExpansionCollectorTraversal.getExpandedRows()", 542).log();
			return expandedRows;
		}

	}

	public class JumpToFilterListener implements KeyListener {

		protected int[] selectedRows;

		public JumpToFilterListener() {
			if (logger.level >= 7)
				logger.lvlBuild(7, "JumpToFilterListener.JumpToFilterListener()", 486).log();
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "JumpToFilterListener.keyPressed(KeyEvent)", 495)
						.addDetail("e", e)
						.log();
			final int keyCode = e.getKeyCode();
			// Only Up records the selection. Other keys leave selectedRows as it was until the
			// release clears it.
			if (keyCode == KeyEvent.VK_UP && getTreeHelper().getTree() != null) {
				selectedRows = getTreeHelper().getTree().getSelectionRows();
			}
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "JumpToFilterListener.keyReleased(KeyEvent)", 507)
						.addDetail("e", e)
						.log();
			final int keyCode = e.getKeyCode();
			if (keyCode == KeyEvent.VK_UP) {
				JTree tree = getTreeHelper().getTree();
				if (tree != null && selectedRows != null && selectedRows.length > 0) {
					final int[] selectionRows = tree.getSelectionRows();
					if (selectionRows != null && selectionRows.length > 0) {
						// selectedRows is taken on key press, before the tree moves the selection.
						// Row 0 both before and after means Up was pressed on the first row, and
						// only then does focus go to the filter field.
						if (selectedRows[0] == 0 && selectionRows[0] == 0) {
							filterTextField.requestFocusInWindow();
						}
					}
				}
			}
			// This is cleared after every key release, so a stale press cannot trigger the jump on
			// a later Up.
			selectedRows = null;
		}

		@Override
		public void keyTyped(final KeyEvent e) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "JumpToFilterListener.keyTyped(KeyEvent)", 526)
						.addDetail("e", e)
						.log();
		}

	}

	private class JumpToTreeListener implements KeyListener {

		private JumpToTreeListener() {
			if (logger.level >= 7)
				logger.lvlBuild(7, "JumpToTreeListener.JumpToTreeListener()", 427).log();
		}

		private int lastPos = -1;

		@Override
		public void keyPressed(final KeyEvent e) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "JumpToTreeListener.keyPressed(KeyEvent)", 441)
						.addDetail("e", e)
						.log();
			lastPos = filterTextField.getCaretPosition();
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "JumpToTreeListener.keyReleased(KeyEvent)", 450)
						.addDetail("e", e)
						.log();
			final int currentPos = filterTextField.getCaretPosition();
			final int keyCode = e.getKeyCode();
			if (keyCode == KeyEvent.VK_RIGHT) {
				// The caret is read on press and again on release. If Right left it in place, for
				// example at the end of the text, focus moves to the tree. Any Down key always
				// moves focus there.
				if (currentPos == lastPos) {
					getTreeHelper().getTree().requestFocusInWindow();
					e.consume();
				}
			} else if (keyCode == KeyEvent.VK_DOWN) {
				getTreeHelper().getTree().requestFocusInWindow();
				e.consume();
			}
		}

		@Override
		public void keyTyped(final KeyEvent e) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "JumpToTreeListener.keyTyped(KeyEvent)", 472)
						.addDetail("e", e)
						.log();
		}

	}

	public class FilterTextFieldListener implements KeyListener {

		public FilterTextFieldListener() {
			if (logger.level >= 7)
				logger.lvlBuild(7, "FilterTextFieldListener.FilterTextFieldListener()", 366).log();
		}

		@Override
		public void keyPressed(final KeyEvent evt) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "FilterTextFieldListener.keyPressed(KeyEvent)", 371)
						.addDetail("e", evt)
						.log();
			final int keyCode = evt.getKeyCode();
			// Enter applies the filter on press. keyReleased excludes Enter so the same key does
			// not trigger a second update.
			if (keyCode == KeyEvent.VK_ENTER) {
				filterTarget.doUpdateFilter(false);
				evt.consume();
			}
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "FilterTextFieldListener.keyReleased(KeyEvent)", 381)
						.addDetail("e", e)
						.log();
			final int keyCode = e.getKeyCode();
			final int modifiers = e.getModifiers();
			// Modifier, navigation, lock and Escape keys do not change the text, so they never
			// re-filter. Ctrl+F is skipped only when the modifiers are exactly CTRL_MASK.
			if (keyCode != KeyEvent.VK_ENTER && keyCode != KeyEvent.VK_TAB && keyCode != KeyEvent.VK_SHIFT
					&& keyCode != KeyEvent.VK_CONTROL && keyCode != KeyEvent.VK_META && keyCode != KeyEvent.VK_ALT
					&& keyCode != 524 && keyCode != KeyEvent.VK_ALT_GRAPH && keyCode != KeyEvent.VK_LEFT
					&& keyCode != KeyEvent.VK_RIGHT && keyCode != KeyEvent.VK_DOWN && keyCode != KeyEvent.VK_UP
					&& keyCode != KeyEvent.VK_HOME && keyCode != KeyEvent.VK_END && keyCode != KeyEvent.VK_PAGE_DOWN
					&& keyCode != KeyEvent.VK_PAGE_UP && keyCode != 155 && keyCode != KeyEvent.VK_PAUSE
					&& keyCode != 154 && keyCode != KeyEvent.VK_NUM_LOCK && keyCode != KeyEvent.VK_CAPS_LOCK
					&& keyCode != KeyEvent.VK_ESCAPE && (keyCode != KeyEvent.VK_F || modifiers != KeyEvent.CTRL_MASK)) {
				filterTarget.doUpdateFilter(false);
			}
		}

		@Override
		public void keyTyped(final KeyEvent e) {
			if (logger.level >= 7)
				logger.lvlBuild(7, "FilterTextFieldListener.keyTyped(KeyEvent)", 415)
						.addDetail("e", e)
						.log();
		}
	}

}
