package de.selsaren.lib.gui.tree.hierarchyfilter;

import de.selsaren.lib.gui.tree.AbstractTreeFilterTraversal;
import de.selsaren.lib.gui.tree.FilteredTreeModel;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.tree.ReturnFromTraversalException;
import de.selsaren.lib.tree.Traversal;
import de.selsaren.lib.tree.TreeUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the index map that HierarchicalTreeModelAdapter reads. Each kept node maps to a visible
 * flag and a list of kept children, and nodesToAdd lists kept nodes in the order they were
 * entered. A leaf is kept when the filter accepts it, an inner node is kept only while a recorded
 * child survives, and the root is always kept.
 */
public class HierarchicalTreeFilterTraversal extends AbstractTreeFilterTraversal {
	private static final QFLogger	logger		= new QFLogger(HierarchicalTreeFilterTraversal.class.getName());
	private ArrayList<Object>		nodesToAdd	= new ArrayList<>();
	private HashMap<Object, HashMap<String, Object>>	indexMap	= new HashMap<>();

	public HierarchicalTreeFilterTraversal(FilteredTreeModel model) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "HierarchicalTreeFilterTraversal(FilteredTreeModel)", 79).addDetail("model", //$NON-NLS-1$
					model).log();
		}
		this.setFilteredModel(model);
	}

	/**
	 * Cleanup model delegate.
	 */
	@Override
	public void cleanup() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "cleanup()", 95).log(); //$NON-NLS-1$
		}
		if (this.indexMap != null) {
			this.indexMap.clear();
		}
		this.indexMap = null;
		if (this.nodesToAdd != null) {
			this.nodesToAdd.clear();
		}
		this.nodesToAdd = null;
		super.cleanup();
	}

	/**
	 * build index maps and update model.
	 *
	 */
	@Override
	public void buildMap() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "buildMap()", 117).log(); //$NON-NLS-1$
		}
		try {
			// Full-model mode makes the adapter ignore the index map while it is read, cleared and
			// refilled. This matters because after setIndexMap the adapter and this traversal
			// share one map object.
			this.getFilteredModel().getFilteredTreeAdapter().setUseFullModel(true);
			if (this.getFilteredModel().getFilter() != null && !this.getFilteredModel().getFilter().isActive()) {
				// The removals are indexed against the filtered view, so full-model mode is
				// switched off first. Going from the last child down keeps the remaining indices
				// valid.
				this.getFilteredModel().getFilteredTreeAdapter().setUseFullModel(false);
				for (int i = this.getFilteredModel().getAdapter().getChildCount(this.getFilteredModel().getRoot()) - 1; i >= 0; i--) {
					this.getFilteredModel().nodeRemoved(
							TreeUtil.getPath(this.getFilteredModel().getAdapter(), this.getFilteredModel().getRoot()),
							this.getFilteredModel().getFilteredTreeAdapter().getIndexOfChildNode(
									this.getFilteredModel().getRoot(), this.getFilteredModel().getAdapter().getChildNode(
											this.getFilteredModel().getRoot(), i)));
				}
				this.getFilteredModel().getFilteredTreeAdapter().setUseFullModel(true);
				((HierarchicalTreeModelAdapter) this.getFilteredModel().getFilteredTreeAdapter()).resetIndexMap();
				for (int i = 0; i < this.getFilteredModel().getAdapter().getChildCount(this.getFilteredModel().getRoot()); i++) {
					this.getFilteredModel().nodeInserted(
							TreeUtil.getPath(this.getFilteredModel().getAdapter(), this.getFilteredModel().getRoot()), i);
				}
				return;
			}
			this.nodesToAdd.clear();
			this.indexMap.clear();
			// nodeEntered runs before a node's children and nodeExited after them. So a parent's
			// entry exists when a child is added, and children are pruned before their parent
			// decides whether to stay.
			TreeUtil.traverse(this.getFilteredModel().getAdapter(), this.getFilteredModel().getRoot(), this);
			if ((this.getFilteredModel().getFilter() != null) && this.getFilteredModel().getFilter().isActive()) {
				for (int i = this.getFilteredModel().getAdapter().getChildCount(this.getFilteredModel().getRoot()) - 1; i >= 0; i--) {
					// Still in full-model mode, so this is the child's unfiltered index. Children
					// below index 0 are skipped.
					int index = this.getFilteredModel().getFilteredTreeAdapter().getIndexOfChildNode(
							this.getFilteredModel().getRoot(), this.getFilteredModel().getAdapter().getChildNode(
									this.getFilteredModel().getRoot(), i));
					if (index >= 0) {
						this.getFilteredModel().nodeRemoved(
								TreeUtil.getPath(this.getFilteredModel().getAdapter(), this.getFilteredModel().getRoot()),
								index);
					}
				}
				// Switching to the new map before inserting makes the indices below positions in
				// the filtered tree.
				this.getFilteredModel().getFilteredTreeAdapter().setUseFullModel(false);
				((HierarchicalTreeModelAdapter) this.getFilteredModel().getFilteredTreeAdapter()).setIndexMap(this.indexMap);
				if (logger.level >= 9) {
					logger.lvlBuild(9, "buildMap()", 171).add("Start adding nodes - size:").add("nodesToAdd.size()", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							this.nodesToAdd.size()).log();
				}
				// nodesToAdd is in entry order, so a parent is inserted before its descendants.
				for (Object o : this.nodesToAdd) {
					if (o != this.getFilteredModel().getRoot()) {
						Object parent = this.getFilteredModel().getAdapter().getParentNode(o);
						int index = this.getFilteredModel().getFilteredTreeAdapter().getIndexOfChildNode(
								parent, o);
						if (index >= 0) {
							this.getFilteredModel().nodeInserted(TreeUtil.getPath(this.getFilteredModel().getAdapter(), parent),
									index);
						}
					}
				}
			}
		} finally {
			// Runs on the early return and on exceptions as well, so the adapter is not left
			// reading the full model.
			this.getFilteredModel().getFilteredTreeAdapter().setUseFullModel(false);
		}
		this.nodesToAdd.clear();
	}

	/**
	 * Enter node.
	 *
	 * @param event
	 *            traversal event
	 * @return true if children should be traversed
	 * @throws ReturnFromTraversalException
	 *             ends traversal if thrown
	 */
	@Override
	public boolean nodeEntered(Traversal event) throws ReturnFromTraversalException {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "nodeEntered(Traversal)", 205).addDetail("traversal", //$NON-NLS-1$ //$NON-NLS-2$
					event).log();
		}
		Object node = event.getNode();
		if (node == null) {
			if (logger.level >= 3) {
				logger.lvlBuild(3, "nodeEntered(Traversal)", 209).add("No node??").log(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}
		// During initialisation nothing is recorded, but every child is still walked.
		if (this.isInitialize()) {
			if (logger.level >= 9) {
				logger.lvlBuild(9, "nodeEntered(Traversal)", 214).add( //$NON-NLS-1$
						"Add entry in any case as initialization or no index map.").log(); //$NON-NLS-1$
			}
			return true;
		}
		boolean visible = true;
		if (this.getFilteredModel().getFilteredTreeAdapter().getModel().getRoot() == node) {
			if (logger.level >= 9) {
				logger.lvlBuild(9, "nodeEntered(Traversal)", 221).add("Keep root in any case.").log(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (this.getFilteredModel().getFilteredTreeAdapter().getModel().getChildCount(node) > 0) {
			if (logger.level >= 9) {
				logger.lvlBuild(9, "nodeEntered(Traversal)", 225).add("Don't filter nodes with children.").log(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (this.getFilteredModel().getFilteredTreeAdapter().getModel().isLeaf(node)) {
			if (this.getFilteredModel().getFilter() != null) {
				visible = this.getFilteredModel()
						.getFilter()
						.filter(this.getFilteredModel().getFilteredTreeAdapter().getModel(), node);
			}
		}
		if (visible) {
			this.addEntry(node);
			this.nodesToAdd.add(node);
		}
		// Always true, so the whole subtree is walked even below a node the filter rejected.
		return true;
	}

	/**
	 * Exit node.
	 *
	 * @param event
	 *            traversal event
	 * @throws ReturnFromTraversalException
	 *             ends traversal if thrown
	 */
	@Override
	public void nodeExited(Traversal event) throws ReturnFromTraversalException {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "nodeExited(Traversal)", 251).addDetail("traversal",//$NON-NLS-1$ //$NON-NLS-2$
					event).log();
		}
		Object node = event.getNode();
		// Leaves were decided on entry; only inner nodes are pruned here.
		if (this.getFilteredModel().getFilteredTreeAdapter().getModel().isLeaf(node)) {
			return;
		}
		if (this.indexMap.containsKey(node)) {
			@SuppressWarnings("unchecked") ArrayList<Object> children = (ArrayList<Object>) this.indexMap.get(node)
					.get(HierarchicalTreeModelAdapter.CHILDREN_KEY);
			// A child list may still name nodes already dropped from the map, so a node is kept
			// only if one listed child is still a key of indexMap.
			if ((children != null) && (children.size() > 0)) {
				boolean keep = false;
				for (Object o : children) {
					if (this.indexMap.containsKey(o)) {
						keep = true;
						break;
					}
				}
				if (!keep) {
					this.removeNode(node);
				}
			} else {
				this.removeNode(node);
			}
		} else {
			this.nodesToAdd.remove(node);
		}
	}

	/**
	 * Records the node as visible and appends it once to its parent's child list, so child order
	 * follows traversal order. An existing entry is reused, keeping its child list. A node whose
	 * parent has no entry is linked to no list.
	 */
	private void addEntry(Object node) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "addEntry(Object)", 292).addDetail("node", node).log(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (this.indexMap == null) {
			this.indexMap = new HashMap<>();
		}
		HashMap<String, Object> dataMap = new HashMap<>();
		if (this.indexMap.containsKey(node)) {
			dataMap = this.indexMap.get(node);
		}
		Object parent = this.getFilteredModel().getAdapter().getParentNode(node);
		if (this.indexMap.get(parent) != null) {
			@SuppressWarnings("unchecked") ArrayList<Object> children = (ArrayList<Object>) this.indexMap.get(parent).get(
					HierarchicalTreeModelAdapter.CHILDREN_KEY);
			if (!children.contains(node)) {
				children.add(node);
			}
		}
		dataMap.put(HierarchicalTreeModelAdapter.VISIBLE_KEY, true);
		if (!dataMap.containsKey(HierarchicalTreeModelAdapter.CHILDREN_KEY)) {
			dataMap.put(HierarchicalTreeModelAdapter.CHILDREN_KEY, new ArrayList<>());
		}
		this.indexMap.put(node, dataMap);
	}

	private void removeNode(Object node) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "removeNode(Object)", 330).addDetail("node", node).log(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The root is never removed.
		if (this.getFilteredModel().getRoot() == node) {
			return;
		}
		this.nodesToAdd.remove(node);
		this.indexMap.remove(node);
		Object parent = this.getFilteredModel().getFilteredTreeAdapter().getParentNode(node);
		while (parent != null) {
			parent = this.getFilteredModel().getFilteredTreeAdapter().getParentNode(parent);
			if (this.indexMap.containsKey(parent)) {
				@SuppressWarnings("unchecked") ArrayList<Object> children = (ArrayList<Object>) this.indexMap
						.get(parent)
						.get(HierarchicalTreeModelAdapter.CHILDREN_KEY);
				children.remove(node);
			}
			if (parent == this.getFilteredModel().getFilteredTreeAdapter().getModel().getRoot()) {
				break;
			}
		}
	}

	public ArrayList<Object> getNodesToAdd() {
		return this.nodesToAdd;
	}

	public HashMap<Object, HashMap<String, Object>> getIndexMap() {
		return this.indexMap;
	}
}
