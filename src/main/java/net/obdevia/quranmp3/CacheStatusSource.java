/*
 * Lets playlist rows look up a track's cache status and saved position by URL, and defines the
 * callback for status changes.
 */
package net.obdevia.quranmp3;

/**
 * Source of the cache status of each track, keyed by its URL; the playlist rows read it.
 */
public interface CacheStatusSource {

	/** Told when the cache status of a URL changes. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	/** The saved play position of the URL, in ms. */
	int getProgress(String key);

	CacheItem.CacheStatus getStatus(String key);
}
