package de.selsaren.lib.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the states of named {@link Configurable}s. Registering one gives it the state that was
 * saved under its name, unregistering saves its current state under that name.
 */
public class Configuration {

	private final Map<String, Properties> states = new HashMap<>();

	/**
	 * Register a configurable under a name. A state saved under that name is handed to it.
	 */
	public synchronized void registerAs(Configurable c, String name) {
		Properties state = states.get(name);
		if (state != null) {
			c.setConfigurableState((Properties) state.clone());
		}
		c.registrationChanged(this, name, true, false);
	}

	/**
	 * Save the state of a configurable under its name and unregister it.
	 *
	 * @param flag Passed on to {@link Configurable#registrationChanged}.
	 */
	public synchronized void unregisterAs(Configurable c, String name, boolean flag) {
		c.registrationChanged(this, name, false, flag);
		states.put(name, c.getConfigurableState());
	}
}
