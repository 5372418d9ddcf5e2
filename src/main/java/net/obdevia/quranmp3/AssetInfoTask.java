/*
 * Reads an asset audio file's tags in the background, through MediaMetadataRetriever and
 * StreamInfoTask's helpers. It reports on the main thread to whichever receiver the chosen
 * constructor stored.
 */
package net.obdevia.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of an audio file in the app's assets.
 */
public class AssetInfoTask extends TrackInfoLoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;
	private final TrackInfoLoadTask.Listener listener;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public AssetInfoTask(TrackInfoLoadTask.Listener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read. The task closes it in every case, including on
		// failure.
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return StreamInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			// A file that MediaMetadataRetriever cannot read gives a null info to the callback.
			return null;
		} finally {
			StreamInfoTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// Nothing more to do with it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Exactly one of callback and listener is set. The listener form receives
		// ListenerStats.empty() rather than the tags.
		if (callback != null) {
			callback.onTrackInfo(info);
		} else {
			listener.onTrackInfoLoaded(ListenerStats.empty());
		}
	}
}
