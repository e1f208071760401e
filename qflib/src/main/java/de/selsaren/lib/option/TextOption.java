package de.selsaren.lib.option;

/**
 * A String option of several lines.
 */
public class TextOption extends StringOption {

	static final long serialVersionUID = 1L;

	public static final String LINESEP = System.getProperty("line.separator");

	public TextOption(String name, String value) {
		super(name, value);
	}
}
