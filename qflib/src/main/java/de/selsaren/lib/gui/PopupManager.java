package de.selsaren.lib.gui;

import de.selsaren.lib.option.Option;
import de.selsaren.lib.util.MapResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * The context menus of components. For a component, the menu is built anew each time it is asked
 * for (popup trigger of the mouse, or Shift+F10) by the handlers registered for that component,
 * in the order of registration. The manager is a handler itself: it gives text components cut,
 * copy, paste and select all. The texts of the items are the resources
 * <code>&lt;key&gt;.label</code>, <code>.tooltip</code> and <code>.mnemonic</code> of
 * {@link Option#getResources()}; an item whose resource <code>&lt;key&gt;.checkbox</code> is true
 * is a check box item.
 */
public class PopupManager implements PopupHandler {

	private static final PopupManager instance = new PopupManager();

	private final Map<JComponent, List<PopupHandler>> handlers = new WeakHashMap<>();
	private final MouseAdapter trigger = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShow(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShow(e);
		}

		private void maybeShow(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup((JComponent) e.getComponent(), e.getX(), e.getY(), false);
			}
		}
	};

	/** The menu being built. */
	private JPopupMenu popup;

	public static PopupManager instance() {
		return instance;
	}

	public synchronized void registerPopupHandler(PopupHandler handler, JComponent comp) {
		List<PopupHandler> list = handlers.get(comp);
		if (list == null) {
			list = new ArrayList<>();
			handlers.put(comp, list);
			comp.addMouseListener(trigger);
			comp.registerKeyboardAction(e -> showPopup(comp, 0, comp.getHeight(), true), "popup",
					KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_FOCUSED);
		}
		if (!list.contains(handler)) {
			list.add(handler);
		}
	}

	/**
	 * Builds the menu of the component and shows it at x, y, if any handler added an item.
	 *
	 * @return The menu, empty if no handler added an item.
	 */
	public JPopupMenu showPopup(JComponent comp, int x, int y, boolean keyboard) {
		List<PopupHandler> list;
		synchronized (this) {
			list = new ArrayList<>(handlers.getOrDefault(comp, new ArrayList<>()));
		}
		JPopupMenu menu = new JPopupMenu();
		popup = menu;
		try {
			for (PopupHandler handler : list) {
				handler.fillPopup(this, comp, menu, Option.getResources(), x, y, keyboard);
			}
		} finally {
			popup = null;
		}
		if (menu.getComponentCount() > 0 && comp.isShowing()) {
			menu.show(comp, x, y);
		}
		return menu;
	}

	/**
	 * Sets name, tooltip and mnemonic of the action from the resources of the key.
	 */
	public void setupAction(Action action, MapResourceBundle resources, String key) {
		action.putValue(Action.NAME, resources.getString(key + ".label", key));
		action.putValue(Action.SHORT_DESCRIPTION, resources.getString(key + ".tooltip", null));
		String mnemonic = resources.getString(key + ".mnemonic", null);
		if (mnemonic != null && !mnemonic.isEmpty()) {
			action.putValue(Action.MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(mnemonic.charAt(0)));
		}
	}

	/**
	 * @param name The name of the item component.
	 * @param enabled Whether the item can be chosen.
	 */
	public JMenuItem createMenuItem(String name, MapResourceBundle resources, String key, Action action,
			boolean enabled) {
		JMenuItem item = resources.getBoolean(key + ".checkbox", false) ? new JCheckBoxMenuItem() : new JMenuItem();
		item.setAction(action);
		item.setName(name);
		if (!enabled) {
			item.setEnabled(false);
		}
		return item;
	}

	/**
	 * Adds a separator to the menu being built, unless it would stand first or beside another.
	 *
	 * @param index The position, -1 for the end.
	 * @param section The section of the menu; the menus here have one, "".
	 */
	public void addSeparator(int index, String section) {
		int count = popup.getComponentCount();
		int at = index < 0 ? count : index;
		if (at == 0 || popup.getComponent(at - 1) instanceof JPopupMenu.Separator) {
			return;
		}
		popup.insert(new JPopupMenu.Separator(), at);
	}

	/**
	 * Adds an item to the menu being built.
	 *
	 * @param index The position, -1 for the end.
	 * @param section The section of the menu; the menus here have one, "".
	 */
	public void addMenuItem(JMenuItem item, int index, String section) {
		popup.insert(item, index < 0 ? popup.getComponentCount() : index);
	}

	@Override
	public boolean fillPopup(PopupManager manager, Component invoker, JPopupMenu menu, MapResourceBundle resources,
			int x, int y, boolean keyboard) {
		if (!(invoker instanceof JTextComponent)) {
			return false;
		}
		JTextComponent text = (JTextComponent) invoker;
		boolean selection = text.getSelectionStart() != text.getSelectionEnd();
		addTextItem(text, resources, "cut", JTextComponent::cut, text.isEditable() && selection);
		addTextItem(text, resources, "copy", JTextComponent::copy, selection);
		addTextItem(text, resources, "paste", JTextComponent::paste, text.isEditable());
		addSeparator(-1, "");
		addTextItem(text, resources, "selectall", JTextComponent::selectAll, text.getDocument().getLength() > 0);
		return true;
	}

	private void addTextItem(JTextComponent text, MapResourceBundle resources, String name,
			Consumer<JTextComponent> operation, boolean enabled) {
		Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				operation.accept(text);
			}
		};
		setupAction(action, resources, "popup." + name);
		addMenuItem(createMenuItem(name, resources, "popup." + name, action, enabled), -1, "");
	}
}
