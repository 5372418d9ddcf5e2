/*
 * Calls the given task every 500 ms on the main looper until stopped. It does this by posting
 * itself again after each run, so the first call comes one interval after start().
 */
package net.obdevia.quranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(); the screens
 * blink their time text with it while playback is paused.
 */
public class BlinkController implements Runnable {
	static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	public BlinkController(Runnable task) {
		this.task = task;
	}

	public void start() {
		// Drops a pending tick first, so calling start() twice does not double the rate.
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		task.run();
		handler.postDelayed(this, INTERVAL_MS);
	}
}
