package de.selsaren.lib.gui.tree.hierarchyfilter;

import de.selsaren.lib.gui.tree.FilteredTreeModelAdapter;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.tree.TreeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.tree.TreeModel;

@SuppressWarnings("boxing")
public class HierarchicalTreeModelAdapter extends FilteredTreeModelAdapter {
	@SuppressWarnings("hiding")
	private static final QFLogger				logger			= new QFLogger(HierarchicalTreeModelAdapter.class.getName());

	public static final String CHILDREN_KEY = "children"; //$NON-NLS-1$
	public static final String VISIBLE_KEY		= "visible";  //$NON-NLS-1$

	private HashMap<Object, HashMap<String, Object>>	indexMap	= null;

	public HierarchicalTreeModelAdapter(TreeModel model, TreeAdapter original) {
		super(model, original);
		if (logger.level >= 7) {
			logger.lvlBuild(7, "HierarchicalTreeModelAdapter(TreeModel,TreeAdapter)", 91).addDetail("model", //$NON-NLS-1$ //$NON-NLS-2$
					model).addDetail("adapter", //$NON-NLS-1$
					original)
					.log();
		}
	}

	/**
	 * Requires init.
	 *
	 * @return true if requires init
	 */
	@Override
	public boolean requiresInit() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "requiresInit()", 109).log(); //$NON-NLS-1$
		}
		// A null map means no filtered view is active; resetIndexMap and cleanup return to that
		// state.
		return this.indexMap == null;
	}

	/**
	 * Reset index map. invalidate old maps
	 *
	 */
	public void resetIndexMap() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "resetIndexMap()", 117).log(); //$NON-NLS-1$
		}
		if (this.indexMap != null) {
			// Clears the map object itself. The traversal that supplied it through setIndexMap
			// holds the same object, so it sees an empty map too.
			this.indexMap.clear();
		}
		this.indexMap = null;
	}

	/**
	 * Contains node.
	 *
	 * @param node
	 *            the node
	 * @return contains nodes
	 */
	@Override
	public boolean containsNode(Object node) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "containsNode(Object)", 137).addDetail("node", node).log(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Without a map every node counts as contained.
		return (this.indexMap == null) || this.indexMap.containsKey(node);
	}

	/**
	 * Cleanup model delegate.
	 */
	@Override
	public void cleanup() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "cleanup()", 153).log(); //$NON-NLS-1$
		}
		if (this.indexMap != null) {
			this.indexMap.clear();
		}
		this.indexMap = null;
		super.cleanup();
	}

	/**
	 * Checks if is tree node showing.
	 *
	 * @param node
	 *            the node
	 * @return true if tree node showing
	 */
	@Override
	public boolean isTreeNodeShowing(Object node) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isTreeNodeShowing(Object)", 174).addDetail("node", node).log();//$NON-NLS-1$ //$NON-NLS-2$
		}
		// VISIBLE_KEY is unboxed directly, so an entry lacking it would throw
		// NullPointerException. The traversal always stores true there.
		return (this.getIndexMap() == null) || (this.getIndexMap().containsKey(node) && (Boolean) this.getIndexMap().get(node)
				.get(HierarchicalTreeModelAdapter.VISIBLE_KEY));
	}

	/**
	 * @param node
	 *            specified node
	 * @return true if node is leaf
	 * @see TreeAdapter#isLeaf(Object)
	 */
	@Override
	public boolean isLeaf(Object node) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isLeaf(Object)", 196).addDetail("node", node).log(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Leaf status always comes from the default adapter; the filtered branch only calls
		// maybeUpdateFilter first.
		if (this.requiresInit() || this.isUseFullModel()) {
			return this.getDefaultAdapter().isLeaf(node);
		}
		if (this.getFilteredModel() != null) {
			this.getFilteredModel().maybeUpdateFilter();
		}
		return this.getDefaultAdapter().isLeaf(node);
	}

	/**
	 * calculates and returns child count of node.
	 *
	 * @param parent
	 *            specified node
	 * @return number of children
	 * @see TreeAdapter#getChildCount(Object)
	 */
	@Override
	public int getChildCount(Object parent) {
		if (this.requiresInit() || this.isUseFullModel()) {
			return this.getDefaultAdapter().getChildCount(parent);
		}
		if (this.getFilteredModel() != null) {
			this.getFilteredModel().maybeUpdateFilter();
		}
		// With a child list [a, b, c] where b is no longer a map key, the count is 2.
		HashMap<String, Object> map = this.getIndexMap().get(parent);
		if (map != null) {
			int count = 0;
			@SuppressWarnings("unchecked") ArrayList<Object> mapChildren = (ArrayList<Object>) map
					.get(HierarchicalTreeModelAdapter.CHILDREN_KEY);
			for (Object o : mapChildren) {
				if (this.isTreeNodeShowing(o)) {
					count++;
				}
			}
			return count;
		}
		return this.getDefaultAdapter().getChildCount(parent);
	}

	/**
	 * returns child object at specified index in children.
	 *
	 * @param parent
	 *            specified node
	 * @param index
	 *            index in children
	 * @return child node
	 * @throws IndexOutOfBoundsException
	 *             if index is out of bounds
	 * @see TreeAdapter#getChildNode(Object, int)
	 */
	@Override
	public Object getChildNode(Object parent, int index) throws IndexOutOfBoundsException {
		if (this.requiresInit() || this.isUseFullModel()) {
			return this.getDefaultAdapter().getChildNode(parent, index);
		}
		if (this.getFilteredModel() != null) {
			this.getFilteredModel().maybeUpdateFilter();
		}
		HashMap<String, Object> map = this.getIndexMap().get(parent);
		if (map != null) {
			int tmpIndex = 0;
			@SuppressWarnings("unchecked") ArrayList<Object> mapChildren = (ArrayList<Object>) map
					.get(HierarchicalTreeModelAdapter.CHILDREN_KEY);
			for (Object o : mapChildren) {
				if (this.isTreeNodeShowing(o)) {
					// The index counts only showing children: with [a, b, c] and b hidden, index 1
					// returns c. An index past the last showing child falls through to the default
					// adapter.
					if (tmpIndex == index) {
						return o;
					}
					tmpIndex++;
				}
			}
		}
		return this.getDefaultAdapter().getChildNode(parent, index);
	}

	/**
	 * calculates and returns the index of specified child in its parent node.
	 *
	 * @param parent
	 *            specified parent node
	 * @param child
	 *            node we want the index of
	 * @return index of child in parent
	 * @see TreeAdapter#getIndexOfChildNode(Object, Object)
	 */
	@Override
	public int getIndexOfChildNode(Object parent, Object child) {
		if (this.requiresInit() || this.isUseFullModel()) {
			return this.getDefaultAdapter().getIndexOfChildNode(parent, child);
		}
		if (this.getFilteredModel() != null) {
			this.getFilteredModel().maybeUpdateFilter();
		}
		HashMap<String, Object> map = this.getIndexMap().get(parent);
		if (map != null) {
			int index = 0;
			@SuppressWarnings("unchecked") ArrayList<Object> mapChildren = (ArrayList<Object>) map
					.get(HierarchicalTreeModelAdapter.CHILDREN_KEY);
			for (Object o : mapChildren) {
				if (this.isTreeNodeShowing(o)) {
					// Matched by identity, not equals. A child not showing under this parent gets
					// its unfiltered index from the default adapter.
					if (child == o) {
						return index;
					}
					index++;
				}
			}
		}
		return this.getDefaultAdapter().getIndexOfChildNode(parent, child);
	}

	/**
	 * @param parent
	 *            specified node
	 * @return array of children
	 * @see TreeAdapter#getChildren(Object)
	 */
	@Override
	public Object[] getChildren(Object parent) {
		if (this.requiresInit() || this.isUseFullModel()) {
			return this.getDefaultAdapter().getChildren(parent);
		}
		if (this.getFilteredModel() != null) {
			this.getFilteredModel().maybeUpdateFilter();
		}
		HashMap<String, Object> map = this.getIndexMap().get(parent);
		if (map != null) {
			ArrayList<Object> result = new ArrayList<>();
			@SuppressWarnings("unchecked") ArrayList<Object> mapChildren = (ArrayList<Object>) map
					.get(HierarchicalTreeModelAdapter.CHILDREN_KEY);
			for (Object o : mapChildren) {
				if (this.isTreeNodeShowing(o)) {
					result.add(o);
				}
			}
			return result.toArray(new Object[0]);
		}
		return this.getDefaultAdapter().getChildren(parent);
	}

	/**
	 * Returns the last child node of parent
	 *
	 * @param parent
	 *            parent node
	 * @return Last child node or null
	 */
	@Override
	public Object getLastChildNode(Object parent) {
		if (this.requiresInit() || this.isUseFullModel()) {
			return this.getDefaultAdapter().getLastChildNode(parent);
		}
		final Object[] children = this.getChildren(parent);
		// An empty filtered child list gives null; only a null array defers to the default
		// adapter.
		return (children != null) ? ((children.length > 0) ? children[children.length - 1] : null) : this
				.getDefaultAdapter().getLastChildNode(parent);
	}

	/**
	 * Get the sibling of the passed node above in the parent node <br>
	 * This implementation returns null if the node is the first visible child of its parent
	 *
	 * @param node
	 *            the given node
	 * @return the node above node in the parent tree node
	 */
	@Override
	public Object getPreviousSibling(Object node) {
		if (this.requiresInit() || this.isUseFullModel()) {
			return this.getDefaultAdapter().getPreviousSibling(node);
		}
		final Object[] siblings = this.getChildren(this.getParentNode(node));
		// Siblings are the filtered children of the node's parent. The first showing sibling gets
		// null.
		return (siblings != null) ? ((siblings.length > 0) ? ((Arrays.asList(siblings).indexOf(node) == 0) ? null : Arrays
				.asList(siblings)
				.get(Arrays.asList(siblings).indexOf(node) - 1)) : null) : this.getDefaultAdapter().getPreviousSibling(node);
	}

	/**
	 * Get the sibling of the passed node below in the parent node <br>
	 * This implementation returns null if the node is the last visible child of its parent
	 *
	 * @param node
	 *            the given node
	 * @return the node below node in the parent tree node
	 */
	@Override
	public Object getNextSibling(Object node) {
		if (this.requiresInit() || this.isUseFullModel()) {
			return this.getDefaultAdapter().getNextSibling(node);
		}
		final Object[] siblings = this.getChildren(this.getParentNode(node));
		// The last showing sibling gets null.
		return (siblings != null) ? ((siblings.length > 0) ? ((Arrays.asList(siblings).indexOf(node) == siblings.length - 1) ? null
				: Arrays.asList(siblings).get(Arrays.asList(siblings).indexOf(node) + 1)) : null) : this.getDefaultAdapter()
				.getNextSibling(node);
	}

	/**
	 * Gets map of key-value pairs.
	 *
	 * @return value of indexMap
	 */
	public HashMap<Object, HashMap<String, Object>> getIndexMap() {
		return this.indexMap;
	}

	/**
	 * Sets index map for the filtered tree.
	 *
	 * @param indexMap
	 *            the map to set
	 * @return a reference to this object for easy code chaining
	 */
	public HierarchicalTreeModelAdapter setIndexMap(HashMap<Object, HashMap<String, Object>> indexMap) {
		// Stores the given map itself, not a copy. Later changes through the traversal's
		// reference, such as its clear on the next build, show up here.
		this.indexMap = indexMap;
		return this;
	}

}
