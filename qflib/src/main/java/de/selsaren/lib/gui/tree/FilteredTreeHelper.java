package de.selsaren.lib.gui.tree;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.tree.TreeAdapter;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Wires a JTree to a FilteredTreeModel built on the tree's current model. Call prepareTree to
 * install the model and cleanup to detach it.
 */
public class FilteredTreeHelper implements TreeModelFilterListener {
	private static final QFLogger logger = new QFLogger(FilteredTreeHelper.class.getName());
	/**
	 * The tree to act on
	 */
	private JTree tree;

	/**
	 * A {@link FilteredTreeModel} instance
	 */
	private FilteredTreeModel filteredModel;

	/**
	 * The active {@link TreeModelFilter}
	 */
	private TreeModelFilter filter;

	/**
	 * The active custom {@link TreeCellRenderer}
	 */
	private TreeCellRenderer treeNodeRenderer;

	/**
	 * New instance; constructor
	 * 
	 * @param tree    The {@link JTree} that will be rendered correctly when using
	 *                this object
	 * @param adapter The {@link TreeAdapter} to use
	 *
	 * @param filter  The filter to use
	 */
	public FilteredTreeHelper(JTree tree, TreeAdapter adapter, AbstractTreeModelFilter filter) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "FilteredTreeHelper(JTree,TreeAdapter,AbstractTreeModelFilter)", 111)
					.addDetail("tree", tree).addDetail("adapter", adapter).addDetail("filter", filter).log();
		}

		// The tree is stored before saveSelection(true) below, which hands it to the model.
		this.tree = tree;

		/*
		 * Create the filtered variant of the tree helper's model which uses the
		 * TreeAdapter used to initialize this tree helper and the provided filter
		 */
		this.filteredModel = new FilteredTreeModel(tree.getModel(), adapter, filter);

		/*
		 * Save the filter for later reference
		 */
		this.filter = filter;
		if (this.filter != null) {
			/*
			 * Register this tree helper as filter change listener if a filter was
			 * specified
			 */
			this.filter.removeTreeModelFilterListener(this);
			// Removing first keeps this helper registered at most once, since the listener Vector
			// accepts duplicates. prepareTree repeats the same pair.
			this.filter.addTreeModelFilterListener(this);
		}

		// Saving the selection is on by default for the helper's model.
		saveSelection(true);
	}

	/**
	 * Enables or disables saving of the selection and additional parameters in the
	 * {@link FilteredTreeModel}, handing it this object's tree when enabling
	 *
	 * @param save The {@link FilteredTreeModel} will save the current selection
	 *             and additional parameters if this is set <code>true</code>
	 */
	public void saveSelection(boolean save) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "saveSelection(boolean)", 144).addDetail("save", save).log();
		}
		if (save) {
			// The model uses its tree whenever saving is enabled, so the tree is set first, and
			// saving is not enabled while either reference is null.
			if (this.filteredModel != null && this.tree != null) {
				this.filteredModel.setTree(this.tree);
				this.filteredModel.setDoSaveSelection(true);
			}
		} else if (this.filteredModel != null) {
			// The model keeps its tree reference when saving is turned off.
			this.filteredModel.setDoSaveSelection(false);
		}
	}

	/**
	 * Initializes the filtered tree model and sets it on the tree. If a filter was
	 * set this helper is registered as its listener again
	 *
	 * Additionally a custom tree node renderer will be set on the tree (if one was
	 * set)
	 */
	public void prepareTree() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "prepareTree()", 167).log();
		}
		// Full-model mode lasts only while the model is installed and initialized. The finally
		// block turns it off even when setModel or initialize throws.
		try {
			/*
			 * Make use of full model adapter to correctly save selection and expansion
			 * states (if they are filtered out)
			 */
			this.filteredModel.getFilteredTreeAdapter().setUseFullModel(true);

			/*
			 * Set the model of the tree to the create filtered model and initialize it
			 */
			this.tree.setModel(this.filteredModel);
			// Initialization runs while the adapter is still in full-model mode.
			this.filteredModel.initialize();

			// A null renderer leaves the tree's renderer unchanged. None is set unless
			// setTreeNodeRenderer was called.
			if (getTreeNodeRenderer() != null) {
				this.tree.setCellRenderer(getTreeNodeRenderer());
			}
		} finally {
			/*
			 * Reset the filtered tree adapter to operate on the filtered model by default
			 */
			this.filteredModel.getFilteredTreeAdapter().setUseFullModel(false);
		}

		if (this.filter != null) {
			this.filter.removeTreeModelFilterListener(this);
			/*
			 * If a filter was specified, register this helper as its listener again
			 */
			this.filter.addTreeModelFilterListener(this);
		}

	}

	/**
	 * Cleanup this object and unreference everything
	 */
	public void cleanup() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "cleanup()", 197).log();
		}
		if (this.filter != null) {
			// Deregistration comes before the model cleanup and the nulling of tree, so a later
			// filter change no longer reaches filterChanged, which uses tree.
			this.filter.removeTreeModelFilterListener(this);
			this.filter = null;
		}
		if (this.filteredModel != null) {
			this.filteredModel.cleanup();
		}
		this.filteredModel = null;
		this.tree = null;
	}

	/*
	 * ------------------ FILTER ACTIONS ------------------
	 */

	@Override
	public void filterChanged(TreeModelFilterEvent e) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "filterChanged(TreeModelFilterEvent)", 220).addDetail("event", e).log();
		}
		// A running edit is cancelled whenever the filter changes. This needs tree to be set,
		// which holds until cleanup, and cleanup deregisters this listener first.
		if (this.tree.getCellEditor() != null) {
			this.tree.getCellEditor().cancelCellEditing();
		}
	}

	/**
	 * @return {@link FilteredTreeHelper#tree}
	 */
	public JTree getTree() {
		return this.tree;
	}

	/**
	 * @param tree {@link FilteredTreeHelper#tree}
	 * @return this
	 */
	public FilteredTreeHelper setTree(JTree tree) {
		this.tree = tree;
		return this;
	}

	/**
	 * @return {@link FilteredTreeHelper#filteredModel}
	 */
	public FilteredTreeModel getFilteredModel() {
		return this.filteredModel;
	}

	/**
	 * @param filteredModel {@link FilteredTreeHelper#filteredModel}
	 * @return this
	 */
	public FilteredTreeHelper setFilteredModel(FilteredTreeModel filteredModel) {
		this.filteredModel = filteredModel;
		return this;
	}

	/**
	 * @return {@link FilteredTreeHelper#filter}
	 */
	public TreeModelFilter getFilter() {
		return this.filter;
	}

	/**
	 * @param filter {@link FilteredTreeHelper#filter}
	 * @return this
	 */
	public FilteredTreeHelper setFilter(TreeModelFilter filter) {
		// The replaced filter no longer reaches this helper; cleanup deregisters only the current one.
		if (this.filter != null) {
			this.filter.removeTreeModelFilterListener(this);
		}
		this.filter = filter;
		return this;
	}

	/**
	 * @return {@link FilteredTreeHelper#treeNodeRenderer}
	 */
	public TreeCellRenderer getTreeNodeRenderer() {
		return this.treeNodeRenderer;
	}

	/**
	 * @param treeNodeRenderer {@link FilteredTreeHelper#treeNodeRenderer}
	 * @return this
	 */
	public FilteredTreeHelper setTreeNodeRenderer(TreeCellRenderer treeNodeRenderer) {
		this.treeNodeRenderer = treeNodeRenderer;
		return this;
	}

}
