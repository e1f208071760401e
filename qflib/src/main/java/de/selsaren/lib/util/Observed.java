package de.selsaren.lib.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of observable objects: after {@link #setChanged()}, the next {@link #notifyObservers(Object)}
 * calls every observer once and clears the mark.
 * <p>
 * Not Serializable, so a serializable subclass gets a new, empty observer list when it is read;
 * a clone gets one too.
 */
public class Observed implements Observable, Cloneable {

	private List<Observer> observers = new CopyOnWriteArrayList<>();
	private boolean changed;

	@Override
	public void addObserver(Observer o) {
		if (!observers.contains(o)) {
			observers.add(o);
		}
	}

	@Override
	public void deleteObserver(Observer o) {
		observers.remove(o);
	}

	protected synchronized void setChanged() {
		changed = true;
	}

	public void notifyObservers() {
		notifyObservers(null);
	}

	public void notifyObservers(Object arg) {
		synchronized (this) {
			if (!changed) {
				return;
			}
			changed = false;
		}
		for (Observer o : observers) {
			o.update(this, arg);
		}
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		Observed copy = (Observed) super.clone();
		copy.observers = new CopyOnWriteArrayList<>();
		copy.changed = false;
		return copy;
	}
}
