package de.selsaren.lib.axjlib.ui.de.qfs.lib.axjlib.ui.observers;

import de.selsaren.lib.axjlib.AXError;
import de.selsaren.lib.axjlib.AXException;
import de.selsaren.lib.axjlib.AXJLib;
import de.selsaren.lib.axjlib.utils.AXUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

/**
 * Implemented by elements that keep a map from notification name to observers, which they register
 * natively on their process's observer.
 */
public interface AXObservable {

	/**
	 * Only the first observer for a notification name triggers the native registration; later
	 * observers just join that name's set. An empty list registers nothing.
	 */
	default void addObserver(@NonNull AXUIElementObserver observer, String... notifications) {

		if (notifications.length == 0) {
			return;
		}

		final Map<String, Set<AXUIElementObserver>> observers = getObservers();
		final AXObserverContainer.RegisteredAXObserver registeredAXObserver = AXObserverContainer.instance
				.getRegisteredAXObserverForPid(getPid());
		final long refcon = registeredAXObserver.addObservedElement(this);
		synchronized (observers) {
			for (String notificationName : notifications) {
				if (!observers.containsKey(notificationName)) {
					final long notificationRef = AXUtils.getCachedCFString(notificationName);
					final int result = AXJLib.INSTANCE.AXObserverAddNotification(registeredAXObserver.reference,
							getReference(), notificationRef, refcon);
					// A failure throws before the name is put into the map, so a later call
					// retries it; names handled earlier in the same call stay registered.
					if (AXError.isError(result)) {
						throw new AXException(result, "AXObserverAddNotification");
					}
					observers.put(notificationName, new HashSet<>());
				}
				observers.get(notificationName).add(observer);
			}
		}
	}

	default void removeObserver(@NonNull AXUIElementObserver observer) {
		final Map<String, Set<AXUIElementObserver>> observers = getObservers();
		if (observers.isEmpty()) {
			return;
		}

		final AXObserverContainer.RegisteredAXObserver registeredAXObserver = AXObserverContainer.instance
				.getRegisteredAXObserverForPid(getPid());
		registeredAXObserver.addObservedElement(this);
		synchronized (observers) {
			final Iterator<Map.Entry<String, Set<AXUIElementObserver>>> observerIterator = observers.entrySet()
					.iterator();
			while (observerIterator.hasNext()) {
				final Map.Entry<String, Set<AXUIElementObserver>> entry = observerIterator.next();
				final String notificationName = entry.getKey();
				final Set<AXUIElementObserver> observerSet = entry.getValue();
				// Entries with a null set are left untouched.
				if (observerSet == null) {
					continue;
				}
				observerSet.remove(observer);
				if (observerSet.isEmpty()) {
					// The entry leaves the map before the native removal, so an error thrown below
					// still leaves it removed and stops the loop over the remaining names.
					observerIterator.remove();

					final long notificationRef = AXUtils.getCachedCFString(notificationName);
					final int result = AXJLib.INSTANCE
							.AXObserverRemoveNotification(registeredAXObserver.reference, getReference(), notificationRef);
					if (AXError.isError(result)) {
						throw new AXException(result, "AXObserverRemoveNotification");
					}
				}
			}
			// The element is dropped from the observer container only once no notification is
			// left.
			if (observers.isEmpty()) {
				registeredAXObserver.removeObservedElement(this);
			}
		}

	}

	/**
	 * Both methods synchronize on this map, so it must be the same instance on every call.
	 */
	Map<String, Set<AXUIElementObserver>> getObservers();

	long getReference();

	int getPid();
}
