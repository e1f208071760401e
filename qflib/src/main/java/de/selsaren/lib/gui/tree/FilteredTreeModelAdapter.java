package de.selsaren.lib.gui.tree;

import de.selsaren.lib.tree.TreeAdapter;

import javax.swing.tree.TreeModel;

/**
 * The adapter of a {@link FilteredTreeModel}: it shows the tree of the default adapter as the
 * filter leaves it. Subclasses answer parent, children and leaf for the filtered view; the
 * rest is derived from those by index, as {@link TreeAdapter} does. While {@link #isUseFullModel()} is set, the subclasses
 * answer for the whole tree.
 */
public abstract class FilteredTreeModelAdapter implements TreeAdapter {

	private TreeModel model;
	private TreeAdapter defaultAdapter;
	private boolean useFullModel;

	public FilteredTreeModelAdapter(TreeModel model, TreeAdapter original) {
		this.model = model;
		this.defaultAdapter = original;
	}

	/**
	 * @return true while no filtered view has been built
	 */
	public abstract boolean requiresInit();

	/**
	 * @return true if the filtered view shows node
	 */
	public abstract boolean containsNode(Object node);

	/**
	 * @return the model that is filtered
	 */
	public TreeModel getModel() {
		return model;
	}

	public TreeAdapter getDefaultAdapter() {
		return defaultAdapter;
	}

	public boolean isUseFullModel() {
		return useFullModel;
	}

	public void setUseFullModel(boolean useFullModel) {
		this.useFullModel = useFullModel;
	}

	@Override
	public void cleanup() {
		model = null;
		defaultAdapter = null;
	}

	@Override
	public Object getParentNode(Object node) {
		return defaultAdapter.getParentNode(node);
	}

	@Override
	public boolean isLeaf(Object node) {
		return defaultAdapter.isLeaf(node);
	}

	@Override
	public int getChildCount(Object parent) {
		return defaultAdapter.getChildCount(parent);
	}

	@Override
	public Object getChildNode(Object parent, int index) throws IndexOutOfBoundsException {
		return defaultAdapter.getChildNode(parent, index);
	}

	@Override
	public int getIndexOfChildNode(Object parent, Object child) {
		return defaultAdapter.getIndexOfChildNode(parent, child);
	}
}
