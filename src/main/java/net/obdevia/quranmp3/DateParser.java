/*
 * Tries a fixed list of date patterns in turn and returns the first one that reads the whole
 * trimmed text.
 */
package net.obdevia.quranmp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds carry: RFC 822 (RSS pubDate, with or without the day name or seconds,
 * zone as a name or an offset) and ISO 8601 (Atom, dc:date).
 */
public final class DateParser {

	private static final String[] FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss zzz",
			"EEE, d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm zzz",
			"d MMM yyyy HH:mm:ss zzz",
			"d MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd"
	};

	private DateParser() {
	}

	/** The date, or null when the text matches none of the formats. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String format : FORMATS) {
			// Builds a new, strict formatter for each pattern; Locale.US lets English day and
			// month names parse whatever the device language is.
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(trimmed, position);
			// The parse must end at the end of the text, so "yyyy-MM-dd" cannot accept a full ISO
			// timestamp by reading only its date part.
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
