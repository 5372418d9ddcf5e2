/*
 * Keeps tracks, a current index and a permutation that is used in shuffle mode. next() and
 * previous() move the index according to the shuffle and repeat modes. PlaylistBuilder gathers
 * tracks from parallel string arrays, downloading and parsing RSS for FEED entries, and build()
 * copies its fields into a new Playlist and shuffles it when asked. PlaylistLoader turns a
 * Playlist into JSON with its save time and reads it back; its state lets a CANCELLED set from
 * another thread outlast any later finish. shuffle(), next() and previous() in SHUFFLE mode, and
 * the stored JSON all share the order array.
 */
package net.obdevia.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current index), a play order (the list order, or a shuffled
 * one), the repeat mode and what the player did with it last. Built by PlaylistBuilder from the
 * four parallel resource arrays (files, titles, descriptions, track types), where a FEED track is
 * replaced by the items of the podcast feed it names; stored and read by PlaylistLoader.
 */
public class Playlist {

	/**
	 * SEQUENTIAL walks the list order; SHUFFLE walks the stored order array, which shuffle()
	 * fills.
	 */
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * ONE_TRACK holds only when a track ends by itself; a user's next still moves on. ALL_TRACKS
	 * wraps around in both directions, and OFF stops at either end.
	 */
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** AUTOMATIC: the screen expands the playlist by itself; MANUAL: on the user's refresh. */
	public enum ExpansionMode {
		AUTOMATIC,
		MANUAL
	}

	/** Who moves to the next track: the user (MANUAL) or the end of the current one (AUTOMATIC). */
	public enum AdvanceSource {
		MANUAL,
		AUTOMATIC
	}

	/** The asset folder a playlist's ASSET tracks are in (src/main/assets/audio). */
	static final String ASSET_FOLDER = "audio";

	/** "<Screen>/<name>": the same id means the same playlist. */
	public String id;
	public String name;
	/** Asset folder of the ASSET tracks; null or "" = the assets root. */
	public String folder = ASSET_FOLDER;
	/** The class of the screen that shows a track of this playlist. */
	public String className;
	/** The screen part of the id (before the "/"), found in the names of that screen's classes. */
	public String classNameFragment;
	public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Not written to the stored JSON, so a playlist that is read back starts as Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	// where the playlist came from, kept when it is expanded again
	public String url;
	public String filename;
	public String server;
	public String hostPath;
	public String author;
	public String imageUrl;
	public String description;
	public String link;
	public String category;

