package com.talvibex.alahly.sa3odi;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set; the owner starts it by
 * posting tickRunnable and stops it by removing that runnable.
 */
public class BlinkScheduler {
	final Handler handler = new Handler();
	/**
	 * Half a second between ticks, so two ticks per second.
	 */
	final long intervalMillis = 500;
	boolean running;
	final Runnable tickRunnable;

	BlinkScheduler(final Runnable task) {
		tickRunnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					// Reposts only while running is set, so clearing it ends the loop after the
					// current tick.
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
