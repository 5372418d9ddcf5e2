/*
 * Runs the three playlist managers as started services and records their local broadcasts,
 * checking EXPAND against a fixed RSS feed, SAVE followed by LOAD in fresh, stale, missing and
 * unreadable cases, CANCEL during a held feed request, and an unreachable feed. A replaced default
 * ProxySelector sends every HTTP request to an in-process HttpServer, whose feed handler can be
 * held on a latch. Broadcasts of all three action prefixes land in one shared list, and await
 * repeats find until an intent with the wanted action is there. The managers' playlists are set
 * through static setters before each job starts.
 */
package net.obdevia.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' jobs: EXPAND (with a feed), SAVE, LOAD (fresh, stale, missing), CANCEL.
 * The arrays name the stub server (localhost:8089); a ProxySelector sends those requests to an
 * in-process server on a free port, so no fixed port is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra-name prefix shared by all three managers' intents.
	 */
	private static final String X = "net.example.quranmp3.PlaylistManager.extra.";
	private static final String AM = Audio523647_PlaylistManager.getActionPrefix();
	private static final String PM = Podcast37094_PlaylistManager.getActionPrefix();
	private static final String XM = Audioplayer_1599295293_6099674e39_PlaylistManager.getActionPrefix();
	/**
	 * Three items: the first carries every field, the second has no enclosure, the third gives its
	 * duration as bare seconds; the expand tests expect only two tracks from it.
	 */
	private static final String FEED = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Show</title><link>http://localhost:8089/</link><itunes:author>Host</itunes:author>"
			+ "<item><title>One</title><description>First</description><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
			+ "<itunes:author>Ann</itunes:author><itunes:duration>1:02:03</itunes:duration>"
			+ "<enclosure url=\"http://localhost:8089/podcast/one.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Two</title><itunes:duration>95</itunes:duration>"
			+ "<enclosure url=\"http://localhost:8089/podcast/two.mp3\"/></item></channel></rss>";

	private AppHost host;
	private HttpServer server;
	private ProxySelector defaultProxySelector;
	/**
	 * The receiver adds while find iterates, so the list is synchronized, and find still takes its
	 * lock for the whole loop.
	 */
	private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
	/**
	 * Open by default (count 0) so the feed is served at once; the cancel test swaps in a closed
	 * latch, and volatile lets the server's thread see the new one.
	 */
	private volatile CountDownLatch feedGate = new CountDownLatch(0);
	/**
	 * Counted down as soon as the feed request reaches the server, so a test knows the job is
	 * waiting on it.
	 */
	private final CountDownLatch feedAsked = new CountDownLatch(1);

	@Before
	public void setUp() throws IOException {
		host = new AppHost();
		// Port 0 asks the system for a free port; the proxy below points at whatever was given.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/podcast/feed.xml", exchange -> {
			feedAsked.countDown();
			try {
				// Waits up to 30 seconds while the gate is closed; tearDown opens it so a held
				// request ends with the test.
				feedGate.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = FEED.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			// A cancelled expand may close the connection first, so a failed write is ignored.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			} catch (IOException e) {
				// the client went away (cancelled)
			}
		});
		server.start();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		defaultProxySelector = ProxySelector.getDefault();
		// Every URI, whatever its host and port, goes through the HTTP proxy at the in-process
		// server, which therefore answers the localhost:8089 URLs the track arrays hold.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// One filter lists the five broadcasts for each of the three prefixes, so one receiver
		// records them all.
		for (String prefix : new String[]{AM, PM, XM}) {
			for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + b);
			}
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Releases any feed request still held, then puts back the JVM-wide proxy selector before
		// the server stops.
		feedGate.countDown();
		ProxySelector.setDefault(defaultProxySelector);
		server.stop(0);
	}

	@Test
	public void expandFetchesTheFeedBroadcastsAndSaves() {
		// An empty list with the podcast id; EXPAND fills it from the feed the track arrays name.
		Podcast37094_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast37094/podcast_playlist_2", "Podcast").build());
		start(expandIntent(Podcast37094_PlaylistManager.class, PM).putExtra(X + "FILENAME", "p.json")
				.putExtra(X + "SAVE_AFTER_EXPANDING", true));
		// Waiting for PLAYLIST_EXPANDED and then PLAYLIST_SAVED, since SAVE_AFTER_EXPANDING asks
		// for both.
		Intent expanded = await(PM + "broadcast.PLAYLIST_EXPANDED");
		assertEquals("Podcast37094/podcast_playlist_2", expanded.getStringExtra(X + "PLAYLIST_ID"));
		await(PM + "broadcast.PLAYLIST_SAVED");

		Playlist p = Podcast37094_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, p.size());
		AudioItem one = p.getItem(0);
		assertEquals("One", one.title);
		assertEquals("First", one.description);
		assertEquals("Ann", one.author);
		// The feed's 1:02:03 read as hours, minutes and seconds: 3600 + 120 + 3 = 3723.
		assertEquals(3723, one.durationSeconds);
		assertEquals("http://localhost:8089/podcast/one.mp3", one.uri);
		// The stored pubDate string is checked by reading it back through DateParser.
		assertEquals(1704189600000L, DateParser.parse(one.pubDate).getTime());
		assertEquals(95, p.getItem(1).durationSeconds);
		assertEquals("Host", p.author);
		assertTrue(new File(host.app.getFilesDir(), "p.json").exists());
		assertEquals(PlaylistStatus.SAVED, Podcast37094_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void saveThenLoadFreshStaleOrMissingOnEachPrefix() throws InterruptedException {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = "Audio523647/playlist_0";
		Playlist audio = builder.addTracks(host.app, R.array.Audio523647_track_files, R.array.Audio523647_track_titles,
				R.array.Audio523647_track_descriptions, R.array.Audio523647_track_types).build();
		// Current index 2 is saved with the list and checked after loading.
		audio.setCurrentIndex(2);
		Audio523647_PlaylistManager.setLoadedPlaylist(audio);
		start(new Intent(AM + "action.SAVE", null, host.app, Audio523647_PlaylistManager.class).putExtra(X + "FILENAME", "a.json"));
		await(AM + "broadcast.PLAYLIST_SAVED");
		// Cleared so the LOAD below must read the file rather than find the playlist still held.
		Audio523647_PlaylistManager.setLoadedPlaylist(null);
		// A max age of 60000 ms keeps the file just written fresh.
		start(loadIntent(Audio523647_PlaylistManager.class, AM, "a.json", 60000L));
		await(AM + "broadcast.PLAYLIST_LOADED");
		Playlist loaded = Audio523647_PlaylistManager.getLoadedPlaylist();
		assertTrue(loaded.isEqualTo(audio));
		assertEquals(2, loaded.getCurrentIndex());
		assertTrue(loaded.getItem(2).trackType.isLiveStream());
		assertTrue(loaded.getItem(0).isAsset());

		Podcast37094_PlaylistManager.setCurrentPlaylist(audio);
		start(new Intent(PM + "action.SAVE", null, host.app, Podcast37094_PlaylistManager.class).putExtra(X + "FILENAME", "p.json"));
		await(PM + "broadcast.PLAYLIST_SAVED");
		// Sleeping 20 ms makes the file older than the 10 ms max age of the next LOAD, so it is
		// reported STALE.
		Thread.sleep(20);
		start(loadIntent(Podcast37094_PlaylistManager.class, PM, "p.json", 10L));
		assertEquals("STALE", await(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

		// missing.json was never written.
		start(loadIntent(Audioplayer_1599295293_6099674e39_PlaylistManager.class, XM, "missing.json", 60000L));
		assertEquals("NOT_FOUND", await(XM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1599295293_6099674e39_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void loadOfAFileThatIsNoPlaylistIsAnErrorOnEachPrefix() throws IOException {
		// Text that is not a playlist, written where all three managers' LOAD reads it.
		try (OutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		start(loadIntent(Audio523647_PlaylistManager.class, AM, "bad.json", 0L));
		start(loadIntent(Podcast37094_PlaylistManager.class, PM, "bad.json", 0L));
		start(loadIntent(Audioplayer_1599295293_6099674e39_PlaylistManager.class, XM, "bad.json", 0L));
		for (String prefix : new String[]{AM, PM, XM}) {
			assertEquals(prefix, "ERROR_LOADING", await(prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		}
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio523647_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void expandHandsThePlayerHoldingTheListItsExpandedTracks() {
		AudioService player = host.serve(AudioService.class);
		Playlist list = new Playlist.PlaylistBuilder("Podcast37094/podcast_playlist_2", "Podcast").build();
		// The same empty list is set on every manager and on the player, so each manager expands
		// the list the player holds.
		Audio523647_PlaylistManager.setLoadedPlaylist(list);
		Podcast37094_PlaylistManager.setCurrentPlaylist(list);
		Audioplayer_1599295293_6099674e39_PlaylistManager.setCurrentPlaylist(list);
		Class<?>[] managers = {Audio523647_PlaylistManager.class, Podcast37094_PlaylistManager.class,
				Audioplayer_1599295293_6099674e39_PlaylistManager.class};
		String[] prefixes = {AM, PM, XM};
		for (int i = 0; i < managers.length; i++) {
			// Set again before each manager, so every round starts with the player holding that
			// list.
			player.setPlaylist(list);
			start(expandIntent(managers[i], prefixes[i]));
			// The feed has three items but one has no audio, so two tracks mean the player got the
			// expanded list.
			host.await(() -> player.getPlaylist().size() == 2);
		}
	}

	@Test
	public void cancelStopsAnExpandWaitingForTheFeed() throws InterruptedException {
		// A closed gate holds the feed request at the server until tearDown opens it.
		feedGate = new CountDownLatch(1);
		Audioplayer_1599295293_6099674e39_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("X/list", "X").build());
		start(expandIntent(Audioplayer_1599295293_6099674e39_PlaylistManager.class, XM));
		// Waits until the request has reached the server, so CANCEL arrives while the expand is
		// blocked on it.
		assertTrue(feedAsked.await(10, TimeUnit.SECONDS));
		start(new Intent(XM + "action.CANCEL", null, host.app, Audioplayer_1599295293_6099674e39_PlaylistManager.class));
		// the feed is still held back: only the cancel can end the job
		assertEquals("CANCELLED_EXPANDING", await(XM + "broadcast.ERROR").getStringExtra(X + "STATUS"));
		// readStatus returns the same status the broadcast carried.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1599295293_6099674e39_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void expandOfAnUnreachableFeedIsAnError() {
		// With its only context removed the server has no handler for the feed path, so the
		// proxied request fails.
		server.removeContext("/podcast/feed.xml");
		Audio523647_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("Audio523647/playlist_0", null).build());
		start(expandIntent(Audio523647_PlaylistManager.class, AM));
		assertEquals("ERROR_EXPANDING", await(AM + "broadcast.ERROR").getStringExtra(X + "STATUS"));
	}

	private Intent expandIntent(Class<?> manager, String prefix) {
		// All three managers get the Podcast37094 arrays, which name the feed on localhost:8089.
		return new Intent(prefix + "action.EXPAND", null, host.app, manager)
				.putExtra(X + "FILES_RES_ID", R.array.Podcast37094_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Podcast37094_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast37094_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast37094_track_types);
	}

	private Intent loadIntent(Class<?> manager, String prefix, String filename, long maxAge) {
		return new Intent(prefix + "action.LOAD", null, host.app, manager)
				.putExtra(X + "FILENAME", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	private void start(Intent intent) {
		host.app.startService(intent);
		host.pump();
	}

	private Intent await(final String action) {
		// find runs again after the wait, returning the first intent received with the action.
		host.await(() -> find(action) != null);
		return find(action);
	}

	private Intent find(String action) {
		synchronized (received) {
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					return intent;
				}
			}
		}
		return null;
	}
}
