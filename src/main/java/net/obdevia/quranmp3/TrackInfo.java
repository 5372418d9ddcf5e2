/*
 * Plain mutable holder that StreamInfoTask.readTags fills, one field per tag.
 */
package net.obdevia.quranmp3;

/**
 * The tags read from an audio file for the track-info dialog; a missing tag is null.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
