package de.selsaren.lib.option;

/**
 * An option whose value an {@link OptionSet} saves to and restores from its configuration, as
 * text.
 */
public interface ConfigurableOption {

	/**
	 * The value as text, never null.
	 */
	String getConfigurableValue();

	void setConfigurableValue(String value);
}
