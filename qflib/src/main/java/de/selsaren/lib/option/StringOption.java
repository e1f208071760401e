package de.selsaren.lib.option;

import java.awt.Component;

/**
 * An option holding a String.
 */
public class StringOption extends Option implements ConfigurableOption {

	static final long serialVersionUID = 1L;

	/**
	 * For reading.
	 */
	public StringOption() {
	}

	/**
	 * An option that accepts null.
	 */
	public StringOption(String name, String value) {
		super(name, value);
	}

	public StringOption(String name, String value, boolean nullOK) {
		super(name, value, nullOK);
	}

	@Override
	public boolean checkValue(Component parent, Object value) {
		return super.checkValue(parent, value) && (value == null || value instanceof String);
	}
}
