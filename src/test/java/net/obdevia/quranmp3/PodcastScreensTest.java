/*
 * Starts the podcast screens with Robolectric and uses them as a user would, tapping rows,
 * long-pressing for context menus, clicking toolbar items and dragging the seek bar, then checks
 * the screens' text and the shared AudioService. An HttpServer on port 8089 serves files from
 * stubs/www, writing each body in two halves so a test can hold an episode download midway or hold
 * the feed before any byte is sent. Every screen started through start is recorded and closed in
 * tearDown. Tests wait on the host for background work such as expanding, downloading and
 * preparing, and pump it after direct clicks.
 */
package net.obdevia.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The podcast screens as their users use them. The feed and its episodes come from an in-process
 * server on the port the track arrays name (localhost:8089), serving the stub server's files.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

	private AppHost host;
	/** The screens a test started, closed after it so that their receivers hear no later test. */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private HttpServer server;
	/**
	 * Counts every feed.xml request, broken or not, so a test can tell whether a screen fetched
	 * the feed or read the saved playlist.
	 */
	private final AtomicInteger feedRequests = new AtomicInteger();
	/**
	 * When true the feed answers 500; volatile because the server's thread reads it.
	 */
	private volatile boolean feedBroken;
	/** Holds the second half of episode 3 until released. */
	private final CountDownLatch episode3Gate = new CountDownLatch(1);
	/** Holds the feed back while it is not released. */
	private volatile CountDownLatch feedGate = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		// The manager's playlist is static, so it is cleared to keep one test's expanded list out
		// of the next.
		Podcast37094_PlaylistManager.setCurrentPlaylist(null);
		host = new AppHost(AudioService.class, AudioCacheService.class);
		// A fixed port, because the feed and episode URLs in the track arrays name localhost:8089.
		server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// incrementAndGet always counts the request; the 500 is sent only while feedBroken.
			if (path.endsWith("feed.xml") && feedRequests.incrementAndGet() > 0 && feedBroken) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			// The request path is read as a file under stubs/www, relative to the directory the
			// tests run in.
			byte[] body = Files.readAllBytes(new File("stubs/www" + path).toPath());
			// mp3 files go out as audio, everything else as an RSS feed.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "application/rss+xml");
			// The full length is announced before any gate, so the client keeps waiting for the
			// rest while the body is held.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.endsWith("feed.xml")) {
					// The feed gate waits before even the first half, so nothing of the feed
					// arrives until it opens.
					feedGate.await(10, TimeUnit.SECONDS);
				}
				out.write(body, 0, body.length / 2);
				// Flushing sends the first half at once, so a download shows progress while the
				// second half waits.
				out.flush();
				if (path.endsWith("episode3.mp3")) {
					episode3Gate.await(10, TimeUnit.SECONDS);
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Opening both gates lets any held handler finish before the server stops.
		episode3Gate.countDown();
		feedGate.countDown();
		for (ActivityController<?> screen : screens) {
			// Screens were added at the front, so the newest is closed first.
			screen.pause().stop().destroy();
		}
		server.stop(0);
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		screens.add(0, screen);
		return screen.get();
	}

	private Podcast37094 startList() {
		Podcast37094 list = start(Podcast37094.class, null);
		// Waits until the adapter holds three rows, the count every test here expects from the
		// stub feed.
		host.await(() -> rows(list) == 3);
		return list;
	}

	private static int rows(Podcast37094 list) {
		RecyclerView.Adapter adapter = list.episodeList.getAdapter();
		// Before the first list arrives the RecyclerView may have no adapter, counted as zero
		// rows.
		return adapter != null ? adapter.getItemCount() : 0;
	}

	/** Taps a row of the list and starts the episode screen the tap asked for. */
	private Podcast37094_Episode openEpisode(Podcast37094 list, int index) {
		row(list, index).performClick();
		// Robolectric records the started intent instead of starting the activity, so it is
		// checked and started by hand.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast37094_Episode.class.getName(), intent.getComponent().getClassName());
		return start(Podcast37094_Episode.class, intent);
	}

	private static View row(Podcast37094 list, int index) {
		RecyclerView recycler = list.episodeList;
		// An explicit 480 by 800 layout makes the RecyclerView bind its rows, so a holder exists
		// for the index.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Long-presses a row and chooses the context-menu entry with that label; false when there is none. */
	private boolean choose(Podcast37094 list, int index, int label) {
		// A ContextMenuBuilder takes the place of the menu a real long press would build.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		row(list, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Entries are matched by title against the label's string.
			if (list.getString(label).contentEquals(menu.getItem(i).getTitle())) {
				// The chosen item goes straight to the activity's handler, then the host is pumped
				// for the service's reply.
				list.onContextItemSelected(menu.getItem(i));
				host.pump();
				return true;
			}
		}
		return false;
	}

	private void playFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.pump();
	}

	private static MenuItem menuItem(Activity activity, int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theLauncherStartsTheListWhichExpandsTheFeedSavesItAndLoadsItNextTime() {
		// Resolves the launcher intent within the app's package, so the assertion checks that the
		// manifest lists Podcast37094 as a launcher activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(launcher, 0);
		boolean listed = false;
		for (ResolveInfo info : found) {
			listed |= Podcast37094.class.getName().equals(info.activityInfo.name);
		}
		assertTrue(listed);

		Podcast37094 list = startList();
		// The first start has no saved playlist, so it fetches the feed once, and the expanded
		// list is then saved to Podcast37094_playlist.json.
		assertEquals(1, feedRequests.get());
		host.await(() -> host.app.getFileStreamPath("Podcast37094_playlist.json").exists());

		// Refresh fetches the feed again, the spinner turning until the list is back
		shadowOf(list).clickMenuItem(R.id.refresh);
		// While refreshing, the refresh item carries an action view as its spinner, removed once
		// the list is back.
		assertNotNull(menuItem(list, R.id.refresh).getActionView());
		host.await(() -> menuItem(list, R.id.refresh).getActionView() == null);
		assertEquals(2, feedRequests.get());
		assertEquals(3, rows(list));

		// The next start reads the saved playlist, without fetching the feed
		startList();
		assertEquals(2, feedRequests.get());

		// Opened while a refresh waits for the feed, the list shows the manager's playlist at once
		feedGate = new CountDownLatch(1);
		shadowOf(list).clickMenuItem(R.id.refresh);
		// The gate keeps the refresh's feed request open, so the manager is still expanding when
		// the new screen starts.
		host.await(() -> Podcast37094_PlaylistManager.isExpanding(host.app));
		assertEquals(3, rows(start(Podcast37094.class, null)));
		feedGate.countDown();
		// Opening the gate lets the held refresh finish, so nothing is left waiting at tearDown.
		host.await(() -> menuItem(list, R.id.refresh).getActionView() == null);
	}

	@Test
	public void aFeedThatCannotBeFetchedStopsTheSpinnerAndLeavesTheScreenUsable() {
		feedBroken = true;
		Podcast37094 list = start(Podcast37094.class, null);
		// The spinner must stop after the one failed request, leaving no rows.
		host.await(() -> feedRequests.get() == 1 && menuItem(list, R.id.refresh).getActionView() == null);
		assertEquals(0, rows(list));
		// Once the feed is back, Refresh fills the list
		feedBroken = false;
		shadowOf(list).clickMenuItem(R.id.refresh);
		host.await(() -> rows(list) == 3);
	}

	@Test
	public void tappingAnEpisodeOpensItsScreen() {
		Podcast37094_Episode episode = openEpisode(startList(), 1);
		assertEquals("Episode 2: Al-Ikhlas", text(episode, R.id.title_text));
		// The episode's position in the list and the total number of episodes.
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).startsWith("Mar 9"));
		assertEquals("The surah of sincerity.", text(episode, R.id.description_text));
		// The feed's length, in seconds
		assertEquals("0:01", text(episode, R.id.time_total));

		// The player changing track in another playlist leaves the screen on its episode
		playAnotherList();
		assertEquals("Episode 2: Al-Ikhlas", text(episode, R.id.title_text));
	}

	/** The player plays the third track of another list, as the audio section has it do. */
	private AudioService playAnotherList() {
		AudioService player = host.serve(AudioService.class);
		// A three-track list under another id, with no descriptions, played from its third track.
		player.setPlaylist(new Playlist.PlaylistBuilder("Audio523647/playlist_0", "Audio")
				.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"}, new String[3],
						new String[] {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build());
		host.app.startService(new Intent("net.example.quranmp3.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("net.example.quranmp3.extra.TRACK_INDEX", 2));
		// Waits for both the index and playing, so the play has fully started before the caller
		// checks its screens.
		host.await(() -> player.currentIndex == 2 && player.isPlaying());
		return player;
	}

	@Test
	public void theRepeatIndicatorCyclesOneTrackAllTracksOff() {
		Podcast37094 list = startList();
		AudioService player = host.serve(AudioService.class);
		// onClick is handed a bare view carrying the indicator's id in place of the screen's own
		// indicator.
		View indicator = new View(list);
		indicator.setId(R.id.indicator_repeat);
		// Three clicks are expected to give ONE_TRACK, ALL_TRACKS and then OFF.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
			list.onClick(indicator);
			assertEquals(mode, player.getRepeatMode());
		}
	}

	@Test
	public void screensStoppedBeforeTheirServicesConnectLetTheBindingsGo() {
		for (Class<? extends Activity> cls : Arrays.asList(Podcast37094.class, Podcast37094_Episode.class)) {
			// Created and started without resume, then stopped before any pump, so the screen
			// stops before its service connections are delivered.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).create().start();
			screen.stop();
			host.pump();
			// Robolectric keeps bound connections until they are unbound, so an empty list shows
			// the screen let them go when stopped.
			assertTrue(cls.getSimpleName(), shadowOf(host.app).getBoundServiceConnections().isEmpty());
			// Destroyed by hand, since these controllers are not in screens for tearDown.
			screen.destroy();
		}
	}

	@Test
	public void theEpisodeScreenStreamsPausesSeeksRewindsStopsAndGoesToTheCurrentTrack() {
		Podcast37094 list = startList();
		Podcast37094_Episode episode = openEpisode(list, 0);
		AudioService player = host.serve(AudioService.class);
		episode.findViewById(R.id.play).performClick();
		host.await(() -> player.isPlaying());
		// In the default Stream mode the episode plays from its remote URL.
		assertTrue(player.isStreaming());
		assertEquals("http://localhost:8089/podcast/episode1.mp3", player.getCurrentItem().uri);
		assertEquals("Playing", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		// Go to current track, from another episode's screen, shows the playing one
		Podcast37094_Episode other = openEpisode(list, 2);
		// The other screen, opened on episode 3, switches to the playing episode 1.
		shadowOf(other).clickMenuItem(R.id.goto_current_track);
		assertEquals("Episode 1: Al-Fatiha", text(other, R.id.title_text));

		playFor(3000);
		episode.findViewById(R.id.pause).performClick();
		host.pump();
		assertTrue(player.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// The listener is called as for a user drag (fromUser true) to 12000 ms, which seeks the
		// player there.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		host.pump();
		assertEquals(12000, player.getPosition());
		// Rewind returns the player to 0 and moves the seek bar back with it.
		shadowOf(episode).clickMenuItem(R.id.rewind);
		host.pump();
		assertEquals(0, player.getPosition());
		assertEquals(0, seekBar.getProgress());

		shadowOf(episode).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(player.isStopped());
	}

	@Test
	public void longPressingAnEpisodeStreamsPausesRewindsAndStopsIt() {
		Podcast37094 list = startList();
		AudioService player = host.serve(AudioService.class);
		// Stream from the context menu plays row 1 as track index 1 of the list.
		assertTrue(choose(list, 1, R.string.audio_context_menu_stream));
		host.await(() -> player.isPlaying());
		assertEquals(1, player.currentIndex);
		assertTrue(player.isStreaming());
		playFor(2000);

		// Pause, rewind and stop are chosen in turn on the row that is playing.
		assertTrue(choose(list, 1, R.string.audio_context_menu_pause));
		assertTrue(player.isPaused());
		assertTrue(choose(list, 1, R.string.audio_context_menu_rewind));
		assertEquals(0, player.getPosition());
		assertTrue(choose(list, 1, R.string.audio_context_menu_stop));
		assertTrue(player.isStopped());
		// Pause is for the playing episode only
		assertFalse(choose(list, 0, R.string.audio_context_menu_pause));
	}

	@Test
	public void preferencesKeepTheDownloadModeWhichDownloadsAnEpisodeAndThenPlaysItsFile() {
		Podcast37094 list = startList();
		shadowOf(list).clickMenuItem(R.id.preferences);
		// The preferences screen is started from the intent the menu click recorded.
		PodcastPreferences settings = start(PodcastPreferences.class, shadowOf(list).getNextStartedActivity());
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary());
		mode.performClick();
		host.pump();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1 of the list dialog is the Download entry, as the new summary shows.
		dialog.getListView().performItemClick(null, 1, 1);
		host.pump();
		assertEquals("Download", mode.getSummary());
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(list));
		// Home finishes the preferences screen.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());

		// Play downloads the episode (to the mounted storage), its progress shown, and plays nothing yet
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is reported mounted first, where the download is stored.
		Podcast37094_Episode episode = openEpisode(list, 2);
		AudioService player = host.serve(AudioService.class);
		// A seek drag saves a position (a cache entry) first; Play still downloads
		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		// A drag to position 0 with fromUser true.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
		episode.findViewById(R.id.play).performClick();
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		// The server holds the second half of episode3.mp3, so the download stays in progress and
		// the bar stays visible.
		host.await(() -> progress.getVisibility() == View.VISIBLE);
		assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
		// In download mode Play gives the player no track yet.
		assertFalse(player.hasTrack());
		// The download ends while another list plays: the episode keeps its saved position
		playAnotherList();
		playFor(2000);
		// Releasing the gate sends the second half and ends the download.
		episode3Gate.countDown();
		host.await(() -> "Downloaded".equals(text(episode, R.id.status_text)));
		assertEquals(View.GONE, progress.getVisibility());
		// The player stays on the other list's c.mp3, so a finished download leaves the current
		// playback alone.
		assertEquals("c.mp3", player.getCurrentItem().uri);
		// The cache service still has position 0, saved by the earlier drag.
		assertEquals(0, host.serve(AudioCacheService.class).getProgress("http://localhost:8089/podcast/episode3.mp3"));

		// Play on the downloaded episode plays its file
		episode.findViewById(R.id.play).performClick();
		host.await(() -> player.isPlaying());
		// The downloaded file now plays from the cache, at index 2 of the podcast list.
		assertTrue(player.isPlayingFromCache());
		assertEquals(2, player.currentIndex);
		// In the list, a downloaded episode is paused and played again from its file
		assertTrue(choose(list, 2, R.string.audio_context_menu_pause));
		assertTrue(player.isPaused());
		// Play from the context menu resumes the episode from its downloaded file rather than the
		// stream.
		assertTrue(choose(list, 2, R.string.audio_context_menu_play));
		assertTrue(player.isPlaying() && player.isPlayingFromCache());
	}
}
