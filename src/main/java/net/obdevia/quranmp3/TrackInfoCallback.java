/*
 * Called on the main thread by StreamInfoTask.onPostExecute.
 */
package net.obdevia.quranmp3;

/**
 * Receives the tags AssetInfoTask or StreamInfoTask read; null when the file could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo result);
}
