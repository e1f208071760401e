/*
 * Rebuilds the flat view of a filtered tree. buildMap first announces removal of every child the
 * view shows under the root. If a filter is active, it walks the full model while nodeEntered
 * collects each non-root node the filter accepts, then hands that list to the adapter. It then
 * announces each new root child as inserted. With no active filter the adapter gets null and shows
 * the whole tree.
 */
package de.selsaren.lib.gui.tree.flatfilter;

import de.selsaren.lib.gui.tree.AbstractTreeFilterTraversal;
import de.selsaren.lib.gui.tree.AbstractTreeModelFilter;
import de.selsaren.lib.gui.tree.FilteredTreeModel;
import de.selsaren.lib.tree.ReturnFromTraversalException;
import de.selsaren.lib.tree.Traversal;
import de.selsaren.lib.tree.TreeUtil;

import java.util.ArrayList;

/**
 * Builds the list of a {@link FlatTreeModelAdapter}: every node below the root that the active
 * filter accepts, in pre-order.
 */
public class FlatTreeFilterTraversal extends AbstractTreeFilterTraversal {

	private final ArrayList<Object> nodes = new ArrayList<>();

	public FlatTreeFilterTraversal(FilteredTreeModel model) {
		super(model);
	}

	/**
	 * Removes the root's children from the view, makes the new list, and inserts the children the
	 * view then has.
	 */
	@Override
	public void buildMap() {
		FilteredTreeModel model = getFilteredModel();
		FlatTreeModelAdapter adapter = (FlatTreeModelAdapter) model.getFilteredTreeAdapter();
		AbstractTreeModelFilter filter = model.getFilter();
		Object[] rootPath = { model.getRoot() };
		// Removals must be announced before setNodes, while the adapter still reports the old
		// children; running from the last index keeps the remaining indices valid.
		for (int i = adapter.getChildCount(model.getRoot()) - 1; i >= 0; i--) {
			model.nodeRemoved(rootPath, i);
		}
		ArrayList<Object> shown = null;
		if (filter != null && filter.isActive()) {
			nodes.clear();
			// Full-model mode lets the traversal see every node instead of the old flat list; the
			// finally block restores it even if the filter throws.
			adapter.setUseFullModel(true);
			try {
				TreeUtil.traverse(adapter, model.getRoot(), this);
			} finally {
				adapter.setUseFullModel(false);
			}
			// The copy is needed because the scratch list is cleared right after and reused by the
			// next build.
			shown = new ArrayList<>(nodes);
			nodes.clear();
		}
		adapter.setNodes(shown);
		for (int i = 0; i < adapter.getChildCount(model.getRoot()); i++) {
			model.nodeInserted(rootPath, i);
		}
	}

	@Override
	public boolean nodeEntered(Traversal traversal) throws ReturnFromTraversalException {
		Object node = traversal.getNode();
		FilteredTreeModel model = getFilteredModel();
		if (!isInitialize() && node != model.getRoot() && model.getFilter().filter(model.getModel(), node)) {
			nodes.add(node);
		}
		return true;
	}

	@Override
	public void nodeExited(Traversal traversal) throws ReturnFromTraversalException {
	}
}
