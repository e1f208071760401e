package de.selsaren.lib.notifications;

/**
 * Receives the notifications posted under the names it was added for.
 */
@FunctionalInterface
public interface Observer {

	void update(Object notification);
}
