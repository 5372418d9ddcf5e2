/*
 * Common AsyncTask base for track-info lookups, with no progress values; it adds only the Listener
 * interface that statistics lookups report through.
 */
package net.obdevia.quranmp3;

import android.os.AsyncTask;

/**
 * A track-info lookup run in the background for the track-info dialog; the screens keep the
 * running one to cancel it.
 */
public abstract class TrackInfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Receives a lookup's result as listener statistics (ListenerStats.empty() when there are none). */
	public interface Listener {
		void onTrackInfoLoaded(ListenerStats stats);
	}
}
