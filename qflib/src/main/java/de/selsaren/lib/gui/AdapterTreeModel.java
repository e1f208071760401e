package de.selsaren.lib.gui;

import de.selsaren.lib.tree.TreeAdapter;

import java.util.function.BiConsumer;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A TreeModel over a {@link TreeAdapter}, for a JTree showing any kind of tree. Changes are
 * announced by {@link #nodeInserted} and {@link #nodeRemoved}, or as a whole by {@link #rebuild}.
 */
public class AdapterTreeModel implements TreeModel {

	protected TreeAdapter adapter;
	private final Object root;
	private final EventListenerList listeners = new EventListenerList();
	private boolean quiet;

	public AdapterTreeModel(TreeAdapter adapter, Object root) {
		this.adapter = adapter;
		this.root = root;
	}

	public TreeAdapter getAdapter() {
		return adapter;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return adapter.getChildNode(parent, index);
	}

	@Override
	public int getChildCount(Object parent) {
		return adapter.getChildCount(parent);
	}

	@Override
	public boolean isLeaf(Object node) {
		return adapter.isLeaf(node);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return parent == null || child == null ? -1 : adapter.getIndexOfChildNode(parent, child);
	}

	/**
	 * The adapter holds no values to set; the node at path is announced as changed, so that it is
	 * shown anew.
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		TreePath parent = path.getParentPath();
		if (parent == null) {
			fire(new TreeModelEvent(this, path), TreeModelListener::treeNodesChanged);
		} else {
			Object node = path.getLastPathComponent();
			int index = getIndexOfChild(parent.getLastPathComponent(), node);
			fire(new TreeModelEvent(this, parent, new int[] { index }, new Object[] { node }), TreeModelListener::treeNodesChanged);
		}
	}

	/**
	 * Announces the child that now stands at index under the last node of parentPath.
	 */
	public void nodeInserted(Object[] parentPath, int index) {
		Object child = adapter.getChildNode(parentPath[parentPath.length - 1], index);
		fire(new TreeModelEvent(this, parentPath, new int[] { index }, new Object[] { child }), TreeModelListener::treeNodesInserted);
	}

	/**
	 * Announces that the child at index under the last node of parentPath goes. While the
	 * adapter still shows it there, the event names it.
	 */
	public void nodeRemoved(Object[] parentPath, int index) {
		Object parent = parentPath[parentPath.length - 1];
		Object[] children = index < adapter.getChildCount(parent) ? new Object[] { adapter.getChildNode(parent, index) } : null;
		fire(new TreeModelEvent(this, parentPath, new int[] { index }, children), TreeModelListener::treeNodesRemoved);
	}

	/**
	 * Runs change without announcing its steps, then announces the whole tree below the root as
	 * changed, so that a JTree reads it anew. For a change whose steps a JTree cannot follow, as
	 * when the adapter reads a model that has already changed.
	 */
	public void rebuild(Runnable change) {
		quiet = true;
		try {
			change.run();
		} finally {
			quiet = false;
		}
		fire(new TreeModelEvent(this, new Object[] { root }), TreeModelListener::treeStructureChanged);
	}

	private void fire(TreeModelEvent e, BiConsumer<TreeModelListener, TreeModelEvent> call) {
		if (quiet) {
			return;
		}
		Object[] l = listeners.getListenerList();
		for (int i = l.length - 1; i > 0; i -= 2) {
			call.accept((TreeModelListener) l[i], e);
		}
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}
}
