/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. Requests arrive as intents whose LOAD, EXPAND, SAVE or
 * CANCEL actions share one prefix. onHandleIntent handles them one at a time, while CANCEL is
 * caught in onStartCommand on the main thread so it can flag work already running. Progress is a
 * PlaylistStatus kept in a volatile field and mirrored to shared preferences, so static helpers
 * can query it without a service instance. The playlist last loaded or expanded lives in a static
 * field shared with callers, and AudioService is told after each successful load and expansion.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread. To use it, add the proper
 * entry to the application manifest and start the service using an
 * {@link Intent} with suitable extras.
 */
public class Audio523647_PlaylistManager extends IntentService {
	/**
	 * Loader for the current load or save, replaced by each. It is volatile because the worker
	 * thread writes it and onStartCommand and onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Builder for the current expansion, cancelled from the main thread the same way.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static so it outlives each service instance; callers read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Last status set; error broadcasts and PLAYLIST_NOT_LOADED report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand; nothing in this class clears it, so later LOAD and EXPAND
	 * requests on the same instance also end as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Obtained in onCreate; every broadcast here needs onCreate to have run first.
	 */
	private LocalBroadcastManager broadcastManager;

	// actions
	private static final String LOCAL_ACTION_PREFIX = getActionPrefix();
	private static final String LOAD = LOCAL_ACTION_PREFIX + "action.LOAD";
	private static final String SAVE = LOCAL_ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL = LOCAL_ACTION_PREFIX + "action.CANCEL";
	private static final String EXPAND = LOCAL_ACTION_PREFIX + "action.EXPAND";
	// extras
	private static final String EXTRA_PREFIX = "net.example.quranmp3.PlaylistManager.";
	private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	
	// broadcasts
	private static final String PLAYLIST_LOADED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = LOCAL_ACTION_PREFIX + "broadcast.ERROR";	
	
	public Audio523647_PlaylistManager() {
		super("Audio523647_PlaylistManager");
	}
	
	/**
	 * A MAX_AGE of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
	 * any age; without the extra, onHandleIntent defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				LOAD, null, context, Audio523647_PlaylistManager.class
		);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return "net.example.quranmp3.Audio523647.PlaylistManager.";
	}
	
	/**
	 * Returns a playlist only when the read succeeded and the file is fresh enough. Otherwise it
	 * returns null and the status says why (NOT_FOUND, ERROR_LOADING or STALE), except that a
	 * cancelled read leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		
		if (this.playlistStore != null) {
			try {
				// The clock is read before the file, so age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();
				
				this.playlistStore.read(this, filename);
				if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
					// cancelled or failed: nothing to return; a failed read is a loading error
					if (!this.playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - this.playlistStore.savedTimeMillis;
					
					// A maxAge of zero or less skips the check, and a saved time in the future
					// (negative age) counts as stale. E.g. with one day (86,400,000 ms) and a file
					// saved 25 hours ago, age is 90,000,000, so the status is STALE and the result
					// null.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only on this path is the playlist built and AudioService told, before
						// the caller broadcasts.
						p = this.playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
				
			} catch (FileNotFoundException e) {		
				// Caught before its superclass IOException, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Reads the file that putStatus writes, so it works from any ContextWrapper without the
	 * service; it gives UNKNOWN when nothing was stored, and Enum.valueOf throws
	 * IllegalArgumentException for a stored string that names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(Audio523647_PlaylistManager.LOCAL_ACTION_PREFIX.substring(0, Audio523647_PlaylistManager.LOCAL_ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
		
		return result;
	}
	
	/**
	 * Send broadcast
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Sent through LocalBroadcastManager, so only receivers inside this app get it.
		Intent local = new Intent();
		local.setAction(PLAYLIST_SAVED);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(local);
	}
	
	/**
	 * Reports the current status name, so callers set the status first; filename and playlist id
	 * are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent local = new Intent();
		local.setAction(PLAYLIST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(STATUS, status.name());
		if (filename != null) {
			local.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			local.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(local);
	}
	
	/**
	 * commit writes synchronously, so a readStatus right after it sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(LOCAL_ACTION_PREFIX.substring(0, LOCAL_ACTION_PREFIX.length() - 1), Audio523647_PlaylistManager.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all end in
	 * ERROR_SAVING and an error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These checks read the stored status, not the field, so they reflect the last status any
	 * instance saved.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is in progress, so a write runs to its
		// end; the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true during the read.
				setStatus(PlaylistStatus.LOADING);
			
				String filename = intent.getStringExtra(FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(MAX_AGE, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist p = loadPlaylist(filename, maxAge);
				
				// Cancellation can come from the flag set in onStartCommand, the loader's state,
				// or an expander left cancelled by an earlier EXPAND.
				if (cancelRequested 
						|| (playlistStore != null && playlistStore.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
				} else if (p != null) {
					if (p != null) {
						//	only broadcast if the load was successful
						
						Intent local = new Intent();
						local.setAction(PLAYLIST_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can fetch it through
						// getLoadedPlaylist.
						Audio523647_PlaylistManager.setLoadedPlaylist(p);
						local.putExtra(FILENAME, filename);
						local.putExtra(PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(local);
					}
				} else {
					//	broadcast if the load was unsuccessful
					
					Intent local = new Intent();
					local.setAction(PLAYLIST_NOT_LOADED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					local.putExtra(STATUS, status.name());
					local.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(local);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist kept from an earlier LOAD or EXPAND; without one
				// it fails with ERROR_EXPANDING and an error broadcast with no id.
				Playlist p = Audio523647_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					String playlistId = p.id;
					Resources r = null;
					Playlist p2 = null;
					// Each id goes to getStringArray, which throws Resources.NotFoundException for
					// an id that does not exist, so the sender must supply all four.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; savePlaylist then turns it away with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						r = getResources();
						if (r != null) {
							// The builder starts from the source playlist's id and name, and the
							// location fields copied below carry over into the expanded playlist.
							this.playlistExpander = new Playlist.PlaylistBuilder(p.id, p.name);
							if (this.playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								Playlist.PlaylistBuilder builder = this.playlistExpander;
								builder.url = p.url;
								builder.filename = p.filename;
								builder.server = p.server;
								builder.hostPath = p.hostPath;
								p2 = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder's cancelled state is checked first, since onStartCommand may
					// cancel it during the build.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p2 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService hears of the new playlist before the broadcast and before
						// any save.
						AudioService.onPlaylistExpanded(p2);
						
						if (p2 != null) {
  						//	only broadcast if the playlist was successfully changed
  						
  						Intent local = new Intent();
  						local.setAction(PLAYLIST_EXPANDED);
  						local.addCategory(Intent.CATEGORY_DEFAULT);
  						Audio523647_PlaylistManager.setLoadedPlaylist(p2);
  						local.putExtra(PLAYLIST_ID, p2.id);
  						broadcastManager.sendBroadcast(local);
  					}
						// After a save the final status is SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding) {
  						//	NB Audio523647_PlaylistManager.setStatus is called in here...
  						savePlaylist(p2, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// Reached when no expanded playlist came back and no cancellation was
						// recorded.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				// Saves the stored loaded playlist, which may be null; savePlaylist sets SAVING
				// again.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist p = Audio523647_PlaylistManager.getLoadedPlaylist();
				String filename = intent.getStringExtra(FILENAME);
				savePlaylist(p, filename);
			} else if (CANCEL.equals(action)) {
				//	cancel request is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while
		// onHandleIntent is still busy with earlier work; the flags set here are what loadPlaylist
		// and the EXPAND branch check.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels the loader and expander
				// again.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
