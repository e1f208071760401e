/*
 * An option holding a Boolean that rejects null, since it passes false for nullOK, and reads its
 * text with Boolean.valueOf.
 */
package de.selsaren.lib.option;

import java.awt.Component;

/**
 * An option holding a Boolean.
 */
public class BooleanOption extends Option implements ConfigurableOption {

	static final long serialVersionUID = 1L;

	public BooleanOption(String name, boolean value) {
		super(name, value, false);
	}

	@Override
	public boolean checkValue(Component parent, Object value) {
		return super.checkValue(parent, value) && (value == null || value instanceof Boolean);
	}

	@Override
	public Object getValueFromString(String text) {
		// Boolean.valueOf gives true only for "true" in any case, and false for any other text,
		// even null.
		return Boolean.valueOf(text);
	}
}
