package de.selsaren.lib.log;

/**
 * A named logger. Callers test {@code level} before they build a message, so that nothing is
 * built for messages that would not be written.
 */
public class Logger {

	/** The output threshold, kept up to date by {@link Log#setOutputLevel(int)}. */
	public int level;
	private final String name;

	public Logger(String name) {
		this.name = name;
		Log.register(this);
	}

	public void log(int level, String method, String msg) {
		if (level <= this.level) {
			Log.print(level, name, method, msg, null);
		}
	}

	public void log(int level, String method, Throwable t) {
		if (level <= this.level) {
			Log.print(level, name, method, String.valueOf(t), t);
		}
	}

	/**
	 * Log a Throwable at error level.
	 */
	public void log(String method, Throwable t) {
		log(1, method, t);
	}

	public Builder build(String method) {
		return new Builder(this, method);
	}

	/**
	 * Collects the parts of one message.
	 */
	public static class Builder {
		final Logger logger;
		final String method;
		final StringBuilder text = new StringBuilder();
		Throwable throwable;

		Builder(Logger logger, String method) {
			this.logger = logger;
			this.method = method;
		}

		public Builder add(Object value) {
			text.append(Log.format(value));
			return this;
		}

		public void log(int level) {
			if (level <= logger.level) {
				Log.print(level, logger.name, method, text.toString(), throwable);
			}
		}
	}
}
