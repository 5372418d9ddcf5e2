/*
 * onHandleIntent reads the track, its asset folder and the sound kind from the intent, has save
 * copy the bytes from open into a media-store entry, points the default at that entry and
 * broadcasts the outcome. save picks the target folder from the kind and clears any earlier entry
 * for the same name through deleteEarlier. From Android 10 it lets the media store create the
 * file; before that it writes the file into the public folder and registers its path.
 * IntentService runs each intent in turn on one worker thread, so the blocking network and file
 * work stays off the main thread.
 */
package net.obdevia.quranmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it stores the track (an asset
 * from the playlist's folder, a local file or a remote file) as an audio file in the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store with that kind and sets it
 * through RingtoneManager. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "net.example.quranmp3.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";
	/**
	 * Used both for connecting and for each read of a remote track.
	 */
	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent answer;
		// Any IOException or RuntimeException from save or from setting the default becomes the
		// ERROR broadcast; the default changes only after the copy has succeeded.
		try {
			Uri uri = save(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			answer = new Intent(RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			answer = new Intent(ERROR);
		}
		// Every category on the intent must be in a receiver's filter, so receivers have to list
		// CATEGORY_DEFAULT to get the answer.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/**
	 * Copies the track into the shared folder for its kind of sound and adds it to the media store
	 * as that kind (replacing an earlier copy); returns its media-store URI.
	 */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		// TYPE_ALARM gives the Alarms folder; any type other than notification or alarm goes to
		// Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		// The copy is named after the last path segment of the track's URI, so a URI ending in
		// 001.mp3 gives 001.mp3.
		String name = Uri.parse(item.uri).getLastPathSegment();
		// Uri.encode escapes spaces and similar characters that getFileExtensionFromUrl would
		// reject, so the extension is still found; an unknown extension falls back to audio/mpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Exactly one of the three kind flags is true, matching the folder chosen above.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		// Opened before either branch; the finally closes it whether that branch returns or
		// throws.
		InputStream in = open(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the shared folder and the
				// track is written through its URI.
				Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				// Removing the entry with the same name and folder first keeps repeated settings
				// of one track from adding more copies.
				deleteEarlier(resolver, table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
						+ MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[] {name, directory + "/"});
				Uri uri = insert(resolver, table, values);
				// copy closes the stream the resolver opened, which finishes the file behind uri.
				copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// mkdirs is tried only when the folder is missing; if it fails, the IOException ends
			// in the ERROR broadcast.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			String path = new File(dir, name).getAbsolutePath();
			// The file is written first, over any earlier file of the same name; only then is its
			// path put in DATA.
			copy(in, new FileOutputStream(path));
			values.put(MediaStore.MediaColumns.DATA, path);
			// getContentUriForPath picks the internal or external audio table from the path.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			deleteEarlier(resolver, table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			return insert(resolver, table, values);
		} finally {
			in.close();
		}
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are relative to the playlist's folder; a null or empty folder means the
			// asset root.
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		if (item.isLocal()) {
			// A local track's uri is used as a plain file path.
			return new FileInputStream(item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// Any response code other than 200 counts as a failure.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(item.uri + ": HTTP " + connection.getResponseCode());
		}
		return connection.getInputStream();
	}

	/** Removes the media-store entries of an earlier copy, one by one. */
	private static void deleteEarlier(ContentResolver resolver, Uri table, String selection, String[] args) {
		// Only _ID is read; each row is then deleted through its own content URI.
		Cursor earlier = resolver.query(table, new String[] {BaseColumns._ID}, selection, args, null);
		if (earlier != null) {
			while (earlier.moveToNext()) {
				resolver.delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
			}
			earlier.close();
		}
	}

	private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
		Uri uri = resolver.insert(table, values);
		// A null URI becomes an IOException, so onHandleIntent answers with ERROR.
		if (uri == null) {
			throw new IOException("the media store did not take " + values.get(MediaStore.MediaColumns.TITLE));
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// Reads in chunks of up to 8192 bytes until read returns -1; only the first n bytes of
			// each chunk are written.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			// copy owns the output and closes it even when reading fails; the input stays with the
			// caller.
			out.close();
		}
	}
}
