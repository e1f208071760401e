package de.selsaren.lib.axjlib;

/**
 * Called by an AXObserver for a notification it was registered for. The references are only
 * valid during the call and are not to be released.
 */
@FunctionalInterface
public interface AXObserverCallback {

	void callback(long observer, long element, long notification, long refcon);
}
