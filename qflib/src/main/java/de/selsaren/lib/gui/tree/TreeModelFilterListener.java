/*
 * Callback interface whose single method receives a TreeModelFilterEvent when a TreeModelFilter
 * changes.
 */
package de.selsaren.lib.gui.tree;

import java.util.EventListener;

public interface TreeModelFilterListener extends EventListener {

	void filterChanged(TreeModelFilterEvent e);
}
