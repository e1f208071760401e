package de.selsaren.lib.notifications;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hands notifications posted under a name, e.g. "user.theme.updatedUI", on to the observers added
 * for that name. Observers are held weakly: whoever adds one keeps it, and it goes with its owner.
 */
public class DefaultNotificationCenter {

	private static final DefaultNotificationCenter instance = new DefaultNotificationCenter();

	private final Map<String, List<WeakReference<Observer>>> observers = new HashMap<>();

	public static DefaultNotificationCenter instance() {
		return instance;
	}

	public synchronized void addWeakObserver(Observer observer, String name) {
		observers.computeIfAbsent(name, n -> new ArrayList<>()).add(new WeakReference<>(observer));
	}

	/**
	 * Call the living observers of the name with the notification.
	 */
	public void post(String name, Object notification) {
		List<Observer> living = new ArrayList<>();
		synchronized (this) {
			for (Iterator<WeakReference<Observer>> it = observers.getOrDefault(name, new ArrayList<>()).iterator(); it.hasNext();) {
				Observer o = it.next().get();
				if (o == null) {
					it.remove();
				} else {
					living.add(o);
				}
			}
		}
		living.forEach(o -> o.update(notification));
	}
}
