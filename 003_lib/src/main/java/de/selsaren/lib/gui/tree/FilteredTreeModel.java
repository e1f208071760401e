package de.selsaren.lib.gui.tree;

import de.selsaren.lib.gui.AdapterTreeModel;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.tree.TreeAdapter;
import de.selsaren.lib.tree.TreeUtil;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Wraps another TreeModel, shows it through a filtered adapter, and rebuilds its node map on every
 * change of the wrapped model. With doSaveSelection on, the selection (and optionally the
 * expansion) is kept as node objects across rebuilds, because filtering shifts row numbers.
 */
public class FilteredTreeModel extends AdapterTreeModel implements TreeModelFilterListener, TreeModelListener {
	private static final QFLogger logger = new QFLogger(FilteredTreeModel.class.getName());

	/**
	 * The active {@link AbstractTreeModelFilter}
	 */
	protected AbstractTreeModelFilter filter;

	/**
	 * The current lead selection node (or <code>null</code> if none)
	 */
	private Object leadSelectionNode;

	/**
	 * All this selected nodes
	 */
	private ArrayList<Object> allSelectedNodes;

	/**
	 * All the expanded nodes
	 */
	private ArrayList<Object> allExpandedNodes;
	/**
	 * Set to true of a selection was saved using
	 * {@link FilteredTreeModel#saveSelection()}
	 */
	private boolean selectionSaved;

	/**
	 * The traversal to use with this object
	 */
	private AbstractTreeFilterTraversal filterTraversal;

	/**
	 * The tree to act on
	 */
	private JTree tree;

	/**
	 * <code>true</code> if selection and additional relevant parameters should be
	 * saved
	 */
	private boolean doSaveSelection = false;

	/**
	 * New instance; constructor of this {@link FilteredTreeModel}
	 *
	 * @param model   The {@link TreeModel} this {@link FilteredTreeModel} wraps
	 * @param adapter The {@link TreeAdapter} to use
	 * @param filter  The {@link AbstractTreeModelFilter} to use
	 */
	public FilteredTreeModel(TreeModel model, TreeAdapter adapter, AbstractTreeModelFilter filter) {
		/*
		 * Initialize super class with the retrieved filtered adapter and root node
		 */
		super(FilteredTreeContextFactory.createFilteredTreeModelAdapter(model, adapter, filter), model.getRoot());
		if (logger.level >= 7) {
			logger.lvlBuild(7, "FilteredTreeModel(TreeModel,TreeAdapter,AbstractTreeModelFilter)", 133)
					.addDetail("model", model).addDetail("adapter", adapter).addDetail("filter", filter).log();
		}
		/*
		 * Initialize all maps/vectors used in this model
		 */
		this.allSelectedNodes = new ArrayList<Object>();
		// Both lists hold node objects, not paths or rows, so they stay meaningful when filtering
		// renumbers rows.
		this.allExpandedNodes = new ArrayList<Object>();

		if (logger.level >= 7) {
			logger.lvlBuild(7, "FilteredTreeModel(TreeModel,TreeAdapter,AbstractTreeModelFilter)", 136)
					.addDetail("model", model).addDetail("adapter", adapter).addDetail("filter", filter).log();
		}

		// Wrapping another FilteredTreeModel still proceeds, but it is logged as a warning at
		// level 5.
		if (model instanceof FilteredTreeModel && logger.level >= 5) {
			logger.lvlBuild(5, "FilteredTreeModel(TreeModel,TreeAdapter,AbstractTreeModelFilter)", 139)
					.add("Nested filtering is probably a bug - ").add(model).log();
		}

		this.filter = filter;

		/*
		 * Add this as filter listener iff the specified filter is not null
		 */
		if (this.filter != null) {
			// filterTraversal stays null when filter is null. initialize, buildMap and cleanup all
			// need it, so they need a filter given here.
			this.filter.addTreeModelFilterListener(this);

			/*
			 * Initialize the traversal iff the filter is not null using the factory
			 */
			this.filterTraversal = FilteredTreeContextFactory.createFilterTraversal(this, filter);
		}

		// Any insert, removal, change or structure change in the wrapped model rebuilds the map
		// through invalidateMap. cleanup removes this listener through the adapter's model.
		model.addTreeModelListener(this);
	}

