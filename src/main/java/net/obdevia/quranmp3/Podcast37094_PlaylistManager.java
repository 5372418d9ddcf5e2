/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time, for four
 * actions: load, expand, save and cancel. Each outcome is reported by local broadcast carrying the
 * filename, playlist id or status name. Loading reads a stored playlist through a
 * Playlist.PlaylistLoader and accepts it only if its saved time is within the allowed age.
 * Expanding builds a new playlist from four string-array resources on top of the current one, and
 * saving writes the current playlist to a file. The static current playlist is shared by these
 * actions and is replaced after a successful load or expansion. Each setStatus call stores the
 * status in the instance and commits it to private shared preferences, so readStatus and the
 * static is... helpers see the latest status. Cancel intents take effect in onStartCommand, before
 * they are queued, by marking the active loader or builder cancelled.
 */
package net.obdevia.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service to load/restore playlists and build playlists.
 */
public class Podcast37094_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts are built from ACTION_PREFIX, extras from EXTRA_PREFIX; callers and
	 * receivers must use these constants, since the two prefixes differ.
	 */
	private static final String ACTION_PREFIX = "net.example.quranmp3.Podcast37094.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.example.quranmp3.PlaylistManager.";
	/**
	 * Task to load a playlist.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Task to help build the playlist.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Task to save the playlist.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Task to cancel a saving (expanding or loading) task.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast that playlist is loaded, expanded, or saved successfully.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load yields no playlist without being cancelled (missing, stale or unreadable
	 * file), with EXTRA_STATUS naming which and EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries only EXTRA_PLAYLIST_ID; receivers get the expanded playlist itself through
	 * getCurrentPlaylist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent by savePlaylist after a successful write, with EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast that there was an error.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Long extra read by ACTION_LOAD: absent means one day, while 0 or a negative value accepts a
	 * stored playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The four *_RES_ID extras are string-array resource ids read by ACTION_EXPAND; each defaults
	 * to 0 when absent and goes straight to getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean for ACTION_EXPAND asking to write the expanded playlist to EXTRA_FILENAME; an empty
	 * filename turns it off.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Preference file holding the last status under SHARED_PREF_STATUS, shared by every instance
	 * of the service.
	 */
	private static final String SHARED_PREFS_NAME = "net.example.quranmp3.Podcast37094.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * Current playlist of this running service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader of the load or save in progress; volatile because onStartCommand and onDestroy mark
	 * it cancelled on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Builder of the expansion in progress; cancelled from the main thread like the loader.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a cancel intent and not reset anywhere in this class, so later load or expand intents
	 * handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status set by this instance; its name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Podcast37094_PlaylistManager() {
		super("Podcast37094_PlaylistManager");
	}

	/**
	 * Gets an intent to load a playlist file.
	 *
	 * @param context the context to use to create the intent.
	 * @param filename The filename of the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes the load accept the stored playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads playlist from storage.
	 * @param filename The name of the playlist file.
	 * @param maxAgeMillis the maximum cache age in milliseconds. 0 means never expires.
	 * @return the playlist that was restored, or null if stale or error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Null unless the read succeeded, was not cancelled and passed the age test; e.g. with a
		// one-day limit, a playlist saved 25 hours ago sets STALE and returns null, and so does
		// one whose save time is later than now (negative age).
		Playlist detailsRestored = null;
		// Stored in the field before reading so a cancel arriving during read can reach this
		// loader.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before the read, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				// A cancelled read sets no status here, a failed one ERROR_LOADING; null is returned.
				if (!playlistStore.isCancelled() && playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!playlistStore.isCancelled()) {
					long age = now - playlistStore.savedTimeMillis;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						detailsRestored = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(detailsRestored);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before IOException, its superclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return detailsRestored;
	}

	/**
	 * Reads most recent playlist status, from any instance of the service.
	 *
	 * @param context context needed to read the status.
	 * @return the PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing was stored; a stored string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			String statusString = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent = new Intent();

		resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Every broadcast here carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list
		// that category to match.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers set the status first; a null
	 * filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();

		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * commit writes synchronously on the calling thread, so a readStatus right afterwards sees the
	 * new value.
	 */
	private void putStatus(String statusKey, PlaylistStatus newStatus) {
		SharedPreferences prefs =
				getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sets current playlist.
	 * @param playlist the playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the specified file.
	 *
	 * @param playlist The playlist object.
	 * @param filename The filename of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see the write; onDestroy leaves it running while
			// the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					// An IOException leaves saved false, and the check below turns that into
					// ERROR_SAVING.
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Mirrors each change into shared preferences so the static helpers read the same value as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_PREF_STATUS, status);
	}

	/**
	 * Returns the playlist that is currently loaded or being loaded.
	 *
	 * @return the current playlist, the one that has been expanded as much
	 * as is currently available.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the committed status, not an instance field, so they reflect the last
	 * status any instance wrote.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts rely on this manager, which the service lifecycle creates here before any
		// onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish on destroy; a pending or running load is marked cancelled and
		// an active builder is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending()|| playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist details = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result: a cancel intent, a cancelled loader or a
					// cancelled builder gives CANCELLED_LOADING even when details were restored,
					// and currentPlaylist is then left unchanged.
					if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
							playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (details != null) {
						if (details != null) {
							Intent resultIntent = new Intent();

							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = details;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, details.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						// Reached when the file was missing, stale or unreadable; the status field
						// already says which.
						Intent resultIntent = new Intent();

						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or setCurrentPlaylist; with none
				// it ends in ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist details = null;
					String playlistId = playlist.id;
					// A missing extra stays 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here; savePlaylist rejects a null
					// filename itself.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies id, name and metadata from the current playlist,
							// and addTracks receives the arrays in files, titles, descriptions,
							// track-types order.
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(fileResId);
								String[] titles = resources.getStringArray(titleResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								playlistBuilder.author = playlist.author;
								playlistBuilder.imageUrl = playlist.imageUrl;
								playlistBuilder.description = playlist.description;
								playlistBuilder.link = playlist.link;
								details = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that lands during addTracks or build overrides any result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (details != null) {
							// Order on success: EXPANDED status, AudioService, currentPlaylist and
							// broadcast, then the optional save, so a save status follows the
							// expanded one.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(details);
							if (details != null) {
								Intent resultIntent = new Intent();

								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = details;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, details.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(details, filename);
							}
						} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and checks the playlist and filename itself.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here on the main thread because onHandleIntent would see it only
		// after the running task ends; the intent is still queued and does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
