package de.selsaren.lib.gui.tree;

import javax.swing.tree.TreeModel;

/**
 * Decides which nodes of a model a {@link FilteredTreeModel} shows, and tells its listeners when
 * that changes.
 */
public interface TreeModelFilter {

	/**
	 * @return true to show node
	 */
	boolean filter(TreeModel model, Object node);

	void addTreeModelFilterListener(TreeModelFilterListener l);

	void removeTreeModelFilterListener(TreeModelFilterListener l);
}
