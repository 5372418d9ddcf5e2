package net.obdevia.quranmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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
 * through RingtoneManager. Answers with the local broadcast RINGTONE_SET (extra URI) or ERROR
 * (extra ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "net.example.quranmp3.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";
	static final String EXTRA_URI = PREFIX + "URI";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent answer;
		try {
			File file = store(item, folder, type);
			Uri uri = register(file, item.title, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			answer = new Intent(RINGTONE_SET);
			answer.putExtra(EXTRA_URI, uri.toString());
		} catch (IOException | RuntimeException e) {
			answer = new Intent(ERROR);
			answer.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
		}
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	/** Copies the track into the shared folder for its kind of sound. */
	private File store(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		InputStream in;
		HttpURLConnection connection = null;
		if (item.isAsset()) {
			in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		} else if (item.isLocal()) {
			in = new FileInputStream(item.uri);
		} else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException(item.uri + ": HTTP " + connection.getResponseCode());
			}
			in = connection.getInputStream();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
		return file;
	}

	/** Adds the file to the media store as that kind of sound (replacing an earlier entry). */
	private Uri register(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException("the media store did not take " + path);
		}
		return uri;
	}
}
