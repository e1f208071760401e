package de.selsaren.lib.gui.tree;

import de.selsaren.lib.gui.tree.flatfilter.DefaultFlatTreeNodeRenderer;
import de.selsaren.lib.gui.tree.flatfilter.FlatTreeFilterTraversal;
import de.selsaren.lib.gui.tree.flatfilter.FlatTreeModelAdapter;
import de.selsaren.lib.gui.tree.hierarchyfilter.HierarchicalTreeFilterTraversal;
import de.selsaren.lib.gui.tree.hierarchyfilter.HierarchicalTreeModelAdapter;
import de.selsaren.lib.tree.TreeAdapter;

import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * The create methods share one rule: a null filter or an unknown type gives null. The traversal
 * and the adapter for one model must come from the same filter type.
 */
public class FilteredTreeContextFactory {

	/**
	 *
	 * Creates a {@link AbstractTreeFilterTraversal} instance that specified by
	 * the provided {@link AbstractTreeModelFilter}'s type field
	 * 
	 * @param fm The {@link FilteredTreeModel} that will be the target of the
	 *           {@link AbstractTreeFilterTraversal}'s traversal
	 * @param f  The {@link AbstractTreeModelFilter} containing the type field
	 *           describing the created {@link AbstractTreeFilterTraversal}'s type
	 *           (hierarchy, flat)
	 * @return A new {@link AbstractTreeFilterTraversal} instance targeted to the
	 *         provided {@link FilteredTreeModel} descibed by the provided
	 *         {@link AbstractTreeModelFilter}
	 */
	public static AbstractTreeFilterTraversal createFilterTraversal(FilteredTreeModel fm, AbstractTreeModelFilter f) {
		// Returns null when f is null or its type is neither hierarchy nor flat. FilteredTreeModel
		// calls this only with a non-null filter.
		AbstractTreeFilterTraversal traversal = null;

		if (f != null) {
			if (f.isHierarchyFilter()) {
				traversal = new HierarchicalTreeFilterTraversal(fm);
			} else if (f.isFlatFilter()) {
				traversal = new FlatTreeFilterTraversal(fm);
			}
		}

		return traversal;
	}

	/**
	 * Creates a {@link FilteredTreeModelAdapter} instance that specified by the
	 * provided {@link AbstractTreeModelFilter}'s type field
	 * 
	 * @param treeModel The {@link TreeModel} that will be the target of the
	 *                  {@link FilteredTreeModelAdapter}'s traversal
	 * @param adapter   The {@link TreeAdapter} the {@link FilteredTreeModelAdapter}
	 *                  will use
	 * @param f         The {@link AbstractTreeModelFilter} containing the type
	 *                  field describing the created
	 *                  {@link FilteredTreeModelAdapter}'s type (hierarchy, flat)
	 * @return A new {@link FilteredTreeModelAdapter} instance targeted to the
	 *         provided {@link TreeModel} and {@link TreeAdapter} descibed by the
	 *         provided {@link AbstractTreeModelFilter}
	 */
	public static FilteredTreeModelAdapter createFilteredTreeModelAdapter(TreeModel treeModel, TreeAdapter adapter,
			AbstractTreeModelFilter f) {
		// The result becomes the adapter FilteredTreeModel passes to its super constructor, so a
		// null filter leaves that model with a null adapter.
		FilteredTreeModelAdapter filteredAdapter = null;

		if (f != null) {
			if (f.isHierarchyFilter()) {
				filteredAdapter = new HierarchicalTreeModelAdapter(treeModel, adapter);
			} else if (f.isFlatFilter()) {
				filteredAdapter = new FlatTreeModelAdapter(treeModel, adapter);
			}
		}

		return filteredAdapter;
	}

	/**
	 * Creates a {@link TreeCellRenderer} instance that specified by the provided
	 * {@link AbstractTreeModelFilter}'s type field
	 * 
	 * @param f The {@link AbstractTreeModelFilter} containing the type field
	 *          describing the created {@link TreeCellRenderer}'s type (hierarchy,
	 *          flat)
	 * @return A new {@link TreeCellRenderer} instance designed for the provided
	 *         {@link AbstractTreeModelFilter} descibed
	 */
	public static TreeCellRenderer createFilteredTreeCellRenderer(AbstractTreeModelFilter f) {
		TreeCellRenderer filteredTreeNodeRenderer = null;

		// Only a flat filter gets a renderer. For a hierarchy filter, an unknown type or a null
		// filter the result is null.
		if (f != null && f.isFlatFilter()) {
			filteredTreeNodeRenderer = new DefaultFlatTreeNodeRenderer();
		}

		return filteredTreeNodeRenderer;
	}
}
