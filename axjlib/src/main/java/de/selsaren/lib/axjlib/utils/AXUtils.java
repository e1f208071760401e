package de.selsaren.lib.axjlib.utils;

import de.selsaren.lib.axjlib.AXError;
import de.selsaren.lib.axjlib.AXException;
import de.selsaren.lib.axjlib.AXJLib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.ToIntFunction;

/**
 * Helpers for calling the Accessibility API.
 */
public class AXUtils {

	// CF strings of attribute, action and notification names; created once and never released
	private static final Map<String, Long> cfStrings = new ConcurrentHashMap<>();

	private AXUtils() {
	}

	/**
	 * Gets the CF string of a name, created on first use and kept for the life of the process.
	 * @param string the name
	 * @return the reference of the CF string, not to be released
	 */
	public static long getCachedCFString(String string) {
		return cfStrings.computeIfAbsent(string, AXJLib.INSTANCE::CFStringCreateWithJavaString);
	}

	/**
	 * Gets the CoreFoundation description of a reference.
	 * @param reference the reference
	 * @return the description, null for 0
	 */
	public static String getDescription(long reference) {
		if(reference == 0)
			return null;
		long description = AXJLib.INSTANCE.CFCopyDescription(reference);
		try {
			return AXJLib.INSTANCE.StringCreateWithCFStringRef(description);
		} finally {
			AXJLib.INSTANCE.CFRelease(description);
		}
	}

	/**
	 * Calls a Copy method and converts the reference it returns to a Java value, then releases it.
	 * @param label the label for the exception
	 * @param call the call, writing the reference into index 0
	 * @return the Java value
	 * @throws AXException if the call fails
	 */
	@SuppressWarnings("unchecked")
	public static <T> T callAXMethodWithResult(String label, ToIntFunction<long[]> call) {
		long[] out = new long[1];
		int result = call.applyAsInt(out);
		if(AXError.isError(result))
			throw new AXException(result, label);
		try {
			return (T) TypeConverter.instance().convertFromCFTypeRef(out[0]);
		} finally {
			if(out[0] != 0)
				AXJLib.INSTANCE.CFRelease(out[0]);
		}
	}

	/**
	 * Calls a method with a boolean result.
	 * @param label the label for the exception
	 * @param call the call, writing the result into index 0
	 * @return the result
	 * @throws AXException if the call fails
	 */
	public static Boolean callAXMethodWithBooleanResult(String label, ToIntFunction<boolean[]> call) {
		boolean[] out = new boolean[1];
		int result = call.applyAsInt(out);
		if(AXError.isError(result))
			throw new AXException(result, label);
		return out[0];
	}

	/**
	 * Calls a method without result.
	 * @param label the label for the exception
	 * @param call the call
	 * @throws AXException if the call fails
	 */
	public static void callAXMethod(String label, IntSupplier call) {
		int result = call.getAsInt();
		if(AXError.isError(result))
			throw new AXException(result, label);
	}
}
