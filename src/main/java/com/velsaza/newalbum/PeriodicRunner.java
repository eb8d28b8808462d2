package com.velsaza.newalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * <p>Runs a Runnable on the main thread every {@link #intervalMillis} while {@link #isRunning}.
 * The caller starts it by posting {@link #task} to {@link #handler} and setting isRunning, and
 * stops it by removing the task and clearing isRunning.</p>
 */
public class PeriodicRunner {
	final Handler handler = new Handler(Looper.getMainLooper());
	long intervalMillis = 500;
	boolean isRunning;
	/**
	 * Runs the runnable, then posts itself again. Once isRunning is false the task that is running
	 * posts nothing, so the cycle ends.
	 */
	final Runnable task;

	PeriodicRunner(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				if (isRunning) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
