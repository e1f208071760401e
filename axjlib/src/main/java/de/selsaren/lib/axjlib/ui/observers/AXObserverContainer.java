package de.selsaren.lib.axjlib.ui.observers;

import de.selsaren.lib.axjlib.AXError;
import de.selsaren.lib.axjlib.AXException;
import de.selsaren.lib.axjlib.AXJLib;
import de.selsaren.lib.axjlib.AXObserverCallback;
import de.selsaren.lib.axjlib.ui.AXUIElement;
import de.selsaren.lib.axjlib.ui.AXUIElementFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Container for processes being observed.
 */
class AXObserverContainer {

	// the singleton instance
	static AXObserverContainer instance = new AXObserverContainer();

	// the observers registered for the pid of the process to be observed
	final Map<Integer, AXObserverContainer.RegisteredAXObserver> registeredObserverByPid = new ConcurrentHashMap<>();

	/**
	 * Gets a thread-safe container for a given pid.
	 * @param pid the pid of the process
	 * @return the container
	 */
	public RegisteredAXObserver getRegisteredAXObserverForPid(int pid) {
		// get the registered observer container
		RegisteredAXObserver registeredObserver = registeredObserverByPid.get(pid);

		// if there is no registered observer for this aplication, create one
		if(registeredObserver == null) {
			// thread safety
			synchronized (registeredObserverByPid) {

				// again, now that we are in a SYNC block
				registeredObserver = registeredObserverByPid.get(pid);

				// if it is still null...
				if(registeredObserver == null) {
					// Double-checked creation under the map lock: the second get keeps two threads
					// from each creating a native AXObserver for one pid. If the constructor
					// throws, nothing is stored and the next call tries again.
					registeredObserver = new RegisteredAXObserver(pid);
					registeredObserverByPid.put(pid, registeredObserver);
				}
			}
		}

		// return the container
		return registeredObserver;
	}

	/**
	 * Container containing the reference to the registered observer instance
	 * and the AXUIElements observed by it.
	 */
	public static class RegisteredAXObserver implements AXObserverCallback {

		// the attributes
		final int pid;
		/**
		 * Native AXObserver reference; construction fails rather than leaving it zero.
		 */
		final long reference;

		// the elements observed by this observer container
		private final ConcurrentHashMap<AXObservable, Long> observedElements = new ConcurrentHashMap<>();
		/**
		 * Reverse index from refcon to element. The native callback only hands back the refcon, so
		 * this is how it finds the element.
		 */
		private final Map<Long, AXObservable> observedElementsByRefcon = new ConcurrentHashMap<>();
		/**
		 * Refcons start at 1 and only increase, so a removed element's refcon is never given to
		 * another element.
		 */
		final AtomicLong idCounter = new AtomicLong();

		/**
		 * Creates a new RegisteredAXObserver.
		 * @param pid the PID to observe
		 */
		RegisteredAXObserver(int pid) {
			this.pid = pid;

			// create the observer
			long[] outRef = new long[1];

			// try to create an observer for the given process
			int result = AXJLib.INSTANCE.AXObserverCreate(pid, this, outRef);

			// in case this fails or the output reference is broken
			if(AXError.isError(result) || outRef[0] == 0)
				throw new AXException(result, "AXObserverCreate: " + outRef[0]);

			// otherwise we have our observer's reference
			this.reference = outRef[0];
		}

		/**
		 * Atomically adds an observed element and returns its refcon.
		 * @param observedElement the element to add
		 * @return the refcon
		 */
		long addObservedElement(AXObservable observedElement) {
			// computeIfAbsent runs the function at most once per key, so repeated adds return the
			// same refcon. The reverse entry is written inside it, so both maps are filled before
			// the refcon is handed to the native API.
			return observedElements.computeIfAbsent(observedElement, key -> {
				long newRef = idCounter.incrementAndGet();
				observedElementsByRefcon.put(newRef, observedElement);
				return newRef;
			});
		}

		/**
		 * Atomically removes an observed element from the list
		 * @param observedElement the element to remove
		 */
		void removeObservedElement(AXObservable observedElement) {
			Long refcon = observedElements.remove(observedElement);
			// The two-argument remove drops the reverse entry only while it still maps to this
			// element.
			observedElementsByRefcon.remove(refcon, observedElement);
		}

		/**
		 * Callback for the observer when an observation occurs.
		 */
		@Override
		public void callback(long observerRef, long elementRef, long notificationRef, long refcon) {
			// get the name of the notification
			String notification = AXJLib.INSTANCE.StringCreateWithCFStringRef(notificationRef);

			// get the observed element
			AXObservable observedElement = observedElementsByRefcon.get(refcon);

			// if this went wrong, ignore this callback
			if (observedElement == null)
				return;

			// copy the list of observers
			List<AXUIElementObserver> observersToCall = new LinkedList<>();
			
			// get the map of observers by notification names
			Map<String, Set<AXUIElementObserver>> observersByNotification = observedElement.getObservers();
			
			// synchronize on the map of observers to retrieve the list of observers to call
			synchronized (observersByNotification) {
				// get the concerned observer list
				Set<AXUIElementObserver> observerSet = observersByNotification.get(notification);

				// quit if there are no observers
				if(observerSet == null || observerSet.isEmpty())
					return;

				// copy the list of observers to call
				observersToCall.addAll(observerSet);
			}

			// Observers run on the copy taken above, outside the map lock, so an observer may add
			// or remove observers during its callback.
			AXUIElement element = null;

			// before calling, we try to transform the reference from the given element to a Java AXUIElement object
			try {
				// If the factory fails, element stays null and observers are still called, so they
				// must accept a null element.
				element = AXUIElementFactory.instance().getElement(elementRef);
			} catch (AXException ex) {} // disregard errors

			// to fit within the lambda, the element must be assigned to a final parameter
			final AXUIElement felement = element;

			// call all observers
			observersToCall.forEach(observer -> observer.callback(felement, notification));
		}
	}
}
