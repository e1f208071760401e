package de.selsaren.lib.gui.tree.filter;

/**
 * What a filter field of {@link FilteredTreeGUIHelper} updates while the user types, usually by
 * calling {@link FilteredTreeGUIHelper#doUpdateFilter(boolean, javax.swing.JTree, boolean)}.
 */
public interface IFilteredTreeTextfieldTarget {

	/**
	 * @param removeFilter true to clear the filter text and show the whole tree
	 */
	void doUpdateFilter(boolean removeFilter);
}
