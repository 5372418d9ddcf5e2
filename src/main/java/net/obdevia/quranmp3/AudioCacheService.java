/*
 * Manages a cache of downloaded audio files keyed by URL. It keeps one active AudioCacheMap tied
 * to a named cache file, and it hands the slow work to other services through intents: loading,
 * saving, downloading and recording downloads for other files. Each of those services reports back
 * through local broadcasts, which the receivers registered in onCreate turn into map updates and
 * the service's own broadcasts. Every status change stamps lastChangeTime and every confirmed save
 * stamps lastSaveTime, so saveIfChanged writes only when the first is newer. startDownload raises
 * a foreground download counter, and each finished, cancelled or failed download lowers it, saving
 * and leaving foreground state once it reaches zero.
 */
package net.obdevia.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action intents in onStartCommand, and as a bound
 * service whose binder wraps this instance so clients can call its public methods directly. The
 * static registry and helpers let other components reach cache maps without holding an instance.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

    /**
     * Every AudioCacheMap this class creates gets this value as its first constructor argument, so
     * all of them start with the same size setting of 1024.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call raises activeDownloads by one but reuses the same notification id, so repeated
     * downloads replace the single foreground notification instead of stacking new ones. The
     * receivers below lower the counter and drop foreground state only when it reaches zero.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save runs directly. Without one, the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED but no file name, so onStartCommand falls back to currentFile
     * and saves only if changes are pending. A freshly created instance has recorded no changes,
     * so in that case nothing is written.
     */
    static void requestSave(Context context, AudioCacheService cacheService) {
        if (cacheService != null) {
            cacheService.saveIfChanged();
        } else {
            Intent cacheSaveIntent = new Intent("net.example.quranmp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            cacheSaveIntent.putExtra("net.example.quranmp3.extra.ONLY_IF_CHANGED", true);
            context.startService(cacheSaveIntent);
        }
    }

    /**
     * The cache file the active map belongs to. An empty value means no file is selected yet,
     * which selectFile handles separately, and startSaver and loadFile ignore empty names.
     */
    private String currentFile = "";
    /**
     * Read when a save ends, in every outcome, to start a queued load. loadFile clears it once a
     * load for that same name starts.
     */
    private String pendingFile = "";
    /**
     * Compared with lastSaveTime by hasPendingChanges. For example, a change at 2000 after a save
     * at 1500 counts as pending, while a change at 1000 does not.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save of savingFile. A cancelled or failed save leaves it
     * unchanged, so the changes stay pending and the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * The four receiver fields are null until onCreate registers them and are null again after
     * onDestroy unregisters them. The null checks make sure each one is registered only once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file the saver is writing. startSaver drops a second request for the same name
     * until a saver broadcast for it arrives, and the saver receiver ignores results for any other
     * name.
     */
    private String savingFile;
    /**
     * Name of the file a normal load is reading. It deduplicates loadFile calls and filters loader
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts. Merge loads never set it.
     */
    private String loadingFile;
    /**
     * URLs handed to the downloader or reported as downloading. It is created lazily in addPending
     * and set back to null, rather than left empty, whenever the last URL is removed, so isPending
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Created once and reused, so each progress update changes the same builder and posts under
     * the same id as the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-null, it receives each status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheStatusSource.StatusListener statusListener;
    /**
     * Lowered in the receivers and clamped at zero, so extra end-of-download broadcasts never
     * drive it negative.
     */
    private int activeDownloads;
    /**
     * Set in onCreate. Every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    // Cache maps shared by file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns the result of a map's deletion into a DELETED broadcast, or into an ERROR broadcast
     * carrying the formatted could-not-delete message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. A new instance starts with a fresh map, onCreate attaches the status
     * listener, and onDestroy detaches both callbacks and sets it to null, which is why the public
     * accessors check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);

    /**
     * Attached to whichever map is active. Any status change makes hasPendingChanges true and
     * sends STATUS_CHANGE with the status as its enum name, for example READY, together with the
     * URL key.
     */
    private CacheStatusSource.StatusListener statusCallback = new CacheStatusSource.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Stamping before the broadcast goes out means a listener that asks for a save from
            // inside its callback already sees this change as pending.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("net.example.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.example.quranmp3.extra.STATUS", status.name());
            intent.putExtra("net.example.quranmp3.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A null map removes the entry for that name, and null or empty names are ignored. Maps are
     * stored by reference, so a later change to a registered map is visible to every reader of the
     * registry.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Stores the flag in the private preferences file named after this class, under "notfound_"
     * plus the file name. apply writes it asynchronously. isNotFound reads the same key, and
     * mergeFile then stops asking the loader for that file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Returns without doing anything for a null map, an empty name, or a name already being saved.
     * The saver only ever hears the result through AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null
            || filename.equals(savingFile)) {
            return;
        }
        Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is put into the shared registry under
        // that name before the saver starts.
        putCache(filename, cache);
        cacheSaverIntent.putExtra("net.example.quranmp3.extra.FILENAME", filename);
        // Marked before the start call, so a repeated request for the same file made before the
        // saver answers is dropped by the check above.
        savingFile = filename;
        // ContextCompat uses startForegroundService on newer platforms, which lets the saver start
        // even while this app is in the background.
        ContextCompat.startForegroundService(this, cacheSaverIntent);
    }

    /**
     * Makes the map for filename active. If the registry has none, the current map (when merging)
     * or a fresh one becomes that file's placeholder, is registered under the name, and a disk
     * load starts. When the loader's LOADED later calls this again with merge set, a different map
     * now registered under the name receives the placeholder's entries through mergeFrom.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // With merge the entries gathered so far stay in the placeholder, so the load merges them.
            this.cache = merge && this.cache != null ? this.cache : new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            this.cache.statusListener = statusCallback;
            putCache(filename, this.cache);
            loadFile(filename);
        } else {
            // The callbacks are rebound because a map taken from the registry may carry callbacks
            // from an earlier instance, or none at all.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusCallback;
            if (merge && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        // Set last, after the active map is in place, because the receivers compare incoming file
        // names against it.
        currentFile = filename;
    }

    /**
     * Returns false for empty names or when the preferences cannot be opened, so such names are
     * always treated as loadable.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Returns null for null or empty names, before any map has been registered, and for names that
     * have no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * The path of the downloaded file of a URL, found in any registered cache map, or null when
     * none has it on disk. The player asks here before it streams a track.
     */
    public static String getDownloadedFile(String uri) {
        if (cacheMaps != null) {
            for (AudioCacheMap cache : cacheMaps.values()) {
                // The disk is checked because a map can still record a file that has since been
                // removed. The first match in the registry's iteration order wins, and that order
                // is not defined.
                if (cache.hasFile(uri) && new File(cache.getFilePath(uri)).exists()) {
                    return cache.getFilePath(uri);
                }
            }
        }
        return null;
    }

    /**
     * Saves only the active map and only under currentFile. Because startSaver ignores empty
     * names, nothing is written before a file has been selected.
     */
    private void saveIfChanged() {
        if (!hasPendingChanges()) {
            // No changes.
            return;
        }
        startSaver(currentFile, cache);
    }

    /**
     * Sent instead of a download when the requested URL already has a file on disk, so listeners
     * can use filePath right away.
     */
    private void broadcastAlreadyInCache(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FROM_URI", url);
        intent.putExtra("net.example.quranmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers and saves without checking for pending changes. selectFile calls this before
     * switching, so the file being left is always written.
     */
    private void saveCurrent() {
        putCache(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as a confirmed save
     * counts as already saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, instead of onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The order matters: the broadcast manager must exist before the listener and receivers
        // can fire, and the channel must exist before any notification built on "audio_cache" is
        // posted.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. This one has low importance, stays hidden on the
        // lock screen, and shows no badge, lights or vibration, which suits a long-running
        // download progress display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel chan = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // A new instance already has a map from the field initializer, so this mainly replaces the
        // shared EMPTY map with a fresh one that is safe to write to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.example.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.example.quranmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.example.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.example.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.example.quranmp3.FileDownloader.broadcast.ERROR");
            // Each filter lists the default category, and every category on an incoming intent
            // must appear in the filter, so broadcasts tagged with CATEGORY_DEFAULT still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.example.quranmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.example.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.example.quranmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any leftover save marker, so the first save of a file is not treated as a
                // duplicate.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.example.quranmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.example.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.example.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.example.quranmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.example.quranmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.example.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.example.quranmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The listeners are detached because the same map object can stay in the static registry
        // and be used after this instance is gone.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("net.example.quranmp3.AudioCache.action.START")) {
        } else if (action.equals("net.example.quranmp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
            // Falls back to the selected file when no name was given. If both are empty, the name
            // stays empty and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("net.example.quranmp3.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when a
            // status change is newer than the last confirmed save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }

        } else if (action.equals("net.example.quranmp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
            // Uses the same fallback to currentFile as SAVE_CACHE. loadFile then drops an empty
            // name, or a name whose load is already running.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);

        } else if (action.equals("net.example.quranmp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("net.example.quranmp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.example.quranmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.example.quranmp3.extra.AUTOPLAY", false);
            // The PendingIntent is forwarded unchanged to the downloader, whose completion
            // broadcast carries it back so the receivers can fire it.
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("net.example.quranmp3.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
            // The boolean result of deleteCache is not reported back to whoever sent the intent.
            deleteCache(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final int getProgress(String url) {
        // Returns -1 when no map is active, for example after onDestroy.
        return cache != null ? cache.getProgress(url) : -1;
    }

    /**
     * Like the other setters, this does nothing once the active map is gone. Any status it does
     * change reaches statusCallback and so marks the cache as changed.
     */
    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setProgressAndStatus(String url, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(url, progress, status);
        }
    }

    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setPinned(String url, boolean pinned) {
        if (cache != null) {
            cache.setPinned(url, pinned);
        }
    }

    /**
     * A shortcut that neither overwrites an existing file nor passes an autoplay intent.
     */
    public final boolean download(String url, boolean autoplay) {
        return startDownload(url, false, autoplay, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or a download has just
     * started. Returns false for a missing map, an empty URL, or no network. The pending check
     * comes first, so asking again for an active URL returns true without raising the counter or
     * starting a second download.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            // Already queued or downloading.
            return true;
        }

        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }
        // Only when not overwriting, and only if the file really exists. A map entry whose file
        // has vanished falls through and is downloaded again.
        if (!overwrite && cache.hasFile(url)) {
            String filePath = cache.getFilePath(url);
            if (new File(filePath).exists()) {
                cache.setStatus(url, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(url, filePath);
                return true;
            }
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // Setting QUEUED goes through statusCallback, so starting a download by itself marks the
        // cache as changed.
        cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
        // The result of mkdirs is ignored, and an existing directory is not an error.
        new File(cache.getCacheDirectory()).mkdirs();

        // The temporary path is stored on the entry, while the downloader is given the final path
        // in TO_PATH.
        String tempPath = cache.getTempPath(url);
        cache.setTempPath(url, tempPath);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("net.example.quranmp3.extra.FROM_URI", url);
        downloaderIntent.putExtra("net.example.quranmp3.extra.TO_PATH", cache.getFilePath(url));
        downloaderIntent.putExtra("net.example.quranmp3.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("net.example.quranmp3.extra.AUTOPLAY", autoplay);
        // The download is tagged with the cache file that was active when it started. If the user
        // switches files before it ends, the receiver sees isCurrent as false and hands the result
        // to the updater.
        downloaderIntent.putExtra("net.example.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloaderIntent.putExtra("net.example.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloaderIntent.putExtra("net.example.quranmp3.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptable = new ArrayList<>();
        // We do not accept html.
        unacceptable.add("text/html");
        downloaderIntent.putStringArrayListExtra("net.example.quranmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // Counted as an active download only once one is really started.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        // The URL is added to the pending set after the start, and the receivers use that set to
        // decide whether an end-of-download broadcast should lower activeDownloads.
        startService(downloaderIntent);
        addPending(url);
        return true;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        // An empty string stands for "no active map" here, rather than null.
        return "";
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        // Returns NONE when no map is active.
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.example.quranmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a file name, not a URL. The saver and loader receivers use it when a save or load of
     * a cache file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.example.quranmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Results are accepted only for the name in savingFile, so broadcasts about saves started
     * elsewhere are ignored. All three outcomes clear savingFile and start any queued load, but
     * only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.example.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) {
                    return;
                }
                // For example, with the last change at 1000 and this stamp at 1200,
                // hasPendingChanges turns false until the next status change.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(file);
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("net.example.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) {
                    return;
                }
                broadcastCancelled(file);
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("net.example.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
                if (file == null || !file.equals(savingFile)) {
                    return;
                }
                broadcastError();
                savingFile = "";
                if (pendingFile != null && pendingFile.length() > 0) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A merge load folds a stale cache file into the active one and
     * then removes that file. A normal load completes the switch that selectFile started for
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.example.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
                boolean mergeAndDeleteFile = intent.getBooleanExtra("net.example.quranmp3.extra.MERGE_AND_DELETE", false);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (mergeAndDeleteFile) {
                    boolean success = false;
                    // A merge load of the selected file itself is ignored, because merging would
                    // end up deleting the file that is in use.
                    if (filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap cache = getCache(filename);
                        if (cache != null) {
                            cache.deleteCallback = deleteCallback;
                            cache.statusListener = statusCallback;
                            // The entries gathered so far are merged into the loaded map, which
                            // then replaces the active map and is registered under currentFile, so
                            // it is saved under the selected name from now on.
                            if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                cache.mergeFrom(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = cache;
                            putCache(currentFile, AudioCacheService.this.cache);
                            // The old cache file lives in the app's private files directory.
                            // Deleting it, together with the not-found mark below, makes sure
                            // mergeFile never loads it again.
                            File file = getFileStreamPath(filename);
                            String cacheFilePath = file.getAbsolutePath();
                            if (file.exists()) {
                                // Fire and forget.
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                    }
                                }).execute(cacheFilePath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                // Dropping the old name from the registry leaves the merged map
                                // reachable only under currentFile.
                                cacheMaps.remove(filename);
                            }
                            success = true;
                        }
                    }
                    if (success) {
                        // The stamp makes the merged map count as changed, so the next
                        // saveIfChanged writes it under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFile)) {
                    // Merging keeps any entries the placeholder gathered while the load was
                    // running.
                    switchCache(filename, true);
                    if (filename != null && filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            } else if ("net.example.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFile = "";
            } else if ("net.example.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
                boolean mergeAndDeleteFile = intent.getBooleanExtra("net.example.quranmp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDeleteFile) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("net.example.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
                boolean mergeAndDeleteFile = intent.getBooleanExtra("net.example.quranmp3.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped without marking the file, so a later mergeFile
                // call will try that file again.
                if (!mergeAndDeleteFile) {
                    if (filename == null || !filename.equals(loadingFile)) {
                        return;
                    }
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads that belong to a cache file other
     * than the active one. The URL arrives in KEY. Every outcome for a URL pending here removes it
     * from the set and lowers the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.example.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                String filePath = intent.getStringExtra("net.example.quranmp3.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("net.example.quranmp3.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is skipped without any error.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, filePath);
                    activeDownloads--;
                    // When the last active download ends, the cache is saved first, then
                    // foreground state is dropped and the download notification removed.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, filePath);
                }
            } else if ("net.example.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.example.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. isCurrent is true when the download was tagged with the
     * selected cache file. A broadcast for another file still updates the active map if that map
     * holds the URL. This receiver is registered only after the map exists and is unregistered
     * before the map is cleared, so cache is never null here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String name = intent.getStringExtra("net.example.quranmp3.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = name != null && name.equals(currentFile);

            if ("net.example.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // The DOWNLOADING, PROGRESS, CANCELLED and ERROR branches all ignore URLs that
                // belong neither to the selected file nor to the active map.
                if (!isCurrent && !cache.contains(uri)) {
                    return;
                }
                String filePath = intent.getStringExtra("net.example.quranmp3.extra.TO_PATH");
                cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                // This also tracks downloads started by other requests, so their end is counted.
                // Adding a URL that is already in the set changes nothing.
                addPending(uri);

                broadcastDownloading(uri, filePath);
            }
            if ("net.example.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isCurrent || cache.contains(uri)) {
                    String filePath = intent.getStringExtra("net.example.quranmp3.extra.TO_PATH");
                    // Each downloaded entry is pinned before its status changes, so the pin is in
                    // place before listeners hear about the change.
                    cache.setPinned(uri, true);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("net.example.quranmp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the URL leaves the pending set, because removing it first
                    // would make isPending false.
                    boolean wasActive = isCurrent || isPending(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, filePath);
                    if (wasActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrent) {
                    // The download belongs to another cache file; let the updater record it there.
                    String filePath = intent.getStringExtra("net.example.quranmp3.extra.TO_PATH");
                    // All three values must be non-empty. The updater gets every extra of the
                    // downloader broadcast, autoplay ones included, with the file name, key and
                    // path set explicitly on top.
                    if (name != null && !name.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                        Intent updaterIntent = new Intent("net.example.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("net.example.quranmp3.extra.AUDIO_CACHE_FILENAME", name);
                        updaterIntent.putExtra("net.example.quranmp3.extra.KEY", uri);
                        updaterIntent.putExtra("net.example.quranmp3.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("net.example.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !cache.contains(uri)) {
                    return;
                }
                long bytes = intent.getLongExtra("net.example.quranmp3.extra.PROGRESS_BYTES", 0);
                long length = intent.getLongExtra("net.example.quranmp3.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("net.example.quranmp3.extra.TO_PATH");
                String fileName = "";
                if (filePath != null) {
                    fileName = filePath;
                    // Shows only the last path segment, so "/dir/track.mp3" becomes "track.mp3".
                    // Backslashes are tried when no slash is found, and the whole path is shown
                    // when neither appears.
                    int pos = fileName.lastIndexOf('/');
                    if (pos < 0) {
                        pos = filePath.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        fileName = filePath.substring(pos + 1);
                    }
                }
                // Both long values are cast to int, so byte counts above 2147483647 do not fit.
                // Posting under the foreground notification's id updates that notification in
                // place.
                Notification notification = getNotificationBuilder().setContentText(fileName).
                        setProgress((int) length, (int) bytes, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("net.example.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !cache.contains(uri)) {
                    return;
                }
                // The status is set even for URLs that are not pending. The counter is lowered
                // only for pending downloads or downloads tagged with the selected file.
                cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                if (isCurrent || isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.example.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !cache.contains(uri)) {
                    return;
                }
                cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                String message = intent.getStringExtra("net.example.quranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // Here listeners find the downloader's text in the FILE extra, whereas
                    // broadcastErrorMessage puts its text in ERROR_MESSAGE and the URL in FILE.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("net.example.quranmp3.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("net.example.quranmp3.extra.FILE", message);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                if (isCurrent || isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Built once on the application context and the "audio_cache" channel. Ongoing, alert-once and
     * no timestamp keep frequent progress updates quiet. Text set by one call persists until it is
     * overwritten, which is why startDownload resets it to an empty string.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name, whichever file that map was loaded from.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Drops empty names and a repeat of the load already running. loadingFile is set before the
     * start, and the result arrives at AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }
        Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
        cacheLoaderIntent.putExtra("net.example.quranmp3.extra.FILENAME", filename);
        loadingFile = filename;
        startService(cacheLoaderIntent);
        if (filename != null && filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Skips the selected file and any file marked not found. The name must not be null. Merge
     * loads do not set loadingFile, so they are not deduplicated and can run alongside a normal
     * load.
     */
    public final void mergeFile(String filename) {
        if (filename.length() > 0
                && !isNotFound(this, filename)
                && !filename.equals(currentFile)) {
            Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
            cacheLoaderIntent.putExtra("net.example.quranmp3.extra.FILENAME", filename);
            cacheLoaderIntent.putExtra("net.example.quranmp3.extra.MERGE_AND_DELETE", true);
            startService(cacheLoaderIntent);
        }
    }

    /**
     * Ignores empty names, and ignores a file that is already selected. When nothing was selected
     * yet, the current entries become the new file's map. For example, switching from "a" to "b"
     * first saves "a", then gives "b" its registered map or a fresh one that starts loading. With
     * no active map, the switch happens without any save.
     */
    public final void selectFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                // No file selected yet, keep the current entries.
                switchCache(filename, true);
                return;
            }
            saveCurrent();
        }
        switchCache(filename, false);
    }

    /**
     * Safe to call with a null URL or before any download has been added.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * An ArraySet keeps the usually small set of active URLs compact.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING entries. The downloader reports the outcome through a
     * CANCELLED broadcast, and FileDownloaderReceiver then updates the status and the counter.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus status = cache.getStatus(uri);
        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }

        Intent intent = new Intent("net.example.quranmp3.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        intent.putExtra("net.example.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.example.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("net.example.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
    }

    /**
     * Returns true once a deletion has started or the entry has been reset, even though the file
     * deletion finishes later. Returns false when no map is active or the entry has no file. An
     * entry with an empty path returns true with nothing changed.
     */
    public final boolean deleteCache(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!cache.hasFile(uri)) {
            return false;
        }
        final String path = cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean deleted) {
                        // After a deletion the entry is unpinned and set back to READY, which
                        // marks the cache as changed through statusCallback.
                        if (deleted) {
                            cache.setPinned(uri, false);
                            cache.setStatus(uri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the entry is reset at once and no DELETED broadcast
                // is sent.
                cache.setPinned(uri, false);
                cache.setStatus(uri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    public final CacheItem getCacheItem(String uri) {
        // When no map is active, the result is the empty item rather than null.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean isCached(String uri) {
        return cache != null && cache.contains(uri);
    }

    public final boolean isDownloaded(String uri) {
        return cache != null && cache.hasFile(uri);
    }

    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends no message and an empty FILE extra, so listeners learn only that some load, save or
     * download failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.example.quranmp3.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that it has really begun, after the entry's status has been
     * set to DOWNLOADING.
     */
    final void broadcastDownloading(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.example.quranmp3.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }
}
