/*
 * Parses a status-page body into listener counts, bitrate and title, and keeps one shared empty
 * instance for when there are none.
 */
package net.obdevia.quranmp3;

/**
 * A live stream's statistics from its status page, a shoutcast-like "7.html": one line
 * "current,status,peak,max,unique,bitrate,song title" inside the body.
 */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats();

	public int currentListeners;
	/** 0: the stream is offline. */
	public int serverStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** kbps */
	public int bitrate;
	private String songTitle = "";

	/** The one "no statistics" instance; callers compare with it by identity. */
	public static ListenerStats empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** The statistics in a status page, or null when the page holds none. */
	static ListenerStats parse(String page) {
		// Tags are stripped, and the limit of 7 keeps commas inside the title:
		// "<body>3,1,10,50,2,128,News, live</body>" gives current 3, status 1, peak 10, max 50,
		// unique 2, bitrate 128 and title "News, live".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ListenerStats stats = new ListenerStats();
		try {
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.serverStatus = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// Any non-numeric count rejects the page, including leftover text in front of the
			// first field.
			return null;
		}
		stats.songTitle = fields[6].trim();
		return stats;
	}
}
