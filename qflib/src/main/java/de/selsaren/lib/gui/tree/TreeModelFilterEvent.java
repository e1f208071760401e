package de.selsaren.lib.gui.tree;

import java.util.EventObject;

/**
 * Tells that a {@link TreeModelFilter}, the source, has changed.
 */
public class TreeModelFilterEvent extends EventObject {

	public TreeModelFilterEvent(Object source) {
		super(source);
	}
}
