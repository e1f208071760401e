package de.selsaren.lib.axjlib.ui;

import de.selsaren.lib.axjlib.AXJLib;

/**
 * Wraps native element references into AXUIElements.
 */
public class AXUIElementFactory {

	private static final AXUIElementFactory instance = new AXUIElementFactory();

	public static AXUIElementFactory instance() {
		return instance;
	}

	protected AXUIElementFactory() {
	}

	/**
	 * Wraps a reference; the caller keeps its own ownership of it.
	 * @param reference the reference of the element
	 * @return the element
	 */
	public AXUIElement getElement(long reference) {
		return new AXUIElement(reference);
	}

	/**
	 * Gets the application element of a process, the root of its element tree.
	 * @param pid the pid of the process
	 * @return the application element
	 */
	public AXUIElement getApplicationElement(int pid) {
		long reference = AXJLib.INSTANCE.AXUIElementCreateApplication(pid);
		AXUIElement element = getElement(reference);
		AXJLib.INSTANCE.CFRelease(reference);
		return element;
	}
}
