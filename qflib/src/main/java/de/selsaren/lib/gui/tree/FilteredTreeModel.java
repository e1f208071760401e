/*
 * Presents a filtered view of another TreeModel: the adapter from FilteredTreeContextFactory
 * decides which real nodes are shown, and a filter traversal builds the map behind it. The model
 * listens to the real model and answers each of its events by rebuilding that map. When selection
 * saving is on and a JTree is attached, each rebuild is wrapped in a save and a restore. The save
 * records the selected and expanded nodes and collapses those rows; the restore re-expands and
 * reselects the nodes the view still contains.
 */
package de.selsaren.lib.gui.tree;

import de.selsaren.lib.gui.AdapterTreeModel;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.tree.TreeAdapter;
import de.selsaren.lib.tree.TreeUtil;

import java.util.ArrayList;

import javax.annotation.Nullable;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FilteredTreeModel extends AdapterTreeModel implements TreeModelListener {

    private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.tree.FilteredTreeModel");

    protected TreeModel model;

    protected AbstractTreeModelFilter filter;

    /**
     * Selected first on restore, so it starts the new selection before the other saved nodes are
     * added.
     */
    private Object leadSelectionNode;

    private final ArrayList<Object> allSelectedNodes = new ArrayList<Object>();

    /**
     * Kept in top-down row order so parents are re-expanded before their children.
     */
    private final ArrayList<Object> allExpandedNodes = new ArrayList<Object>();

    /**
     * True between a save and its matching restore; it stops a nested save from overwriting the
     * stored state, and nothing is restored while it is false.
     */
    private boolean selectionSaved;

    /**
     * Created only when the constructor gets a non-null filter; initialize, buildMap and cleanup
     * call through it.
     */
    private AbstractTreeFilterTraversal filterTraversal;

    private JTree tree;

    /**
     * Must only be true with a tree attached, because save, restore and cleanup then use the tree
     * directly.
     */
    private boolean doSaveSelection = false;

    public FilteredTreeModel(TreeModel _realModel, TreeAdapter _realAdapter, @Nullable AbstractTreeModelFilter _filter) {
        super(FilteredTreeContextFactory.createFilteredTreeModelAdapter(_realModel, _realAdapter, _filter),
                _realModel.getRoot());

        if (logger.level >= 7) {
            logger.lvlBuild(7, "FilteredTreeModel(TreeModel,TreeAdapter,AbstractTreeModelFilter)", 140)
                    .addDetail("model", _realModel).addDetail("adapter", _realAdapter).addDetail("filter", _filter)
                    .dumpStack();
        }

        model = _realModel;
        // Filtering an already filtered model or adapter is not rejected; it is only logged at
        // level 5 with a stack dump.
        if (_realModel instanceof FilteredTreeModel || _realAdapter instanceof FilteredTreeModelAdapter) {
            if (logger.level >= 5) {
                logger.lvlBuild(5, "FilteredTreeModel(TreeModel,TreeAdapter,AbstractTreeModelFilter)", 145)
                        .add("Nested filtering is probably a bug").add("model", _realModel).add("adapter",
                        _realAdapter)
                        .dumpStack();
            }
        }
        filter = _filter;

        if (_filter != null) {
            filterTraversal = FilteredTreeContextFactory.createFilterTraversal(this, _filter);
        }

        // Registers for the real model's events; cleanup removes this listener again through the
        // adapter's model.
        _realModel.addTreeModelListener(this);
    }

    public void setFilter(@Nullable AbstractTreeModelFilter _filter) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "setFilter(AbstractTreeModelFilter)", 171).addDetail("filter", _filter)
                    .log();
        }

        // The selection is stored before the filter changes, so the save inside invalidateMap
        // returns at the selectionSaved guard. The restore there then consumes this selection,
        // together with whatever expansion list the last expansion save left.
        saveSelection();
        filter = _filter;
        invalidateMap();
        // After invalidateMap nothing is stored any more, so the restores here find selectionSaved
        // false and only initialize runs again.
        if (isDoSaveSelection()) {
            validateMap();
            restoreSavedSelection();
        }
        validateMap();
    }

    public void cleanup() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "cleanup()", 195).log();
        }

        // The listener is removed via the adapter before the adapter is cleaned up and released;
        // afterwards the model cannot be used again.
        filter = null;
        leadSelectionNode = null;
        allSelectedNodes.clear();
        allExpandedNodes.clear();
        if (isDoSaveSelection()) {
            tree.clearSelection();
        }
        getFilteredTreeAdapter().getModel().removeTreeModelListener(this);
        getFilteredTreeAdapter().cleanup();
        getFilterTraversal().cleanup();
        adapter = null;
        tree = null;
    }

    public void initialize() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "initialize()", 219).log();
        }

        filterTraversal.initialize();
    }

    public FilteredTreeModelAdapter getFilteredTreeAdapter() {

        return (FilteredTreeModelAdapter) getAdapter();
    }

    private void saveSelection() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "saveSelection()", 243).log();
        }

        saveSelection(false);
    }

    private void saveSelection(boolean _withExpansion) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "saveSelection(boolean)", 254)
                    .addDetail("withExpansion", _withExpansion).log();
        }

        if (selectionSaved) {
            return;
        }

        // With an empty selection nothing is saved, not even expansion, and selectionSaved stays
        // false, so the matching restore does nothing.
        if (isDoSaveSelection() && !tree.isSelectionEmpty()) {
            if (logger.level >= 9) {
                logger.lvlBuild(9, "saveSelection(boolean)", 261)
                        .add("Save selection").log();
            }

            leadSelectionNode = tree.getLastSelectedPathComponent();
            allSelectedNodes.clear();
            for (TreePath path : tree.getSelectionPaths()) {
                allSelectedNodes.add(path.getLastPathComponent());
            }
            if (_withExpansion) {
                allExpandedNodes.clear();
                Object node;
                // Walk bottom-up so collapsing a row does not shift the rows still to visit
                for (int row = getTree().getRowCount() - 1; row >= 0; row--) {

                    if (getTree().isExpanded(row)) {
                        node = getTree().getPathForRow(row).getLastPathComponent();
                        // Records only nodes the filtered view contains, or every expanded node
                        // when no filter is active; inserting at index 0 while walking upward
                        // leaves the list in top-down order.
                        if (filter == null || !filter.isActive() || getFilteredTreeAdapter().containsNode(node)) {
                            allExpandedNodes.add(0, node);
                            // Same as !isRootVisible() || row != 0: a visible root at row 0 stays
                            // expanded.
                            if (!getTree().isRootVisible() || (getTree().isRootVisible() && row != 0)) {
                                getTree().collapseRow(row);
                            }
                        }
                    }
                }
            }
            selectionSaved = true;
            // The selection is emptied after saving; restore builds it again from the stored
            // nodes.
            tree.clearSelection();

        }
    }

    private void restoreSavedSelection() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "restoreSavedSelection()", 303).log();
        }

        restoreSavedSelection(false);
    }

    private void restoreSavedSelection(boolean _withExpansion) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "restoreSavedSelection(boolean)", 314)
                    .addDetail("withExpansion", _withExpansion).log();
        }

        if (isDoSaveSelection() && selectionSaved) {
            if (logger.level >= 9) {
                logger.lvlBuild(9, "restoreSavedSelection(boolean)", 317)
                        .add("Restore selection").log();
            }

            if (_withExpansion) {
                for (Object node : allExpandedNodes) {
                    // Paths come from the filtered adapter; a node without one is skipped.
                    Object[] path = TreeUtil.getPath(getFilteredTreeAdapter(), node);
                    if (path == null) {
                        continue;
                    }

                    TreePath treePath = new TreePath(path);
                    int row = getTree().getRowForPath(treePath);
                    // A child's row is -1 while its parent is collapsed; since parents come first
                    // in the list and are expanded first, their children have rows by the time the
                    // loop reaches them.
                    if (row > -1 && (filter == null || !filter.isActive() || getFilteredTreeAdapter().containsNode(node))) {
                        if (!getTree().isExpanded(row)) {
                            getTree().makeVisible(treePath);
                            getTree().expandPath(treePath);
                        }
                    }

                }
            }
            if (leadSelectionNode != null) {
                tree.clearSelection();
                // The lead node starts a new selection. Each later node is added once a node got
                // selected; until then each one starts a new selection.
                boolean startNew = selectPathOfNode(leadSelectionNode, true);
                for (Object node : allSelectedNodes) {
                    startNew |= selectPathOfNode(node, !startNew);
                }
            }
            // Reset even when some nodes could not be selected, so the stored state is used only
            // once.
            selectionSaved = false;
        }
    }

    public boolean selectPathOfNode(Object _node, boolean _setOrAdd) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "selectPathOfNode(Object,boolean)", 368).addDetail("node", _node)
                    .addDetail("setOrAdd", _setOrAdd).log();
        }

        // Returns false without touching the selection for nodes hidden by an active filter or
        // without a path.
        if (filter != null && filter.isActive() && !getFilteredTreeAdapter().containsNode(_node)) {
            return false;
        }

        Object[] path = TreeUtil.getPath(getFilteredTreeAdapter(), _node);
        if (path == null) {
            return false;
        }

        TreePath treePath = new TreePath(path);
        // Expands the ancestors first; otherwise getRowForPath gives -1 for a node under a
        // collapsed parent.
        tree.makeVisible(treePath);
        int row = tree.getRowForPath(treePath);
        if (row > -1) {
            if (_setOrAdd) {
                if (logger.level >= 9) {
                    logger.lvlBuild(9, "selectPathOfNode(Object,boolean)", 386)
                            .add("Start new selection").log();
                }
                // Cleared before the row check, so a failed set still leaves nothing selected.
                tree.clearSelection();
                if (getTree().getRowCount() > row) {
                    tree.setSelectionRow(row);
                    tree.scrollRowToVisible(row);
                    return true;
                }
            } else {
                if (getTree().getRowCount() > row) {
                    if (logger.level >= 9) {
                        logger.lvlBuild(9, "selectPathOfNode(Object,boolean)", 395)
                                .add("Add to selection").log();
                    }
                    // Adds without clearing and without scrolling, unlike the set branch.
                    tree.addSelectionRow(row);
                    return true;
                }
            }
        }
        return false;
    }

    public void scrollPathToVisible(TreePath _path, boolean _doSelect) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "scrollPathToVisible(TreePath,boolean)", 412).addDetail("path", _path)
                    .addDetail("doSelect", _doSelect).log();
        }

        if (_path != null) {
            if (_doSelect) {
                tree.setSelectionPath(_path);
            }
            int row = tree.getRowForPath(_path);
            if (row > -1) {
                // Keep a few rows above the target in view
                if (tree.getVisibleRowCount() > 4) {
                    // Target row 10 scrolls to row 7's path, and rows 0 to 2 clamp to row 0; with
                    // four or fewer visible rows the target itself is scrolled to.
                    _path = tree.getPathForRow(Math.max(row - 3, 0));
                }
                tree.makeVisible(_path);
                tree.scrollPathToVisible(_path);
            }
        }
    }

    @Override
    public void valueForPathChanged(TreePath _path, Object _newValue) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "valueForPathChanged(TreePath,Object)", 449).addDetail("path", _path)
                    .addDetail("newValue", _newValue).dumpStack();
        }

        // While a filter is active, edits on nodes outside the filtered view are dropped and
        // logged instead of passed on.
        if (filter != null && filter.isActive()) {
            Object node = _path.getLastPathComponent();
            if (!getFilteredTreeAdapter().containsNode(node)) {
                if (logger.level >= 5) {
                    logger.lvlBuild(5, "valueForPathChanged(TreePath,Object)", 454)
                            .add("Node not shown: ", node).log();
                }
                return;
            }
        }
        super.valueForPathChanged(_path, _newValue);
    }

    @Override
    public void nodeInserted(Object[] _parentPath, int _index) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "nodeInserted(Object[],int)", 474).addDetail("parentPath", _parentPath)
                    .addDetail("index", _index).dumpStack();
        }

        super.nodeInserted(_parentPath, _index);
    }

    @Override
    public void nodeRemoved(Object[] _parentPath, int _index) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "nodeRemoved(Object[],int)", 493).addDetail("parentPath", _parentPath)
                    .addDetail("index", _index).dumpStack();
        }

        super.nodeRemoved(_parentPath, _index);
    }

    private void buildMap() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "buildMap()", 510).log();
        }

        // Uses filterTraversal, so it works only on a model built with a filter.
        filterTraversal.buildMap();
    }

    private void validateMap() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "validateMap()", 522).log();
        }

        // The traversal is initialized before any pending selection is restored.
        initialize();
        restoreSavedSelection();
    }

    /**
     * Called for every kind of model event. It rebuilds through buildMap() regardless of what
     * the event describes.
     * The selection is kept as in maybeUpdateFilter, and the JTree is told of the rebuilt tree as
     * a whole, since the model it showed has already changed.
     */
    private void invalidateMap() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "invalidateMap()", 535).log();
        }

        // Expanded rows are collapsed before the map changes and re-expanded after it from the
        // node list rather than from row numbers.
        saveSelection(true);
        rebuild(this::buildMap);
        restoreSavedSelection(true);
    }

    @Override
    public void treeNodesChanged(TreeModelEvent _event) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "treeNodesChanged(TreeModelEvent)", 555).addDetail("arg0", _event)
                    .log();
        }

        invalidateMap();

    }

    @Override
    public void treeNodesInserted(TreeModelEvent _event) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "treeNodesInserted(TreeModelEvent)", 564).addDetail("arg0", _event)
                    .log();
        }

        invalidateMap();
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent _event) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "treeNodesRemoved(TreeModelEvent)", 573).addDetail("arg0", _event)
                    .log();
        }

        invalidateMap();
    }

    @Override
    public void treeStructureChanged(TreeModelEvent _event) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "treeStructureChanged(TreeModelEvent)", 582)
                    .addDetail("arg0", _event).log();
        }

        invalidateMap();
    }

    public void maybeUpdateFilter() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "maybeUpdateFilter()", 594).log();
        }

        // Same save and restore as invalidateMap, but buildMap is called directly rather than
        // through rebuild.
        saveSelection(true);
        buildMap();
        restoreSavedSelection(true);
    }

    public TreeModel getModel() {
        return model;
    }

    public AbstractTreeModelFilter getFilter() {
        return filter;
    }

    public AbstractTreeFilterTraversal getFilterTraversal() {
        return filterTraversal;
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * Returns this for chaining with setDoSaveSelection; the tree must be set before selection
     * saving is turned on.
     */
    public FilteredTreeModel setTree(JTree _jTree) {
        this.tree = _jTree;
        return this;
    }

    public boolean isDoSaveSelection() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "isDoSaveSelection()", 121).log();
        }

        return doSaveSelection;
    }

    public FilteredTreeModel setDoSaveSelection(boolean _doSaveSelection) {
        doSaveSelection = _doSaveSelection;
        return this;
    }
}
