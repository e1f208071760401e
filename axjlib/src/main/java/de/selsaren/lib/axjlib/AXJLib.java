package de.selsaren.lib.axjlib;

import de.selsaren.lib.axjlib.utils.OS;
import de.selsaren.lib.axjlib.values.AXValue;

import java.net.URL;

/**
 * The binding of the macOS Accessibility (AX) and CoreFoundation (CF) API. References are native
 * pointers held as long. Create and Copy methods return a reference the caller must release;
 * AX methods return 0 or an {@link AXError} code and write their result into index 0 of the
 * out array.
 */
public class AXJLib {

	/**
	 * On macOS the native library; elsewhere the in-memory stand-in of the module stubs,
	 * loaded by name.
	 */
	public static final AXJLib INSTANCE = create();

	private static AXJLib create() {
		if(OS.IS_MAC_OS_X) {
			OS.loadLibrary("axjlib");
			return new AXJLib();
		}
		try {
			return (AXJLib) Class.forName("de.selsaren.stubs.axjlib.InMemoryAXJLib").getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("No native library on " + System.getProperty("os.name") + " and no stand-in", ex);
		}
	}

	protected AXJLib() {
	}

	public native long AXUIElementGetTypeID();
	public native long AXValueGetTypeID();
	public native long CFStringGetTypeID();
	public native long CFBooleanGetTypeID();
	public native long CFNumberGetTypeID();
	public native long CFURLGetTypeID();
	public native long CFArrayGetTypeID();
	public native long CFDictionaryGetTypeID();
	public native long CFGetTypeID(long cf);

	public native long CFRetain(long cf);
	public native void CFRelease(long cf);
	public native long CFCopyDescription(long cf);

	public native String StringCreateWithCFStringRef(long cfString);
	public native Boolean BooleanCreateWithCFBoolean(long cfBoolean);
	public native Number NumberCreateWithCFNumberRef(long cfNumber);
	public native URL URLCreateWithCFURLRef(long cfURL);

	public native long CFStringCreateWithJavaString(String string);
	public native long CFBooleanCreateWithJavaBoolean(boolean value);
	public native long CFNumberCreateWithJavaNumber(Number number);
	public native long CFURLCreateWithJavaURL(URL url);
	public native long AXValueCreate(AXValue value);
	public native long AXValueGetType(long value);
	/**
	 * Fills out with the fields of the value (2, for a CGRect 4) if it is of the given type.
	 */
	public native boolean AXValueGetValue(long value, long type, double[] out);

	public native long CFArrayCreate(long[] values);
	public native long CFDictionaryCreate(long[] keys, long[] values);
	/**
	 * Returns the members, each retained.
	 */
	public native long[] ArrayCopyFromCFArrayRef(long cfArray);
	/**
	 * Returns the keys at [0] and the values at [1], each retained.
	 */
	public native long[][] ArraysCopyFromCFDictionaryRef(long cfDictionary);

	public native long AXUIElementCreateApplication(int pid);
	public native int AXUIElementGetPid(long element, int[] outPid);
	public native int AXUIElementCopyAttributeNames(long element, long[] outNames);
	public native int AXUIElementCopyAttributeValue(long element, long attribute, long[] outValue);
	public native int AXUIElementIsAttributeSettable(long element, long attribute, boolean[] outSettable);
	public native int AXUIElementSetAttributeValue(long element, long attribute, long value);
	public native int AXUIElementCopyParameterizedAttributeNames(long element, long[] outNames);
	public native int AXUIElementCopyActionNames(long element, long[] outNames);
	public native int AXUIElementCopyActionDescription(long element, long action, long[] outDescription);
	public native int AXUIElementPerformAction(long element, long action);
	public native int AXUIElementSetMessagingTimeout(long element, float timeoutInSeconds);

	public native int AXObserverCreate(int pid, AXObserverCallback callback, long[] outObserver);
	public native int AXObserverAddNotification(long observer, long element, long notification, long refcon);
	public native int AXObserverRemoveNotification(long observer, long element, long notification);
}
