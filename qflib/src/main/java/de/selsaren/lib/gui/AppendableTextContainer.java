package de.selsaren.lib.gui;

import javax.swing.text.SimpleAttributeSet;

/**
 * A text view that text is appended to, like a terminal.
 */
public interface AppendableTextContainer {

	void append(String text);

	void append(String text, SimpleAttributeSet attributes);

	void clear();

	/**
	 * Removes the text after the last line feed appended.
	 */
	void clearCurrentLine();
}
