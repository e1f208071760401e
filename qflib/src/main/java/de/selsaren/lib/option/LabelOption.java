package de.selsaren.lib.option;

/**
 * An option shown as a label. Its value is the text, or null for the text of its resources.
 */
public class LabelOption extends Option {

	static final long serialVersionUID = 1L;

	public LabelOption(String name) {
		super(name, null);
	}
}