	/**
	 * @param f the {@link AbstractTreeModelFilter} to use with this
	 *          {@link FilteredTreeModel}
	 */
	public void setFilter(AbstractTreeModelFilter f) {
		// The adapter and the traversal were created for the constructor's filter type and are not
		// replaced here.
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setFilter(AbstractTreeModelFilter)", 166).addDetail("filter", f).log();
		}
		if (this.filter != null) {
			this.filter.removeTreeModelFilterListener(this);
		}

		// The selection is taken while the old filter still applies. The no-argument save skips
		// expansion state.
		saveSelection();
		this.filter = f;
		if (this.filter != null) {
			this.filter.addTreeModelFilterListener(this);
		}

		invalidateMap();

		// validateMap rebuilds the map before restoring, and restoring needs the rebuilt map. The
		// final validateMap rebuilds once more.
		if (isDoSaveSelection()) {
			validateMap();
			restoreSavedSelection();
		}

		validateMap();
	}

	/*
	 * ---------------------
	 * ----------------------
	 * -------------------------------------- FILTER ACTIONS -------------------------------------
	 * ---------------------
	 * ----------------------
	 */

	@Override
	public void filterChanged(TreeModelFilterEvent e) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "filterChanged(TreeModelFilterEvent)", 196).addDetail("event", e).log();
		}
	}

	/**
	 * Performs cleanups to unreference in this object referenced objects
	 */
	public void cleanup() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "cleanup()", 211).log();
		}
		/*
		 * Cleanup the filter instance (if specified)
		 */
		if (this.filter != null) {
			this.filter.removeTreeModelFilterListener(this);
			this.filter = null;
		}

		// This path also clears the tree's selection, so tree must be set whenever doSaveSelection
		// is true.
		if (isDoSaveSelection()) {
			this.leadSelectionNode = null;
			this.allSelectedNodes.clear();
			this.tree.clearSelection();

			this.allExpandedNodes.clear();
		}

		// The listener removal and both cleanups go through getFilteredTreeAdapter, so adapter is
		// nulled only after them.
		getFilteredTreeAdapter().getModel().removeTreeModelListener(this);

		/*
		 * Cleanup the FilteredTreeModelAdapter
		 */
		getFilteredTreeAdapter().cleanup();

		/*
		 * Cleanup traversal
		 */
		getFilterTraversal().cleanup();

		this.adapter = null;
		this.tree = null;
	}

	/**
	 * Use the filter traversal to build the nodes map
	 */
	public void initialize() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "initialize()", 240).log();
		}
		// This needs a traversal, which exists only when a filter was passed to the constructor.
		this.filterTraversal.initialize();
	}

	/**
	 * @return the filtered tree adapter (for easier comprehension)
	 */
	public FilteredTreeModelAdapter getFilteredTreeAdapter() {
		return ((FilteredTreeModelAdapter) getAdapter());
	}

	/*
	 * ---------------------
	 * ----------------------
	 * -------------------------------------- FILTER ACTIONS -------------------------------------
	 * ---------------------
	 * ----------------------
	 */

	/*
	 * ---------------------
	 * ----------------------
	 * -------------------------------------- SELECTION WRAPPING -------------------------------------
	 * ---------------------
	 * ----------------------
	 */

	/**
	 * Saves the current selection to {@link FilteredTreeModel#allSelectedNodes}
	 * and the lead selection node to
	 * {@link FilteredTreeModel#leadSelectionNode}. When the last
	 * {@link AbstractTreeModelFilter} is reset from refreshment, the selected nodes
	 * can be restored using this virtual selection and filters can be easily
	 * applied without influencing the current selection of a {@link JTree}.
	 */
	private void saveSelection() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "saveSelection()", 258).log();
		}
		saveSelection(false);
	}

	/**
	 * @param withExpansion also saves expansion state
	 */
	private void saveSelection(boolean withExpansion) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "saveSelection(boolean)", 268).addDetail("withExpansion", withExpansion)
					.log();
		}
		// A saved selection is never overwritten. Only restoreSavedSelection clears the flag, so
		// repeated saves keep the first saved state.
		if (this.selectionSaved) {
			return;
		}

		// Nothing is saved for an empty selection. The flag then stays false and the next restore
		// does nothing.
		if (!isDoSaveSelection() || this.tree.isSelectionEmpty()) {
			return;
		}

		if (logger.level >= 9) {
			logger.lvlBuild(9, "saveSelection(boolean)", 275).add("Save selection").log();
		}

		/*
		 * set the new lead selection node
		 */
		this.leadSelectionNode = getTree().getLastSelectedPathComponent();
		this.allSelectedNodes.clear();
		/*
		 * Iterate over all rows and save all object references of selected rows. The
		 * lead selection is saved in any case.
		 */
		for (TreePath tp : getTree().getSelectionPaths()) {
			// The lead node is stored again here, so the restore visits it twice.
			this.allSelectedNodes.add(tp.getLastPathComponent());
		}

		if (withExpansion) {
			this.allExpandedNodes.clear();
			// Rows are walked from the bottom up. Collapsing row i renumbers only the rows below
			// it, so the indices still to be visited stay valid.
			for (int i = getTree().getRowCount() - 1; i >= 0; i--) {
				// Inserting at index 0 while walking upward keeps the list in top-to-bottom row
				// order. For example, expanded rows 5, 2 and 0 are stored as the nodes of rows 0,
				// 2 and 5.
				if (getTree().isExpanded(i)) {
					/*
					 * If the adapter in this filtered tree model is a filtered tree adapter, the
					 * filter is active and the node was not found in the current model - jump
					 * iteration
					 */
					if (getAdapter() instanceof FilteredTreeModelAdapter && this.filter.isActive()
							&& !getFilteredTreeAdapter().containsNode(getTree().getPathForRow(i).getLastPathComponent())) {
						// Under an active filter, expanded rows whose node the filtered adapter
						// does not contain are not saved.
						continue;
					}
					/*
					 * save expanded nodes
					 */
					this.allExpandedNodes.add(0, getTree().getPathForRow(i).getLastPathComponent());
				}
				/*
				 * collapse rows
				 */
				if (i != 0) {
					// Every row except row 0 is collapsed, so the rebuilt tree starts folded and
					// the restore re-expands only the saved nodes.
					getTree().collapseRow(i);
				}
			}
		}
		/*
		 * The selection is now saved
		 */
		this.selectionSaved = true;

		// The tree's own selection is dropped. restoreSavedSelection rebuilds it from the saved
		// nodes.
		this.tree.clearSelection();
	}

	/**
	 * Restores a previously saved selection using
	 * {@link FilteredTreeModel#saveSelection()} at the end of this operation the
	 * {@link FilteredTreeModel#selectionSaved} flag is reset
	 */
	private void restoreSavedSelection() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "restoreSavedSelection()", 320).log();
		}
		restoreSavedSelection(false);
	}

	/**
	 * @param withExpansion also restores expansion state
	 */
	private void restoreSavedSelection(boolean withExpansion) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "restoreSavedSelection(boolean)", 331)
					.addDetail("withExpansion", withExpansion).log();
		}
		// This does nothing unless a save happened. selectionSaved is cleared only at the end of a
		// restore that gets past this check.
		if (!isDoSaveSelection() || !this.selectionSaved) {
			return;
		}

		if (logger.level >= 9) {
			logger.lvlBuild(9, "restoreSavedSelection(boolean)", 334).add("Restore selection").log();
		}

		// Parents precede their children in the list, so a parent is expanded before its child's
		// row is looked up.
		if (this.allExpandedNodes != null && withExpansion) {
			/*
			 * Restore expanded nodes in the order of their former rows
			 */
			for (Object o : this.allExpandedNodes) {
				/*
				 * Create the tree path to the object from the obtained object array
				 */
				Object[] path = TreeUtil.getPath(getFilteredTreeAdapter(), o);
				/*
				 * If the path is invalid, jump iteration
				 */
				if (path == null) {
					// Nodes that cannot be reached through the filtered adapter are skipped.
					continue;
				}
				TreePath tp = new TreePath(path);

				int row = getTree().getRowForPath(tp);
				/*
				 * If the filter is not active or, if it is active and the filteres tree adapter
				 * contains the object reference - the found path for the object is not null -
				 * and the node was not previously expanded - expand it
				 */
				if (row > -1 && (!this.filter.isActive() || getFilteredTreeAdapter().containsNode(o))
						&& !getTree().isExpanded(row)) {
					// makeVisible expands the ancestors, and expandPath expands the node itself.
					getTree().makeVisible(tp);
					getTree().expandPath(tp);
				}
			}
		}

		/*
		 * Restore selection if the lead selected node is set
		 */
		if (this.leadSelectionNode != null) {
			// The lead node is selected first, with setOrAdd true, which starts a new selection.
			this.tree.clearSelection();
			/*
			 * select the lead selection node needing to reset (first selection creates a
			 * new selection set) (if the node is there for the active filter)
			 */
			boolean allocated = selectPathOfNode(this.leadSelectionNode, true);

			// After a call that returned true the next node is added. After a call that returned
			// false the next node starts a new selection. For example, results true then false
			// make the third call clear the selection and select its node.
			for (Object o : this.allSelectedNodes) {
				/*
				 * Select the remaining saved nodes; whether a node is added to or replaces
				 * the selection depends on the result of the previous call
				 */
				allocated = selectPathOfNode(o, !allocated);
			}
		}
		/*
		 * The selection has now been restored
		 */
		this.selectionSaved = false;
	}

	/**
	 * @param o      a node
	 * @param setOrAdd the managed node will be set into the trees selection when
	 *                 this is <code>true</code>, or added to the selection when
	 *                 this is <code>false</code>
	 *
	 * @return <code>true</code> when a selection was performed
	 */
	public boolean selectPathOfNode(Object o, boolean setOrAdd) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "selectPathOfNode(Object,boolean)", 387).addDetail("node", o)
					.addDetail("setOrAdd", setOrAdd).log();
		}
		/*
		 * If there was a lead selection, check wether to have to filter out this
		 * selection
		 */
		boolean leadContained = true;

		// Under an active filter the check uses the saved lead node. If the filtered adapter does
		// not contain it, the call returns false and leaves the selection untouched.
		if (this.filter.isActive()) {
			leadContained = getFilteredTreeAdapter().containsNode(this.leadSelectionNode);
		}

		if (!leadContained) {
			return false;
		}

		Object[] path = TreeUtil.getPath(getFilteredTreeAdapter(), o);
		// A null path means the node cannot be reached through the filtered adapter.
		if (path == null) {
			return false;
		}
		TreePath tp = new TreePath(path);
		int row = this.tree.getRowForPath(tp);
		this.tree.makeVisible(tp);
		if (row > -1) {
			/*
			 * row will be greater than -1 iff the based on the selected row generated tree
			 * path exists
			 */

			if (setOrAdd) {
				if (logger.level >= 9) {
					logger.lvlBuild(9, "selectPathOfNode(Object,boolean)", 410)
							.add("Start new selection").log();
				}
				this.tree.clearSelection();
				if (getTree().getRowCount() > row) {
					this.tree.setSelectionRow(row);
					this.tree.scrollRowToVisible(row);
				}
			} else {
				if (getTree().getRowCount() > row) {
					if (logger.level >= 9) {
						logger.lvlBuild(9, "selectPathOfNode(Object,boolean)", 418)
								.add("Add to selection").log();
					}
					this.tree.addSelectionRow(row);
				}
			}
		}

		return true;
	}

	/**
	 * Scrolls the specified path to visible
	 * 
	 * @param path     The path to scroll to
	 * @param doSelect If the specified path should be reselected (not only set to
	 *                 visible but also selected)
	 */
	public void scrollPathToVisible(TreePath path, boolean doSelect) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "scrollPathToVisible(TreePath,boolean)", 434).addDetail("path", path)
					.addDetail("doSelect", doSelect).log();
		}

		// A null path is ignored, even when doSelect is true.
		if (path == null) {
			return;
		}

		if (doSelect) {
			this.tree.setSelectionPath(path);
		}

		int row = this.tree.getRowForPath(path);
		/*
		 * Iff an rown belonging to the provided path is found
		 */
		if (row > -1) {
			/*
			 * If the tree shows more than 4 visible rows, scroll to the path three rows
			 * above the specified one to show some context around it
			 */
			if (this.tree.getVisibleRowCount() > 4) {
				// Scrolling targets the path three rows higher so that rows above stay in view.
				// For example, target row 10 in a tree with visibleRowCount 8 scrolls to the path
				// of row 7.
				row -= 3;
				path = this.tree.getPathForRow(row);
			}

			/*
			 * Make sure the node is visible by modifying the expansion state of the trees
			 * current state accordingly
			 */
			this.tree.makeVisible(path);
			/*
			 * Scroll path to visible
			 */
			this.tree.scrollPathToVisible(path);
		}
	}

	/*
	 * ---------------------
	 * ----------------------
	 * -------------------------------------- SELECTION WRAPPING -------------------------------------
	 * ---------------------
	 * ----------------------
	 */

	/*
	 * ---------------------
	 * ----------------------
	 * -------------------------------------- INTERNAL ACTIONS -------------------------------------
	 * ---------------------
	 * ----------------------
	 */

	/**
	 * Builds a map of visible and hidden nodes
	 */
	private void buildMap() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "buildMap()", 464).log();
		}
		this.filterTraversal.buildMap();
	}

	/**
	 * Updates this objects internal structures and restores a previously saved
	 * selection
	 */
	private void validateMap() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "validateMap()", 476).log();
		}
		// Rebuilds the map, then restores any saved selection without expansion state.
		initialize();
		restoreSavedSelection();
	}

	/**
	 * Validates this map's state and restores a previously saved state
	 */
	private void invalidateMap() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "invalidateMap()", 489).log();
		}
		// The map is built here and again in each validateMap call. The inner restore runs only
		// when saving is on and a selection was saved.
		initialize();

		if (isDoSaveSelection() && this.selectionSaved) {
			validateMap();
			restoreSavedSelection();
		}

		validateMap();
	}

	/*
	 * ---------------------
	 * ----------------------
	 * -------------------------------------- INTERNAL ACTIONS -------------------------------------
	 * ---------------------
	 * ----------------------
	 */

	@Override
	public void treeNodesChanged(TreeModelEvent arg0) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "treeNodesChanged(TreeModelEvent)", 509).addDetail("arg0", arg0).log();
		}
		// All four model events cause the same full rebuild, whatever nodes the event names.
		invalidateMap();
	}

	@Override
	public void treeNodesInserted(TreeModelEvent arg0) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "treeNodesInserted(TreeModelEvent)", 518).addDetail("arg0", arg0).log();
		}
		invalidateMap();
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent arg0) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "treeNodesRemoved(TreeModelEvent)", 527).addDetail("arg0", arg0).log();
		}
		invalidateMap();
	}

	@Override
	public void treeStructureChanged(TreeModelEvent arg0) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "treeStructureChanged(TreeModelEvent)", 536).addDetail("arg0", arg0).log();
		}
		invalidateMap();
	}

	public void maybeUpdateFilter() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "maybeUpdateFilter()", 548).log();
		}
		// Unlike setFilter, this saves and restores expansion state too, and it rebuilds through
		// buildMap instead of the traversal's initialize.
		saveSelection(true);
		buildMap();
		restoreSavedSelection(true);
	}

	/**
	 * @return {@link FilteredTreeModel#filter}
	 */
	public AbstractTreeModelFilter getFilter() {
		return this.filter;
	}

	/**
	 * @return {@link FilteredTreeModel#leadSelectionNode}
	 */
	public Object getLeadSelectionNode() {
		return this.leadSelectionNode;
	}

	/**
	 * @return {@link FilteredTreeModel#allSelectedNodes}
	 */
	public ArrayList<Object> getAllSelectedNodes() {
		return this.allSelectedNodes;
	}

	/**
	 * @return {@link FilteredTreeModel#allExpandedNodes}
	 */
	public ArrayList<Object> getAllExpandedNodes() {
		return this.allExpandedNodes;
	}

	/**
	 * @return {@link FilteredTreeModel#filterTraversal}
	 */
	public AbstractTreeFilterTraversal getFilterTraversal() {
		return this.filterTraversal;
	}

	/**
	 * @return {@link FilteredTreeModel#tree}
	 */
	public JTree getTree() {
		return this.tree;
	}

	/**
	 * @param tree {@link FilteredTreeModel#tree}
	 * @return this
	 */
	public FilteredTreeModel setTree(JTree tree) {
		this.tree = tree;
		return this;
	}

	/**
	 * @return {@link FilteredTreeModel#doSaveSelection}
	 */
	public boolean isDoSaveSelection() {
		if (logger.level >= 7) {
			// This logs at level 7 on every call, and save and restore call it often.
			logger.lvlBuild(7, "isDoSaveSelection()", 117).log();
		}
		return this.doSaveSelection;
	}

	/**
	 * @param doSaveSelection {@link FilteredTreeModel#doSaveSelection}
	 * @return this
	 */
	public FilteredTreeModel setDoSaveSelection(boolean doSaveSelection) {
		this.doSaveSelection = doSaveSelection;
		return this;
	}

}
