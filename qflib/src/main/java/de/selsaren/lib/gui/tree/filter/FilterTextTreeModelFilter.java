package de.selsaren.lib.gui.tree.filter;

import de.selsaren.lib.gui.tree.AbstractTreeModelFilter;

import java.util.Locale;

import javax.swing.tree.TreeModel;

/**
 * Accepts the nodes whose text, as the tree shows it, contains the filter text, ignoring case.
 */
public class FilterTextTreeModelFilter extends AbstractTreeModelFilter {

	private String filterText;

	/**
	 * Sets the text and makes the filter active.
	 */
	public void setFilterText(String text) {
		filterText = text.toLowerCase(Locale.ROOT);
		setActive(true);
	}

	/**
	 * Clears the text and makes the filter inactive.
	 */
	public void reset() {
		filterText = null;
		setActive(false);
	}

	@Override
	public boolean filter(TreeModel model, Object node) {
		return filterText == null || String.valueOf(node).toLowerCase(Locale.ROOT).contains(filterText);
	}
}
