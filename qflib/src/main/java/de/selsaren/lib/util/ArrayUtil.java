package de.selsaren.lib.util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtil {

	private ArrayUtil() {
	}

	/**
	 * "[a, b]" for a display; "null" for null.
	 */
	public static String arrayToString(String[] array) {
		return Arrays.toString(array);
	}
}
