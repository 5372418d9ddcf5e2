/*
 * Drives AudioService through the same start intents the screens send, records every local
 * broadcast it emits in order, and checks that order and the service's getters. Each test first
 * hands the service a three-track remote playlist through setPlaylist, then sends PLAY, PAUSE,
 * NEXT, PREVIOUS or STOP and pumps the host so the intent is handled before the assertions. Time
 * moves on through the main looper's idleFor, which lets Robolectric's media player finish
 * preparing, complete a track or raise an error without real waiting.
 */
package net.obdevia.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player as the screens drive it: intents in, local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix joined to every action, extra and broadcast name the tests build, as in X +
	 * ".broadcast.ERROR".
	 */
	private static final String X = "net.example.quranmp3";
	private AppHost host;
	private AudioService player;
	/** Broadcasts in order: a state name, "text T", "track N" or "error M". */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		host = new AppHost(AudioService.class);
		player = host.serve(AudioService.class);
		// One filter takes all four broadcast actions, so the events list keeps their relative
		// order across kinds.
		IntentFilter filter = new IntentFilter(X + ".broadcast.STATE_CHANGED");
		filter.addAction(X + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(X + ".broadcast.TRACK_CHANGED");
		filter.addAction(X + ".broadcast.ERROR");
		// IntentFilter.match requires every category an intent carries to be in the filter, so
		// adding the default category lets broadcasts that carry it still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Anything that is not a state, text or track change falls through to "error M",
				// and a track change without its extra shows as "track -1".
				events.add(action.endsWith("STATE_CHANGED") ? intent.getStringExtra(X + ".extra.STATE")
						: action.endsWith("TEXT_CHANGED") ? "text " + intent.getStringExtra(X + ".extra.NOW_PLAYING_TEXT")
						: action.endsWith("TRACK_CHANGED") ? "track " + intent.getIntExtra(X + ".extra.TRACK_INDEX", -1)
						: "error " + intent.getStringExtra(X + ".extra.ERROR_MESSAGE"));
			}
		}, filter);
	}

	/** Three remote tracks One, Two, Three, handed to the player as a screen does. */
	private Playlist give(Playlist.RepeatMode repeat) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio523647/test", "Test");
		builder.repeatMode = repeat;
		Playlist playlist = builder.addTracks(
				new String[] {"http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3"},
				new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
				new String[] {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"}).build();
		// Handed straight to the service object; the returned playlist lets a test change its
		// shuffle mode afterwards.
		player.setPlaylist(playlist);
		return playlist;
	}

	private void send(String action, int track) {
		Intent intent = new Intent(X + ".audio.action." + action, null, host.app, AudioService.class);
		// A negative track leaves the extra out, which is how PAUSE, NEXT, PREVIOUS and STOP are
		// sent.
		if (track >= 0) {
			intent.putExtra(X + ".extra.TRACK_INDEX", track);
		}
		host.app.startService(intent);
		// Pumping after startService lets the service handle the intent before the caller asserts.
		host.pump();
	}

	private void playFor(int millis) {
		// Advancing the main looper's clock is what moves the shadow media player on and fires its
		// prepared, completion and error events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.pump();
	}

	@Test
	public void playBroadcastsPreparingThenPlayingWithTheTracksText() {
		give(Playlist.RepeatMode.OFF);
		send("PLAY", 1);
		// The index comes first, then the title, then the two state changes of preparing and
		// starting.
		assertEquals(Arrays.asList("track 1", "text Two", "Preparing", "Playing"), events);
		assertEquals("Two", player.getNowPlayingText());
		assertEquals(1, player.currentIndex);
		assertEquals(AppHost.DURATION_MS, player.getDuration());
		assertTrue(player.getCurrentItem().isSameItem(player.getPlaylist().getItem(1)));
	}

	@Test
	public void pausePlayStopNextAndPreviousFollowTheModes() {
		Playlist playlist = give(Playlist.RepeatMode.OFF);
		send("PLAY", 0);
		playFor(2000);
		send("PAUSE", -1);
		assertTrue(player.isPaused());
		events.clear();
		send("PLAY", 0);
		// The paused track goes on where it was, without preparing again
		assertEquals(Arrays.asList("Playing"), events);
		// At least the 2000 ms played before the pause, so the position was kept rather than
		// reset.
		assertTrue(player.getPosition() >= 2000);
		send("NEXT", -1);
		assertEquals(1, player.currentIndex);
		send("PREVIOUS", -1);
		assertEquals(0, player.currentIndex);
		events.clear();
		// Before the first track with repeat off, PREVIOUS leaves the track playing
		send("PREVIOUS", -1);
		assertTrue(events.isEmpty());
		assertTrue(player.isPlaying());

		// Shuffled (to 0, 2, 1, not the list order) with repeat all: NEXT follows it and comes back,
		// PREVIOUS from the first goes to the last
		player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Reshuffles until the order differs from that of an unshuffled three-slot list; only the
		// order is compared, so empty slots do.
		do {
			playlist.shuffle();
		} while (playlist.hasSameOrder(new Playlist(null, Arrays.asList(new AudioItem[3]))));
		// Starting on track 0, three NEXTs walk the shuffled order and, with repeat all, come back
		// to 0.
		for (int track : new int[] {2, 1, 0}) {
			send("NEXT", -1);
			assertEquals(track, player.currentIndex);
		}
		send("PREVIOUS", -1);
		assertEquals(1, player.currentIndex);

		send("STOP", -1);
		assertTrue(player.isStopped());
		assertFalse(player.hasTrack());
		// -1 is the position reported when no track is loaded.
		assertEquals(-1, player.getPosition());

		// PAUSE while a slow stream prepares: it stays paused once ready, until PLAY
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.DURATION_MS, 1000));
		send("PLAY", 0);
		send("PAUSE", -1);
		playFor(1000);
		assertTrue(player.isPaused());
		// The duration is known once preparing ends, even though playback never started.
		assertEquals(AppHost.DURATION_MS, player.getDuration());
		send("PLAY", 0);
		assertTrue(player.isPlaying());
	}

	@Test
	public void theEndOfTheLastTrackStopsRepeatsOrStartsOverPerRepeatMode() {
		give(Playlist.RepeatMode.OFF);
		send("PLAY", 1);
		// One full track length carries playback past the end of track 1, and with repeat off it
		// moves on to track 2.
		playFor(AppHost.DURATION_MS);
		assertEquals(2, player.currentIndex);
		assertTrue(player.isPlaying());
		// Track 2 is the last, so with repeat off its end stops the player instead of wrapping.
		playFor(AppHost.DURATION_MS);
		assertTrue(player.isStopped());

		// Each give replaces the playlist on the same service, so the three modes are tested in
		// turn without restarting it.
		give(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 2);
		playFor(AppHost.DURATION_MS);
		assertEquals(2, player.currentIndex);
		assertTrue(player.isPlaying());

		give(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		playFor(AppHost.DURATION_MS);
		assertEquals(0, player.currentIndex);
		assertTrue(player.isPlaying());
	}

	@Test
	public void theListBeforeAnExpandLeavesThePlayersListAsItIs() {
		give(Playlist.RepeatMode.OFF);
		send("PLAY", 0);
		// What the managers hand the hook: the screen's list, its tracks not yet fetched
		AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("Audio523647/test", "Test").build());
		playFor(AppHost.DURATION_MS);
		assertEquals(1, player.currentIndex);
	}

	@Test
	public void aFailingDataSourceBroadcastsError() {
		give(Playlist.RepeatMode.OFF);
		host.failMedia("http://localhost/2.mp3");
		send("PLAY", 1);
		// The failure comes while preparing, so Stopped is broadcast before the error naming the
		// track's title.
		assertEquals(Arrays.asList("track 1", "text Two", "Preparing", "Stopped", "error Unable to play Two"),
				events);

		// A stream that breaks while playing
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.DURATION_MS, 0);
			// scheduleErrorAtOffset raises an error with what 1 and extra 0 once playback reaches
			// 1000 ms.
			info.scheduleErrorAtOffset(1000, 1, 0);
			return info;
		});
		send("PLAY", 0);
		// Cleared after PLAY so only what the mid-stream error causes is left.
		events.clear();
		playFor(1000);
		assertEquals(Arrays.asList("Stopped", "error Unable to play One"), events);
	}

	@Test
	public void playOfAPlaylistItDoesNotHoldHasTheManagerLoadIt() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio523647/saved", "Saved");
		Playlist saved = builder.addTracks(new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3"},
				new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"REMOTE_FILE", "REMOTE_FILE"}).build();
		// Writes the playlist to saved.json in the app's files, the file the manager's load intent
		// names below.
		new Playlist.PlaylistLoader(saved).write(host.app, "saved.json");

		host.app.startService(playIntent(saved.id, "saved.json", 1));
		// The load goes through the manager rather than the service alone, so the test waits for
		// playing instead of asserting after one pump.
		host.await(() -> player.isPlaying());
		// Only the first two events are pinned: the text with the title from the intent, then
		// Preparing.
		assertEquals(Arrays.asList("text B", "Preparing"), events.subList(0, 2));
		assertEquals("Audio523647/saved", player.getPlaylist().id);
		assertEquals(1, player.currentIndex);
		// The SEEK_TO extra of 5000 ms is applied, so the position starts at that mark or later.
		assertTrue(player.getPosition() >= 5000);

		// A playlist the manager cannot load ends the wait with an error
		events.clear();
		host.app.startService(playIntent("Audio523647/gone", "gone.json", 2));
		// gone.json was never written, so the load fails and the error names B, the title carried
		// by the intent.
		host.await(() -> events.contains("error Unable to play B"));
		assertTrue(player.isStopped());
	}

	private Intent playIntent(String playlistId, String file, int requestCode) {
		Intent intent = new Intent(X + ".audio.action.PLAY", null, host.app, AudioService.class);
		intent.putExtra(X + ".extra.TRACK_INDEX", 1);
		intent.putExtra(X + ".extra.PLAYER_TYPE", 0);
		intent.putExtra(X + ".extra.SEEK_TO", 5000);
		intent.putExtra(X + ".extra.PLAYLIST_ID", playlistId);
		intent.putExtra(X + ".extra.PLAYLIST_MANAGER_PREFIX", Audio523647_PlaylistManager.getActionPrefix());
		intent.putExtra(X + ".extra.TITLE", "B");
		// PendingIntent.getService hands back an existing PendingIntent when intent and request
		// code match, extras ignored, so each call takes its own request code to keep the file
		// name it carries.
		intent.putExtra(X + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, requestCode,
				Audio523647_PlaylistManager.createLoadIntent(host.app, file), 0));
		return intent;
	}
}
