/*
 * Plain data of one track. It is carried between components as a Parcelable. Its trackType decides
 * how the player opens uri: as an asset, a path, a cached download or a stream. Equality for
 * playback is by uri and title through isSameItem.
 */
package net.obdevia.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri is a file name in the playlist's asset folder (ASSET), a path
 * (LOCAL_FILE) or a URL (the others); it is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

	/** The kind of track; a track-types array names one of these per track. */
	public enum TrackType {
		ASSET,
		LOCAL_FILE,
		REMOTE_FILE,
		LIVE_STREAM,
		FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * uri is also what AudioService looks up in the download cache and what isSameItem compares.
	 */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String author;
	public String subtitle;
	/** The publication date as the feed wrote it (DateParser reads it). */
	public String pubDate;
	/** 0 = unknown */
	public int durationSeconds;
	/**
	 * The no-argument constructor, and therefore empty() and the parcel reader before it sets the
	 * field, start as REMOTE_FILE.
	 */
	public TrackType trackType = TrackType.REMOTE_FILE;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** An item that matches no track. */
	public static AudioItem empty() {
		// Its uri is null, so isSameItem is false against any item, another empty item included.
		return new AudioItem();
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		// A null a gives false, and a null b gives false through the instance method.
		return a != null && a.isSameItem(b);
	}

	/** Same track: same uri (not null) and same title. */
	public boolean isSameItem(AudioItem other) {
		// Example: two items with uri "a.mp3" and null titles are the same, because
		// TextUtils.equals treats two nulls as equal. The same uri with different titles is not.
		return other != null && uri != null && uri.equals(other.uri)
				&& TextUtils.equals(title, other.title);
	}

	/** A track on the network (file, stream or feed), as opposed to an asset or a local file. */
	public boolean isDownloadable() {
		// A live stream is counted here too, so both isDownloadable and isStreamOnly are true for
		// it.
		return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM
				|| trackType == TrackType.FEED;
	}

	public boolean isLocal() {
		return trackType == TrackType.LOCAL_FILE;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A live stream can only be streamed, never downloaded. */
	public boolean isStreamOnly() {
		return trackType.isLiveStream();
	}

	/** Only a URL means something to whoever the text is shared with. */
	public boolean hasShareableUri() {
		return isDownloadable() && uri != null && uri.length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel's read order exactly; a new field has to go
		// in at the same place in both.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(author);
		dest.writeString(subtitle);
		dest.writeString(pubDate);
		dest.writeInt(durationSeconds);
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.author = in.readString();
			item.subtitle = in.readString();
			item.pubDate = in.readString();
			item.durationSeconds = in.readInt();
			// valueOf throws for a name that is not one of the enum's constants.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
