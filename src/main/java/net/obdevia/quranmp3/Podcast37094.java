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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast37094 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener,
		PlaylistAdapter.OnTrackChangedListener,
		PlaylistAdapter.OnPlaybackStateListener {

	/**
	 * Gates the download entries of the context menu: when false, no Download or Download-and-play
	 * items are offered, though Cancel, Stream and the playback items still are.
	 */
	private static boolean downloadEnabled;

	/**
	 * Shared helper used by isParentReachable to decide whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Saved playlist file name; the same name goes with the LOAD, EXPAND and SAVE intents and into
	 * the reload intent embedded in play intents, so all of them read and write one file.
	 */
	private static final String PODCAST_37094_SOURCE_PLAYLIST = "Podcast37094_playlist.json";

	/**
	 * -1 until onCreate resolves it; it picks the screen label used as the fallback text when a
	 * share message comes out empty.
	 */
	private int screenIndex = -1;
	private int toolbarColor;

	/**
	 * Display rotation captured in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Track to start once both the playlist and the audio service are ready, taken from the
	 * "AutoPlayTrack" extra; -1 means none, and the consumer resets it so it plays once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Default play mode read from preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by setRepeatMode so rapid repeat changes replace the text instead of
	 * stacking toasts.
	 */
	private Toast toast = null;

	/**
	 * The list this screen shows; replaced by manager broadcasts, and swapped for the service's
	 * own instance when the service already holds the same list, so both share one current index.
	 */
	private Playlist playlist;

	/**
	 * Texts shown by the track info dialog; showTrackInfo fills them, onSaveInstanceState stores
	 * them and onCreate restores them so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's description, captured on save and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, and it is saved as a
	 * parcelable so onCreate knows a fetch was interrupted.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoLoadTask trackInfoTask;
	/**
	 * Uri of the last live stream whose statistics came back empty; hasNewBadHtml compares against
	 * it so the same stream is not fetched again. Volatile because fetch callbacks and the main
	 * thread both touch it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a list the manager expands; it gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as the playlist and the audio service are both available;
	 * onCreate sets it false.
	 */
	private boolean autoStartPending;

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_REFRESH_ACTION_PENDING = "NeedRefreshAction";

	/**
	 * Bound cache service, or null between onStop and the next connection.
	 */
	private AudioCacheService cacheService;
	private CacheStatusSyncTask cacheStatusTask;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set as soon as the cache bind is issued so onStart does not bind again before
	 * onServiceConnected runs; cleared with the unbind in onStop.
	 */
	private boolean cacheStartRequested;
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView episodeList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Ids for the deprecated showDialog/removeDialog calls: the info dialog and the progress
	 * dialog shown while info loads.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GET_TRACK_INFO_ID = 3;
	/**
	 * Context menu group ids; each menu item's id is the track position. The ringtone,
	 * notification and alarm ids 1 to 3 double as permission request codes so
	 * onRequestPermissionsResult can tell which action to finish.
	 */
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_GET_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;
	/**
	 * System screen for the write-settings grant. Its result arrives in onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Action and track waiting on the write-settings or storage grant; -1 means nothing is
	 * waiting, and every deny, cancel or completion resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Refresh menu item, null before the menu exists or when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Spinner requested before refreshItem existed; onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; true when the playlist is expandable.
	 */
	private boolean refreshActionPending;
	/**
	 * True while the track info dialog is open; OK or cancel clears it, and it is saved across
	 * recreation.
	 */
	boolean showingTrackInfo;

	private CacheStatusSource cacheStatusSource;

	/**
	 * Last error text shown in the title view, saved so it reappears after recreation.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * ARGB white with alpha 0xDF, that is 223 of 255, or about 87 percent opaque.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * audioBound turns true only on connection, while audioBindRequested is set when bindService
	 * is called; onStart and onStop check both so a bind still in flight is neither repeated nor
	 * leaked.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	/**
	 * Feature switches for context menu actions; ringtone, notification and alarm gate the
	 * handling in onContextItemSelected, share also adds its menu item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * When true the options menu share item shows as an always-visible icon; when false that item
	 * is removed.
	 */
	private boolean shareIconEnabled = false;

	/**
	 * Visibility applied on the next blink tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted work runs on the main thread; used to move dialog
	 * changes there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Receives the audio service once bound and reconciles playlists between this screen and the
	 * service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName service,
				IBinder binder) {
			// The binder hands the service through serviceRef; the null check below covers an
			// empty reference.
			audioService = (AudioService) ((ServiceBinder) binder)
					.serviceRef.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this screen's list. One already
				// holding the same list keeps it and this screen adopts that instance so index and
				// state are shared. A different list is left playing untouched.
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if (playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) episodeList
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Cache statuses depend on the player's current track, so they are resynced once
				// the player is known.
				startCacheStatusSync();
				// An explicit track from the launch intent wins over the start-from-top flag; both
				// are cleared so the start happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
			// The goto-current-track item depends on audioService, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName service) {
			audioBound = false;
		}
	};
	/**
	 * Receives the cache service; each connection reselects the cache files and hands the service
	 * to the list adapter.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName service,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder)
					.serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file plus this screen's own file; onStart reapplies the same pair
			// on a start while still bound, and the LOADED broadcast resyncs only for these two
			// names.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast37094_cache.dat");
			// Reactivates the player if it is already playing this screen's list.
			if (audioService != null && playlist != null
					&& playlist.isSameList(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// Gives the adapter the cache source so rows can show download and progress state.
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(cacheService);
			}
			startCacheStatusSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the cache references so rows stop reading from a disconnected service.
			cacheStatusSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Toggles the elapsed-time view each tick: the current flag is applied, then flipped, so
	 * visible and invisible alternate.
	 */
	private BlinkController blinkRunnable = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (Podcast37094.this.currentTimeView != null) {
				Podcast37094.this.currentTimeView
						.setVisibility(Podcast37094.this.blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				Podcast37094.this.blinkVisible = !Podcast37094.this.blinkVisible;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and time text, then reposts itself every 1000
	 * ms while the player is playing; when playback stops the chain ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				// A position of -1 means no position; the bar gets -1 and the text reads 0:00.
				if (seekPosition == -1) {
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				} else {
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView
								.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Wraps a play intent in a service PendingIntent; the caller's unique requestCode keeps
	 * separate requests from overwriting one another.
	 */
	static PendingIntent createPlayPendingIntent(Context c,
			Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = createPlayIntent(c, playlist, trackIndex, title);
		return PendingIntent.getService(c, requestCode, intent, 0);
	}

	/**
	 * Builds a PLAY intent carrying the track index, player type 2, the playlist id when there is
	 * one, the manager's action prefix and a non-empty title. A nested PendingIntent that loads
	 * the saved playlist file is attached so the play request carries a way to load this list.
	 */
	private static Intent createPlayIntent(Context c,
			Playlist playlist, int trackIndex, String title) {
		Intent audioIntent = new Intent(
				"net.example.quranmp3.audio.action.PLAY", null, c,
				AudioService.class);
		audioIntent.putExtra("net.example.quranmp3.extra.TRACK_INDEX", trackIndex);
		audioIntent.putExtra("net.example.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			audioIntent.putExtra("net.example.quranmp3.extra.PLAYLIST_ID",
					playlist.id);
		}
		audioIntent.putExtra("net.example.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast37094_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			audioIntent.putExtra("net.example.quranmp3.extra.TITLE", title);
		}
		Intent loadIntent = Podcast37094_PlaylistManager.createLoadIntent(c,
				PODCAST_37094_SOURCE_PLAYLIST);
		// IdGenerator.nextId gives the nested PendingIntent its own request code so it is not
		// merged with earlier ones.
		audioIntent.putExtra(
				"net.example.quranmp3.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(c, IdGenerator.nextId(),
						loadIntent, 0));
		return audioIntent;
	}

	/**
	 * Builds the share text. With a title, available album, artist and date go in parentheses and
	 * the uri follows: title "Intro", album "Vol 1", artist "Reader", no date gives "Intro (Vol 1,
	 * Reader) " plus the uri. Without a title the uri alone is used; a null item gives an empty
	 * summary. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem trackItem) {
		String trackSummary = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.pubDate;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = trackTitle + " (";
					// Date only, with abbreviated month and weekday names.
					int flags = DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL;
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							// pubDate is parsed by DateParser and then formatted in the device
							// locale.
							Date date = DateParser.parse(year);
							details += ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(), flags);
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							details += ", "
									+ DateUtils.formatDateTime(this,
											date.getTime(), flags);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						details += DateUtils.formatDateTime(this,
								date.getTime(), flags);
					}
					trackTitle = details + ")";
				}
				trackSummary = (trackTitle.length() > 0 ? trackTitle + " "
						: trackTitle) + trackItem.uri;
			} else {
				final String uriString = trackItem.uri;
				if (uriString != null && uriString.length() > 0) {
					trackSummary = trackItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackSummary);
	}

	/**
	 * Stores the request, then takes one of three paths: a rationale dialog whose Allow button
	 * asks for the permission, a direct permission request, or, when already granted, runs the
	 * ringtone action now and clears the pending values. requestCode is the context menu group id,
	 * reused as the permission request code so onRequestPermissionsResult can map the answer back.
	 */
	private void checkStoragePermissionAndSet(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Reads pendingRequestCode, which is why it was stored before the dialog
						// opened.
						case DialogInterface.BUTTON_POSITIVE: // Allow
							ActivityCompat
									.requestPermissions(
											Podcast37094.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE: // Deny
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Group ids map to RingtoneManager types; any other code does nothing.
			switch (requestCode) {
			case CONTEXT_MENU_GROUP_SET_RINGTONE:
				setAudioAsRingtone(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
				setAudioAsRingtone(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_GROUP_SET_ALARM:
				setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file with the given max age. Callers pass
	 * DateUtils.DAY_IN_MILLIS (24 hours) or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers through PlaylistManagerReceiver: PLAYLIST_LOADED installs the saved
		// list, PLAYLIST_NOT_LOADED falls back to expanding from resources.
		Intent loadIntent = new Intent(
				"net.example.quranmp3.Podcast37094.PlaylistManager.action.LOAD", null, this,
				Podcast37094_PlaylistManager.class);
		loadIntent.putExtra("net.example.quranmp3.PlaylistManager.extra.FILENAME",
				PODCAST_37094_SOURCE_PLAYLIST);
		loadIntent.putExtra(
				"net.example.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(R.string.podcast_dialog_allow, listener).setNegativeButton(R.string.podcast_dialog_deny, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Work is posted to the main-thread handler so the dialogs change there whatever thread calls
	 * this. It closes the progress dialog, builds title and listener text, resets the fields the
	 * stats do not supply, and opens the info dialog.
	 */
	private void showTrackInfo(final AudioItem item,
			final ListenerStats stats) {
		// Clearing the task and item first means a save from here on no longer reports a pending
		// fetch.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Podcast37094.this
							.removeDialog(DIALOG_GET_TRACK_INFO_ID);
					String shoutcastInfo;
					String title;
					// Stats other than null or the empty value add a server block. A non-empty
					// song title is appended after a blank line, so "Live" with song "News"
					// becomes "Live", two line breaks, then "News".
					if (stats != null && stats != ListenerStats.empty()) {
						String newline = System
								.getProperty("line.separator");
						title = stats.getSongTitle().length() > 0 ? item.title
								+ newline + newline + stats.getSongTitle()
								: item.title;
						// A nonzero serverStatus reads as online; current and unique listeners,
						// peak, maximum and bitrate follow, one per line.
						shoutcastInfo = getString(stats.serverStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newline
								+ getString(
										R.string.metadata_current_listeners,
										stats.currentListeners,
										stats.uniqueListeners)
								+ newline
								+ getString(
										R.string.metadata_peak_listeners,
										stats.peakListeners)
								+ newline
								+ getString(
										R.string.metadata_max_listeners,
										stats.maxListeners)
								+ newline
								+ getString(
										R.string.metadata_bitrate,
										stats.bitrate);
					} else {
						title = item.title;
						shoutcastInfo = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Podcast37094.this
							.showDialog(DIALOG_TRACK_INFO_ID);
					// A live stream whose statistics could not be fetched is not fetched again.
					if (hasNewBadHtml(item.uri) && stats == ListenerStats.empty()
							&& item.trackType.isLiveStream()) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from the last failed one; while lastBadHtml is null,
	 * any non-null uri counts as new.
	 */
	private boolean hasNewBadHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False without a cache service or with an empty name; otherwise checks the file at the path
	 * the service resolves.
	 */
	private boolean cachedFileExists(final String fileName) {
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Explains the write-settings need in a dialog; Allow opens the system screen for this app,
	 * whose result reaches onActivityResult under REQUEST_CODE_WRITE_SETTINGS and continues to the
	 * storage check using the stored pending values. Deny or cancel drops them.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // Allow
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// A package: uri scopes the settings screen to this app's own entry.
					intent.setData(Uri
							.parse("package:net.obdevia.quranmp3"));
					startActivityForResult(intent,
							REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE: // Deny
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Stores the text for saving and looks the view up again when needed, since onStop and
	 * playTrack drop the cached reference.
	 */
	private void showStatusText(final String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/* Hands the given playlist to the audio service, keeping the service's current track. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist the new list is installed as is. If the service holds this
		// screen's list, the index carries over untouched. If the service plays an unrelated list,
		// nothing changes. Otherwise the service's index is kept when it still points at the
		// service's current item; else that item is searched in the new list by identity, then by
		// uri, giving -1 when absent. So a service at index 3 whose current item now sits at 5 in
		// the new list ends up at 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameItem(
									servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist
										.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list shows the service's player state in its rows and menus.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Marks the track current, takes the item from the adapter, then, with a service at hand,
	 * hands the list over and sends a play intent with the track index and any saved resume
	 * position. Without an adapter item or a service only the index changes. A bind is requested
	 * if not yet bound so later calls reach the service directly.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) episodeList
				.getAdapter();
		AudioItem trackItem;
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(trackIndex);
		} else {
			trackItem = null;
		}
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("net.example.quranmp3.extra.TRACK_INDEX",
					trackIndex);
			if (cacheService != null) {
				// Saved position for this uri; a negative value means nothing was saved, so
				// playback starts from the beginning.
				int savedPosition = cacheService
						.getProgress(trackItem.uri);
				if (savedPosition >= 0) {
					playIntent.putExtra("net.example.quranmp3.extra.SEEK_TO",
							savedPosition);
				}
			}
			startService(playIntent);
			// Forces showStatusText to look the view up again.
			trackTitleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a phone
	 * when the type is a ringtone; each failure shows a toast and stops. On success
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAudioAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem trackItem;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				} else {
					trackItem = null;
				}
				if (trackItem != null) {
					if (trackItem.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// isPhone is true also when no TelephonyManager is returned, so only a device
					// reporting no phone type is refused.
					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this,
							SetRingtoneService.class);
					ringtoneIntent.putExtra(
							"net.example.quranmp3.SetRingtoneService.AUDIO_ITEM",
							trackItem);
					ringtoneIntent.putExtra(
							"net.example.quranmp3.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					ringtoneIntent.putExtra(
							"net.example.quranmp3.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(ringtoneIntent);
					return;
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException with the value in the message.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						.concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes a track-less playlist carrying this screen's id and settings as the manager's
	 * current list, then sends EXPAND with the resource array ids and the file name, asking that
	 * the result be saved. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void requestPlaylistExpand() {
		Intent expandIntent = new Intent(
				"net.example.quranmp3.Podcast37094.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Podcast37094_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast37094/podcast_playlist_2";
		builder.expansionMode = Playlist.ExpansionMode.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = "net.obdevia.quranmp3.Podcast37094_Episode";
		Podcast37094_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(
				"net.example.quranmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast37094_track_files);
		expandIntent.putExtra(
				"net.example.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast37094_track_titles);
		expandIntent.putExtra(
				"net.example.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast37094_track_descriptions);
		expandIntent.putExtra(
				"net.example.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast37094_track_types);
		expandIntent.putExtra(
				"net.example.quranmp3.PlaylistManager.extra.FILENAME",
				PODCAST_37094_SOURCE_PLAYLIST);
		expandIntent.putExtra(
				"net.example.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current list and cache source, then
	 * scrolls to the saved position and handles any pending auto-start.
	 */
	private void refreshPlaylistView() {
		if (episodeList == null) {
			return;
		}
		if (episodeList.getAdapter() == null) {
			episodeList.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, cacheService));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) episodeList
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentList = playlist.isSameList(audioService
						.getPlaylist());
				// && binds tighter than ||, so the track starts when the player is stopped, or
				// paused on another list; a paused current list is left alone. autoPlayTrack is
				// reset either way.
				if (audioService.isStopped() || audioService.isPaused()
						&& !isCurrentList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending start the method ends here, leaving autoStartPending as it is.
				if (!autoStartPending) {
					return;
				}
				boolean isCurrentList = playlist.isSameList(audioService
						.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !isCurrentList) {
					playTrack(0);
				}
			}
			autoStartPending = false;
		}
	}

	/**
	 * Starts at SEQUENTIAL; when the value is null the chain takes the playlist's mode, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackOrder = audioService.getShuffleMode();
			} else {
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	/**
	 * Reads the row saved by saveListState from this activity's private preferences; 0, the top,
	 * when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's player
	 * state name and current index; commit writes synchronously before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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

	/**
	 * True when the service plays this screen's list; it gates AudioServiceReceiver and decides
	 * whether prev and next go to the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Each call replaces the field with a new task; onStop cancels whichever task the field holds
	 * at that time.
	 */
	private void startCacheStatusSync() {
		cacheStatusTask = new CacheStatusSyncTask();
		if (cacheStatusTask != null) {
			cacheStatusTask.execute(new Void[0]);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
	 * shared preferences file, and shows a non-empty message in the reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"net.obdevia.quranmp3.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null
				&& toastMessage.length() > 0) {
			if (toastMessage != null
					&& toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this,
							"", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Below API 23 (M) there is no runtime grant for system settings, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	/**
	 * Puts a progress bar in place of the refresh icon, or records the request so
	 * onCreateOptionsMenu can apply it once the item exists.
	 */
	void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the deferred request even when there is no item yet, so a later menu build shows no
	 * spinner.
	 */
	void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * The manager reads the list from its static current-playlist slot, so it is published before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"net.example.quranmp3.Podcast37094.PlaylistManager.action.SAVE", null, this,
				Podcast37094_PlaylistManager.class);
		saveIntent.putExtra("net.example.quranmp3.PlaylistManager.extra.FILENAME",
				PODCAST_37094_SOURCE_PLAYLIST);
		Podcast37094_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Opens the episode screen for the tapped row, handing the list over through the manager's
	 * static slot; the start waits on the interstitial ad helper. CLEAR_TOP reuses an episode
	 * screen already on the stack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		Intent episodeIntent = new Intent(this, Podcast37094_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", position);
		Podcast37094_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader2.showInterstitial(this,
				new ActivityStarter(this, episodeIntent));
	}

	/**
	 * Builds the row's long-press menu; each item's id is the row position, which
	 * onContextItemSelected reads back as the track index. Without a cache service only the header
	 * and Share appear. A downloadable remote track not yet downloaded gets download, cancel,
	 * stream and playback items; any other track gets play, pause, stop, rewind and delete.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int groupPosition) {
		if (playlist != null && playlist.isValidIndex(groupPosition)) {
			final AudioItem trackItem = playlist.getItem(groupPosition);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				if (trackItem != null && trackItem.isDownloadable()
						&& !trackItem.isLocal()
						&& !cacheService.isDownloaded(trackItem.uri)) {
					if (downloadEnabled) {
						String trackId = trackItem.uri;
						boolean needsDownload = false;
						if (cacheService != null) {
							CacheItem.CacheStatus cacheStatus = cacheService
									.getStatus(trackId);
							// Download is offered unless the track is queued, downloading,
							// downloaded or playing; download-and-play is further hidden while it
							// streams.
							needsDownload = cacheStatus != CacheItem.CacheStatus.QUEUED
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
									&& cacheStatus != CacheItem.CacheStatus.PLAYING;
						}
						if (needsDownload) {
							if (cacheService.getStatus(trackItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY,
										groupPosition, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD,
									groupPosition, 0, R.string.audio_context_menu_download);
						}
					}
					String trackId = trackItem.uri;
					boolean isDownloading = cacheService != null
							&& cacheService.getStatus(trackId) == CacheItem.CacheStatus.DOWNLOADING;
					if (isDownloading) {
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD,
								groupPosition, 0, R.string.audio_context_menu_cancel_download);
					}
					trackId = trackItem.uri;
					boolean needsStreamOption = false;
					if (cacheService != null) {
						CacheItem.CacheStatus cacheStatus = cacheService
								.getStatus(trackId);
						// Stream is offered unless the track is already streaming, downloading,
						// downloaded or playing.
						needsStreamOption = cacheStatus != CacheItem.CacheStatus.STREAMING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING;
					}
					if (needsStreamOption) {
						menu.add(CONTEXT_MENU_GROUP_STREAM,
								groupPosition, 0, R.string.audio_context_menu_stream);
					}
					// True when this row is the current item of the list the service plays.
					boolean isPlayingTrack = audioService != null
							&& playlist.isSameList(audioService.getPlaylist())
							&& playlist.isCurrent(groupPosition);
					if (isPlayingTrack && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_GROUP_PAUSE,
								groupPosition, 0, R.string.audio_context_menu_pause);
					}
					if (isPlayingTrack
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						menu.add(CONTEXT_MENU_GROUP_STOP,
								groupPosition, 0, R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, groupPosition,
									0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(trackItem.uri) > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND, groupPosition,
								0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isPlayingTrack = audioService != null
							&& playlist.isSameList(audioService.getPlaylist())
							&& playlist.isCurrent(groupPosition);
					// Uses the playlist's copy of the player state, kept in step by
					// syncServicePlaylist.
					AudioService.PlaybackState playbackState = playlist.playerState;
					if (!isPlayingTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_GROUP_PLAY, groupPosition, 0, R.string.audio_context_menu_play);
					}
					if (isPlayingTrack) {
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_GROUP_PAUSE, groupPosition, 0,
									R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_GROUP_STOP, groupPosition, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, groupPosition, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(trackItem.uri) > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND, groupPosition, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for tracks whose file the cache reports downloaded.
					if (trackItem != null
							&& cacheService.isDownloaded(trackItem.uri)) {
						menu.add(CONTEXT_MENU_GROUP_DELETE, groupPosition, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, groupPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37094_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared helper whether a parent screen of the "material" kind can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: if the grant now holds and an action is waiting,
	 * continue to the storage permission check; otherwise drop the waiting action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermissionAndSet(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the player controls. Play, pause and stop need a bound service and otherwise do
	 * nothing. Prev and next go to the service when it plays this list, otherwise they move this
	 * list's index locally and redraw, or toast when there is no list. The repeat indicator cycles
	 * OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Without a playlist the service is told to play index 0.
					playIntent.putExtra("net.example.quranmp3.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.example.quranmp3.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(
								audioService.getPreviousAction(), null, this,
								audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(),
								null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.AdvanceSource.MANUAL);
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
						return;
					}
					return;
				}
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
							: Playlist.RepeatMode.OFF;
					switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id carries the track index set in populateContextMenu and the group id the action;
	 * an id of -1 or an unknown group goes to the superclass, every handled group returns true.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			case (CONTEXT_MENU_GROUP_GET_INFO):
				if (playlist != null) {
					final AudioItem trackInfoItem = playlist.getItem(trackIndex);
					if (trackInfoItem != null) {
						this.trackInfoItem = trackInfoItem;
						Podcast37094.this
								.showDialog(DIALOG_GET_TRACK_INFO_ID);
					}
				}
				break;
			case (CONTEXT_MENU_GROUP_SET_RINGTONE):
				// Ringtone-type actions need the write-settings grant first on API 23 and later,
				// and then the storage permission; both paths carry the group id and track so the
				// action resumes after each screen.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(CONTEXT_MENU_GROUP_SET_RINGTONE, trackIndex);
						break;
					}
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, trackIndex);
				}
				break;
			case (CONTEXT_MENU_GROUP_SET_NOTIFICATION):
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(CONTEXT_MENU_GROUP_SET_NOTIFICATION, trackIndex);
						break;
					}
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION, trackIndex);
				}
				break;
			case (CONTEXT_MENU_GROUP_SET_ALARM):
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(CONTEXT_MENU_GROUP_SET_ALARM, trackIndex);
						break;
					}
					requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM, trackIndex);
				}
				break;
			case (CONTEXT_MENU_GROUP_SHARE):
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null) {
							// A share text that comes out empty falls back to the screen's label.
							String status = describeTrack(shareItem);
							if (status.length() == 0) {
								status = getString(R.string.listening_to,
										LabelResolver.getLabel(this, screenIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case (CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY):
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null && playItem.isDownloadable()
							&& !playItem.trackType.isLiveStream()) {
						// A fresh request code keeps this track's pending play intent distinct
						// from earlier ones. The pending intent goes with the download request, to
						// the bound service or, without one, in a DOWNLOAD intent with autoplay
						// set.
						int requestCode = IdGenerator.nextId();
						final PendingIntent pendingIntent = Podcast37094
								.createPlayPendingIntent(this, playlist,
										trackIndex, playItem.title,
										requestCode);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(playItem.uri,
										false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent(
										"net.example.quranmp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"net.example.quranmp3.extra.FROM_URI",
										playItem.uri);
								cacheIntent.putExtra(
										"net.example.quranmp3.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"net.example.quranmp3.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case (CONTEXT_MENU_GROUP_DOWNLOAD):
				if (playlist != null) {
					final AudioItem downloadItem = playlist
							.getItem(trackIndex);
					if (downloadItem != null && downloadItem.isDownloadable()
							&& !downloadItem.trackType.isLiveStream()) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent(
									"net.example.quranmp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"net.example.quranmp3.extra.FROM_URI",
									downloadItem.uri);
							cacheIntent.putExtra(
									"net.example.quranmp3.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						} else {
							// Queues the download with the bound service; without one the same
							// request goes out as an intent with autoplay off.
							cacheService.download(downloadItem.uri, false);
						}
					}
				}
				break;
			case (CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD):
				if (playlist != null && cacheService != null) {
					AudioItem cancelItem = playlist
							.getItem(trackIndex);
					if (cancelItem != null) {
						cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			case (CONTEXT_MENU_GROUP_STREAM):
			case (CONTEXT_MENU_GROUP_PLAY):
				playTrack(trackIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case (CONTEXT_MENU_GROUP_PAUSE):
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrent(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			case (CONTEXT_MENU_GROUP_STOP):
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrent(trackIndex)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			// For the current track of the playing list the player seeks to 0 and the saved
			// position is cleared; for other tracks only the saved position is cleared. Either way
			// the rows redraw so progress marks update.
			case (CONTEXT_MENU_GROUP_REWIND):
				if (audioService != null && playlist != null) {
					boolean refreshNeeded = false;
					if (playlist.isSameList(audioService.getPlaylist())
							&& playlist.isCurrent(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(trackIndex), 0);
						}
						refreshNeeded = true;
					} else if (cacheService != null) {
						cacheService.setProgress(
								playlist.getUri(trackIndex), 0);
						refreshNeeded = true;
					}
					if (refreshNeeded) {
						final RecyclerView.Adapter adapter = episodeList
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the cached file through the bound service, or through a DELETE intent when
			// none is bound.
			case (CONTEXT_MENU_GROUP_DELETE):
				if (playlist != null) {
					AudioItem deleteItem = playlist
							.getItem(trackIndex);
					if (deleteItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent(
									"net.example.quranmp3.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"net.example.quranmp3.extra.FROM_URI",
									deleteItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCache(deleteItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores saved dialog and menu state, then picks a playlist source: with
	 * the manager idle and an expandable list it loads the saved file, with a fixed list it builds
	 * from resource arrays, and with the manager busy it shows the manager's current list. It
	 * finishes by routing volume keys to music and loading the banner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast37094_activity_title);
		episodeList = findViewById(R.id.recycler);
		episodeList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(layoutManager);
		// Resolved once per instance; the result labels share text fallbacks.
		if (screenIndex == -1) {
			screenIndex = LabelResolver.findScreenIndex(this);
		}
		boolean isTrackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A saved item means the info fetch was interrupted by recreation.
			isTrackInfoPending = trackInfoItem != null;
			trackInfoTitle = savedInstanceState
					.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				showStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(
					KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshActionPending = savedInstanceState.getBoolean(
					KEY_REFRESH_ACTION_PENDING);
			playlistExpandable = savedInstanceState
					.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start once ready; -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;
		// While the manager is loading or expanding, no second load is started; its current list
		// is shown instead.
		boolean isManagerBusy = Podcast37094_PlaylistManager.isLoadingOrExpanding(this);
		if (!isManagerBusy) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast37094_track_types,
					R.array.Podcast37094_track_files);
			if (playlistExpandable) {
				// An expandable list gets the refresh menu item.
				refreshActionPending = true;
				boolean isPlaylistFresh = false;
				if (!showingTrackInfo && !isTrackInfoPending) {
					isPlaylistFresh = true;
				}
				// A max age of 0 is used while a track info dialog is
				// showing or a track info fetch is pending.
				long maxAgeMillis = isPlaylistFresh ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed list is built directly from the four resource arrays, with the same id
				// and settings requestPlaylistExpand uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast37094/podcast_playlist_2";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Podcast37094_track_files,
						R.array.Podcast37094_track_titles,
						R.array.Podcast37094_track_descriptions,
						R.array.Podcast37094_track_types);
				trackBuilder.expansionMode = Playlist.ExpansionMode.MANUAL;
				trackBuilder.shuffleMode = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.className = "net.obdevia.quranmp3.Podcast37094_Episode";
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast37094_track_types,
						R.array.Podcast37094_track_files);
				// Only on a fresh start; a restored bundle already carried this flag.
				refreshActionPending = playlistExpandable;
			}
			// The list the manager already holds is shown until its result arrives.
			playlist = Podcast37094_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
			// An expansion already under way shows the spinner until its broadcast arrives.
			if (Podcast37094_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader2.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The info dialog inflates its layout once and keeps it in trackInfoView for onPrepareDialog;
	 * OK or cancel clears showingTrackInfo. The progress dialog's cancel stops a running fetch and
	 * removes the dialog, and does nothing when no task is running.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GET_TRACK_INFO_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								Podcast37094.this
										.removeDialog(DIALOG_GET_TRACK_INFO_ID);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share is kept as an icon only when shareIconEnabled, otherwise removed; refresh is kept only
	 * for expandable lists, and a spinner requested earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareIconEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshActionPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the banner again once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout;
		layout = findViewById(R.id.contentAdLayout);
		AdLoader2.loadBanner(this, layout);
	}

	/**
	 * Cancels any info fetch so its callback does not open dialogs on a dead activity, and drops
	 * the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles options items. Goto-current opens the episode screen when the service plays this
	 * list with a current index, else toasts. Repeat items set the mode without a toast. Refresh
	 * saves the scroll and expands. Share prefers the service's now-playing text plus uri, then
	 * this list's current track, then the screen label. Anything unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track: {
			if (playlist != null && audioService != null) {
				boolean isCurrentTrackList = playlist
						.isSameList(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isCurrentTrackList && currentTrackIndex != -1) {
					Intent gotoTrackIntent = new Intent(this,
							Podcast37094_Episode.class);
					gotoTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					gotoTrackIntent.putExtra("TRACK_INDEX",
							currentTrackIndex);
					Podcast37094_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(gotoTrackIntent);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off: {
			break;
		}
		case R.id.shuffle_mode_on: {
			break;
		}
		case R.id.refresh: {
			saveListState();
			requestPlaylistExpand();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share: {
			Intent shareIntent = null;
			String status = "";
			if (audioService != null && audioService.hasTrack()) {
				String message = audioService.getNowPlayingText();
				if (message != null && message.length() > 0
						&& !message.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, message);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (status.length() > 0) {
						status += " ";
					}
					status += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					status = describeTrack(currentItem);
				}
			}
			if (status.length() == 0) {
				status = getString(R.string.listening_to,
						LabelResolver.getLabel(this, screenIndex));
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(shareIntent);
			handled = true;
		}
			break;
		case R.id.preferences: {
			Intent settingsIntent = new Intent(this,
					PodcastPreferences.class);
			startActivity(settingsIntent);
			handled = true;
			break;
		}
		default:
			break;
		}
		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the scroll row, player state and current index for restoreListPosition to use later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills five sections; each heading, line and text is shown when its text
	 * is non-empty and hidden otherwise, and the title falls back to a no-title string. For the
	 * progress dialog, starts the fetch that fits the item, or closes the dialog when no item is
	 * waiting.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View heading, line;
		TextView text;
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			if (showingTrackInfo && trackInfoView != null) {
				text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text is laid out; done
							// at once it could clamp to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO_ID:
			final AudioItem pendingItem = trackInfoItem;
			if (pendingItem != null) {
				// Live streams fetch server statistics, unless this uri already failed, in which
				// case the dialog opens at once with empty stats.
				if (pendingItem.trackType.isLiveStream()) {
					if (hasNewBadHtml(pendingItem.uri)) {
						trackInfoItem = pendingItem;
						TrackInfoLoadTask.Listener statsListener = new TrackInfoLoadTask.Listener() {
							@Override
							public void onTrackInfoLoaded(ListenerStats stats) {
								showTrackInfo(pendingItem, stats);
							}
						};
						HtmlFetchTask htmlTask = new HtmlFetchTask(statsListener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { pendingItem.uri });
						return;
					}
					showTrackInfo(pendingItem, ListenerStats.empty());
					return;
				}
				// Kept so a recreation during the fetch restarts it.
				trackInfoItem = pendingItem;
				TrackInfoLoadTask.Listener infoLoadListener = new TrackInfoLoadTask.Listener() {
					@Override
					public void onTrackInfoLoaded(ListenerStats stats) {
						showTrackInfo(pendingItem, stats);
					}
				};
				if (pendingItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoLoadListener);
					trackInfoTask = assetTask;
					try {
						String trackPath = pendingItem.uri;
						String playlistDirectory = playlist.folder;
						// A non-empty folder prefixes the asset path: folder "audio" and uri
						// "a.mp3" give "audio/a.mp3"; an empty or null folder gives "a.mp3".
						String assetPath = playlistDirectory != null
								&& !"".equals(playlistDirectory) ? playlistDirectory
								+ "/" + trackPath
								: trackPath;
						assetTask.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(assetPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(pendingItem,
											ListenerStats.empty());
								}
							});
						}
						return;
					}
				}
				// Any other item reads its info from the uri.
				StreamInfoTask streamTask = new StreamInfoTask(
						infoLoadListener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[] { pendingItem.uri });
				return;
			}
			// No item to fetch, so the progress dialog is closed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Podcast37094.this
								.removeDialog(DIALOG_GET_TRACK_INFO_ID);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows goto-current-track only when the service plays this list and the list has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentTrackList = playlist.isSameList(audioService
						.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isCurrentTrackList && currentTrackIndex != -1) {
					visible = true;
				}
			}
			gotoCurrentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the group id passed in checkStoragePermissionAndSet. A grant runs the
	 * action for pendingTrackIndex; a refusal does nothing. Both pending values are cleared in
	 * every case afterward.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_MENU_GROUP_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENU_GROUP_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists, looks at the manager's stored status: EXPANDED triggers a fresh
	 * expansion, SAVED reloads the file when under a day old; other statuses keep the current
	 * list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader2.onActivityRestart();
			PlaylistStatus status = Podcast37094_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change, not a final exit, is under way.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the info dialog state and menu flags; the scroll offset is read from the live view
	 * only while the dialog shows, otherwise the last captured value stands.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
				progressPending);
		outState.putBoolean(KEY_REFRESH_ACTION_PENDING, refreshActionPending);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a bind is already bound or pending,
	 * starts and binds the cache service likewise, or reapplies the cache files when already
	 * bound. Each of the four receivers is created and registered with LocalBroadcastManager only
	 * while its field is null, so a second onStart does not register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter;
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (audioBound == false && audioBindRequested == false) {
			audioBindRequested = true;
			Intent startIntent = new Intent(
					"net.example.quranmp3.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("net.example.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (cacheServiceBound == false && cacheStartRequested == false) {
			cacheStartRequested = true;
			Intent startIntent = new Intent(
					"net.example.quranmp3.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			// The service was also started, so it keeps running past the unbind; BIND_IMPORTANT
			// asks that it share this client's priority.
			bindService(startIntent, cacheConnection, BIND_AUTO_CREATE
					| BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast37094_cache.dat");
		}
		if (cacheReceiver == null) {
			filter = new IntentFilter(
					"net.example.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.example.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.example.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.example.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("net.example.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("net.example.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.example.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
					"net.example.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("net.example.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.example.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("net.example.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("net.example.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter(
					"net.example.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.example.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter(
					"net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the sync task,
	 * unbinds both services, detaches the adapter's cache source and unregisters all four
	 * receivers. requestSave runs before cacheService is nulled so it gets the live instance.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast37094_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// A bind still waiting for its connection, or one whose service disconnected, is let go too.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		AudioCacheService.requestSave(this, cacheService);
		if (cacheServiceBound || cacheStartRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * -1 means no swatch color, so the previous color stays.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for RINGTONE_SET and ERROR from SetRingtoneService; takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.example.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.example.quranmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED install the manager's current list with repeat
	 * OFF and the current shuffle mode, sync it to the service, redraw and rebuild the menu;
	 * LOADED also saves, EXPANDED also hides the spinner. NOT_LOADED falls back to expanding from
	 * resources. ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the list is replaced, since the comparison must use the old
				// list; a service with no list counts as current.
				final boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameList(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				final Playlist reloadedPlaylist = Podcast37094_PlaylistManager
						.getCurrentPlaylist();
				if (reloadedPlaylist != null) {
					playlist = reloadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				requestPlaylistExpand();
			} else if ("net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean isCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameList(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
				final Playlist reloadedPlaylist = Podcast37094_PlaylistManager
						.getCurrentPlaylist();
				if (reloadedPlaylist != null) {
					playlist = reloadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("net.example.quranmp3.Podcast37094.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusExtra = intent
						.getStringExtra("net.example.quranmp3.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// A status name outside PlaylistStatus makes valueOf throw
					// IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts: status changes redraw rows, a deletion of a uri in this list
	 * toasts, a load of either cache file resyncs and redraws, and a non-empty error message
	 * toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.example.quranmp3.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				final RecyclerView.Adapter adapter = episodeList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.example.quranmp3.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "net.example.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				final String fromUriExtra = intent
						.getStringExtra("net.example.quranmp3.extra.FROM_URI");
				if (fromUriExtra != null
						&& fromUriExtra.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUriExtra);
					}
				}
			} else if ("net.example.quranmp3.AudioCache.broadcast.DELETED"
					.equals(action)) {
				final String fromUriExtra = intent
						.getStringExtra("net.example.quranmp3.extra.FROM_URI");
				if (fromUriExtra != null
						&& fromUriExtra.length() > 0) {
					if (playlist != null
							&& playlist.indexOfUri(fromUriExtra) != -1) {
						Toast.makeText(
								Podcast37094.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("net.example.quranmp3.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String cacheFilename = intent
						.getStringExtra("net.example.quranmp3.extra.FILENAME");
				// Only the two files selected in cacheConnection trigger a resync; other cache
				// files are ignored.
				if (cacheFilename != null
						&& (cacheFilename.equals("audio_cache.dat") || cacheFilename
								.equals("Podcast37094_cache.dat"))) {
					startCacheStatusSync();
					final RecyclerView.Adapter adapter = episodeList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("net.example.quranmp3.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
			} else if ("net.example.quranmp3.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("net.example.quranmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null
						&& errorMessage.length() > 0) {
					Toast.makeText(Podcast37094.this,
							errorMessage, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service plays this screen's list, so another
	 * list's events do not move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("net.example.quranmp3.broadcast.STATE_CHANGED"
					.equals(action)) {
				intent.getStringExtra("net.example.quranmp3.extra.STATE");
				intent.getIntExtra("net.example.quranmp3.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = episodeList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.example.quranmp3.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates apply only while the seek bar is attached; the elapsed text is
				// looked up lazily.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"net.example.quranmp3.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView
								.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if ("net.example.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("net.example.quranmp3.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("net.example.quranmp3.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("net.example.quranmp3.extra.ERROR_MESSAGE");
				// Errors replace the track title text and are kept for saving.
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}

	/* Brings the cache status of every playlist item in line with the files and the player. */
	final class CacheStatusSyncTask extends
			AsyncTask<Object, Integer, Object> {

		public CacheStatusSyncTask() {
		}

		/**
		 * With a player, each cached item is reconciled: a pinned entry whose file is missing, or
		 * whose storage is not ready, is unpinned; a DOWNLOADED entry is pinned when its file
		 * exists, else reset to NONE. Queued downloads resume when allowed, stale PLAYING or
		 * STREAMING marks on other tracks become STOPPED, and the current track gets STREAMING,
		 * PLAYING or PAUSED from the player. Without a player only the pin and download
		 * reconciliation runs.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// The main thread may replace or null these fields meanwhile, so the pass keeps its own.
			Playlist currentPlaylist = playlist;
			// Local copies, so a field nulled in onStop mid-pass does not fault the loop.
			AudioCacheService cacheService = Podcast37094.this.cacheService;
			AudioService audioService = Podcast37094.this.audioService;
			boolean refreshNeeded = false;
			if (currentPlaylist != null && cacheService != null) {
				boolean cachingAllowed = NetworkChecker.isStorageReady();
				boolean resumeQueuedDownloads = NetworkChecker
						.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentList = currentPlaylist
							.isSameList(audioService.getPlaylist());
					// For a list the player is not on, the empty item matches no row, so no track
					// counts as current.
					AudioItem currentItem = isCurrentList ? audioService
							.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// Checking isCancelled each step lets onStop's cancel end the pass early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String trackId = item.uri;
						boolean isCurrentTrack = item.isSameItem(currentItem);
						if (cacheService.isCached(trackId)) {
							CacheItem cacheItem = cacheService
									.getCacheItem(trackId);
							if (cacheItem.pinned) {
								if (!(cachingAllowed && cachedFileExists(cacheItem.fileName))) {
									cacheService.setPinned(trackId, false);
									refreshNeeded = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (cachingAllowed
										&& cachedFileExists(cacheItem.fileName)) {
									cacheService.setPinned(trackId, true);
								} else {
									cacheService.setStatus(trackId,
											CacheItem.CacheStatus.NONE);
								}
								refreshNeeded = true;
							}
							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							if (resumeQueuedDownloads
									&& cacheStatus == CacheItem.CacheStatus.QUEUED) {
								if (item.isDownloadable() && !item.trackType.isLiveStream()) {
									cacheService.download(item.uri, false);
								}
							} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
									|| cacheStatus == CacheItem.CacheStatus.STREAMING)
									&& (!isCurrentList || !isCurrentTrack)) {
								cacheService.setStatus(trackId,
										CacheItem.CacheStatus.STOPPED);
								refreshNeeded = true;
							}
						}
						if (isCurrentList && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(trackId,
											CacheItem.CacheStatus.STREAMING);
								} else {
									cacheService.setStatus(trackId,
											CacheItem.CacheStatus.PLAYING);
								}
							} else {
								// A track that is neither playing nor paused keeps its status and
								// does not force a redraw.
								if (!audioService.isPaused()) {
									continue;
								}
								cacheService.setStatus(trackId,
										CacheItem.CacheStatus.PAUSED);
							}
							refreshNeeded = true;
						}
					}
				} else {
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String trackId = item.uri;
						if (cacheService.isCached(trackId)) {
							CacheItem cacheItem = cacheService
									.getCacheItem(trackId);
							if (cacheItem.pinned) {
								if (cachingAllowed
										&& cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								cacheService.setPinned(trackId, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (cachingAllowed
										&& cachedFileExists(cacheItem.fileName)) {
									cacheService.setPinned(trackId, true);
								} else {
									cacheService.setStatus(trackId,
											CacheItem.CacheStatus.NONE);
								}
							}
							refreshNeeded = true;
						}
					}
				}
			}
			return refreshNeeded;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws once, only when the pass changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean refreshNeeded = (Boolean) result;
			if (!isCancelled() && refreshNeeded
					&& episodeList != null) {
				RecyclerView.Adapter adapter = episodeList
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
