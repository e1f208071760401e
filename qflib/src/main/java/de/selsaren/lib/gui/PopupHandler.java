package de.selsaren.lib.gui;

import de.selsaren.lib.util.MapResourceBundle;

import java.awt.Component;

import javax.swing.JPopupMenu;

/**
 * Adds items to the context menu of a component, see
 * {@link PopupManager#registerPopupHandler(PopupHandler, javax.swing.JComponent)}.
 */
public interface PopupHandler {

	/**
	 * Called while the menu is built, before it shows. Items are added through the manager's
	 * addMenuItem and addSeparator.
	 *
	 * @param manager The manager building the menu.
	 * @param invoker The component the menu is for.
	 * @param popup The menu.
	 * @param resources The texts of the menu items.
	 * @param x The position of the menu in the invoker.
	 * @param y The position of the menu in the invoker.
	 * @param keyboard Whether the menu was asked for by keyboard.
	 * @return Whether items were added.
	 */
	boolean fillPopup(PopupManager manager, Component invoker, JPopupMenu popup, MapResourceBundle resources, int x,
			int y, boolean keyboard);
}
