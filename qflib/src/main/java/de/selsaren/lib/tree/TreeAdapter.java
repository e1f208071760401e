package de.selsaren.lib.tree;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Gives the tree algorithms of {@link TreeUtil} access to any kind of tree: the adapter answers
 * for the nodes, which can be of any type. An adapter says which of its access forms it serves
 * best (by index, by sibling links, or by enumeration). By default it serves the index form, and
 * the children, siblings and enumeration are derived from the parent and the children's indexes.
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
	default Object getFirstChildNode(Object node) {
		return getChildCount(node) > 0 ? getChildNode(node, 0) : null;
	}

	/**
	 * @return the last child, or null for a node without children
	 */
	default Object getLastChildNode(Object node) {
		int count = getChildCount(node);
		return count > 0 ? getChildNode(node, count - 1) : null;
	}

	/**
	 * @return the next sibling, or null for a last child or a root
	 */
	default Object getNextSibling(Object node) {
		return getSibling(node, 1);
	}

	/**
	 * @return the previous sibling, or null for a first child or a root
	 */
	default Object getPreviousSibling(Object node) {
		return getSibling(node, -1);
	}

	private Object getSibling(Object node, int step) {
		Object parent = getParentNode(node);
		int index = parent == null ? -1 : getIndexOfChildNode(parent, node);
		if (index < 0 || index + step < 0 || index + step >= getChildCount(parent)) {
			return null;
		}
		return getChildNode(parent, index + step);
	}

	Object getChildNode(Object parent, int index) throws IndexOutOfBoundsException;

	/**
	 * @return the index of child among the children of parent, or -1
	 */
	int getIndexOfChildNode(Object parent, Object child);

	default Object[] getChildren(Object node) {
		Object[] children = new Object[getChildCount(node)];
		for (int i = 0; i < children.length; i++) {
			children[i] = getChildNode(node, i);
		}
		return children;
	}

	boolean isLeaf(Object node);

	default Enumeration enumerateChildren(Object node) {
		return Collections.enumeration(Arrays.asList(getChildren(node)));
	}

	default boolean isIndexBased() {
		return true;
	}

	default boolean isLinkBased() {
		return false;
	}

	default boolean isEnumerationBased() {
		return false;
	}

	/**
	 * Releases what the adapter holds.
	 */
	void cleanup();
}
