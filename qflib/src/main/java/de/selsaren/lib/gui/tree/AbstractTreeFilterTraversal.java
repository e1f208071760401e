package de.selsaren.lib.gui.tree;

import de.selsaren.lib.tree.TraversalCallback;
import de.selsaren.lib.tree.TreeUtil;

/**
 * Subclasses see the whole tree through the TraversalCallback methods. The filtered model must be
 * set before initialize runs.
 */
public abstract class AbstractTreeFilterTraversal implements TraversalCallback {

	private boolean initialize;

	private FilteredTreeModel filteredModel;

	public AbstractTreeFilterTraversal(FilteredTreeModel filteredModel) {
		this.filteredModel = filteredModel;
	}

	/**
	 * Builds a map of visible and hidden nodes
	 */
	abstract public void buildMap();

	/**
	 * initialize a FilterTraversal-context by calling
	 * {@link TreeUtil#traverse(TreeAdapter, Object, TraversalCallback)} and
	 * setting the {@link TreeModel}'s root node as starting point.
	 */
	public void initialize() {
		// The flag is true only while the initial traversal runs, so callbacks can tell that pass
		// apart from later ones. It is not reset if traverse throws.
		this.initialize = true;
		TreeUtil.traverse(getFilteredModel().getAdapter(), getFilteredModel().getRoot(), this);
		this.initialize = false;
	}

	/**
	 * cleanup this object and release all held resources
	 */
	public void cleanup() {
		// Only the model reference is dropped. initialize cannot run again until setFilteredModel
		// is called.
		this.filteredModel = null;
	}

	/**
	 * @return {@link AbstractTreeFilterTraversal#initialize}
	 */
	public boolean isInitialize() {
		return this.initialize;
	}

	/**
	 * @param initialize {@link AbstractTreeFilterTraversal#initialize}
	 * @return this
	 */
	public AbstractTreeFilterTraversal setInitialize(boolean initialize) {
		this.initialize = initialize;
		return this;
	}

	/**
	 * @return {@link AbstractTreeFilterTraversal#filteredModel}
	 */
	public FilteredTreeModel getFilteredModel() {
		return this.filteredModel;
	}

	/**
	 * @param filteredModel {@link AbstractTreeFilterTraversal#filteredModel}
	 * @return this
	 */
	public AbstractTreeFilterTraversal setFilteredModel(FilteredTreeModel filteredModel) {
		this.filteredModel = filteredModel;
		return this;
	}

}
