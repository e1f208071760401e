package de.selsaren.lib.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The output side of logging: one threshold for all loggers, written to standard error.
 * Levels as the callers use them: 1 error, 3 warning, 5 message, 7 method entry, 8 arguments,
 * 9 details, 10 finest. A message is written when its level is at most the output level.
 */
public final class Log {

	private static final List<Logger> loggers = new ArrayList<>();
	private static int outputLevel = 3;
	private static String applicationName;

	private Log() {
	}

	/**
	 * Set the output threshold; the {@code level} field of every logger follows it.
	 */
	public static synchronized void setOutputLevel(int level) {
		outputLevel = level;
		for (Logger l : loggers) {
			l.level = level;
		}
	}

	/**
	 * Name put in front of every output line, null for none.
	 */
	public static synchronized void setApplicationName(String name) {
		applicationName = name;
	}

	static synchronized void register(Logger logger) {
		loggers.add(logger);
		logger.level = outputLevel;
	}

	static synchronized void print(int level, String name, String method, String text, Throwable t) {
		StringBuilder line = new StringBuilder();
		if (applicationName != null) {
			line.append(applicationName).append(": ");
		}
		line.append('(').append(level).append(") ").append(name).append('.').append(method);
		if (!text.isEmpty()) {
			line.append(": ").append(text);
		}
		System.err.println(line);
		if (t != null) {
			t.printStackTrace();
		}
	}

	/**
	 * Text of a logged value; arrays, also of primitives, show their elements.
	 */
	static String format(Object value) {
		if (value != null && value.getClass().isArray()) {
			String s = Arrays.deepToString(new Object[] { value });
			return s.substring(1, s.length() - 1);
		}
		return String.valueOf(value);
	}
}
