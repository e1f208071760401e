package de.selsaren.lib.gui;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The scroll pane of the option edits whose height follows their content; they override
 * {@link #isValidateRoot()}.
 */
public class BetterScrollPane extends JScrollPane {

	public BetterScrollPane(Component view) {
		super(view);
	}
}
