/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each job records its progress through
 * setStatus, which keeps the value in a volatile field and commits it to private
 * SharedPreferences. That lets the static isLoading, isExpanding and isSaving checks read it from
 * any ContextWrapper. Results go out as LocalBroadcastManager broadcasts, and a successful load or
 * expand replaces the static currentPlaylist. CANCEL is caught in onStartCommand on the main
 * thread, so it can reach a job already in progress.
 */
package net.obdevia.quranmp3;

import static net.obdevia.quranmp3.PlaylistStatus.*;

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

public class Audioplayer_1599295293_6099674e39_PlaylistManager extends IntentService
{
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS, and onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Reader for a load or writer for a save; each job replaces it, and onStartCommand and
     * onDestroy mark it CANCELLED from the main thread while a job runs on the worker thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the current expand job, kept in a field so a cancel or onDestroy can stop it
     * mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; both LOAD and EXPAND check it.
     */
    private volatile boolean cancelled;

    /**
     * Shared by all instances and callers; replaced after each successful load or expand and read
     * by EXPAND and SAVE, so those jobs need a prior load or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX				= "net.example.quranmp3.Audioplayer_1599295293_6099674e39.PlaylistManager.";
    private static final String EXTRA_PREFIX				= "net.example.quranmp3.PlaylistManager.extra.";
    private static final String PREFS_NAME					= "net.example.quranmp3.Audioplayer_1599295293_6099674e39.PlaylistManager";
    private static final String PREF_STATUS					= "STATUS";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS		= DateUtils.DAY_IN_MILLIS;

    static final String ACTION_LOAD							= ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND						= ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR				= ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME				= EXTRA_PREFIX + "FILENAME";
    /**
     * Zero or negative turns the expiry check off; when the extra is absent LOAD uses
     * DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS				= EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * EXPAND saves only when this is true and EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand job may end by
     * saving its result.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1599295293_6099674e39_PlaylistManager.readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1599295293_6099674e39_PlaylistManager.readStatus(context);
        return status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1599295293_6099674e39_PlaylistManager.readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Sets max age 0, so a load started with this intent skips the expiry check and accepts a file
     * of any age.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(Audioplayer_1599295293_6099674e39_PlaylistManager.ACTION_LOAD, null, context,
                                                                            Audioplayer_1599295293_6099674e39_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status name sent is whatever setStatus stored last, so every caller sets the error
     * status before calling this.
     */
    private void broadcastError(String fileName, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on cancellation, failure, expiry, a missing file or an I/O error. All but a
     * cancellation set a status here (a failure is ERROR_LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Time is taken before the read, so age is measured from when reading began, not
                // from when it finished.
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
                // A cancelled read returns null without touching status, leaving LOADING for
                // onHandleIntent to turn into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed())
                {
                    if (!loader.isCancelled())
                        setStatus(ERROR_LOADING);
                    return null;
                }
                // With maxAge one day (86,400,000 ms) and a file saved 25 hours earlier, age is
                // 90,000,000 and the result is STALE; a saved time later than now gives a negative
                // age and is STALE too, while maxAge 0 skips both tests.
                long age = now - loader.savedTimeMillis;
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                {// too old, we expire it
                    setStatus(STALE);
                    return null;
                }
                Playlist playlist = loader.createPlaylist(this);
                setStatus(FRESH);
                // AudioService is told here, before onHandleIntent replaces currentPlaylist and
                // broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, distinct from ERROR_LOADING, and no stack
                // trace.
                setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Nothing is written for a null playlist or a null or empty name; the error broadcast
        // carries the file name only when it is non-null.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL arriving now marks this writer cancelled, whereas
        // onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.write(this, fileName);
                setStatus(SAVED);
                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Reads the persisted value, not the field, so it works without a service instance; it gives
     * UNKNOWN when nothing has been stored, and Enum.valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, UNKNOWN.name()));
        return status;
    }

    /**
     * commit writes synchronously, so the value is stored before the job moves on and a static
     * check from another component sees it.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created once per service instance; every broadcast sent through it stays inside the
        // app's own process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not marked cancelled when the service is destroyed; only a running
        // or pending loader or expander is stopped.
        if (status != SAVING)
            if (loader != null)
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        super.onDestroy();
    }

    public Audioplayer_1599295293_6099674e39_PlaylistManager()
    {
        super("Audioplayer_1599295293_6099674e39_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the name is validated, so isLoading reports true from
                // the start of the job; a missing or empty name then turns it into ERROR_LOADING.
                setStatus(LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Checked after the load returns, so a cancel that arrives during the read wins
                // over whatever loadPlaylist returned.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS tells receivers why the load failed: NOT_FOUND, STALE or
                    // ERROR_LOADING, as set by loadPlaylist.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(EXPANDING);
                String playlistID = null;
                Playlist playlist = null;
                // This local variable shadows the static field.
                Playlist currentPlaylist = Audioplayer_1599295293_6099674e39_PlaylistManager.getCurrentPlaylist();
                // Nothing is built without a current playlist; that case ends in ERROR_EXPANDING
                // with neither a file name nor an id.
                if (currentPlaylist != null)
                {
                    playlistID = currentPlaylist.id;
                    // Absent IDs default to 0, which is not a valid resource ID, so all four must
                    // be supplied for getStringArray to succeed.
                    int filesResourceID = intent.getIntExtra(Audioplayer_1599295293_6099674e39_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResourceID = intent.getIntExtra(Audioplayer_1599295293_6099674e39_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceID = intent.getIntExtra(Audioplayer_1599295293_6099674e39_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceID = intent.getIntExtra(Audioplayer_1599295293_6099674e39_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(Audioplayer_1599295293_6099674e39_PlaylistManager.EXTRA_FILENAME);
                    // A null file name passes this test; if the boolean extra is true,
                    // savePlaylist then rejects the name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The rebuilt playlist keeps the current id, name and descriptive
                            // fields and takes its tracks from the four arrays.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResourceID);
                                String[] titles = resources.getStringArray(titlesResourceID);
                                String[] descriptions = resources.getStringArray(descriptionsResourceID);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceID);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence over a playlist that was built
                    // anyway.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null)
                    {
                        setStatus(EXPANDED);
                        // AudioService receives the expanded playlist. The static field is
                        // replaced just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1599295293_6099674e39_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving comes after the expanded broadcast, so status moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    }
                    else if (status != CANCELLED_EXPANDING)
                    {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever getCurrentPlaylist holds; with no current playlist this ends in
                // ERROR_SAVING.
                setStatus(SAVING);
                Playlist playlist = Audioplayer_1599295293_6099674e39_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {// handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {// intercept before queuing jobs so that we can cancel asap even if currently expanding or loading
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread before super queues the intent, while
                // onHandleIntent works through jobs on the worker thread; writing the volatile
                // fields here lets a job in progress see the cancel.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancel for a running or pending
                // loader or expander unless a save is in progress.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
