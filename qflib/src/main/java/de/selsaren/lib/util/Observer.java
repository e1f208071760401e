package de.selsaren.lib.util;

/**
 * Told by an {@link Observable} that it changed.
 */
public interface Observer {

	/**
	 * @param o The object that changed.
	 * @param arg What the object passed to {@link Observed#notifyObservers(Object)}, or null.
	 */
	void update(Observable o, Object arg);
}