	/**
	 * The list given to the constructor, kept as it is; build() passes in a fresh copy.
	 */
	private final List<AudioItem> items;
	/** The play order: item indexes, a permutation of 0..size-1. */
	private int[] order;
	/**
	 * -1 means no current track. setCurrentIndex accepts any value, and an index out of range
	 * behaves the same way in getCurrentItem and next().
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// The part before the first '/': "Main/Favorites" gives "Main". With no '/' or a leading
		// '/', it is the whole id, and a null id gives the text "null". It is worked out only
		// here, so changing id later leaves it unchanged.
		this.classNameFragment = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : String.valueOf(id);
		// Starts as the identity order 0..size-1 until shuffle() or a stored order replaces it.
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * A playlist is expandable when one of its tracks is a podcast feed: its tracks are known only
	 * after the feed is fetched, which the playlist manager does.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		// Walks both arrays up to the shorter one; a FEED entry with an empty file name does not
		// count. An unknown type name makes valueOf throw IllegalArgumentException.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (toTrackType(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Same id: the same playlist, whatever its tracks are now. */
	public boolean isSameList(Playlist other) {
		// Null ids never match, not even when a playlist is compared with itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** Same playlist with the same tracks in the same list order. */
	public boolean isEqualTo(Object object) {
		// Items are compared pairwise with isSameItem; the play order, the modes and the current
		// index are ignored.
		if (!(object instanceof Playlist) || !isSameList((Playlist) object)) {
			return false;
		}
		Playlist other = (Playlist) object;
		if (other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameItem(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrent(int index) {
		return index == currentIndex;
	}

	/** The index of the same item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items with no uri are skipped, and a null uri argument finds nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The uri of the item at index (its cache key), or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves to the next track of the play order. At the end of a track (AUTOMATIC) ONE_TRACK stays
	 * on it; past the last track ALL_TRACKS starts over, otherwise the index stays and false is
	 * returned. With no current track the first of the order becomes current.
	 */
	public boolean next(AdvanceSource source) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK with no valid current track falls through to a normal move.
		if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] playOrder = playOrder();
		// A missing current track gives position -1, so adding 1 selects the first track of the
		// order.
		int position = positionOf(playOrder, currentIndex) + 1;
		// Example: SEQUENTIAL, 3 tracks, current 2. Position 3 is past the end, so OFF returns
		// false and keeps 2, while ALL_TRACKS goes to 0.
		if (position >= playOrder.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = playOrder[position];
		return true;
	}

	/**
	 * Moves to the previous track of the play order; before the first one ALL_TRACKS goes to the
	 * last, otherwise the index stays and false is returned.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex) - 1;
		if (position < 0) {
			// With no valid current track the position is -2, so the last track becomes current
			// even when repeat is OFF.
			if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
				return false;
			}
			position = playOrder.length - 1;
		}
		currentIndex = playOrder[position];
		return true;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		// Takes every index except the current one, shuffles them, then puts the current one in
		// front. Example: 5 tracks with current 2: [0,1,3,4] might become [4,0,3,1], giving the
		// order [2,4,0,3,1]. With no valid current track all indexes are shuffled.
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes, new Random());
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		// Fills the existing array without changing shuffleMode; the new order is used only once
		// shuffleMode is SHUFFLE.
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the order arrays whatever the shuffle mode is.
		return other != null && Arrays.equals(order, other.order);
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return order;
		}
		// Builds a fresh identity array on each call in SEQUENTIAL, so the stored permutation
		// stays untouched for a later switch back to SHUFFLE.
		int[] listOrder = new int[items.size()];
		for (int i = 0; i < listOrder.length; i++) {
			listOrder[i] = i;
		}
		return listOrder;
	}

	private static int positionOf(int[] playOrder, int index) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/** A track-types entry, e.g. "ASSET" or "FEED" (the TrackType names). */
	static AudioItem.TrackType toTrackType(String type) {
		// Trims first, so " FEED" works; a name that is not a TrackType throws
		// IllegalArgumentException.
		return AudioItem.TrackType.valueOf(type.trim());
	}

	/**
	 * Builds a playlist. The screens set its id, modes and class and add the tracks of their
	 * resource arrays; the playlist managers start from a playlist's id and name, copy its details
	 * and add the tracks in the background, where cancel() stops a feed download.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String name;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public String url;
		public String filename;
		public String server;
		public String hostPath;
		public String author;
		public String imageUrl;
		public String description;
		public String link;
		public String category;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * True until addTracks or build is called; isPending also turns false on cancel.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		/**
		 * Volatile because cancel() can run on a different thread from the build.
		 */
		private volatile boolean cancelled;
		/**
		 * Set when a feed cannot be fetched or parsed; it ends the addTracks loop and makes
		 * build() return null.
		 */
		private boolean failed;
		/**
		 * The feed connection in flight, published so that cancel() can disconnect it; null
		 * between downloads.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of four parallel string-array resources. */
		public PlaylistBuilder addTracks(Context context, int filesArrayRes, int titlesArrayRes,
				int descriptionsArrayRes, int typesArrayRes) {
			Resources resources = context.getResources();
			// The four arrays are parallel: titles, descriptions and types must be at least as
			// long as files, whose length sets the count.
			return addTracks(resources.getStringArray(filesArrayRes),
					resources.getStringArray(titlesArrayRes),
					resources.getStringArray(descriptionsArrayRes),
					resources.getStringArray(typesArrayRes));
		}

		/**
		 * Adds one track per entry; a FEED entry is fetched and adds one track per feed item that
		 * has an enclosure. A feed that cannot be fetched or read makes build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			try {
				// Stops early on cancel or on a failed feed. Tracks added so far stay in the
				// builder, but build() then returns null.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					AudioItem.TrackType type = toTrackType(types[i]);
					if (type == AudioItem.TrackType.FEED) {
						addFeed(files[i], titles[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} finally {
				// Cleared even when an entry throws, for example on an unknown type name.
				running = false;
			}
			return this;
		}

		/** The playlist, or null when the build was cancelled or a feed failed. */
		public Playlist build() {
			pending = false;
			if (cancelled || failed) {
				return null;
			}
			// Passes a copy, so later addTracks calls on the builder do not change a built
			// playlist. The new playlist's index is -1, so shuffle() below mixes every track.
			Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
			playlist.name = name;
			playlist.expansionMode = expansionMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			playlist.url = url;
			playlist.filename = filename;
			playlist.server = server;
			playlist.hostPath = hostPath;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.link = link;
			playlist.category = category;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/** Stops the build; a feed download under way is broken off. */
		public void cancel() {
			// Set before connection is read, while download() sets connection before checking this
			// flag. With both fields volatile, at least one side sees the other, so a download
			// that is just starting is still stopped.
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				// Disconnecting makes a blocked read in download() fail, and addFeed turns that
				// into failed.
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Not started yet. */
		public boolean isPending() {
			// A new builder is pending; after cancel(), addTracks or build() it is not.
			return pending && !cancelled;
		}

		/** Adding tracks (fetching a feed) now. */
		public boolean isRunning() {
			return running;
		}

		private void addFeed(String feedUrl, String feedTitle) {
			byte[] feed;
			try {
				// Download errors and parse errors both mark the build failed. A parse stopped by
				// cancel() returns normally, and cancelled on its own makes build() return null.
				feed = download(feedUrl);
			} catch (IOException | RuntimeException e) {
				// cancel()'s disconnect() can make the JDK's client throw an unchecked exception
				if (!cancelled) {
					e.printStackTrace();
				}
				failed = true;
				return;
			}
			try {
				parseFeed(feed, feedTitle);
			} catch (XmlPullParserException | IOException e) {
				e.printStackTrace();
				failed = true;
			}
		}

		private byte[] download(String feedUrl) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection = c;
			try {
				if (cancelled) {
					throw new IOException("cancelled");
				}
				// Any status other than 200 fails the feed, including redirects that
				// HttpURLConnection does not follow by itself.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = c.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				in.close();
				return out.toByteArray();
			} finally {
				// Cleared first, so a later cancel() does not act on a finished connection.
				connection = null;
				c.disconnect();
			}
		}

		/** RSS 2.0 with the usual iTunes tags; names are read with their prefixes. */
		private void parseFeed(byte[] feed, String feedTitle) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, prefixed names such as "itunes:image" come through as written,
			// which the tag checks below rely on.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser take the encoding from the XML declaration.
			parser.setInput(new ByteArrayInputStream(feed), null);
			String channelTitle = null;
			AudioItem item = null;
			boolean inImage = false;
			// A cancel ends the parse quietly: items read so far are kept and no failure is set.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
				if (event == XmlPullParser.END_TAG) {
					if ("item".equals(parser.getName()) && item != null) {
						// Items without an enclosure URL are dropped.
						if (item.uri != null) {
							// The album is the channel title seen so far, or else the title from
							// the resource entry.
							item.album = channelTitle != null ? channelTitle : feedTitle;
							item.artist = item.author;
							items.add(item);
						}
						item = null;
					} else if ("image".equals(parser.getName())) {
						inImage = false;
					}
					// End tags stop here, so they never reach the start-tag checks below.
					continue;
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if ("item".equals(tag)) {
					// A fresh remote item with no fields; it collects the tags that come before
					// its end tag.
					item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
				} else if ("enclosure".equals(tag)) {
					if (item != null) {
						// An enclosure outside an item is ignored; a second one in the same item
						// replaces the first.
						item.uri = parser.getAttributeValue(null, "url");
					}
				} else if ("itunes:image".equals(tag)) {
					// Only the channel's itunes:image counts, and only when no image URL is set
					// yet, either from the builder or from an earlier tag.
					if (item == null && imageUrl == null) {
						imageUrl = parser.getAttributeValue(null, "href");
					}
				} else if ("image".equals(tag)) {
					// Marks a channel-level <image> so that its <title>, <url> and <link> are not
					// taken for the channel's own. Inside an item it stays false.
					inImage = item == null;
				} else if (item != null) {
					// Every other tag inside an item goes here, including the children of an
					// item-level <image>.
					readItemField(parser, tag, item);
				} else if ("title".equals(tag) && !inImage) {
					// Overwritten by each later channel <title>, so the album is whichever one was
					// last seen before an item ends.
					channelTitle = parser.nextText();
				} else if ("url".equals(tag) && inImage) {
					String text = parser.nextText();
					// The image URL here, and the description, link and author below, keep a value
					// that is already set. Values copied into the builder and the first tag in the
					// feed therefore win.
					imageUrl = imageUrl != null ? imageUrl : text;
				} else if ("description".equals(tag)) {
					String text = parser.nextText();
					description = description != null ? description : text;
				} else if ("link".equals(tag) && !inImage) {
					String text = parser.nextText();
					link = link != null ? link : text;
				} else if ("itunes:author".equals(tag)) {
					String text = parser.nextText();
					author = author != null ? author : text;
				}
			}
		}

		private static void readItemField(XmlPullParser parser, String tag, AudioItem item)
				throws XmlPullParserException, IOException {
			if ("title".equals(tag)) {
				// nextText reads the element's text; item values are trimmed, unlike the channel
				// fields above.
				item.title = parser.nextText().trim();
			} else if ("description".equals(tag)) {
				item.description = parser.nextText().trim();
			} else if ("itunes:summary".equals(tag)) {
				String text = parser.nextText().trim();
				// <description> always overwrites, while <itunes:summary> only fills an empty
				// description, so <description> wins whatever the tag order.
				item.description = item.description != null ? item.description : text;
			} else if ("pubDate".equals(tag)) {
				item.pubDate = parser.nextText().trim();
			} else if ("itunes:author".equals(tag) || "author".equals(tag) || "dc:creator".equals(tag)) {
				String text = parser.nextText().trim();
				// The first of itunes:author, author or dc:creator wins.
				item.author = item.author != null ? item.author : text;
			} else if ("itunes:subtitle".equals(tag)) {
				item.subtitle = parser.nextText().trim();
			} else if ("itunes:duration".equals(tag)) {
				item.durationSeconds = parseDuration(parser.nextText());
			}
		}

		/** "1:02:03", "2:03" or "123" as seconds; 0 when unreadable. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					// Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
					// 3723. An empty or non-numeric part, as in "", gives 0.
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * Stores a playlist as a JSON file in the app's files, with the time it was saved, and reads it
	 * back. The managers run it on their worker thread and cancel it from the main thread through
	 * state.
	 */
	public static class PlaylistLoader {

		/**
		 * PENDING moves to LOADING or SAVING in begin, then to DONE or FAILED in finish. CANCELLED
		 * is written to state from outside and is final for both.
		 */
		public enum StoreState {
			PENDING,
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a cancel written on the main thread is seen by the worker.
		 */
		public volatile StoreState state = StoreState.PENDING;
		/** When the playlist read was saved (ms since the epoch). */
		public long savedTimeMillis;
		private Playlist playlist;
		/**
		 * The stored playlist object, kept as JSON until createPlaylist, so bad enum names only
		 * fail there.
		 */
		private JSONObject stored;

		/** For a read. */
		public PlaylistLoader() {
		}

		/** For a write of playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a file that is not a stored playlist fails the loader (isFailed). Throws
		 * FileNotFoundException when there is no such file.
		 */
		public void read(Context context, String filename) throws IOException {
			// A loader cancelled before it starts reads nothing.
			if (!begin(StoreState.LOADING)) {
				return;
			}
			// An IOException from opening or reading the file propagates, with state left at
			// LOADING.
			InputStream in = context.openFileInput(filename);
			String text;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				// Decoded as UTF-8, matching write().
				text = out.toString("UTF-8");
			} finally {
				in.close();
			}
			try {
				JSONObject json = new JSONObject(text);
				// A missing savedTimeMillis or playlist member is a JSONException and fails the
				// loader.
				savedTimeMillis = json.getLong("savedTimeMillis");
				stored = json.getJSONObject("playlist");
				// A cancel during the read keeps CANCELLED, although stored is already set.
				finish(StoreState.DONE);
			} catch (JSONException e) {
				e.printStackTrace();
				finish(StoreState.FAILED);
			}
		}

		/** Writes the playlist with the time now. */
		public void write(Context context, String filename) throws IOException {
			if (!begin(StoreState.SAVING)) {
				return;
			}
			String text;
			try {
				JSONObject json = new JSONObject();
				json.put("savedTimeMillis", System.currentTimeMillis());
				json.put("playlist", toJson(playlist));
				text = json.toString();
			} catch (JSONException e) {
				// JSON errors surface as IOException, with state left at SAVING.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of the same name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			finish(StoreState.DONE);
		}

		/** The playlist read, or null when none was. */
		public Playlist createPlaylist(Context context) {
			if (stored == null) {
				return null;
			}
			try {
				return fromJson(stored);
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				// Written directly, so a conversion error marks the loader FAILED even after a
				// cancel.
				state = StoreState.FAILED;
				return null;
			}
		}

		public boolean isPending() {
			return state == StoreState.PENDING;
		}

		public boolean isRunning() {
			return state == StoreState.LOADING || state == StoreState.SAVING;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean isFailed() {
			return state == StoreState.FAILED;
		}

		/**
		 * The check and the change happen under the loader's lock, which finish also takes.
		 */
		private synchronized boolean begin(StoreState running) {
			if (state == StoreState.CANCELLED) {
				return false;
			}
			state = running;
			return true;
		}

		private synchronized void finish(StoreState done) {
			if (state != StoreState.CANCELLED) {
				state = done;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("folder", p.folder);
			json.put("className", p.className);
			json.put("expansionMode", p.expansionMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			// currentIndex and the order array are stored, so a shuffled order and the position
			// survive a reload; playerState is not stored.
			json.put("currentIndex", p.currentIndex);
			json.put("url", p.url);
			json.put("filename", p.filename);
			json.put("server", p.server);
			json.put("hostPath", p.hostPath);
			json.put("author", p.author);
			json.put("imageUrl", p.imageUrl);
			json.put("description", p.description);
			json.put("link", p.link);
			json.put("category", p.category);
			JSONArray order = new JSONArray();
			for (int index : p.order) {
				order.put(index);
			}
			json.put("order", order);
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("uri", item.uri);
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("author", item.author);
				itemJson.put("subtitle", item.subtitle);
				itemJson.put("pubDate", item.pubDate);
				itemJson.put("durationSeconds", item.durationSeconds);
				itemJson.put("trackType", item.trackType.name());
				items.put(itemJson);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int n = 0; n < array.length(); n++) {
				JSONObject itemJson = array.getJSONObject(n);
				AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"), string(itemJson, "description"),
						AudioItem.TrackType.valueOf(itemJson.getString("trackType")));
				item.artist = string(itemJson, "artist");
				item.album = string(itemJson, "album");
				item.author = string(itemJson, "author");
				item.subtitle = string(itemJson, "subtitle");
				item.pubDate = string(itemJson, "pubDate");
				item.durationSeconds = itemJson.optInt("durationSeconds");
				items.add(item);
			}
			Playlist p = new Playlist(string(json, "id"), items);
			p.name = string(json, "name");
			p.folder = string(json, "folder");
			p.className = string(json, "className");
			// valueOf throws IllegalArgumentException on an unknown name, and createPlaylist
			// catches it.
			p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// Taken as stored, with no range check.
			p.currentIndex = json.getInt("currentIndex");
			p.url = string(json, "url");
			p.filename = string(json, "filename");
			p.server = string(json, "server");
			p.hostPath = string(json, "hostPath");
			p.author = string(json, "author");
			p.imageUrl = string(json, "imageUrl");
			p.description = string(json, "description");
			p.link = string(json, "link");
			p.category = string(json, "category");
			JSONArray order = json.getJSONArray("order");
			// The stored order is used only when its length matches the item count; otherwise the
			// constructor's identity order stays.
			if (order.length() == p.order.length) {
				for (int n = 0; n < order.length(); n++) {
					p.order[n] = order.getInt(n);
				}
			}
			return p;
		}

		/** A string member, null when absent (JSONObject leaves out null values). */
		private static String string(JSONObject json, String key) {
			// isNull is true both for a missing key and for JSON null; optString turns other
			// values, numbers included, into text.
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
