/*
 * Formats play positions and byte counts for the player and download texts. Sizes use the
 * platform's localized file-size formatter, and times use Locale.US so the digits are always
 * ASCII.
 */
package net.obdevia.quranmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** A time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time is 0:00. */
	public static String formatTime(int millis) {
		// Example: 3723456 ms gives 3723 s, which is 1 h, 2 min and 3 s, so "1:02:03"; 59999 ms
		// truncates to "0:59".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** format takes the done and total sizes as two strings, e.g. "Downloading %1$s of %2$s". */
	public static String formatDownloadProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done),
				Formatter.formatFileSize(context, total));
	}

	/** format takes the done size as one string. */
	public static String formatDownloadedBytes(Context context, long done, String format) {
		return String.format(format, Formatter.formatFileSize(context, done));
	}

	/** A byte count as a progress-bar value in KiB, so that large files fit in an int. */
	public static int toProgressValue(long bytes) {
		// Truncates, so 1023 bytes give 0; an int of KiB covers sizes up to about 2 TiB.
		return (int) (bytes / 1024);
	}
}
