package de.selsaren.lib.util;

/**
 * An object that {@link Observer}s can watch.
 */
public interface Observable {

	void addObserver(Observer o);

	void deleteObserver(Observer o);
}
