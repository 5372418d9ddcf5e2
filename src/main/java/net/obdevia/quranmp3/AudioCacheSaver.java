/*
 * Saves one registered cache map when asked. It looks the map up by FILENAME and writes its JSON
 * through a temporary file and a rename. It then broadcasts the outcome with the file name. Its
 * foreground helper is shared with AudioCacheUpdater.
 */
package net.obdevia.quranmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to that file in the app's
 * files, and broadcasts SAVED, or ERROR when there is no such map or it cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PREFIX = "net.example.quranmp3.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going to the foreground in onCreate happens before any intent is handled, which meets
		// startForegroundService's deadline.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		// Only a map already registered in memory is saved; nothing is read from disk here.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// The result starts as ERROR and becomes SAVED only after a complete write. A missing map
		// and a failed write both report ERROR.
		String result = "ERROR";
		try {
			if (cache != null) {
				write(cache, getFileStreamPath(filename));
				result = "SAVED";
			}
		} catch (IOException | JSONException e) {
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Writes through a ".tmp" file, so a failed write leaves the old file whole. */
	static void write(AudioCacheMap cache, File file) throws IOException, JSONException {
		// The temporary file sits next to the target, so the rename stays within one folder:
		// "cache.json" is written as "cache.json.tmp" first.
		File temp = new File(file.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		try {
			out.write(cache.toJson().getBytes("UTF-8"));
		} finally {
			// The stream is closed even when writing fails. A failed write leaves the .tmp file
			// behind and the target untouched.
			out.close();
		}
		// renameTo reports failure by returning false, so it is turned into an IOException and the
		// caller reports ERROR.
		if (!temp.renameTo(file)) {
			throw new IOException("Unable to write " + file);
		}
	}

	/**
	 * A service started with startForegroundService must go to the foreground at once on Android O
	 * and later; it shows on the channel AudioCacheService made.
	 */
	static void startForeground(Service service) {
		// Below Android O nothing happens, and the service runs as an ordinary background service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}
	}
}
