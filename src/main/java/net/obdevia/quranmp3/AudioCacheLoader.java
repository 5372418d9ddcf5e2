/*
 * Loads one saved cache map in the background when a service intent asks for it. read turns the
 * file's UTF-8 JSON into an AudioCacheMap sized to the default capacity. onHandleIntent registers
 * the map with AudioCacheService and answers with a local broadcast whose action suffix gives the
 * outcome. AudioCacheUpdater reuses read.
 */
package net.obdevia.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (FILENAME, in the app's files) into a map, registers it with
 * AudioCacheService.putCache and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. Each broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PREFIX = "net.example.quranmp3.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// FILENAME names the file in the app's private files and is also the key the map is
		// registered under. The reply carries the same string back.
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try {
			// putCache is only reached when reading and parsing succeed, so a failed load
			// registers nothing.
			AudioCacheService.putCache(filename, read(getFileStreamPath(filename)));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | RuntimeException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		// MERGE_AND_DELETE is only passed through, defaulting to false, so the receiver knows what
		// the requester meant to do with the map.
		broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** The map stored in the file; FileNotFoundException when there is none. */
	static AudioCacheMap read(File file) throws IOException, JSONException {
		InputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from the file length. The loop ends at end of file or when the
			// buffer is full, and only the bytes actually read (done) are parsed.
			byte[] data = new byte[(int) file.length()];
			int done = 0;
			int n;
			while (done < data.length && (n = in.read(data, done, data.length - done)) > 0) {
				done += n;
			}
			// Capacity is not stored in the file; it is always the current default size.
			return AudioCacheMap.fromJson(new String(data, 0, done, "UTF-8"), AudioCacheService.getDefaultCacheSize());
		} finally {
			in.close();
		}
	}
}
