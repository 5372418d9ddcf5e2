package net.obdevia.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter receives this activity as all of its listeners in refreshPlaylistView, so row
 * taps arrive in onItemClick and context menus are built in populateContextMenu; every control
 * button shares onClick, which dispatches on the view id.
 */
@SuppressWarnings("ConstantConditions")
public class Audio523647 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener,
		PlaylistAdapter.OnTrackChangedListener,
		PlaylistAdapter.OnPlaybackStateListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows and edits. It is replaced wholesale whenever the playlist manager
	 * reports a load or an expansion, and in onServiceConnected it may become the very instance
	 * the service holds, after which index and mode changes made through either side are seen by
	 * both.
	 */
	private Playlist playlist;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean initialized = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be navigated to.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu
	 * groups) and track waiting on a permission answer; -1 in either means nothing is pending.
	 * Each permission path resets both once it has acted or been refused, so a later answer finds
	 * nothing pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Stays -1 until onCreate resolves it through LabelResolver; the resolved index selects the
	 * screen label used as the fallback text when sharing.
	 */
	int screenIndex = -1;
	private int toolbarColor;
	/**
	 * Tint for enabled controls; inactiveColor tints the shuffle and repeat indicators when they
	 * are off. Both start as the same translucent white and are replaced by applyColorTheme in
	 * onCreate and again when the toolbar swatch arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService and serviceBound once onServiceConnected runs.
	 * onStart binds only when both are false and onStop unbinds when either is true, so a bind
	 * still waiting for its callback is also released and no second bind is stacked on it.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Last text put in the title view, recorded even when the view cannot be found. It is saved
	 * across recreation and compared with the no-track string to decide whether a new now-playing
	 * text may overwrite it.
	 */
	private String statusText;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private CacheStatusSource cacheStatusSource;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Drives the paused-time blink: its runnable flips currentTimeView between visible and
	 * invisible, with timeBlinkOn holding the phase for the next tick; stopTimeBlink stops it and
	 * forces the view visible again.
	 */
	private BlinkController blinker;
	private boolean timeBlinkOn = false;
	/**
	 * Keys in the getPrefs store; the stored values are enum constant names, read back with
	 * valueOf.
	 */
	private static final String PREF_PLAYMODE = "PLAYLIST_MODE";
	private static final String PREF_REPEATMODE = "REPEAT_MODE";
	/**
	 * Created on the thread that builds the activity, so runnables posted from lookup callbacks do
	 * their dialog work on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
	 * onServiceConnected or refreshPlaylistView first has both a playlist and a service acts on it
	 * and resets it to -1, so it is acted on at most once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * Refresh action item; null until the menu is built or when the item was removed, in which
	 * case spin requests are deferred through startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; set for expandable playlists and
	 * carried across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Track-info dialog state. These fields survive recreation through the saved-instance bundle
	 * so onPrepareDialog can refill a dialog the system shows again after rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private Toast toast = null;
	/**
	 * True when the track resources let the playlist manager expand the list; it selects the load,
	 * save and refresh paths instead of building the list straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the following onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Item whose info the progress dialog (3) is fetching; its presence in saved state means a
	 * lookup was running when the activity was torn down.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup; cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoLoadTask trackInfoTask;
	/**
	 * URI of a stream whose page fetch failed earlier; differsFromLastHtml skips the fetch for it.
	 * volatile makes a write from one thread visible to others, and the value is saved under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker, with the key material, whether the parent screen can be
		// reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio523647_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Update the toolbar title
		setToolbarTitle(R.string.Audio523647_activity_title);

		// Configure playback-related buttons
		ViewStub stub = findViewById(R.id.music_controls);
		// The control bar lives in a ViewStub. NO_ID keeps the id from the music_controls layout
		// on the inflated root instead of overriding it, and the stub is hidden if inflation
		// yields nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
		// the other controls only need the click listener.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Initialize playlist
		recyclerView = findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on its rows, so row updates need not lay out
		// the whole view again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Determine theme ID if we don't have it yet
		if (screenIndex == -1) {
			screenIndex = LabelResolver.findScreenIndex(this);
		}

		// Initialize member variables, restoring from saved state, if there is
		// any
		boolean gettingTrackInfo = false;
		// Saved state is read first because the playlist step below needs showingTrackInfo,
		// pendingItem and, on recreation, playlistExpandable.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			// Puts the saved title back at once so the bar is not blank until the service
			// connects.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Look for parameters in intent
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}
		autoPlayFirst = false;

		// Load the playlist
		if (!Audio523647_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio523647_track_types,
					R.array.Audio523647_track_files);
			// Expandable lists are loaded from the saved JSON file by the manager service;
			// PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit handed to the manager is one day, or zero when the info dialog was
				// open or being fetched when state was saved.
				long maxAgeMs = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMs = 0;
				}
				loadPlaylist(maxAgeMs);
			} else {
				// A fixed list is built directly from the four parallel resource arrays (files,
				// titles, descriptions, types), with the same id string that expandPlaylist uses
				// and the stored shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.id = "Audio523647/playlist_0";
				builder.addTracks(this,
						R.array.Audio523647_track_files,
						R.array.Audio523647_track_titles,
						R.array.Audio523647_track_descriptions,
						R.array.Audio523647_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the expandable flag is computed here; after recreation it was
			// already restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio523647_track_types,
						R.array.Audio523647_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Until then the list the manager already holds is shown.
			playlist = Audio523647_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
			// Shows the spinner again, or queues it until the menu exists, while an expansion is
			// still running.
			if (Audio523647_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// Other initializations
		blinker = new BlinkController(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView
							.setVisibility(
							timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
					timeBlinkOn = !timeBlinkOn;
				}
			}
		});
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		AdLoader2.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize display rotation value
		WindowManager wm = (WindowManager) getSystemService(
				Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		// A missing default display leaves the rotation at -1.
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// Apply the theme color
		applyColorTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the banner when the superclass signals a delayed ad load.
		AdLoader2.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is stored on every pause so refreshPlaylistView can reopen the list
		// at the same row.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being torn down for a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys written here must match those read in onCreate, including the LastBad7Html
		// spelling; a mismatch loses that value on restore.
		super.onSaveInstanceState(outState);

		// Stored only while a lookup runs, so its absence on restore means no lookup was running.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and it restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear",
				trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean(
				"StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText",
				statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get the default play mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the player service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.example.quranmp3"
					+ ".audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.example.quranmp3"
					+ ".extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register player receiver
		if (audioServiceReceiver == null) {
			// Player broadcasts for state, now-playing text, position, track change and error, all
			// handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter(
					"net.example.quranmp3" + ".broadcast.STATE_CHANGED");
			filter.addAction("net.example.quranmp3"
					+ ".broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.example.quranmp3"
					+ ".broadcast.POSITION_CHANGED");
			filter.addAction(
					"net.example.quranmp3" + ".broadcast.TRACK_CHANGED");
			filter.addAction("net.example.quranmp3" + ".broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register ringtone service receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.example.quranmp3"
							+ ".SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.example.quranmp3"
					+ ".SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.example.quranmp3"
							+ ".Audio523647"
							+ ".PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"net.example.quranmp3"
							+ ".Audio523647"
							+ ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"net.example.quranmp3"
							+ ".Audio523647"
							+ ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"net.example.quranmp3"
							+ ".Audio523647"
							+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.example.quranmp3"
					+ ".Audio523647"
					+ ".PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the playback UI
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio523647_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop the cache sync task
		if (cacheTask != null) {
			// Cancelling with interruption lets the task's loops stop at their next isCancelled
			// check; the field is cleared so a later start can create a new task.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from player service, also while the bind waits for its connection
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister player receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone service receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist manager receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release view references
		titleView = null;
		seekBar = null;

		// Make sure we're not spinning
		stopRefreshSpin();
	}

	@Override
	public void onDestroy() {
		// Cancel any running track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Release references
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist can be expanded/refreshed, check if it needs that
		if (playlistExpandable) {
			AdLoader2.onActivityRestart();

			// Check if we need to expand/refresh the playlist
			PlaylistStatus status = Audio523647_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the toolbar with its own icon when sharing is enabled; otherwise
		// the item is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered only when it stays in the menu, and a spin requested
		// before the menu existed is applied now.
		if (needRefreshAction) {
			this.refreshItem = menu
					.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpin();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Returns the result of the superclass's three-argument variant, which also receives the
		// inflater and the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item matching the current mode each time the menu opens; for example
		// SHUFFLE checks shuffle_mode_on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem playlistMode = shuffleMenu
						.findItem(
								getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
										? R.id.shuffle_mode_off
										: R.id.shuffle_mode_on);
				if (playlistMode != null) {
					playlistMode.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int itemId;
				// Any repeat mode not listed falls back to the off item.
				switch (getRepeatMode()) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatMode = repeatMenu.findItem(itemId);
				if (repeatMode != null) {
					repeatMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// message stays null on every menu path, so mode changes made from the menu show no toast,
		// unlike those made with the indicator buttons.
		String message = null;
		switch (item.getItemId()) {
		case R.id.share: {
			// Get the now playing text
			String nowPlayingText = "";
			// When the service has a track, the share text is the listening_to string with the
			// title, then the item's URI if it is shareable. For title T and shareable URI u the
			// result is the formatted string for T, a space, then u.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				boolean hasTitle = title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track));
				if (hasTitle) {
					nowPlayingText = getString(R.string.listening_to,
							title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(
						playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						LabelResolver.getLabel(this, screenIndex));
			}

			// Share the item
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(i);

			// Return true
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// Save the current scroll position
			saveListPosition();

			// Start expanding the playlist
			expandPlaylist();

			handled = true;
			break;
		}
		// These two cases leave handled false, so the superclass also receives the item.
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					message);
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					message);
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat changes need a playlist; without one the item goes on to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, message);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						message);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						message);
				handled = true;
			}
			break;
		}
		case R.id.stop: {
			// Stop is sent as an intent to the service class rather than as a direct call.
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Context items carry the track position as their item id and the action as their group
		// id; -1 is not a track and goes to the superclass.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent intent = null;
		switch (menuItem.getGroupId()) {
		case 1: {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound. On API 23 and
			// above, missing write-settings access first sends the user to the system page; the
			// group number is kept as the pending type.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					saveAsSystemSound(1,
							position);
				} else {
					requestWriteSettingsPermission(1,
							position);
				}
			}
			break;
		}
		case 2: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					saveAsSystemSound(2,
							position);
				} else {
					requestWriteSettingsPermission(2,
							position);
				}
			}
			break;
		}
		case 3: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					saveAsSystemSound(3,
							position);
				} else {
					requestWriteSettingsPermission(3,
							position);
				}
			}
			break;
		}
		case 4: {
			// Sharing from the menu describes the chosen row, not the playing track.
			if (shareEnabled) {
				// Get the selected audio item
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Get the now playing text
						String nowPlayingText = buildNowPlayingText(
								item);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(
									R.string.listening_to,
									LabelResolver.getLabel(this, screenIndex));
						}

						// Share the item
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}
		case 17: {
			// Group 17 stops playback, but only when the service is on this playlist and the
			// chosen row is its current track; resume position is zeroed and auto-play turned off
			// first.
			if (audioService != null && playlist != null
					&& playlist
							.isSameList(audioService.getPlaylist())) {
				if (playlist.isCurrent(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					Intent service = new Intent(
							audioService.getStopAction(), null, Audio523647.this,
							audioService.getClass());
					startService(service);
				}
			}
			break;
		}
		case 16: {
			// Same checks as group 17, sending the pause action instead.
			if (audioService != null && playlist != null
					&& playlist
							.isSameList(audioService.getPlaylist())) {
				if (playlist.isCurrent(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					Intent service = new Intent(
							audioService.getPauseAction(), null, Audio523647.this,
							audioService.getClass());
					startService(service);
				}
			}
			break;
		}
		case 18: {
			// Restarts a track from zero. For the current track the player seeks to 0 and cached
			// progress is cleared; for any other row only the cache service's stored progress is
			// reset, which needs a bound cache service. Rows are redrawn only when something
			// changed.
			if (audioService != null && playlist != null) {
				boolean updateUi = false;
				if (playlist
						.isSameList(audioService.getPlaylist())
						&& playlist.isCurrent(position)) {
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						String uri = playlist
								.getUri(position);
						cacheService.setProgress(uri,
								0);
					}
					updateUi = true;
				} else if (cacheService != null) {
					String uri = playlist
							.getUri(position);
					cacheService.setProgress(uri,
							0);
					updateUi = true;
				}
				if (updateUi) {
					final RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Both groups simply play the chosen row.
		case 14:
		case 15: {
			playTrack(position);
			break;
		}
		// Download then play, for downloadable, non-live items only. Two request codes come from
		// IdGenerator so the play and load PendingIntents stay distinct rather than being matched
		// to one another.
		case 11: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable()
						&& !item.trackType.isLiveStream()) {
					// Create the action intent
					int requestCode = IdGenerator.nextId();
					String title = item.title;
					// The play intent names the track index, the playlist id and the manager's
					// action prefix, plus the title when it is non-empty.
					Intent action = new Intent("net.example.quranmp3"
							+ ".audio.action.PLAY", null,
							this, AudioService.class);
					action.putExtra(
							"net.example.quranmp3"
									+ ".extra.TRACK_INDEX",
							position);
					action.putExtra(
							"net.example.quranmp3"
									+ ".extra.PLAYER_TYPE",
							0);
					if (playlist != null) {
						action.putExtra(
								"net.example.quranmp3"
										+ ".extra.PLAYLIST_ID",
								playlist.id);
					}
					action.putExtra(
							"net.example.quranmp3"
									+ ".extra.PLAYLIST_MANAGER_PREFIX",
							Audio523647_PlaylistManager
									.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						action.putExtra(
								"net.example.quranmp3"
										+ ".extra.TITLE",
								title);
					}

					// Add a PendingIntent that loads the playlist
					int loaderRequestCode = IdGenerator.nextId();
					Intent loadIntent = Audio523647_PlaylistManager
							.createLoadIntent(this,
									"Audio523647_playlist.json");
					PendingIntent loadPending = PendingIntent
							.getService(this, loaderRequestCode, loadIntent, 0);
					action.putExtra(
							"net.example.quranmp3"
									+ ".extra.PLAYLIST_LOAD_INTENT",
							loadPending);

					// And start downloading the audio file
					PendingIntent pendingIntent = PendingIntent
							.getService(this, requestCode, action, 0);
					if (pendingIntent != null) {
						// With a bound cache service the download is requested directly; otherwise
						// a DOWNLOAD intent is started with the play PendingIntent as its
						// auto-play extra.
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true,
									pendingIntent);
						} else {
							// Download with cache service
							intent = new Intent("net.example.quranmp3"
									+ ".AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.example.quranmp3"
									+ ".extra.FROM_URI",
									item.uri);
							intent.putExtra("net.example.quranmp3"
									+ ".extra.AUTOPLAY",
									true);
							intent.putExtra("net.example.quranmp3"
									+ ".extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
					} else {
						// Unable to get the pending intent
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 12: {
			// Download only, with the same item checks as group 11; the intent path passes
			// auto-play false.
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable()
						&& !item.trackType.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(item.uri, false);
					} else {
						// Download without cache service
						intent = new Intent("net.example.quranmp3"
								+ ".AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("net.example.quranmp3"
								+ ".extra.FROM_URI",
								item.uri);
						intent.putExtra("net.example.quranmp3"
								+ ".extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			break;
		}
		case 13: {
			// Cancelling needs a bound cache service; without one nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		case 19: {
			// Deletes the cached copy, either directly or through a DELETE intent to the cache
			// service.
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteCache(item.uri);
					} else {
						// Delete without cache service
						intent = new Intent("net.example.quranmp3"
								+ ".AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("net.example.quranmp3"
								+ ".extra.FROM_URI",
								item.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		case 6: {
			// Remembers the item and opens the progress dialog; onPrepareDialog for dialog 3
			// starts the actual lookup.
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}
		}
		// Every matched group returns true, including those whose feature flag or checks made it
		// do nothing.
		return true;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		// Only valid rows get a menu. A row without an item gets a generic header and no info
		// entry, and the ringtone entry also needs telephony. The group ids added here match cases
		// in onContextItemSelected.
		if (playlist != null
				&& playlist
						.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item == null) {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			} else {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// Code 50 returns from the system write-settings page opened by
		// requestWriteSettingsPermission. If access is now granted, the pending sound goes through
		// saveAsSystemSound; otherwise the pending fields are cleared here.
		case 50: {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1
						&& pendingTrackIndex != -1) {
					saveAsSystemSound(permissionRequestCode,
							pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request codes 1 to 3 are the sound types used as codes in saveAsSystemSound, each mapped
		// to its RingtoneManager type; an empty or refused result sets nothing.
		case 1: {
			// Set the sound if the permission has been granted
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}
		// Pending type and track are cleared after every result, including codes passed to the
		// superclass.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		Intent intent = null;
		int id = v.getId();
		// Play hands this playlist to the service and starts it at the list's current index, or
		// index 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex = playlist != null
						? playlist.getCurrentIndex()
						: 0;
				intent.putExtra("net.example.quranmp3"
						+ ".extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.example.quranmp3"
						+ ".extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist, previous and next go through the service;
			// otherwise only the local current index moves and the rows are redrawn, with no audio
			// started.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceSource.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes and confirms the new one with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap with a
			// toast for each.
			switch (mode) {
			case OFF: {
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString(
						R.string.repeating_current_song));
				break;
			}
			case ONE_TRACK: {
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString(
						R.string.repeating_all_songs));
				break;
			}
			case ALL_TRACKS: {
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode,
						getString(R.string.repeat_is_off));
				break;
			}
			default:
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
		// Dialog 3 is the indeterminate progress shown while a lookup runs. Cancelling it stops
		// the task and drops the item, and removeDialog discards the instance so the next
		// showDialog builds it afresh.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;
			break;
		}
		// Dialog 2 shows the track info; its inflated view is kept in trackInfoView so
		// onPrepareDialog, onSaveInstanceState and populateTrackInfoViews can reach it.
		case 2: {
			// Create the view
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

			// Create the dialog
			builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView);
			// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after the
			// next recreation.
			dialog = builder
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Runs each time dialog 2 is shown. Each section (artist, album, year,
			// trackInfoShoutcast, description) shows its heading, rule line and text only when its
			// field is non-empty; an empty title shows the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case 3: {
			// Dialog 3 starts a lookup every time it is shown, using the pendingItem set by the
			// context menu. Live streams fetch the stream's page, unless its URI is the one that
			// failed last time, in which case the info is shown at once with empty stats.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (differsFromLastHtml(item.uri)) {
						HtmlFetchListener callback = new HtmlFetchListener(this, item);
						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					// Other items read their metadata: assets through an AssetFileDescriptor,
					// anything else through StreamInfoTask, both reporting to
					// TrackInfoLoadedCallback.
					TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// The asset path is prefixed with the playlist folder when it has one:
							// folder audio and uri a.mp3 give audio/a.mp3.
							String path = (folder == null || "".equals(folder)) ? fileName : folder + "/" + fileName;

							AssetManager assets = getAssets();
							AssetFileDescriptor afd = assets.openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// The asset could not be opened; report the failure
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without an item, the error runnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		// -1 means the swatch gave no toolbar colour; the control bar keeps its background, but
		// the accent colour is still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls =
					findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(accentColor);
	}

	/**
	 * Overridden with an empty body, so the superclass's leave-hint handling does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	private void setTrackTitleText(String text) {
		// statusText is recorded even when the view cannot be found, so saved state keeps the
		// intended text.
		statusText = text;
		// The view is looked up lazily and found again after onStop or playTrack clears the field.
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// Looked up once and then cached; onStop does not release this view.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void stopTimeBlink() {
		// Forces the time visible, because the blinker may have stopped during its invisible
		// phase.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message) {
		// One Toast is reused, so quick repeated taps replace its text instead of queuing new
		// toasts; null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service holds a list that isSameList matches to ours; player
		// broadcasts and seek drags for other lists are ignored through this check.
		return audioService != null && playlist != null
				&& playlist.isSameList(audioService.getPlaylist());
	}

	private void applyColorTheme(int color) {
		// With -1, the primary colour of the toolbar theme becomes the active colour if that theme
		// attribute resolves; otherwise the given accent does. When neither applies, activeColor
		// keeps its previous value.
		if (color == -1) {
			int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// The inactive colour comes from the theme's secondary colour, given the active colour;
		// without the theme it equals the active colour.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this,
					themeResId), activeColor);
		}
		// These local lookups shadow the fields of the same names, so the cached views are left
		// untouched.
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton =
				findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton
					.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView =
				findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder exposes the service through serviceRef; the checks below allow for a null
			// result.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this playlist restarts the time blink.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState()
							== AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without starting it. A service on the same
				// list is adopted: the activity and adapter switch to the service's instance, so
				// current track and order follow the service.
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist
							.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending auto-play request is carried out once playlist and service are both
				// available, then cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Indicators are repainted for the current modes once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService still points at the old service.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The cache service first selects the shared cache file, then merges this screen's own
			// file into it.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Audio523647_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Disconnect clears the bound flag and drops the status source.
			cacheBound = false;
			cacheStatusSource = null;
		}
	};

	private SharedPreferences getPrefs() {
		// Named preference file, private to the app, holding the shuffle and repeat modes;
		// restoreListPosition uses the activity's own preference file instead.
		return getSharedPreferences("net.obdevia.quranmp3.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
		// stored text is not a RepeatMode name.
		return prefs != null
						? Playlist.RepeatMode.valueOf(
								prefs.getString(PREF_REPEATMODE,
										Playlist.RepeatMode.OFF.name()))
						: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// Defaults to SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException
		// if the stored text is not a ShuffleMode name.
		return prefs != null
						? Playlist.ShuffleMode.valueOf(
								prefs.getString(PREF_PLAYMODE,
										Playlist.ShuffleMode.SEQUENTIAL.name()))
						: null;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins; playlist, then service, then SEQUENTIAL are consulted only
		// when no preference store is available.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Turning shuffle on reshuffles our list. The service's list gets the mode too, but is
		// shuffled only when we have no list or hasSameOrder reports an order different from ours.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the mode is stored before the toast shows.
				editor.putString(PREF_PLAYMODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is told through its setter, while our playlist's field is set directly; the
		// mode is then saved to preferences.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEATMODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void restoreListPosition() {
		// Reads the activity's own preferences, the same store saveListPosition writes; a missing
		// entry scrolls to row 0.
		SharedPreferences prefs  = getPreferences(Context.MODE_PRIVATE);
		int index = 0;
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row; playerState and the current track index are
			// saved alongside it when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION when no row is completely visible; stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageView imageView = findViewById(
				R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			// SEQUENTIAL shows the shuffle drawable with the inactive tint; SHUFFLE keeps the
			// current drawable and tints it active; any other value returns right after applying
			// the inactive tint.
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(
				R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			// The drawable is the repeat or repeat-one icon. For ALL_TRACKS the primary-colour
			// filter is replaced by the active-colour filter at the end, so the final tint is
			// activeColor.
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						ThemeUtils
								.getColorAttr(this,
								R.attr.colorPrimary));
				color = activeColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				imageView.setColorFilter(color,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set before the item is read, so the service sees the chosen
			// track as current when it receives the playlist.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null
				? (AudioItem) adapter.getItem(index) : null;
		// Nothing is sent when there is no adapter or no item at that index.
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoPlay(false);
			}
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("net.example.quranmp3"
						+ ".extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView makes the next title update find the view again. If the
				// service is not yet bound, the same play intent is used to bind it.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself is handed over through the
		// manager's static slot just before the service is started.
		Intent intent = new Intent(
				"net.example.quranmp3"
						+ ".Audio523647"
						+ ".PlaylistManager.action.SAVE",
				null, this, Audio523647_PlaylistManager.class);
		intent.putExtra("net.example.quranmp3"
				+ ".PlaylistManager"
				+ ".extra.FILENAME",
				"Audio523647_playlist.json");
		Audio523647_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMs) {
		// Asks the manager to read the saved file, passing the age limit in milliseconds;
		// PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
		Intent intent = new Intent(
				"net.example.quranmp3"
						+ ".Audio523647"
						+ ".PlaylistManager.action.LOAD",
				null, this, Audio523647_PlaylistManager.class);
		intent.putExtra("net.example.quranmp3"
				+ ".PlaylistManager"
				+ ".extra.FILENAME",
				"Audio523647_playlist.json");
		intent.putExtra("net.example.quranmp3"
				+ ".PlaylistManager"
				+ ".extra.MAX_AGE_MILLISECS",
				maxAgeMs);
		startService(intent);
	}

	private void expandPlaylist() {
		// Built on the application context. The manager's slot is seeded with an empty playlist
		// carrying this screen's id and modes, the resource array ids say which tracks to build,
		// and SAVE_AFTER_EXPANDING asks for the result to be stored in the named file.
		Intent intent = new Intent(
				"net.example.quranmp3"
						+ ".Audio523647"
						+ ".PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio523647_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio523647/playlist_0";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio523647_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("net.example.quranmp3"
				+ ".PlaylistManager"
				+ ".extra.FILES_RES_ID",
				R.array.Audio523647_track_files);
		intent.putExtra(
				"net.example.quranmp3" + ".PlaylistManager"
						+ ".extra.TITLES_RES_ID",
				R.array.Audio523647_track_titles);
		intent.putExtra("net.example.quranmp3"
				+ ".PlaylistManager"
				+ ".extra.DESCRIPTIONS_RES_ID",
				R.array.Audio523647_track_descriptions);
		intent.putExtra("net.example.quranmp3"
				+ ".PlaylistManager"
				+ ".extra.TRACK_TYPES_RES_ID",
				R.array.Audio523647_track_types);
		intent.putExtra("net.example.quranmp3"
				+ ".PlaylistManager"
				+ ".extra.FILENAME",
				"Audio523647_playlist.json");
		intent.putExtra("net.example.quranmp3"
				+ ".PlaylistManager"
				+ ".extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		startRefreshSpin();
	}

	private void startRefreshSpin() {
		// Replaces the refresh item's view with a ProgressBar; without the item, the request is
		// remembered and applied by onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpin() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaylistView() {
		// The adapter is created once and afterwards only given the new playlist, so the
		// RecyclerView keeps the same adapter instance.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio523647);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll row is applied after the data has been set.
		restoreListPosition();
		// Auto-play starts only when the service is stopped, or paused on a different list, so it
		// does not interrupt anything playing nor a pause on this list. For example, a request for
		// track 3 while the service is paused on this list plays nothing, yet the request is still
		// cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist =
						playlist.isSameList(audioService
								.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean playingThisPlaylist =
						playlist.isSameList(audioService
								.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// With no request there is nothing to clear.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private void syncPlaylistOnLoad(Playlist newPlaylist) {
		// Prepares a freshly loaded list before the service gets it. If the service's list is not
		// equal to ours and is not the same list as the new one, the method returns without
		// touching the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// Find the track the service is on within the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state whenever the service has a list.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no list, in which case it simply takes the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while this playlist is playing; in every other case play is shown.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up fresh on each call; without it nothing else here runs.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration and the position maps straight onto
					// its progress. The title is replaced only when the view is missing, no status
					// exists or the status is the no-track text, so a text already shown, such as
					// an error, stays.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int time = audioService.getPosition();
					String timeText;
					// -1 means the position is unknown; the bar goes to 0 and 0:00 is shown.
					if (time != -1) {
						seekBar.setProgress(time);
						timeText = TimeFormatter.formatTime(time);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					time = audioService.getDuration();
					timeText = time != -1 ? TimeFormatter.formatTime(time) : "0:00";
					setTotalTimeText(timeText);
					// While playing, progressUpdater is scheduled one second later and keeps
					// rescheduling itself from there.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A user drag seeks only when this playlist is playing, but the time text follows
				// the thumb either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								// Do nothing
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// Do nothing
							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}
									String text = TimeFormatter.formatTime(progress);
									setCurrentTimeText(text);
								}
							}
						});

				updatePlayPauseButtons(
						audioService.isPlaying());
			} else {
				// Idle state: disabled bar, play button, zero times, no-track title, no blink, and
				// the rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(
						getString(R.string.no_track));
				stopTimeBlink();

				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Refreshes bar and time once a second while the service plays; it stops rescheduling
			// when playback stops, the service is gone or onStop has cleared seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					int time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						String timeText =
								TimeFormatter.formatTime(time);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(time);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private static boolean isStorageMounted() {
		// Setting a system sound needs mounted external storage.
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		// Check if telephony is supported
		TelephonyManager tm = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports
		// none, which hides and refuses the ringtone option.
		return (tm == null || (tm.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE));
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Below API 23 there is no runtime grant for system settings, so the answer stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private String getSoundTypeName(int soundType) {
		int resId = 0;
		// Maps a RingtoneManager type to its display name for the failure toasts; any other value
		// throws IllegalArgumentException.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE: {
			resId = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			resId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			resId = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException(
					"Invalid type: " + soundType);
		}
		}
		return getString(resId);
	}

	private void saveAsSystemSound(int type, int trackIndex) {
		// Second permission step: callers have dealt with write-settings access, and storage write
		// permission is checked here. The pending fields are set first because the answer arrives
		// in onRequestPermissionsResult, with the type as request code.
		this.permissionRequestCode = type;
		this.pendingTrackIndex = trackIndex;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean showMessage = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the system asks for a rationale, a confirm dialog explains it and requests the
			// permission only on OK; the other button or cancelling clears the pending fields.
			if (showMessage) {
				String message = getString(
						R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio523647.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio523647.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			// Already granted: group 1, 2 or 3 maps to ringtone, notification or alarm, so group 2
			// sets a notification sound; any other type sets nothing.
			switch (type) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by which.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Opens the system page that grants this package write-settings access, with request code
		// 50, and onActivityResult carries on from there. Any button but OK, or cancelling, clears
		// the pending fields.
		this.permissionRequestCode = type;
		this.pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.obdevia.quranmp3"));
					Audio523647.this.startActivityForResult(intent, 50);
					break;
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	private void setAsSound(int trackIndex, int soundType) {
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// telephony for ringtones only; each failure shows its own toast. The work goes to
		// SetRingtoneService with the item, the playlist folder and the sound type.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(Audio523647.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Audio523647.this,
								SetRingtoneService.class);
						intent.putExtra("net.example.quranmp3"
								+ ".SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.example.quranmp3"
								+ ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra(
								"net.example.quranmp3"
										+ ".SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					} else {
						Toast.makeText(Audio523647.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio523647.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio523647.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		// Builds the title, then a bracket of whichever of artist, album and year exist, then the
		// URI if it is shareable. Title T, artist A, no album and year Y give T (A, Y); no title
		// gives just the URI, and neither gives an empty string. The result is always wrapped in
		// the listening_to string.
		String nowPlayingText = "";
		if (item != null) {
			String tempTitle = item.title;
			if (tempTitle != null && tempTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.pubDate;
				boolean hasArtist =
						artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					tempTitle += " (";
					if (hasArtist) {
						tempTitle += artist;
						if (hasAlbum) {
							tempTitle += ", " + album;
						}
						if (hasYear) {
							tempTitle += ", " + year;
						}
					} else if (hasAlbum) {
						tempTitle += album;
						if (hasYear) {
							tempTitle += ", " + year;
						}
					} else if (hasYear) {
						tempTitle += year;
					}
					tempTitle += ")";
				}
				if (item.hasShareableUri()) {
					if (tempTitle.length() > 0) {
						tempTitle += " ";
					}
					tempTitle += item.uri;
				}
				nowPlayingText = tempTitle;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	boolean differsFromLastHtml(String uri) {
		// A null URI counts as not different, so no fetch is made for it.
		boolean differs = false;
		if (uri != null) {
			differs = !uri.equals(lastBadHtml);
		}
		return differs;
	}

	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// The task and item are cleared at once, and the dialog swap is posted to the handler: the
		// progress dialog goes, the fields are filled, the scroll is reset and dialog 2 is shown.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					onTrackInfoLoaded(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	void onTrackInfoLoaded(AudioItem item, ListenerStats stats) {
		// stats is compared by reference with the empty value; null or empty gives the plain item
		// title and a blank status. Otherwise the song title follows the item title after two line
		// breaks, and the status block lists online state, listeners, peak, maximum and bitrate,
		// one per line, reading online when serverStatus is non-zero.
		if (stats == null || stats == ListenerStats.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			String title = item.title;
			String songTitle = stats.getSongTitle();
			if (songTitle.length() > 0) {
				trackInfoTitle = title + lineSeparator + lineSeparator +
						songTitle;
			} else {
				trackInfoTitle = title;
			}
			trackInfoShoutcast = getString(stats.serverStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator +
					getString(R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners,
							stats.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners,
							stats.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate,
							stats.bitrate);
		}
		// This path fills neither artist, album nor year; only the description comes from the
		// item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Blanks the info dialog's fields, so nothing of an earlier track is shown. */
	static void resetTrackInfo(Audio523647 owner) {
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = "";
	}

	/** The lookup is over: its task and item are let go and the progress dialog (3) goes. */
	static void dismissTrackInfoProgress(Audio523647 owner) {
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.removeDialog(3);
	}

	/**
	 * Writes the fields into the info dialog's views once it has been made (onPrepareDialog(2)
	 * does the same when it is shown), each field's heading, line and text shown only with a
	 * value; the new info starts at the top.
	 */
	static void populateTrackInfoViews(Audio523647 owner) {
		owner.trackInfoScrollY = 0;
		View view = owner.trackInfoView;
		// The scroll offset above is reset even when the dialog view does not exist yet.
		if (view == null) {
			return;
		}
		((TextView) view.findViewById(R.id.title_text)).setText(
				owner.trackInfoTitle != null && owner.trackInfoTitle.length() > 0
						? owner.trackInfoTitle : owner.getString(R.string.track_has_no_title));
		// values[i] pairs with ids[i], whose third id is the TextView that receives the text; an
		// empty album, for example, hides the album heading, line and text.
		String[] values = {owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear,
				owner.trackInfoShoutcast, owner.trackInfoDescription};
		int[][] ids = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
				{R.id.album_heading, R.id.album_line, R.id.album_text},
				{R.id.year_heading, R.id.year_line, R.id.year_text},
				{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
				{R.id.description_heading, R.id.description_line, R.id.description_text}};
		for (int i = 0; i < values.length; i++) {
			boolean shown = values[i] != null && values[i].length() > 0;
			for (int id : ids[i]) {
				view.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
			}
			if (shown) {
				((TextView) view.findViewById(ids[i][2])).setText(values[i]);
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's set and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.example.quranmp3.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"net.example.quranmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// PLAYLIST_LOADED: whether the service is on our list is decided before the playlist
			// field is replaced, since afterwards the comparison would be with the new list; a
			// service with no list counts as ours.
			if ("net.example.quranmp3.Audio523647.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean playingThisPlaylist =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameList(
										playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list takes the current stored modes, is synced with the service,
				// shown, and saved back through the manager; a service that was on our list
				// receives it too.
				Playlist loadedPlaylist =
						Audio523647_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistOnLoad(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState()
							== AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("net.example.quranmp3.Audio523647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("net.example.quranmp3.Audio523647.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingThisPlaylist =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameList(
										playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio523647_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistOnLoad(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshSpin();
			} else if ("net.example.quranmp3.Audio523647.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("net.example.quranmp3.Audio523647.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra names a PlaylistStatus constant parsed with valueOf; only
				// ERROR_EXPANDING changes the UI, by ending the spinner.
				PlaylistStatus status = null;
				String statusString = intent.getStringExtra(
						"net.example.quranmp3"
								+ ".PlaylistManager.extra.STATUS");
				if (statusString != null) {
					status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshSpin();
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every player broadcast is ignored while the service is not on this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if (("net.example.quranmp3" + ".broadcast.STATE_CHANGED")
					.equals(action)) {
				String state = intent.getStringExtra(
						"net.example.quranmp3" + ".extra.STATE");
				// The state extra is parsed with valueOf, so it must name a PlaybackState
				// constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Stopped zeroes the bar and time and blanks the title, unless the title already
				// shows the no-track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				// Preparing shows the pause button and the now-playing title before any audio
				// starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(
								audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Paused shows the play button and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				// Playing redoes the full UI refresh, which also schedules progressUpdater again.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change so they reflect the new state.
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (("net.example.quranmp3" +
					".broadcast.POSITION_CHANGED")
							.equals(action)) {
				// Uses the cached seekBar only; a missing position extra counts as 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"net.example.quranmp3"
									+ ".extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String text = TimeFormatter.formatTime(seekPosition);
					setCurrentTimeText(text);
				}
			} else if (("net.example.quranmp3" +
					".broadcast.NOW_PLAYING_TEXT_CHANGED")
							.equals(action)) {
				String nowPlaying = intent.getStringExtra(
						"net.example.quranmp3"
								+ ".extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While stopped, a non-empty text
				// becomes blank when the title currently shows something other than the no-track
				// text.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState()
								== AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitleText(nowPlaying);
			} else if (("net.example.quranmp3" +
					".broadcast.TRACK_CHANGED")
							.equals(action)) {
			} else if (("net.example.quranmp3" +
					".broadcast.ERROR")
							.equals(action)) {
				// An error message replaces the title text.
				String errorMessage = intent.getStringExtra(
						"net.example.quranmp3"
								+ ".extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with the playlist and returns
	 * whether anything changed, so onPostExecute can redraw the rows. It reaches the playlist,
	 * cache service and player through the activity field.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Audio523647 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Task result
			boolean result = false;

			// Exit if we don't have a playlist and a cache service
			if (activity.playlist != null && activity.cacheService != null) {
				// Get the network check results
				boolean wifiEnabled = NetworkChecker.isWifiConnected();
				boolean anyNetworkEnabled = NetworkChecker.isConnected();

				// Iterate over the playlist to determine which items should
				// be pinned or unpinned
				if (activity.audioService != null) {
					// Get the playing item, if our playlist is set in the service
					boolean playlistLoaded =
							activity.playlist.isSameList(
									activity.audioService.getPlaylist());
					// Outside our list the playing item is the empty item, which the rows are
					// compared against.
					AudioItem playingItem = playlistLoaded
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// The size is read once, and isCancelled is checked on every row so the cancel
					// in onStop ends the pass early.
					final int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isPlaying = audioItem.isSameItem(playingItem);
							if (activity.cacheService.isCached(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								// Pinned entries without a usable file are unpinned; downloaded,
								// unpinned entries are pinned when usable and reset to NONE
								// otherwise.
								if (cacheItem.pinned) {
									// Manually cached file -- determine which action to perform
									boolean valid = false;
									if (wifiEnabled) {
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(activity.cacheService.getFilePath(
													cacheItem.fileName));
											if (file.exists()) {
												valid = true;
											}
										}
									}
									if (!valid) {
										// Unpin the cache item if the file is not usable
										activity.cacheService.setPinned(fromUri, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean valid = false;
									if (wifiEnabled) {
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(activity.cacheService.getFilePath(
													cacheItem.fileName));
											if (file.exists()) {
												valid = true;
											}
										}
									}
									if (valid) {
										// Pin the cache item if the file is usable
										activity.cacheService.setPinned(fromUri, true);
									} else {
										// Otherwise, mark it as not downloaded
										activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// QUEUED entries start downloading on any network when the item is
								// downloadable and not live; PLAYING or STREAMING entries whose
								// track is no longer playing become STOPPED.
								if (anyNetworkEnabled && status == CacheItem.CacheStatus.QUEUED) {
									// Start queued downloads if we have any network
									if (audioItem.isDownloadable()
											&& !audioItem.trackType.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING)
										&& (!playlistLoaded || !isPlaying)) {
									// Clear the status if this track is no longer playing
									activity.cacheService.setStatus(fromUri,
											CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}

							// If this is the playing item, update the status to
							// STREAMING, PLAYING or PAUSED
							if (playlistLoaded && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri,
												CacheItem.CacheStatus.STREAMING);
									} else {
										activity.cacheService.setStatus(fromUri,
												CacheItem.CacheStatus.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri,
											CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// The same pin reconciliation, without the player-state handling.
					final int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (activity.cacheService.isCached(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.pinned) {
									// Manually cached file -- determine which action to perform
									boolean valid = false;
									if (wifiEnabled) {
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
											if (file.exists()) {
												valid = true;
											}
										}
									}
									if (!valid) {
										// Unpin the cache item if the file is not usable
										activity.cacheService.setPinned(fromUri, false);
										result = true;
									}
								} else {
									// Auto-cached file -- determine which action to perform
									CacheItem.CacheStatus status = cacheItem.status;
									if (status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean valid = false;
										if (wifiEnabled) {
											if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File file = new File(activity.cacheService.getFilePath(
														cacheItem.fileName));
												if (file.exists()) {
													valid = true;
												}
											}
										}
										if (valid) {
											// Pin the cache item if the file is usable
											activity.cacheService.setPinned(fromUri, true);
										} else {
											// Otherwise, mark it as not downloaded
											activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Do nothing if we are cancelling
			if (!isCancelled()) {
				// Update UI, if needed, and if we have a list
				Boolean changed = (Boolean) result;
				// The Boolean returned above is unboxed here; rows are redrawn only when something
				// changed.
				if (changed && activity.recyclerView != null) {
					// Get the adapter, if we have one
					final RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						// And notify the adapter that our data set has changed
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
