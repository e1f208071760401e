package de.selsaren.lib.tree;

/**
 * A walk through a tree, as a {@link TraversalCallback} sees it.
 */
public interface Traversal {

	/**
	 * @return the node the walk is at
	 */
	Object getNode();

	TreeAdapter getAdapter();
}
