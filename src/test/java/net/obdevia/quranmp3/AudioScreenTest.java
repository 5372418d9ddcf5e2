/*
 * Robolectric tests that start Audio523647 through the launcher intent and drive it by clicks,
 * menu items, context-menu entries and permission results. They check views, toasts, preferences,
 * started activities and the state of the AudioService the screen binds. AppHost serves that
 * binding and delivers started intents, and each interaction is followed by pump so service starts
 * and posted work settle before asserting. Tests that need stream statistics start a local
 * HttpServer for the status page, and file tags come from ShadowMediaMetadataRetriever entries
 * keyed by data source. Helpers reach rows through the RecyclerView's view holders and items
 * through its PlaylistAdapter.
 */
package net.obdevia.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio screen as its users use it, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	private AppHost host;
	private Audio523647 screen;
	private HttpServer server;

	@Before
	public void startFromLauncher() {
		// AudioService is served up front so the screen's bind connects to an instance the tests
		// can inspect.
		host = new AppHost(AudioService.class);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(host.app.getPackageName());
		List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
		// The manifest's first launcher entry must be this activity; the screen is then started
		// with that same intent.
		assertEquals(Audio523647.class.getName(), screens.get(0).activityInfo.name);
		// setup() takes the activity through create, start and resume, as a launch does.
		screen = Robolectric.buildActivity(Audio523647.class,
				launcher.setClassName(host.app, screens.get(0).activityInfo.name)).setup().get();
		host.pump();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void launcherShowsTitleTracksAndIdleControlBar() {
		assertEquals("Quran Audio", screen.getSupportActionBar().getTitle());
		assertEquals("Asset track", rowTitle(0));
		assertEquals("Remote track", rowTitle(1));
		assertEquals("Live stream", rowTitle(2));
		// Nothing has played yet, so the bar shows the placeholder title and a zero total.
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void tappedTrackPlaysAndTheControlBarFollows() {
		row(0).performClick();
		host.pump();
		// serve returns the instance the screen already bound, not a new one.
		AudioService player = host.serve(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals("Asset track", text(R.id.track_title));
		// 30000 ms from AppHost.DURATION_MS is formatted as "0:30".
		assertEquals("0:30", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Advances the main looper's clock by 3.5 s so the screen's periodic position updates run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(AppHost.DURATION_MS, seekBar.getMax());
		// Rounded down to whole seconds because the last update can fall anywhere in the fourth
		// second, e.g. 3499 gives 3000.
		assertEquals(3000, seekBar.getProgress() / 1000 * 1000);
		assertEquals("0:03", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player.isPlaying());
		click(R.id.next);
		assertEquals("Remote track", player.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Asset track", player.getCurrentItem().title);
		host.pump();
		// The listener is called directly with fromUser true, as a drag would; the screen then
		// seeks the player to 20000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		host.pump();
		// 20000 ms reads as 20 s and as "0:20".
		assertEquals(20, player.getPosition() / 1000);
		assertEquals("0:20", text(R.id.time_current));
	}

	@Test
	public void shuffleRepeatButtonsAndMenuSwitchModesAndStopStops() {
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		// The tint is captured before switching, so the change is detected without knowing the
		// colours.
		Object shuffleOffTint = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertNotEquals(shuffleOffTint, shuffle.getColorFilter());
		// Each click moves repeat one step, from off to one track, then all tracks, then off, with
		// a toast and icon per step.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs().getString("REPEAT_MODE", null));

		// A track is started first so the menu changes below apply to a playing service.
		row(1).performClick();
		host.pump();
		AudioService player = host.serve(AudioService.class);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(player.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsListeningToTheCurrentOrChosenTrack() {
		shadowOf(screen).clickMenuItem(R.id.share);
		// With no track played, the text names the app title.
		assertEquals("I'm listening to Quran Audio", sharedText());
		row(0).performClick();
		host.pump();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("I'm listening to Asset track", sharedText());
		contextEntry(1, R.string.audio_context_menu_share);
		// The context-menu entry shares the chosen row's title and URL even while track 0 is
		// playing.
		assertEquals("I'm listening to Remote track http://localhost:8089/audio/remote_track.mp3", sharedText());
	}

	@Test
	public void trackInfoShowsStreamStatsFileTagsOrTheItemsOwnText() throws Exception {
		AtomicInteger statusPageHits = new AtomicInteger();
		// The asserts pair the fields by position: 7 current, 20 peak, 100 maximum and 5 unique
		// listeners, 64 kbps, and the last field as the song title. The one-element array lets the
		// handler read the current element on each hit.
		String[] statusPage = {"<html><body>7,1,20,100,5,64,Surah Yasin</body></html>"};
		serve(statusPage, statusPageHits);
		// Only /7.html is served, so the statistics request goes to that path on the stream's host
		// and port.
		item(2).uri = "http://localhost:" + server.getAddress().getPort() + "/live/";
		contextEntry(2, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitInfoDialog();
		assertEquals("Live stream\n\nSurah Yasin", dialogText(dialog, R.id.title_text));
		assertEquals("Online\n7 listeners (5 unique)\nPeak: 20 listeners\nMaximum: 100 listeners\nBitrate: 64 kbps",
				dialogText(dialog, R.id.shoutcast_text));
		// A stream has no file tags, so the artist row is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
		assertEquals("A live stream on the stub server", dialogText(dialog, R.id.description_text));

		String remote = item(1).uri;
		// The metadata is keyed by the same source form StreamInfoTask opens: the URL with an
		// empty header map.
		DataSource source = DataSource.toDataSource(remote, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// Dismissed so awaitInfoDialog waits for the next dialog rather than finding this one.
		dialog.dismiss();
		contextEntry(1, R.string.audio_context_menu_track_info);
		dialog = awaitInfoDialog();
		assertEquals("Remote track", dialogText(dialog, R.id.title_text));
		assertEquals("A Reciter", dialogText(dialog, R.id.artist_text));
		assertEquals("An Album", dialogText(dialog, R.id.album_text));
		assertEquals("2024", dialogText(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

		// An asset path that does not exist: the tags cannot be read, so the dialog shows the
		// item's own description and hides the tag rows.
		item(0).uri = "missing.mp3";
		dialog.dismiss();
		contextEntry(0, R.string.audio_context_menu_track_info);
		dialog = awaitInfoDialog();
		assertEquals("Asset track", dialogText(dialog, R.id.title_text));
		assertEquals("A short placeholder recording shipped with the app", dialogText(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void streamWithoutStatusPageShowsItsTextAndIsNotAskedAgain() throws Exception {
		AtomicInteger statusPageHits = new AtomicInteger();
		// A page without the comma-separated statistics: the statistics section must stay hidden.
		serve(new String[] {"<html>no statistics here</html>"}, statusPageHits);
		item(2).uri = "http://localhost:" + server.getAddress().getPort() + "/live/";
		contextEntry(2, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitInfoDialog();
		assertEquals("Live stream", dialogText(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		dialog.dismiss();
		contextEntry(2, R.string.audio_context_menu_track_info);
		assertTrue(awaitInfoDialog().isShowing());
		// One hit for two dialogs: the second request for the stream does not ask the server
		// again.
		assertEquals(1, statusPageHits.get());
	}

	@Test
	public void setAsSoundAsksForPermissionsThenSetsItAndRefusesALiveStream() throws Exception {
		// Storage reported as mounted so that step can be reached.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The write-settings app-op is refused, so the screen has to ask for that grant before
		// anything else.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextEntry(0, R.string.audio_context_menu_notification_sound);
		// Without the write-settings grant it asks for it first
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Allow this app to change system settings to set the sound.",
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// The settings screen is opened for a result, with this app's package as its data.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:net.obdevia.quranmp3", settings.getDataString());
		// Granted before the result is delivered, so the screen sees the permission when it checks
		// again.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Then storage
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PERMISSION_GRANTED.
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {0});
		// The ringtone may be set off the main thread, so the test polls until the URI exists.
		host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app,
				RingtoneManager.TYPE_NOTIFICATION) != null);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("audio/mpeg", host.app.getContentResolver().getType(sound));
		try (InputStream stored = host.app.getContentResolver().openInputStream(sound)) {
			// The stored sound must be the asset's full length.
			assertEquals(host.app.getAssets().openFd("audio/asset_track.mp3").getLength(), stored.available());
		}

		contextEntry(2, R.string.audio_context_menu_alarm_sound);
		// The live stream is refused with a toast, and no alarm sound is set.
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}


	private void writeSettings(int mode) {
		// Sets the mode for this app's own uid and package, which is what the screen checks.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	/**
	 * Counts every request and writes the array's current page with its exact length.
	 */
	private void serve(String[] statusPage, AtomicInteger hits) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			byte[] body = statusPage[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	private Dialog awaitInfoDialog() {
		// pendingItem cleared means the screen's lookup has finished; the info dialog is
		// recognised by its title_text view.
		host.await(() -> screen.pendingItem == null && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void contextEntry(int position, int titleRes) {
		// Builds the row's context menu as a long press would and selects every entry whose title
		// matches; when nothing matches, nothing is selected.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		String title = screen.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				screen.onContextItemSelected(item);
			}
		}
		host.pump();
	}

	private String sharedText() {
		// Each call takes the next started activity, so successive shares are read in order.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private SharedPreferences prefs() {
		return screen.getSharedPreferences("net.obdevia.quranmp3.AudioActivity", 0);
	}

	private AudioItem item(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only rows laid out on screen have view holders, so position must be visible.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
