/*
 * A mutable record of one URL's cache state, its download file names and its saved play position,
 * plus the status enum whose labels the UI shows.
 */
package net.obdevia.quranmp3;

import android.content.Context;

/**
 * One cache entry: the state of one URL and the file it is downloaded to.
 */
public class CacheItem {

	public enum CacheStatus {
		/**
		 * Label resource 0 stands for no label, so getLabel returns an empty string instead of
		 * looking up a resource.
		 */
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int labelRes;

		CacheStatus(int labelRes) {
			this.labelRes = labelRes;
		}

		/** The text shown for the status; empty for NONE. */
		public String getLabel(Context context) {
			return labelRes != 0 ? context.getString(labelRes) : "";
		}
	}

	/**
	 * Stays NONE, whose label is empty, until the cache sets a state.
	 */
	public CacheStatus status = CacheStatus.NONE;
	/** Downloaded on purpose: the file is kept when the cache makes room. */
	public boolean pinned;
	/** Saved play position, in ms. */
	public int progress;
	/** Name of the file in the cache folder. */
	public String fileName = "";
	/** Where the file is written while it downloads. */
	public String tempPath = "";

	/** An entry for no URL. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
