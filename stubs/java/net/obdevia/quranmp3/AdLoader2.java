/*
 * All methods do nothing, except showInterstitial, which calls next.run() directly.
 */
package net.obdevia.quranmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network (stubs/): it shows no ad. The banner slot stays empty and an
 * interstitial request runs its follow-up at once.
 */
public final class AdLoader2 {

	private AdLoader2() {
	}

	/** Would load a banner into the layout (R.id.contentAdLayout); there is no ad. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/**
	 * Would refresh the ads when a screen comes back.
	 */
	public static void onActivityRestart() {
	}

	/** Would show a full-screen ad first; the follow-up runs at once. */
	public static void showInterstitial(Activity activity, ActivityStarter next) {
		next.run();
	}

	public static void onActivityStopped(Activity activity) {
	}
}
