/*
 * Robolectric tests that drive AudioCacheService as the screens do, started with action intents
 * and bound for direct calls, against a local HTTP server. They check status sequences,
 * broadcasts, files on disk and saved cache maps. The server answers paths under /missing with 404
 * and .html paths with a short text/html body. Any other path gets SIZE bytes of audio/mpeg in two
 * halves, and /slow paths pause between the halves until the release latch opens. A local receiver
 * records every broadcast into events and every status change into statuses, and tests wait on
 * those lists through AppHost.await.
 */
package net.obdevia.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService as the screens use it: bound, and started with intents; tracks from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action and extra name the app uses; filter and request add it.
	 */
	private static final String X = "net.example.quranmp3.";
	/**
	 * Declared length of every audio response; a finished download must be exactly this many
	 * bytes.
	 */
	private static final int SIZE = 100000;
	private final AppHost host = new AppHost(AudioCacheService.class);
	/**
	 * Holds /slow responses after their first half, so a test can act while a download is running;
	 * tearDown opens it so no server thread stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<String> events = new ArrayList<>();
	private final List<String> statuses = new ArrayList<>();
	private HttpServer server;
	private String base;
	private AudioCacheService cache;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps only what follows "broadcast.", so both AudioCache.broadcast.DOWNLOADED and
			// FileDownloader.broadcast.PROGRESS are stored by their last word.
			String event = intent.getAction().replaceAll(".*broadcast\\.", "");
			String uri = intent.getStringExtra(X + "extra.FROM_URI");
			// Download events carry FROM_URI and cache-map events carry FILENAME, so entries look
			// like "DOWNLOADED <url>" or "SAVED audio_cache.dat".
			events.add(event + " " + (uri != null ? uri : intent.getStringExtra(X + "extra.FILENAME")));
			if (event.equals("STATUS_CHANGE")) {
				// Stored as the status followed by the FILE extra, e.g. "QUEUED <url>", which the
				// tests compare in order.
				statuses.add(intent.getStringExtra(X + "extra.STATUS") + " " + intent.getStringExtra(X + "extra.FILE"));
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/missing")) {
				// -1 means no body; a download of this path must end in ERROR.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			boolean html = path.endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
			// Length 0 makes the page chunked with no declared size, while audio declares SIZE
			// before any byte is sent.
			exchange.sendResponseHeaders(200, html ? 0 : SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				// Half the audio goes out first, so progress can be reported before a slow path
				// blocks.
				out.write(new byte[html ? 10 : SIZE / 2]);
				out.flush();
				if (!html) {
					if (path.startsWith("/slow")) {
						// Waits at most 10 s; if the client has cancelled meanwhile, the second
						// write fails and the catch below ends the exchange.
						release.await(10, TimeUnit.SECONDS);
					}
					out.write(new byte[SIZE / 2]);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		// Registers for the cache's own broadcasts plus the downloader's PROGRESS and CANCELLED
		// and the saver's SAVED.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter("AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "STATUS_CHANGE",
				"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "AudioCacheSaver.broadcast.SAVED"));
		cache = bind();
	}

	@After
	public void tearDown() {
		// Opened before stopping the server so a blocked /slow handler can finish.
		release.countDown();
		server.stop(0);
		// Services and local receivers would outlive the test otherwise.
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		// Every service the cache may have started is destroyed, so none carries state into the
		// next test.
		for (Class<? extends Service> cls : Arrays.asList(AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioService.class)) {
			host.stop(cls);
		}
		forgetMaps();
	}

	private static void forgetMaps() {
		// The registry of cache maps is static: a new process would start without it.
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService.putCache("Podcast37094_cache.dat", null);
	}

	private static IntentFilter filter(String prefix, String... actions) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			// An action containing a dot is already qualified below X, e.g.
			// FileDownloader.broadcast.PROGRESS; a bare one gets the prefix, e.g.
			// AudioCache.broadcast.DOWNLOADED.
			filter.addAction(X + (action.contains(".") ? action : prefix + action));
		}
		return filter;
	}

	/** Starts and binds the cache service as a screen does, and selects the shared cache file. */
	private AudioCacheService bind() {
		Intent intent = new Intent(X + "AudioCache.action.START", null, host.app, AudioCacheService.class);
		host.app.startService(intent);
		// A new instance after host.stop exists only once its start is delivered.
		host.pump();
		// A one-element array lets the anonymous connection hand the instance back.
		final AudioCacheService[] bound = new AudioCacheService[1];
		host.app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The cast relies on the intent naming AudioCacheService, whose binder is a
				// ServiceBinder holding a reference to it.
				bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback arrives through the main looper, so bound[0] is set only after
		// this pump.
		host.pump();
		// Tests use audio_cache.dat unless they select another file themselves.
		bound[0].selectFile("audio_cache.dat");
		return bound[0];
	}

	private void request(String action, String uri) {
		// Goes through startService and onStartCommand like a screen's intent, so it takes effect
		// only at the next pump.
		host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(X + "extra.FROM_URI", uri));
	}

	private void awaitEvent(String event) {
		host.await(() -> events.contains(event));
	}

	@Test
	public void downloadGoesQueuedDownloadingDownloadedThenAnswersAlreadyInCache() throws IOException {
		String url = base + "track.mp3";
		assertTrue(cache.download(url, false));
		awaitEvent("DOWNLOADED " + url);

		// Exactly these three statuses in this order; an error or a repeated status would fail the
		// test.
		assertEquals(Arrays.asList("QUEUED " + url, "DOWNLOADING " + url, "DOWNLOADED " + url), statuses);
		assertTrue(events.contains("PROGRESS " + url));
		File file = new File(cache.getFilePath(url));
		assertEquals(SIZE, file.length());
		assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
		assertTrue(cache.isDownloaded(url));

		request("DOWNLOAD", url);
		// A second DOWNLOAD for a cached file is answered with ALREADY_IN_CACHE instead of a new
		// fetch.
		awaitEvent("ALREADY_IN_CACHE " + url);
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(url));
		// Nothing was downloaded, so the service is no longer in the foreground
		assertTrue(shadowOf(cache).isForegroundStopped());

		// With overwrite the file is fetched again
		assertTrue(file.delete() && file.createNewFile());
		assertTrue(cache.startDownload(url, true, false, null));
		// DOWNLOADED is counted because the first one is still in the list.
		host.await(() -> Collections.frequency(events, "DOWNLOADED " + url) == 2);
		assertEquals(SIZE, file.length());
	}

	@Test
	public void serverFailuresEndInErrorAndCancelEndsInCancelled() {
		String missing = base + "missing.mp3";
		String page = base + "page.html";
		String slow = base + "slow.mp3";
		cache.download(missing, false);
		request("DOWNLOAD", page);
		// The 404 and the text/html answer may finish in either order, so both are awaited
		// together.
		host.await(() -> statuses.contains("ERROR " + page) && statuses.contains("ERROR " + missing));
		cache.download(slow, false);
		// PROGRESS for the slow path means its first half arrived and the server is holding the
		// rest.
		awaitEvent("PROGRESS " + slow);

		cache.cancelDownload(slow);
		// The cancel is processed before the server is released, so the download ends by
		// cancellation rather than by completing.
		host.pump();
		release.countDown();
		awaitEvent("CANCELLED " + slow);
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(slow));
		for (String url : Arrays.asList(missing, page, slow)) {
			assertFalse(url, new File(cache.getFilePath(url)).exists());
			// The partial file, named with .tmp added, must not remain either.
			assertFalse(url, new File(cache.getFilePath(url) + ".tmp").exists());
		}
	}

	@Test
	public void downloadRequestedBeforeAFileIsSelectedIsKeptInTheSelectedFile() {
		// With the service destroyed and its maps forgotten, the DOWNLOAD start below creates a
		// fresh instance that has no file selected.
		host.stop(AudioCacheService.class);
		forgetMaps();
		String url = base + "slow.mp3";
		request("DOWNLOAD", url);
		awaitEvent("PROGRESS " + url);
		// bind selects audio_cache.dat while the download is held after its first half, and the
		// finished download must still be recorded there.
		cache = bind();
		release.countDown();
		awaitEvent("DOWNLOADED " + url);
		assertTrue(cache.isDownloaded(url));
	}

	@Test
	public void deletingADownloadedFileRemovesItAndBroadcastsDeleted() {
		String url = base + "track.mp3";
		cache.download(url, false);
		awaitEvent("DOWNLOADED " + url);
		File file = new File(cache.getFilePath(url));

		// A file is deleted offline too
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network; the DELETE request must still remove the file.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		request("DELETE", url);
		awaitEvent("DELETED " + url);
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(url));
	}

	@Test
	public void cacheIsSavedLoadedByANewInstanceAndMergesASecondFile() {
		String pinned = base + "a.mp3";
		String paused = base + "b.mp3";
		String other = base + "c.mp3";
		cache.selectFile("Podcast37094_cache.dat");
		cache.setPinned(other, true);
		cache.setProgress(other, 7000);
		// Selecting another file saves the current one under its own name.
		cache.selectFile("audio_cache.dat");
		cache.setPinned(pinned, true);
		cache.setProgressAndStatus(paused, 4200, CacheItem.CacheStatus.PAUSED);
		// Stopping the service is what writes audio_cache.dat the second time.
		host.stop(AudioCacheService.class);
		File main = host.app.getFileStreamPath("audio_cache.dat");
		File second = host.app.getFileStreamPath("Podcast37094_cache.dat");
		// audio_cache.dat is saved twice: when Podcast37094_cache.dat was selected, and at the end.
		host.await(() -> Collections.frequency(events, "SAVED audio_cache.dat") == 2 && second.exists());
		// Cleared so the next bind has to load the maps from disk, as a new process would.
		forgetMaps();

		cache = bind();
		awaitEvent("LOADED audio_cache.dat");
		assertTrue(cache.getCacheItem(pinned).pinned);
		assertEquals(4200, cache.getProgress(paused));
		assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(paused));
		// other was stored only in the second file, so it is unknown until that file is merged.
		assertFalse(cache.isCached(other));

		cache.mergeFile("Podcast37094_cache.dat");
		// The second file disappearing marks the end of the merge.
		host.await(() -> !second.exists());
		assertTrue(cache.getCacheItem(other).pinned);
		assertEquals(7000, cache.getProgress(other));
		assertEquals(4200, cache.getProgress(paused));
	}

	@Test
	public void downloadSendsThePlayIntentAndTheTrackPlaysFromItsFile() {
		String url = base + "track.mp3";
		// One REMOTE_FILE track at the server URL, which index 0 in the play intent refers to.
		AudioService player = host.serve(AudioService.class);
		player.setPlaylist(new Playlist.PlaylistBuilder("podcast", "Podcast")
				.addTracks(new String[] {url}, new String[] {"Track"}, new String[] {""}, new String[] {"REMOTE_FILE"}).build());
		Intent playIntent = new Intent(X + "audio.action.PLAY", null, host.app, AudioService.class).putExtra(X + "extra.TRACK_INDEX", 0);
		// The play intent is handed to the download; the test expects the track to end up playing
		// from its cached file, not streaming.
		cache.startDownload(url, false, true, PendingIntent.getService(host.app, 0, playIntent, PendingIntent.FLAG_IMMUTABLE));
		host.await(player::isPlaying);

		assertTrue(player.isPlayingFromCache());
		assertFalse(player.isStreaming());
	}
}
