package de.selsaren.lib.tree;

/**
 * Depth-first walk through the subtree of a root, reaching the children by their index.
 */
public class IndexTraversal implements Traversal {

	private final TreeAdapter adapter;
	private final Object root;
	private Object node;

	public IndexTraversal(TreeAdapter adapter, Object root) {
		this.adapter = adapter;
		this.root = root;
	}

	@Override
	public Object getNode() {
		return node;
	}

	@Override
	public TreeAdapter getAdapter() {
		return adapter;
	}

	public void traverse(TraversalCallback callback) {
		walk(callback, root);
	}

	/**
	 * Walks from the last node of path, which runs from the root down, through the rest of the
	 * root's subtree in the order {@link #traverse} takes: the start's subtree, then the later
	 * siblings of the start and of each of its ancestors, which are exited on the way up.
	 */
	public void traverseFrom(TraversalCallback callback, Object[] path) {
		walk(callback, path[path.length - 1]);
		for (int depth = path.length - 2; depth >= 0; depth--) {
			Object parent = path[depth];
			int count = adapter.getChildCount(parent);
			for (int i = adapter.getIndexOfChildNode(parent, path[depth + 1]) + 1; i < count; i++) {
				walk(callback, adapter.getChildNode(parent, i));
			}
			node = parent;
			callback.nodeExited(this);
		}
	}

	private void walk(TraversalCallback callback, Object current) {
		node = current;
		if (callback.nodeEntered(this)) {
			int count = adapter.getChildCount(current);
			for (int i = 0; i < count; i++) {
				walk(callback, adapter.getChildNode(current, i));
			}
			node = current;
		}
		callback.nodeExited(this);
	}
}
