package de.selsaren.lib.option;

import java.awt.Component;

/**
 * An option whose value is one of several choices. An int based option holds the 1-based
 * position of the choice as an Integer, otherwise it holds the chosen item.
 */
public class ChoiceOption extends Option implements ConfigurableOption {

	static final long serialVersionUID = 1L;

	private final boolean intBased;
	private final int numchoices;

	/**
	 * @param numchoices The number of choices, or 0 to take it from the option's resources.
	 */
	public ChoiceOption(String name, Object value, boolean intBased, int numchoices) {
		super(name, value);
		this.intBased = intBased;
		this.numchoices = numchoices;
	}

	public boolean isIntBased() {
		return intBased;
	}

	public int getNumchoices() {
		return numchoices;
	}

	@Override
	public boolean checkValue(Component parent, Object value) {
		return super.checkValue(parent, value) && (value == null || !intBased || value instanceof Integer);
	}

	@Override
	public Object getValueFromString(String text) {
		return intBased ? Integer.valueOf(text) : text;
	}
}
