package de.selsaren.lib.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs an action once, a fixed delay after it was handed in, on a background thread.
 */
public class DelayedAction {

	private static final Timer timer = new Timer("DelayedAction", true);
	private final int delay;
	private volatile boolean pending;

	public DelayedAction(int delayMs) {
		this.delay = delayMs;
	}

	public boolean isActionPending() {
		return pending;
	}

	public void perform(Runnable action) {
		pending = true;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				pending = false;
				action.run();
			}
		}, delay);
	}
}
