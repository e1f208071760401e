package de.selsaren.lib.log;

/**
 * The logger of the library's classes: messages are built with their level up front.
 */
public class QFLogger extends Logger {

	public QFLogger(String name) {
		super(name);
	}

	/**
	 * Start a message of the given level for a method; {@code line} tags the place in the method.
	 */
	public LevelAwareLogBuilder lvlBuild(int level, String method, int line) {
		return new LevelAwareLogBuilder(this, level, method + ":" + line);
	}
}
