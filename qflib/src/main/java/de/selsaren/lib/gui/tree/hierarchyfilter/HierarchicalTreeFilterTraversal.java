package de.selsaren.lib.gui.tree.hierarchyfilter;

import de.selsaren.lib.gui.tree.AbstractTreeFilterTraversal;
import de.selsaren.lib.gui.tree.AbstractTreeModelFilter;
import de.selsaren.lib.gui.tree.FilteredTreeModel;
import de.selsaren.lib.gui.tree.FilteredTreeModelAdapter;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.tree.ReturnFromTraversalException;
import de.selsaren.lib.tree.Traversal;
import de.selsaren.lib.tree.TreeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.tree.TreeModel;

/**
 * This is a tree construction traversal, which preserves the tree hierarchy when a model filter is applied. This
 * behaviour can be influenced with {@link #setFilterInternalNodes(boolean)}.
 */
public class HierarchicalTreeFilterTraversal extends AbstractTreeFilterTraversal {

	/**
	 * This is the logger instance of this class.
	 */
	private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.tree.hierarchyfilter.HierarchicalTreeFilterTraversal");

	/**
	 * Holds nodes in entry order, so each parent comes before its children. After phase 1 only
	 * retained nodes remain, and phase 2 replays insertions in this order so a parent is announced
	 * before its children.
	 */
	private ArrayList<Object> nodesToAdd = new ArrayList<>();
	/**
	 * This is the currently valid index map (parent to children)
	 */
	private HashMap<Object, ArrayList<Object>> indexMap = new HashMap<>();
	/**
	 * This is a set of nodes which must be kept.
	 */
	private HashSet<Object> keepMask = new HashSet<>();

	/**
	 * This indicates, whether non-leaf (= containers) are also filtered (= not accepted) using an installed filter. If
	 * set to {@code false} (the default), then those nodes are only preserved, if at least one node of their subtree is
	 * kept. If set to {@code true}, then the installed filter also decides on those nodes.
	 */
	private boolean filterInternalNodes = false;

