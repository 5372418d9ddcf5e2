/*
 * Reads the artist, album and year tags of an audio URL on a background thread with
 * MediaMetadataRetriever and hands them back on the main thread. doInBackground opens the URL with
 * an empty header map, and any RuntimeException from opening or reading becomes a null result. The
 * retriever is released in every case. onPostExecute then reports to whichever receiver the
 * constructor stored.
 */
package net.obdevia.quranmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of an audio file at a URL.
 */
public class StreamInfoTask extends TrackInfoLoadTask<String, TrackInfo> {
	/**
	 * Exactly one of callback and listener is non-null, set by the constructor used; onPostExecute
	 * tests callback first.
	 */
	private final TrackInfoCallback callback;
	private final TrackInfoLoadTask.Listener listener;

	public StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public StreamInfoTask(TrackInfoLoadTask.Listener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (callback != null) {
			callback.onTrackInfo(info);
		} else {
			listener.onTrackInfoLoaded(ListenerStats.empty());
		}
	}

	/**
	 * Each field holds what extractMetadata returns, so a tag the file lacks stays null.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	/**
	 * Exceptions from release are swallowed so the finally block in doInBackground cannot replace
	 * its result.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Released as far as it goes.
		}
	}
}
