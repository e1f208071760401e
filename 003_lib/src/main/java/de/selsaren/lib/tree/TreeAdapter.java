package de.selsaren.lib.tree;

import java.util.Enumeration;

/**
 * Gives the tree algorithms of {@link TreeUtil} access to any kind of tree: the adapter answers
 * for the nodes, which can be of any type. An adapter says which of its access forms it serves
 * best (by index, by sibling links, or by enumeration).
 */
public interface TreeAdapter {

	/**
	 * @return the parent, or null for a root
	 */
	Object getParentNode(Object node);

	int getChildCount(Object node);

	/**
	 * @return the first child, or null for a node without children
	 */
	Object getFirstChildNode(Object node);

	/**
	 * @return the last child, or null for a node without children
	 */
	Object getLastChildNode(Object node);

	/**
	 * @return the next sibling, or null for a last child or a root
	 */
	Object getNextSibling(Object node);

	/**
	 * @return the previous sibling, or null for a first child or a root
	 */
	Object getPreviousSibling(Object node);

	Object getChildNode(Object parent, int index) throws IndexOutOfBoundsException;

	/**
	 * @return the index of child among the children of parent, or -1
	 */
	int getIndexOfChildNode(Object parent, Object child);

	Object[] getChildren(Object node);

	boolean isLeaf(Object node);

	Enumeration enumerateChildren(Object node);

	boolean isIndexBased();

	boolean isLinkBased();

	boolean isEnumerationBased();

	/**
	 * Releases what the adapter holds.
	 */
	void cleanup();
}
