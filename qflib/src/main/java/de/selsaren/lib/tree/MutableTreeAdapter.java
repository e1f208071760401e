package de.selsaren.lib.tree;

/**
 * A {@link TreeAdapter} whose trees can be built, as {@link TreeUtil#copyTree} does.
 */
public interface MutableTreeAdapter extends TreeAdapter {

	/**
	 * @return a copy of node without parent and children
	 */
	Object cloneNode(Object node);

	/**
	 * Appends child as the last child of parent.
	 */
	void addNode(Object parent, Object child);

	void setParentNode(Object child, Object parent);
}
