package de.selsaren.lib.axjlib.ui.observers;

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
 * The observable interface.
 */
public interface AXObservable {

	/**
	 * Adds an observer to listen for observations of type notification.
	 * @param observer the observer to add
	 * @param notifications the notifications to listen for
	 */
	public default void addObserver(@NonNull AXUIElementObserver observer, String... notifications) {
		// With no notification names nothing is registered, and the element is not added to the
		// pid's observed elements either.
		if(notifications.length == 0)
			return;

		// obtain the map of observers
		Map<String, Set<AXUIElementObserver>> observers = getObservers();

		// get the (thread-safe) registered observer container for the process that owns this element
		AXObserverContainer.RegisteredAXObserver registeredAXObserver = AXObserverContainer.instance.getRegisteredAXObserverForPid(getPid());

		// add this element to the list of observed elements and get the refcon for the AXObserver API
		long refcon = registeredAXObserver.addObservedElement(this);

		// synchronize on the map of observers
		synchronized (observers) {

			// register the observer for each notification
			for(String notificationName : notifications) {

				// if no observers registered yet...
				if(!observers.containsKey(notificationName)) {

					// get the string
					long notificationRef = AXUtils.getCachedCFString(notificationName);

					// add the observing callback to the reference
					int result = AXJLib.INSTANCE.AXObserverAddNotification(registeredAXObserver.reference, getReference(), notificationRef, refcon);

					// in case of an error, throw an exception
					if(AXError.isError(result))
						throw new AXException(result, "AXObserverAddNotification");

					// update the observers
					observers.put(notificationName, new HashSet<>());
				}

				// add the callback observer to the list
				observers.get(notificationName).add(observer);
			}
		}
	}

	/**
	 * Removes an observer, irrespective of which notifications it is listening to.
	 * @param observer the observer to remove
	 */
	public default void removeObserver(@NonNull AXUIElementObserver observer) {
		// get the map of observers
		Map<String, Set<AXUIElementObserver>> observers = getObservers();

		// we only need to do this if there is an observer for this element, that is something to remove
		if(observers.isEmpty())
			return;

		// get the registered observer container
		AXObserverContainer.RegisteredAXObserver registeredAXObserver = AXObserverContainer.instance.getRegisteredAXObserverForPid(getPid());

		// make sure this element is registered as an observed element
		registeredAXObserver.addObservedElement(this);

		// Locks the same map as addObserver and the native callback, so a removal cannot
		// interleave with a dispatch reading the sets.
		synchronized (observers) {
			Iterator<Map.Entry<String, Set<AXUIElementObserver>>> observerIterator = observers.entrySet().iterator();

			while(observerIterator.hasNext()) {
				Map.Entry<String, Set<AXUIElementObserver>> entry = observerIterator.next();
				String notificationName = entry.getKey();
				Set<AXUIElementObserver> observerSet = entry.getValue();

				if(observerSet == null)
					continue;

				// The observer is removed from every notification set, whichever ones it was
				// registered for.
				observerSet.remove(observer);

				// if we removed the last observer, we tell the registeredAXObserver to stop informing us
				if(observerSet.isEmpty()) {
					// Removing through the iterator is required while walking the entry set;
					// observers.remove would throw ConcurrentModificationException.
					observerIterator.remove();

					long notificationRef = AXUtils.getCachedCFString(notificationName);

					// remove the notification from the observer
					int result = AXJLib.INSTANCE.AXObserverRemoveNotification(registeredAXObserver.reference, getReference(), notificationRef);

					if(AXError.isError(result))
						throw new AXException(result, "AXObserverRemoveNotification");
				}
			}

			// Only once no notification remains is the element dropped from the pid's observer,
			// which also drops its refcon, so later native callbacks for it are ignored.
			if(observers.isEmpty()) {
				registeredAXObserver.removeObservedElement(this);
			}
		}
	}

	/**
	 * Implementers must return the same map instance on every call, since it is both the data
	 * store and the lock.
	 */
	public Map<String, Set<AXUIElementObserver>> getObservers();
	public long getReference();
	/**
	 * Selects the per-process AXObserver; all elements of one process share it.
	 */
	public int getPid();

}
