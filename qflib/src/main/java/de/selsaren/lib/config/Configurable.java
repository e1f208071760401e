package de.selsaren.lib.config;

import java.util.Properties;

/**
 * An object whose state a {@link Configuration} saves and restores as {@link Properties}, under
 * the name it is registered as.
 */
public interface Configurable {

	String getConfigurableName();

	void setConfigurableName(String name);

	/**
	 * The current state, to be saved.
	 */
	Properties getConfigurableState();

	/**
	 * Restore a state that {@link #getConfigurableState()} gave before.
	 */
	void setConfigurableState(Properties state);

	/**
	 * Called by the configuration after this object was registered under a name, or before it is
	 * unregistered, so that it can register or unregister its parts under names of their own.
	 *
	 * @param flag Passed on from {@link Configuration#unregisterAs(Configurable, String, boolean)}.
	 */
	void registrationChanged(Configuration config, String name, boolean registered, boolean flag);
}
