/*
 * Marks one key as downloaded in a cache file that may not be loaded. It works on a registered map
 * first, else the map read from disk, else a new empty one. After the change it writes the file
 * back through AudioCacheSaver.write and answers with a broadcast that passes the request's
 * playback extras through.
 */
package net.obdevia.quranmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download finished for a cache file that is not the active one: the
 * entry KEY in the file AUDIO_CACHE_FILENAME (its registered map, else the file, else a new map)
 * becomes pinned and DOWNLOADED and the file is written. Answers SAVED or ERROR with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "net.example.quranmp3.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents and other actions are ignored, and no reply is sent for them.
		if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result = "ERROR";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					cache = AudioCacheLoader.read(file);
				} catch (FileNotFoundException e) {
					// Only a missing file starts a fresh map. An unreadable file throws, the reply
					// is ERROR, and the file is left as it was.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Pinning first creates the entry, possibly evicting the oldest unpinned one, and
			// keeps this entry from later eviction. A map read from disk has no listener, so its
			// status change notifies no one.
			cache.setPinned(key, true);
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(cache, file);
			result = "SAVED";
		} catch (IOException | JSONException | RuntimeException e) {
		}
		// PATH, AUTOPLAY and AUTOPLAY_INTENT are copied from the request unchanged, whatever the
		// result. The pending intent is added only when one was sent.
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.KEY", key);
		broadcast.putExtra(PREFIX + "extra.PATH", intent.getStringExtra(PREFIX + "extra.PATH"));
		broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		PendingIntent autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
		if (autoplayIntent != null) {
			broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
