package de.selsaren.lib.tree;

/**
 * Told of each node of a {@link Traversal}. Throwing {@link ReturnFromTraversalException} ends
 * the walk with a result.
 */
public interface TraversalCallback {

	/**
	 * @return true to walk through the children of the node
	 */
	boolean nodeEntered(Traversal traversal) throws ReturnFromTraversalException;

	/**
	 * Called after the children of the node.
	 */
	void nodeExited(Traversal traversal) throws ReturnFromTraversalException;
}
