package de.selsaren.lib.gui;

import de.selsaren.lib.option.Option;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Confirmation dialogs described by resources of {@link Option#getResources()}: for a prefix, the
 * text is <code>&lt;prefix&gt;.message</code> and the title <code>&lt;prefix&gt;.title</code>.
 */
public final class Message {

	private Message() {
	}

	/**
	 * Shows the message with OK and Cancel and waits for the answer.
	 *
	 * @return 0 for OK, another value for Cancel or a dialog closed without an answer.
	 */
	public static int showMessage(Component parent, String prefix) {
		return JOptionPane.showConfirmDialog(parent, Option.getResources().getString(prefix + ".message", prefix),
				Option.getResources().getString(prefix + ".title", null), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
	}
}
