package de.selsaren.lib.gui;

import de.selsaren.lib.tree.TreeAdapter;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The AWT component hierarchy as a tree: the children of a container are its components, in
 * their order, and the parent of a component is its container.
 */
public class AWTTreeAdapter implements TreeAdapter {

	@Override
	public Object getParentNode(Object node) {
		return ((Component) node).getParent();
	}

	@Override
	public int getChildCount(Object node) {
		return node instanceof Container ? ((Container) node).getComponentCount() : 0;
	}

	@Override
	public Object getFirstChildNode(Object node) {
		return getChildCount(node) > 0 ? getChildNode(node, 0) : null;
	}

	@Override
	public Object getLastChildNode(Object node) {
		int count = getChildCount(node);
		return count > 0 ? getChildNode(node, count - 1) : null;
	}

	@Override
	public Object getNextSibling(Object node) {
		return getSibling(node, 1);
	}

	@Override
	public Object getPreviousSibling(Object node) {
		return getSibling(node, -1);
	}

	private Object getSibling(Object node, int step) {
		Container parent = ((Component) node).getParent();
		if (parent == null) {
			return null;
		}
		int index = getIndexOfChildNode(parent, node) + step;
		return index >= 0 && index < parent.getComponentCount() ? parent.getComponent(index) : null;
	}

	@Override
	public Object getChildNode(Object parent, int index) throws IndexOutOfBoundsException {
		if (!(parent instanceof Container)) {
			throw new IndexOutOfBoundsException("No children: " + parent);
		}
		return ((Container) parent).getComponent(index);
	}

	@Override
	public int getIndexOfChildNode(Object parent, Object child) {
		return getChildCount(parent) > 0 ? Arrays.asList(((Container) parent).getComponents()).indexOf(child) : -1;
	}

	@Override
	public Object[] getChildren(Object node) {
		return node instanceof Container ? ((Container) node).getComponents() : new Component[0];
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	@Override
	public Enumeration enumerateChildren(Object node) {
		return Collections.enumeration(Arrays.asList(getChildren(node)));
	}

	@Override
	public boolean isIndexBased() {
		return true;
	}

	@Override
	public boolean isLinkBased() {
		return false;
	}

	@Override
	public boolean isEnumerationBased() {
		return false;
	}

	@Override
	public void cleanup() {
	}
}
