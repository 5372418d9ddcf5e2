/*
 * Defines the callback and the error codes for the live-stream status-page fetch. The codes are
 * below zero, so they never clash with HTTP statuses.
 */
package net.obdevia.quranmp3;

/**
 * Holds the listener of a live stream's status-page fetch (HtmlFetchTask).
 */
public final class HtmlFetcher {

	/** The URL could not be fetched at all (no connection, unknown host). */
	public static final int ERROR_UNREACHABLE = -1;
	/** The server did not answer in time. */
	public static final int ERROR_TIMEOUT = -2;
	/** The page is not a status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	private HtmlFetcher() {
	}

	/**
	 * On an error both methods are called: onFetchError first, then onFetchSuccess with the empty
	 * stats.
	 */
	public interface OnFetchListener {
		/** responseCode: the HTTP status, or one of the ERROR_ codes above. */
		void onFetchError(String url, int responseCode);

		/** The stream's statistics; ListenerStats.empty() after an error. */
		void onFetchSuccess(ListenerStats result);
	}
}
