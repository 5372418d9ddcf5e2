/*
 * Answers yes/no questions about the active network, Wi-Fi and the external storage state.
 * isDownloadAllowed combines the network check with the writable-storage check. Every network
 * check returns false when the connectivity service cannot be reached.
 */
package net.obdevia.quranmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks the screens and the cache make before they download or keep a file.
 * The callers pass no Context, so the application is taken from the running process.
 */
public final class NetworkChecker {

	private NetworkChecker() {
	}

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = getConnectivityManager();
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	private static ConnectivityManager getConnectivityManager() {
		try {
			// Finds the current application through reflection. A reflective failure, or no
			// application yet, gives null, which the callers read as no network.
			Context context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** A network can be used (it may still be connecting). */
	public static boolean isAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		// A network that is available but not yet connected still counts here; isConnected is the
		// stricter test.
		return info != null && info.isAvailable();
	}

	/** A network is connected. */
	public static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		ConnectivityManager manager = getConnectivityManager();
		// Asks about the Wi-Fi network itself, so the result is true when Wi-Fi is connected even
		// if another network is the active one.
		NetworkInfo info = manager != null ? manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		return info != null && info.isConnected();
	}

	/** The external storage, where the cache folder is, can be written. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The external storage can at least be read, so cached files can be played. */
	public static boolean isStorageReady() {
		String state = Environment.getExternalStorageState();
		// Read-only media counts as ready, but not as available.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** A queued download may run: a network is connected and the storage can be written. */
	public static boolean isDownloadAllowed() {
		// Uses isConnected, not isAvailable, so a network that is still connecting holds queued
		// downloads back.
		return isConnected() && isStorageAvailable();
	}
}
