package de.selsaren.lib.gui;

import de.selsaren.lib.tree.TreeAdapter;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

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
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	@Override
	public void cleanup() {
	}
}
