/*
 * Runs download requests one after another on the service's worker thread. Each URL is copied into
 * a temp file, which is then renamed into place, and local receivers are told of every step.
 * Cancelling uses a shared map of cancel times that is filled on the main thread; the worker
 * checks it before starting and before each read. Every broadcast copies the request's identifying
 * extras so receivers can tell which download it belongs to.
 */
package net.obdevia.quranmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent, in turn, to the given path (through a ".tmp" file beside it) and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. CANCEL stops the
 * downloads of its FROM_URI that were requested before it: a waiting one does not start, a running
 * one stops at its next read.
 */
public class FileDownloader extends IntentService {

	/**
	 * Every action, broadcast and extra name starts with this prefix, so senders and receivers
	 * must build the same strings.
	 */
	private static final String PREFIX = "net.example.quranmp3.";
	private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String TO_PATH = PREFIX + "extra.TO_PATH";
	/**
	 * When the request was made; it is compared with cancel times. It is read as 0 when absent, so
	 * any earlier CANCEL of that URL stops such a request.
	 */
	private static final String TIMESTAMP = PREFIX + "extra.TIMESTAMP";
	private static final String AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String AUTOPLAY = PREFIX + "extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

	/** Time of the last CANCEL of each URL; downloads requested before it stop. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/** CANCEL acts here, on the main thread, so it does not wait behind the running download. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(FROM_URI);
			if (uri != null) {
				// With no TIMESTAMP the cancel time is now. Example: a request stamped 1000 and a
				// CANCEL stamped 1500 give 1500 >= 1000, so the request stops; a new request
				// stamped 2000 still runs.
				cancelTimes.put(uri, intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
			}
		}
		// The CANCEL still goes to super, so it is queued like any intent and then skipped in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(FROM_URI);
		String path = intent.getStringExtra(TO_PATH);
		long timestamp = intent.getLongExtra(TIMESTAMP, 0);
		if (isCancelled(uri, timestamp)) {
			broadcast("CANCELLED", intent, null);
			return;
		}
		// An existing file counts as downloaded unless the request sets OVERWRITE.
		if (new File(path).exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
			broadcast("DOWNLOADED", intent, null);
			return;
		}
		broadcast("DOWNLOADING", intent, null);
		// The partial file never carries the final name, so the exists() check above never takes
		// an interrupted download for a finished one.
		File temp = new File(path + ".tmp");
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				http.setRequestProperty("Accept", accept);
			}
			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + http.getResponseMessage());
			}
			String type = http.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			// Tests the lowercased type by prefix: an entry "text/html" refuses "text/html;
			// charset=utf-8". Entries must be lowercase to match.
			if (type != null && unacceptable != null) {
				for (String refused : unacceptable) {
					if (type.toLowerCase().startsWith(refused)) {
						throw new IOException("Unacceptable content type " + type);
					}
				}
			}
			// An unknown length (-1) becomes 0.
			long total = Math.max(http.getContentLength(), 0);
			long done = 0;
			long lastReport = 0;
			InputStream in = http.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[16384];
				int n;
				while (!isCancelled(uri, timestamp) && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// Reports at most every 250 ms, plus the chunk that reaches the total.
					// lastReport starts at 0, so the first chunk always reports. With total 0 only
					// the timer triggers a report.
					if (now - lastReport >= 250 || done == total) {
						lastReport = now;
						Intent progress = new Intent();
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						broadcast("PROGRESS", intent, progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Checked again because the loop also ends at end of stream; a cancel that arrives
			// during the last read still discards the file.
			if (isCancelled(uri, timestamp)) {
				temp.delete();
				broadcast("CANCELLED", intent, null);
				return;
			}
			File file = new File(path);
			file.delete();
			if (!temp.renameTo(file)) {
				throw new IOException("Unable to write " + path);
			}
			broadcast("DOWNLOADED", intent, null);
		} catch (IOException | RuntimeException e) {
			// RuntimeExceptions are caught too, such as the cast failing for a non-HTTP URL; the
			// temp file is removed either way.
			temp.delete();
			Intent error = new Intent();
			error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
			broadcast("ERROR", intent, error);
		}
	}

	private static boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
		// >= makes a cancel in the same millisecond as the request count; a null URL is never
		// cancelled.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void broadcast(String event, Intent request, Intent extras) {
		Intent intent = new Intent(BROADCAST + event);
		// Local receivers match only if their filters list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
		intent.putExtra(TO_PATH, request.getStringExtra(TO_PATH));
		intent.putExtra(AUDIO_CACHE_FILENAME, request.getStringExtra(AUDIO_CACHE_FILENAME));
		intent.putExtra(AUTOPLAY, request.getBooleanExtra(AUTOPLAY, false));
		PendingIntent autoplayIntent = request.getParcelableExtra(AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			intent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
