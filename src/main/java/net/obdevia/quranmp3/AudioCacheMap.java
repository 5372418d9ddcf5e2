/*
 * Holds the audio download entries keyed by URL, kept in insertion order so that the oldest entry
 * comes first. Every read and write takes the map's own lock. obtain creates a missing entry and
 * calls makeRoom first to evict the oldest unpinned one when full. Status changes reach the
 * listener after the lock is released. toJson and fromJson give the form that AudioCacheSaver
 * writes and AudioCacheLoader reads back.
 */
package net.obdevia.quranmp3;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, one per URL (the key), and the folder their files are downloaded to. When a
 * new entry would pass the capacity, the oldest entry that is not pinned makes room and its file
 * is deleted. All methods may be called from any thread.
 */
public class AudioCacheMap {

	/** Told of each file the map deletes, and whether it went. */
	public interface DeleteCallback {
		void onDelete(String key, String path, boolean deleted);
	}

	/** Stands for "no map"; compared by identity. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both fields are volatile so they can be set from any thread without the lock. Each is read
	 * once into a local before use.
	 */
	volatile DeleteCallback deleteCallback;
	volatile CacheStatusSource.StatusListener statusListener;

	private final int capacity;
	/**
	 * Insertion order stands for age. obtain appends new keys at the end, mergeFrom moves merged
	 * keys to the end, and makeRoom evicts from the front.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	private final String cacheDirectory;

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
		// The app's own folder on the external storage, which needs no storage permission.
		cacheDirectory = new File(Environment.getExternalStorageDirectory(), "Android/data/net.obdevia.quranmp3/cache/audio").getPath();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The entry says its file was downloaded (on purpose or by status); the file itself is not looked at. */
	public synchronized boolean hasFile(String key) {
		CacheItem item = items.get(key);
		// A pinned entry counts as downloaded whatever its status.
		return item != null && (item.pinned || item.status == CacheItem.CacheStatus.DOWNLOADED);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key gives CacheItem.empty() rather than null, and the lookup never creates an
		// entry.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	/**
	 * The listener is called after the lock is released, so it can call back into this map. It is
	 * told only when the status really changes, so setting the same status twice notifies once.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			// obtain may create the entry and, with the map full, evict another one and delete its
			// file.
			CacheItem item = obtain(key);
			changed = item.status != status;
			item.status = status;
		}
		if (changed) {
			notifyStatus(key, status);
		}
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.progress : 0;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	/**
	 * Progress and status are set in two separate locked steps. A reader in between can see the
	 * new progress with the old status.
	 */
	public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		synchronized (this) {
			obtain(key).progress = progress;
		}
		setStatus(key, status);
	}

	public synchronized void setPinned(String key, boolean pinned) {
		// Pinning also creates a missing entry, which can evict an older unpinned one.
		obtain(key).pinned = pinned;
	}

	/** The path of the file of an entry; a key that is no entry is taken as a file name in the cache folder. */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// A key with no entry and no '/' is used as the file name as it stands: "a.mp3" gives
		// cacheDirectory/a.mp3. A URL key with no entry gets the hashed name from fileNameFor.
		String name = item != null ? item.fileName : key != null && key.indexOf('/') < 0 ? key : fileNameFor(key);
		return new File(cacheDirectory, name).getPath();
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : fileNameFor(key);
	}

	/** The stored temporary path, else the file path with ".tmp" (where FileDownloader writes). */
	public synchronized String getTempPath(String key) {
		CacheItem item = items.get(key);
		// An empty tempPath means none is stored. fromJson's optString also gives "" for a missing
		// value.
		return item != null && item.tempPath.length() > 0 ? item.tempPath : getFilePath(key) + ".tmp";
	}

	public synchronized void setTempPath(String key, String path) {
		// null is stored as "" so that getTempPath's length check works.
		obtain(key).tempPath = path != null ? path : "";
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}

	/** Takes in every entry of the other map; its entries replace ours for the same URL. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
				// Removing before putting moves a replaced key to the end. A LinkedHashMap put on
				// an existing key would keep its old place in the order.
				items.remove(entry.getKey());
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** The entries as a JSON object keyed by URL. */
	public synchronized String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject value = new JSONObject();
			value.put("status", item.status.name());
			value.put("pinned", item.pinned);
			value.put("progress", item.progress);
			value.put("fileName", item.fileName);
			value.put("tempPath", item.tempPath);
			json.put(entry.getKey(), value);
		}
		return json.toString();
	}

	/**
	 * The new map has no delete callback and no status listener, and its capacity comes from the
	 * caller. Entries are added without makeRoom, so a file with more entries than capacity is
	 * loaded whole. An unknown status name makes valueOf throw IllegalArgumentException. A value
	 * that is not an object throws JSONException.
	 */
	public static AudioCacheMap fromJson(String text, int capacity) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		JSONObject json = new JSONObject(text);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject value = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.status = CacheItem.CacheStatus.valueOf(value.optString("status", CacheItem.CacheStatus.NONE.name()));
			item.pinned = value.optBoolean("pinned");
			item.progress = value.optInt("progress");
			// A missing fileName gets the same name obtain would have given the key.
			item.fileName = value.optString("fileName", map.fileNameFor(key));
			item.tempPath = value.optString("tempPath");
			map.items.put(key, item);
		}
		return map;
	}

	/** The entry of the key, made (and room made for it) when missing. */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			makeRoom();
			item = new CacheItem();
			item.fileName = fileNameFor(key);
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Evicts at most one entry, and only once the size has reached capacity. Example: capacity 2
	 * with A pinned and B unpinned; obtaining C removes B and deletes its file. With every entry
	 * pinned nothing is removed and the new entry is added anyway. The callback only hears of
	 * files that existed.
	 */
	private void makeRoom() {
		if (items.size() < capacity) {
			return;
		}
		for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, CacheItem> entry = it.next();
			if (!entry.getValue().pinned) {
				it.remove();
				File file = new File(cacheDirectory, entry.getValue().fileName);
				DeleteCallback callback = deleteCallback;
				if (file.exists()) {
					boolean deleted = file.delete();
					if (callback != null) {
						callback.onDelete(entry.getKey(), file.getPath(), deleted);
					}
				}
				return;
			}
		}
	}

	/** A file name of the URL: its hash, so names of different URLs differ, and its last path segment. */
	private String fileNameFor(String key) {
		String name = key != null ? key : "";
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key != null ? key.hashCode() : 0) + "_" + name;
	}

	private void notifyStatus(String key, CacheItem.CacheStatus status) {
		// The listener is read once so a concurrent change cannot clear it between the check and
		// the call. This runs without the map's lock.
		CacheStatusSource.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}
}
