/*
 * Wraps an activity and an intent into a Runnable, so that starting the screen can be handed to
 * code that runs it later.
 */
package net.obdevia.quranmp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen once an interstitial ad is done with (AdLoader2.showInterstitial).
 */
public class ActivityStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
