package de.selsaren.lib.gui.tree.flatfilter;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The renderer for the flat view of a filtered tree, whose listed nodes are all leaves: the
 * default look.
 */
public class DefaultFlatTreeNodeRenderer extends DefaultTreeCellRenderer {
}
