package de.selsaren.lib.axjlib.ui.observers;

import de.selsaren.lib.axjlib.ui.AXUIElement;

/**
 * Interface for accepting observable callbacks.
 */
@FunctionalInterface
public interface AXUIElementObserver {
	
	/**
	 * Callback called when an observation happens.
	 * @param element the observed element
	 * @param notification the notification observed
	 */
	public void callback(AXUIElement element, String notification);
}
