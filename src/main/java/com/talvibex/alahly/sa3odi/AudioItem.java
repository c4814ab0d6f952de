package com.talvibex.alahly.sa3odi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset (relative to the playlist's folder), a local file, a remote
 * file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds named by the Audio70199_track_types array.
	 */
	public enum TrackType {
		/**
		 * Parcelled by name, so the names must stay the same on the writing and reading side.
		 */
		ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM;

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Has no address, so it is not cacheable and has no web URL.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE_FILE);

	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	boolean hasWebUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Only a track fetched over the web can be kept in the offline cache.
	 */
	boolean isCacheable() {
		return hasWebUrl();
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		// Two items with null addresses and the same type are the same; a null item never is.
		return a != null && b != null && ObjectUtils.equal(a.uri, b.uri) && a.type == b.type;
	}

	/**
	 * Trims the address and decodes its escapes, so two spellings of one address compare equal.
	 */
	static String normalizeUri(String uri) {
		// Null gives "". For example, " a%20b " becomes "a b".
		return uri == null ? "" : Uri.decode(uri.trim());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Artist, album and year are left out of equality.
		return isSame(this, other) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description);
	}

	@Override
	public int hashCode() {
		// Hashes only the address. Equal items share an address, so this agrees with equals.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The type must be set, since name() on null throws. The write order here must match the
		// read order in CREATOR.
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is read last, after artist, album and year, to follow the write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
