package de.selsaren.lib.notifications;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the observers added for a notification name, e.g. "user.theme.updatedUI". Observers are
 * held weakly: whoever adds one keeps it, and it goes with its owner.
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
}
