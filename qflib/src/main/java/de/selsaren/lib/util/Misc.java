package de.selsaren.lib.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Small static helpers used all over the library.
 */
public final class Misc {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	public static final boolean OS_IS_MAC_OS_X = OS_NAME.startsWith("mac");
	public static final boolean OS_IS_WINDOWS = OS_NAME.startsWith("windows");

	private Misc() {
	}

	/**
	 * The OS as a token for resource keys: "macosx", "windows", or the lower-case OS name
	 * without blanks, e.g. "linux".
	 */
	public static String getOsShortName() {
		if (OS_IS_MAC_OS_X) {
			return "macosx";
		}
		if (OS_IS_WINDOWS) {
			return "windows";
		}
		return OS_NAME.replace(" ", "");
	}

	/**
	 * True for null, an empty collection, and a value whose text is empty.
	 */
	public static boolean emptyOrNull(Object o) {
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		return o == null || o.toString().isEmpty();
	}

	public static boolean equalOrNull(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * Equal texts, where null and "" count as the same.
	 */
	public static boolean equalOrEmpty(String a, String b) {
		return emptyOrNull(a) ? emptyOrNull(b) : a.equals(b);
	}

	/**
	 * Split at every occurrence of a character, without regular expressions. All pieces are kept,
	 * empty ones too: "a,,b," gives "a", "", "b", "".
	 */
	public static String[] fastSplit(String s, char sep) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	/**
	 * Put key/value pairs into a map and return the same map.
	 */
	@SuppressWarnings("unchecked")
	public static <M extends Map<?, ?>> M fillMap(M map, Object... keysAndValues) {
		Map<Object, Object> m = (Map<Object, Object>) map;
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			m.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Whether an Iterable, which may be null, holds an object (by equality).
	 */
	public static boolean isObjectInIterable(Object o, Iterable<?> it) {
		if (it != null) {
			for (Object e : it) {
				if (Objects.equals(o, e)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Turn "\r\n" and "\r" into "\n".
	 */
	public static String lineSepToLineFeed(String s) {
		return s == null ? null : s.replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * Escape the characters that have a meaning in a regular expression, one by one.
	 */
	public static String quoteRegex(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
				b.append('\\');
			}
			b.append(c);
		}
		return b.toString();
	}

	/**
	 * Trim a String; null and what trims to "" give null.
	 */
	public static String safeTrimToNull(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		return s.isEmpty() ? null : s;
	}

	/**
	 * Bytes as hex pairs separated by blanks, for trace output.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes) {
			if (b.length() > 0) {
				b.append(' ');
			}
			b.append(String.format("%02x", x & 0xff));
		}
		return b.toString();
	}
}