	/**
	 * Create an instance with a target model.
	 * 
	 * @param model
	 *        The model to construct with this traversal.
	 */
	public HierarchicalTreeFilterTraversal(FilteredTreeModel model) {
		super(model);

		if (logger.level >= 7) {
			logger.lvlBuild(7, "HierarchicalTreeFilterTraversal(FilteredTreeModel)", 97) //
					.addDetail("model", model) //
					.log();
		}

	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.tree.Traversal#cleanup()
	 */
	@Override
	public void cleanup() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "cleanup()", 113) //
					.log();
		}

		// The map may be the instance handed to the adapter, so clearing it also empties the
		// adapter's view before the reference is dropped.
		if (this.indexMap != null) {
			this.indexMap.clear();
		}
		this.indexMap = null;
		this.keepMask = null;
		this.nodesToAdd = null;
		super.cleanup();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.gui.tree.AbstractTreeFilterTraversal#buildMap()
	 */
	@Override
	public void buildMap() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "buildMap()", 132) //
					.log();
		}

		final FilteredTreeModel filteredModel = getFilteredModel();
		final FilteredTreeModelAdapter adapter = (FilteredTreeModelAdapter) filteredModel.getAdapter();
		final AbstractTreeModelFilter filter = filteredModel.getFilter();
		final Object root = filteredModel.getRoot();
		// New ones, also after cleanup; a map installed in the adapter earlier keeps the shown view
		// until phase 2 has announced its removal.
		this.nodesToAdd = new ArrayList<>();
		this.indexMap = new HashMap<>();
		this.keepMask = new HashSet<>();
		try {
			// Until switched back, adapter queries read the full unfiltered model. The finally
			// block restores the filtered view even if a notification throws.
			adapter.setUseFullModel(true);

			if (filter != null && !filter.isActive()) {

				/*
				 * as the filter is disabled, it is sufficient to sync the entire model
				 */
				adapter.setUseFullModel(false);
				// Removal runs from the last index downward so the indices of children not yet
				// reported do not shift.
				for (int ix = adapter.getChildCount(root) - 1; ix >= 0; --ix) {
					Object child = adapter.getChildNode(root, ix);
					filteredModel.nodeRemoved(TreeUtil.getPath(adapter, root), adapter.getIndexOfChildNode(root, child));
				}
				adapter.setUseFullModel(true);

				((HierarchicalTreeModelAdapter) adapter).setIndexMap(null);
				// With no index map the adapter delegates to the full model, so every root child
				// of the full model is announced as inserted.
				for (int ix = 0; ix < adapter.getChildCount(root); ++ix) {
					filteredModel.nodeInserted(TreeUtil.getPath(adapter, root), ix);
				}
			} else {

				/*
				 * Phase 1: Build the current valid index map.
				 */
				TreeUtil.traverse(adapter, root, this);

				// With no filter installed, phase 1 keeps every node, and phase 2 shows its map.
				if (filter == null || filter.isActive()) {
					/*
					 * Phase 2: Remove the current children of the root and insert the nodes of the generated index
					 * map.
					 */
					adapter.setUseFullModel(false);
					for (int ix = adapter.getChildCount(root) - 1; ix >= 0; --ix) {
						Object child = adapter.getChildNode(root, ix);
						int index = adapter.getIndexOfChildNode(root, child);
						if (index >= 0) {
							filteredModel.nodeRemoved(TreeUtil.getPath(adapter, root), index);
						}
					}
					((HierarchicalTreeModelAdapter) adapter).setIndexMap(this.indexMap);

					// From here on, parents and indices are resolved through the new index map, so
					// each insertion is reported at its position in the filtered view.
					adapter.setUseFullModel(false);
					for (Object nodeToAdd : this.nodesToAdd) {
						// The root is part of the model already and is never announced as
						// inserted.
						if (nodeToAdd != root) {
							Object parent = adapter.getParentNode(nodeToAdd);
							int index = adapter.getIndexOfChildNode(parent, nodeToAdd);
							if (index >= 0) {
								filteredModel.nodeInserted(TreeUtil.getPath(adapter, parent), index);
							}
						}
					}
				}
			}
		} finally {
			adapter.setUseFullModel(false);
		}

		// indexMap is not cleared, since it may be the map now installed in the adapter; only the
		// traversal's scratch state is emptied.
		this.nodesToAdd.clear();
		this.keepMask.clear();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.tree.Traversal#nodeEntered(de.selsaren.lib.tree.Traversal)
	 */
	@Override
	public boolean nodeEntered(Traversal traversal) throws ReturnFromTraversalException {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "nodeEntered(Traversal)", 217) //
					.addDetail("traversal", traversal) //
					.log();
		}

		Object node = traversal.getNode();
		if (node == null) {
			if (logger.level >= 3) {
				logger.lvlBuild(3, "nodeEntered(Traversal)", 221).add("No node??") //
						.add("traversal", traversal) //
						.log();
			}
			return false;

		}

		// During initialization no entry is recorded for any node.
		if (isInitialize()) {
			if (logger.level >= 9) {
				logger.lvlBuild(9, "nodeEntered(Traversal)", 226) //
						.add("Add entry in any case as initialization or no index map.") //
						.log();
			}

			return true;
		}

		@SuppressWarnings("resource")
		final TreeModel model = getFilteredModel().getFilteredTreeAdapter().getModel();
		final AbstractTreeModelFilter filter = getFilteredModel().getFilter();
		// Kept by default, so a leaf with no filter installed stays.
		boolean keep = true;

		/*
		 * The root is always kept.
		 */
		if (model.getRoot() != node) {

			/*
			 * If the node is not a leaf, then it's only kept, if the filter accepts it or, when internal nodes are not
			 * filtered, if at least one of its children is kept.
			 */
			if (model.isLeaf(node)) {
				/*
				 * Only execute the filter, if it's a leaf.
				 */
				if (filter != null) {
					keep = filter.filter(model, node);
				}
			} else {
				// A container rejected here is still kept in nodeExited if any of its children is
				// kept. The filter therefore only drops containers whose whole subtree is dropped
				// as well.
				if (this.filterInternalNodes) {
					if (filter != null) {
						keep = filter.filter(model, node);
					}
				} else {
					/*
					 * Only remove this node, if no child is currently accepted.
					 */
					keep = false;
				}

			}
		}

		addEntry(node, keep);

		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.tree.Traversal#nodeExited(de.selsaren.lib.tree.Traversal)
	 */
	@Override
	public void nodeExited(Traversal traversal) throws ReturnFromTraversalException {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "nodeExited(Traversal)", 269) //
					.addDetail("traversal", traversal) //
					.log();
		}
		Object node = traversal.getNode();

		// As in nodeEntered, initialization records nothing; the index map may be the one the
		// adapter shows.
		if (isInitialize()) {
			return;
		}

		/*
		 * Called in the case of leafs and non-leaf nodes.
		 */
		if (this.indexMap.containsKey(node)) {
			/*
			 * If this node is already in indexMap, then check, if the node must be kept.
			 * 
			 * If the keepMask already contains the node, then it's alright.
			 * 
			 * If one of its children is in keepMask, then the node is added to keepMask as well.
			 * 
			 * Otherwise it must be removed completely.
			 */
			if (!this.keepMask.contains(node)) {
				// A leaf has an empty child list, so a leaf not marked keep is always removed
				// here.
				if (this.indexMap.get(node).stream().anyMatch(this.keepMask::contains)) {
					this.keepMask.add(node);
				} else {
					removeNode(node);
				}
			}

		} else {
			this.nodesToAdd.remove(node);
		}
	}

	/**
	 * Add the node with the specified keep mark.
	 * 
	 * @param node
	 *        The node to add.
	 * @param keep
	 *        The keep mark.
	 */
	private void addEntry(Object node, boolean keep) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "addEntry(Object,boolean)", 301) //
					.addDetail("node", node) //
					.addDetail("keep", keep) //
					.log();
		}

		// The maps are recreated here after cleanup set them to null.
		if (this.indexMap == null) {
			this.indexMap = new HashMap<>();
			this.keepMask = new HashSet<>();
		}

		/*
		 * Add the entry, which maps the child nodes.
		 */
		this.indexMap.computeIfAbsent(node, n -> new ArrayList<>());

		// The parent has a list only if it was entered earlier in this traversal; the root's
		// parent has none. Appending keeps children in traversal order, and the contains check
		// stops a repeated visit from listing a node twice.
		Object parent = getFilteredModel().getAdapter().getParentNode(node);
		ArrayList<Object> childList = this.indexMap.get(parent);
		if (childList != null && !childList.contains(node)) {
			childList.add(node);
		}

		this.nodesToAdd.add(node);
		if (keep) {
			/*
			 * If keep is set, then add to mask.
			 */
			this.keepMask.add(node);
		}
	}

	/**
	 * Remove the node from the index caches.
	 * 
	 * @param node
	 *        The node to remove.
	 */
	private void removeNode(Object node) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "removeNode(Object)", 330) //
					.addDetail("node", node) //
					.log();
		}

		// The root is never removed, even when nothing below it is kept, so the filtered view
		// always has a root.
		if (getFilteredModel().getRoot() == node) {
			return;
		}
		this.nodesToAdd.remove(node);
		this.indexMap.remove(node);
		this.keepMask.remove(node);

		final FilteredTreeModelAdapter adapter = getFilteredModel().getFilteredTreeAdapter();
		Object parent = adapter.getParentNode(node);
		// The parent's entry exists because the parent was entered before this node and is only
		// exited after its children.
		this.indexMap.get(parent).remove(node);
	}

	/**
	 * Checks whether non-leaf (= containers) are also filtered (= not accepted) using an installed filter.
	 *
	 * @return {@code true}, if internal nodes are filtered, {@code false} otherwise.
	 * 
	 * @see #setFilterInternalNodes(boolean)
	 */
	public boolean isFilterInternalNodes() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isFilterInternalNodes()", 86) //
					.log();
		}

		return this.filterInternalNodes;
	}

	/**
	 * Specifies whether non-leaf (= containers) are filtered using an installed filter. If set to {@code false}, then
	 * those nodes are only preserved, if at least one node of their subtree is kept. If set to {@code true}, then the
	 * installed filter also decides on those nodes.
	 *
	 * @param filterInternalNodes
	 *        Specifies whether non-leaf (= containers) are filtered using an installed filter.
	 * 
	 * @return This instance for further setup or use.
	 * 
	 * @see #isFilterInternalNodes()
	 */
	public HierarchicalTreeFilterTraversal setFilterInternalNodes(boolean filterInternalNodes) {
		this.filterInternalNodes = filterInternalNodes;
		return this;
	}


}
