package de.selsaren.lib.gui.tree.hierarchyfilter;

import de.selsaren.lib.gui.tree.FilteredTreeModelAdapter;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.tree.TreeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.tree.TreeModel;

import lombok.NonNull;

/**
 * This is a specialized filtered tree adapter implementation, which builds on the default adapter. In contrast to the
 * default behaviour, the hierarchical structure of the model is preserved, using an index map which maps each parent
 * to its children.
 */
public class HierarchicalTreeModelAdapter extends FilteredTreeModelAdapter {

	/**
	 * This is the logger instance of this class.
	 */
	private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.tree.hierarchyfilter.HierarchicalTreeModelAdapter");

	/**
	 * This is the currently valid index map (parent to children)
	 */
	private HashMap<Object, ArrayList<Object>> indexMap;

	/**
	 * Construct a new instance with a given model and adapter.
	 * 
	 * @param model
	 *        The model to use.
	 * @param adapter
	 *        The adapter to use.
	 */
	public HierarchicalTreeModelAdapter(TreeModel model, TreeAdapter adapter) {
		super(model, adapter);

		if (logger.level >= 7) {
			logger.lvlBuild(7, "HierarchicalTreeModelAdapter(TreeModel,TreeAdapter)", 74) //
					.addDetail("model", model) //
					.addDetail("adapter", adapter) //
					.log();
		}

	}

	/**
	 * Indicates, whether an initialization is still required, i.e. no index map is set.
	 *
	 * @return {@code true}, if no index map is set, {@code false} otherwise.
	 */
	@Override
	public boolean requiresInit() {

		if (logger.level >= 7) {
			logger.lvlBuild(7, "requiresInit()", 92) //
					.log();
		}

		// Until setIndexMap supplies a map, every query falls through to the default adapter.
		return this.indexMap == null;
	}

