package de.selsaren.lib.gui.tree.flatfilter;

import de.selsaren.lib.gui.tree.FilteredTreeModelAdapter;
import de.selsaren.lib.tree.TreeAdapter;

import java.util.List;

import javax.swing.tree.TreeModel;

/**
 * Shows the nodes a filter accepts as one list of leaves under the root. Without such a list it
 * shows the whole tree.
 */
public class FlatTreeModelAdapter extends FilteredTreeModelAdapter {

	private List<Object> nodes;

	public FlatTreeModelAdapter(TreeModel model, TreeAdapter original) {
		super(model, original);
	}

	/**
	 * @param nodes the nodes to list under the root, or null for the whole tree
	 */
	public void setNodes(List<Object> nodes) {
		this.nodes = nodes;
	}

	private boolean isFlat() {
		return nodes != null && !isUseFullModel();
	}

	private boolean isRoot(Object node) {
		return node == getModel().getRoot();
	}

	@Override
	public boolean requiresInit() {
		return nodes == null;
	}

	@Override
	public boolean containsNode(Object node) {
		return nodes == null || isRoot(node) || nodes.contains(node);
	}

	@Override
	public void cleanup() {
		nodes = null;
		super.cleanup();
	}

	@Override
	public Object getParentNode(Object node) {
		return isFlat() ? (isRoot(node) ? null : getModel().getRoot()) : super.getParentNode(node);
	}

	@Override
	public boolean isLeaf(Object node) {
		return isFlat() ? !isRoot(node) : super.isLeaf(node);
	}

	@Override
	public int getChildCount(Object parent) {
		return isFlat() ? (isRoot(parent) ? nodes.size() : 0) : super.getChildCount(parent);
	}

	@Override
	public Object getChildNode(Object parent, int index) throws IndexOutOfBoundsException {
		if (isFlat()) {
			if (!isRoot(parent)) {
				throw new IndexOutOfBoundsException(index);
			}
			return nodes.get(index);
		}
		return super.getChildNode(parent, index);
	}

	@Override
	public int getIndexOfChildNode(Object parent, Object child) {
		return isFlat() ? (isRoot(parent) ? nodes.indexOf(child) : -1) : super.getIndexOfChildNode(parent, child);
	}
}
