package de.selsaren.lib.option;

/**
 * An option whose value is an {@link OptionSet}, reached by "name/option" paths. A configuration
 * holds the nested set under its own name, see
 * {@link OptionSet#registrationChanged(de.selsaren.lib.config.Configuration, String, boolean, boolean)}.
 */
public class NestedOption extends Option {

	static final long serialVersionUID = 1L;

	public NestedOption(String name, OptionSet value) {
		super(name, value);
	}
}
