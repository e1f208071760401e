package de.selsaren.lib.log;

/**
 * A message that knows its level: values are appended, named values and details are written as
 * {@code name=value}. {@link #dumpStack()} adds the stack of the calling thread.
 */
public class LevelAwareLogBuilder extends Logger.Builder {

	private final int level;

	LevelAwareLogBuilder(Logger logger, int level, String method) {
		super(logger, method);
		this.level = level;
	}

	@Override
	public LevelAwareLogBuilder add(Object value) {
		super.add(value);
		return this;
	}

	public LevelAwareLogBuilder add(String name, Object value) {
		if (text.length() > 0 && !Character.isWhitespace(text.charAt(text.length() - 1))) {
			text.append(", ");
		}
		text.append(name).append('=').append(Log.format(value));
		return this;
	}

	public LevelAwareLogBuilder addDetail(String name, Object value) {
		return add(name, value);
	}

	public void log() {
		log(level);
	}

	/**
	 * Write the message with the stack of the calling thread.
	 */
	public void dumpStack() {
		throwable = new Throwable("stack");
		log();
	}
}