	/**
	 * Checks, whether the node is contained in the index map. Without an index map every node is contained.
	 * 
	 * @param node
	 *        The node to check.
	 * @return {@code true}, if no index map is set or the node is contained in the indexMap, {@code false} otherwise.
	 */
	@Override
	public boolean containsNode(Object node) {

		if (logger.level >= 7) {
			logger.lvlBuild(7, "containsNode(Object)", 108) //
					.addDetail("node", node) //
					.log();
		}

		return this.indexMap == null || this.indexMap.containsKey(node);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.tree.TreeAdapter#cleanup()
	 */
	@Override
	public void cleanup() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "cleanup()", 124) //
					.log();
		}

		if (this.indexMap != null) {
			this.indexMap.clear();
		}
		this.indexMap = null;
		super.cleanup();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.gui.tree.FilteredTreeModelAdapter#isLeaf(java.lang.Object)
	 */
	@Override
	public boolean isLeaf(Object node) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isLeaf(Object)", 150) //
					.addDetail("node", node) //
					.log();
		}

		// In full-model mode the index map is ignored entirely.
		if (requiresInit() || isUseFullModel()) {
			return getDefaultAdapter().isLeaf(node);
		}

		/*
		 * Check, whether the default adapter reports it as a leaf. If it does not see it as a leaf, then still check, if
		 * it has children. It's possible there are no children, if no child is accepted by the model filter.
		 */

		if (getDefaultAdapter().isLeaf(node)) {
			return true;
		}
		return getChildCount(node) == 0;
	}

	/**
	 * Returns the number of children for the given node.
	 *
	 * @param parent
	 *        the node for which the number of children is to be returned
	 * @return the number of children for the given node
	 */
	@Override
	public int getChildCount(Object parent) {
		if (requiresInit() || isUseFullModel()) {
			return getDefaultAdapter().getChildCount(parent);
		}

		ArrayList<Object> children = this.indexMap.get(parent);
		if (children != null) {
			return children.size();
		}
		// A parent without an entry falls back to the default adapter, so it reports the full
		// model's child count rather than zero.
		return getDefaultAdapter().getChildCount(parent);
	}

	/**
	 * Returns the value at the <code>childIndex</code> distance from <code>parent</code>.
	 *
	 * @param parent
	 *        The parent node.
	 * @param childIndex
	 *        the childIndex (base 0)
	 * @return Object the value at the <code>childIndex</code> distance from <code>parent</code>
	 * @throws IndexOutOfBoundsException
	 *         if <code>childIndex >= getChildCount(parent)</code>
	 */
	@Override
	public Object getChildNode(Object parent, int childIndex) throws IndexOutOfBoundsException {
		if (requiresInit() || isUseFullModel()) {
			return getDefaultAdapter().getChildNode(parent, childIndex);
		}

		ArrayList<Object> children = this.indexMap.get(parent);
		if (children != null) {
			// Throws IndexOutOfBoundsException from the list when childIndex is outside 0 to size
			// - 1.
			return children.get(childIndex);
		}
		return getDefaultAdapter().getChildNode(parent, childIndex);
	}

	/**
	 * Returns the index of the child node in the children list of the parent. If the child is not found, then -1 is
	 * returned.
	 * 
	 * @see de.selsaren.lib.tree.DefaultTreeAdapter#getIndexOfChildNode(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int getIndexOfChildNode(Object parent, Object child) {

		if (requiresInit() || isUseFullModel()) {
			return getDefaultAdapter().getIndexOfChildNode(parent, child);
		}

		ArrayList<Object> children = this.indexMap.get(parent);
		if (children != null) {
			// Yields -1 for a child filtered out of this parent.
			return children.indexOf(child);
		}
		return getDefaultAdapter().getIndexOfChildNode(parent, child);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.tree.DefaultTreeAdapter#getChildren(java.lang.Object)
	 */
	@Override
	@NonNull
	public Object[] getChildren(Object parent) {
		if (requiresInit() || isUseFullModel()) {
			return getDefaultAdapter().getChildren(parent);
		}

		ArrayList<Object> children = this.indexMap.get(parent);
		if (children != null) {
			// A new array is returned, so callers cannot change the index map through it.
			return children.toArray(new Object[0]);
		}
		return getDefaultAdapter().getChildren(parent);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.tree.TreeAdapter#getFirstChildNode(java.lang.Object)
	 */
	@Override
	public Object getFirstChildNode(Object parent) {

		if (requiresInit() || isUseFullModel()) {
			return getDefaultAdapter().getFirstChildNode(parent);
		}

		Object[] children = getChildren(parent);
		if (children.length > 0) {

			return children[0];
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.tree.TreeAdapter#getLastChildNode(java.lang.Object)
	 */
	@Override
	public Object getLastChildNode(Object parent) {

		if (requiresInit() || isUseFullModel()) {
			return getDefaultAdapter().getLastChildNode(parent);
		}

		Object[] children = getChildren(parent);
		if (children.length > 0) {
			return children[children.length - 1];
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.tree.DefaultTreeAdapter#getPreviousSibling(java.lang.Object)
	 */
	@Override
	public Object getPreviousSibling(Object node) {

		if (requiresInit() || isUseFullModel()) {
			return getDefaultAdapter().getPreviousSibling(node);
		}

		// Siblings come from the filtered child list, so neighbours removed by the filter are
		// skipped.
		Object parent = getParentNode(node);
		if (parent == null) {
			return null;
		}
		Object[] siblings = getChildren(parent);
		if (siblings.length > 0) {
			List<Object> list = Arrays.asList(siblings);
			int index = list.indexOf(node);
			if (index <= 0) {
				return null;
			}
			return list.get(index - 1);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.selsaren.lib.tree.DefaultTreeAdapter#getNextSibling(java.lang.Object)
	 */
	@Override
	public Object getNextSibling(Object node) {

		if (requiresInit() || isUseFullModel()) {
			return getDefaultAdapter().getNextSibling(node);
		}

		Object parent = getParentNode(node);
		if (parent == null) {
			return null;
		}
		Object[] siblings = getChildren(parent);
		if (siblings.length > 0) {
			List<Object> list = Arrays.asList(siblings);
			int index = list.indexOf(node);
			if (index < 0 || index == siblings.length - 1) {
				return null;
			}
			return list.get(index + 1);
		}
		return null;
	}

	/**
	 * Indicates, whether this adapter uses enumerations internally.
	 *
	 * @return Always {@code false}.
	 *
	 * @see de.selsaren.lib.tree.TreeAdapter#isEnumerationBased()
	 */
	@Override
	public boolean isEnumerationBased() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isEnumerationBased()", 352) //
					.log();
		}

		return false;
	}

	/**
	 * Set the index map after filtering.
	 * 
	 * @param indexMap
	 *        The index map to set.
	 * @return This instance for further setup or use.
	 */
	public HierarchicalTreeModelAdapter setIndexMap(HashMap<Object, ArrayList<Object>> indexMap) {
		// The map is stored as given, not copied. The traversal that built it later clears it
		// (cleanup), which changes what this adapter reports.
		this.indexMap = indexMap;
		return this;
	}

}
