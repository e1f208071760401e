package de.selsaren.lib.util;

import de.selsaren.lib.log.Log;

/**
 * Logging set-up of a command line program: output to standard error, the level from the option
 * {@code -loglevel n} (1 errors only ... 10 everything).
 */
public class LogSetup {

	private static final LogSetup instance = new LogSetup();

	public static LogSetup instance() {
		return instance;
	}

	/**
	 * Logging until the command line is read: lines are marked with the program's name.
	 */
	public void setupInitialLogging(String appName) {
		Log.setApplicationName(appName);
	}

	public void addOptions(ArgsParser p) {
		p.addOption("+loglevel");
	}

	public void setupLogging(String appName, ArgsParser p) {
		Log.setApplicationName(appName);
		String level = p.getString("loglevel", null);
		if (level != null) {
			try {
				Log.setOutputLevel(Integer.parseInt(level.trim()));
			} catch (NumberFormatException e) {
				System.err.println("Bad argument to -loglevel: " + level);
			}
		}
	}
}
