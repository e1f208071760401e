/*
 * Extends the single-field option edit with a selector button placed to the right of its text
 * field. init builds the button, runs the inherited setup, then adds the button, keystroke
 * bindings, optional search and regex helpers and their popup handlers before the shared post-init
 * steps. Button clicks and both bound keystrokes all reach this object's actionPerformed.
 */
package de.selsaren.lib.option.edit;

import de.selsaren.lib.gui.PopupManager;
import de.selsaren.lib.option.IncrementalSearch;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.RegexEscaper;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A simple OptionEdit with an additional Selector button added to the GUI.
 */
public abstract class SelectorOptionEdit extends SimpleOptionEdit implements ActionListener {

	protected AbstractButton select;
	private IncrementalSearch isearch;
	private RegexEscaper regexEscaper;

	/**
	 * Initialize the textfield and the selection button.
	 */
	public void init() {
		select = createButton();
		select.addActionListener(this);
		super.init();
		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalStrut(5));
		box.add(select);
		add(box, BorderLayout.EAST);
		// Pressing either configured keystroke while the field has focus acts like clicking the
		// selector button.
		text.registerKeyboardAction(this, KeyOptionEdit.getKeyStrokeForResource("keystroke.edit2"), JComponent.WHEN_FOCUSED);
		text.registerKeyboardAction(this, KeyOptionEdit.getKeyStrokeForResource("keystroke.edit"), JComponent.WHEN_FOCUSED);
		// Each optional helper is built only when its flag is set, and its popup handler is
		// registered only if popups are enabled as well.
		if (canIsearch) {
			isearch = new IncrementalSearch(text);
		}
		if (canEscapeRegex) {
			regexEscaper = new RegexEscaper(this, text);
		}
		if (canPopup) {
			PopupManager.instance().registerPopupHandler(PopupManager.instance(), text);
			if (canIsearch) {
				PopupManager.instance().registerPopupHandler(isearch, text);
			}
			if (canEscapeRegex) {
				PopupManager.instance().registerPopupHandler(regexEscaper, text);
			}
		}
		maybeCommonPostInitSteps();
	}

	/**
	 * Enable or disable the edit together with its selector button. A
	 * disabled edit always stays disabled.
	 */
	public void setEnabled(boolean enable) {
		if (disabled)
			enable = false;
		super.setEnabled(enable);
		// The button always follows the field's state, so a permanently disabled edit cannot open
		// its selector.
		select.setEnabled(enable);
	}

	protected AbstractButton createButton() {
		// The button is neither focus traversable nor focus requesting, so tabbing and clicks
		// leave focus in the text field.
		JButton bt = new JButton() {
			public boolean isFocusTraversable() {
				return false;
			}
		};

		bt.setName("Selector-" + option.getName());
		bt.setRequestFocusEnabled(false);
		String label = getString("select.label", "...");
		// An icon found for this option replaces the text label. Only the text variant gets a
		// mnemonic, taken from the first character of the mnemonic resource.
		Icon ico = Option.getResources().getIcon("option." + option.getName() + ".select.icon", null);
		if (ico != null) {
			bt.setText(null);
			bt.setIcon(ico);
			bt.setMargin(new Insets(0, 0, 0, 0));
		}
		else {
			bt.setText(label);
			label = getString("select.mnemonic", null);
			if (label != null && label.length() > 0) {
				bt.setMnemonic(label.charAt(0));
			}
			Insets in = bt.getMargin();
			// Top and bottom margins drop to zero while the left and right margins are kept.
			bt.setMargin(new Insets(0, in.left, 0, in.right));
		}
		label = getString("select.tooltip", null);
		if (label != null) {
			bt.setToolTipText(label);
		}
		return bt;
	}
}
