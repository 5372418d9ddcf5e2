/*
 * Fetches the status page from the stream's server and parses it with ListenerStats. It reports to
 * a fetch listener or to a track-info listener, whichever the constructor was given. A failure
 * leaves a code in errorCode, and onPostExecute then hands out empty stats.
 */
package net.obdevia.quranmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's statistics from the status page "/7.html" of the stream's server.
 * Errors go to the fetch listener's onFetchError; the dialog then opens with no statistics.
 */
public class HtmlFetchTask extends TrackInfoLoadTask<String, ListenerStats> {
	private static final int TIMEOUT_MS = 10000;

	private final HtmlFetcher.OnFetchListener fetchListener;
	private final TrackInfoLoadTask.Listener listener;
	private String url;
	/**
	 * The HTTP status when it was not 200; otherwise one of HtmlFetcher's negative codes.
	 */
	private int errorCode;

	public HtmlFetchTask(HtmlFetcher.OnFetchListener fetchListener) {
		this.fetchListener = fetchListener;
		this.listener = null;
	}

	public HtmlFetchTask(TrackInfoLoadTask.Listener listener) {
		this.fetchListener = null;
		this.listener = listener;
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				errorCode = code;
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			// A cancel stops the reading; the part read so far is still parsed.
			for (int n; (n = in.read(buffer)) != -1 && !isCancelled();) {
				page.write(buffer, 0, n);
			}
			in.close();
			ListenerStats stats = ListenerStats.parse(page.toString("UTF-8"));
			if (stats == null) {
				errorCode = HtmlFetcher.ERROR_NOT_STATUS_PAGE;
			}
			return stats;
		} catch (SocketTimeoutException e) {
			// Caught before IOException, its superclass, so timeouts get their own code.
			errorCode = HtmlFetcher.ERROR_TIMEOUT;
		} catch (IOException e) {
			errorCode = HtmlFetcher.ERROR_UNREACHABLE;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(ListenerStats stats) {
		if (stats == null) {
			if (fetchListener != null) {
				fetchListener.onFetchError(url, errorCode);
			}
			// After an error the listener gets empty stats, not null.
			stats = ListenerStats.empty();
		}
		if (fetchListener != null) {
			fetchListener.onFetchSuccess(stats);
		} else {
			listener.onTrackInfoLoaded(stats);
		}
	}
}
