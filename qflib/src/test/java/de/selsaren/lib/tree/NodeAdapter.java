/*
 * Adapts DefaultMutableTreeNode to MutableTreeAdapter so that the TreeUtil tests can run on Swing
 * nodes. The constructor flag decides whether the adapter reports index-based or link-based
 * access, and it never reports enumeration-based access. This lets one tree be run through each
 * form of access, and a subclass turning both flags off reaches the third form. The mutating
 * methods are what TreeUtil.copyTree needs to build a copy.
 */
package de.selsaren.lib.tree;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Test adapter over DefaultMutableTreeNode, serving the access form it is made for.
 */
public class NodeAdapter implements MutableTreeAdapter {

	/**
	 * When true, the adapter reports link-based access; when false, index-based.
	 */
	private final boolean linkBased;

	public NodeAdapter(boolean linkBased) {
		this.linkBased = linkBased;
	}

	/**
	 * Builds a node and adds the given children in order, so trees can be written as nested calls.
	 */
	public static DefaultMutableTreeNode node(String name, DefaultMutableTreeNode... children) {
		DefaultMutableTreeNode n = new DefaultMutableTreeNode(name);
		for (DefaultMutableTreeNode c : children) {
			n.add(c);
		}
		return n;
	}

	private static DefaultMutableTreeNode n(Object o) {
		return (DefaultMutableTreeNode) o;
	}

	public Object getParentNode(Object node) { return n(node).getParent(); }
	public int getChildCount(Object node) { return n(node).getChildCount(); }
	/**
	 * For a node without children this returns null, because DefaultMutableTreeNode.getFirstChild
	 * and getLastChild throw NoSuchElementException when there are no children.
	 */
	public Object getFirstChildNode(Object node) { return n(node).getChildCount() == 0 ? null : n(node).getFirstChild(); }
	public Object getLastChildNode(Object node) { return n(node).getChildCount() == 0 ? null : n(node).getLastChild(); }
	public Object getNextSibling(Object node) { return n(node).getNextSibling(); }
	public Object getPreviousSibling(Object node) { return n(node).getPreviousSibling(); }
	public Object getChildNode(Object parent, int index) { return n(parent).getChildAt(index); }
	public int getIndexOfChildNode(Object parent, Object child) { return n(parent).getIndex(n(child)); }
	public Object[] getChildren(Object node) { return Collections.list(n(node).children()).toArray(); }
	public boolean isLeaf(Object node) { return n(node).isLeaf(); }
	public Enumeration enumerateChildren(Object node) { return n(node).children(); }
	public boolean isIndexBased() { return !linkBased; }
	public boolean isLinkBased() { return linkBased; }
	public boolean isEnumerationBased() { return false; }
	public void cleanup() { }
	/**
	 * Copies only the user object, so the copy starts with no children and no parent; the caller
	 * links the copies with addNode or setParentNode.
	 */
	public Object cloneNode(Object node) { return new DefaultMutableTreeNode(n(node).getUserObject()); }
	public void addNode(Object parent, Object child) { n(parent).add(n(child)); }
	/**
	 * Sets only the child's parent pointer, while addNode also puts the child into the parent's
	 * child list.
	 */
	public void setParentNode(Object child, Object parent) { n(child).setParent(n(parent)); }
}
