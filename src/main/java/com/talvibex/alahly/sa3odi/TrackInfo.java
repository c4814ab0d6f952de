package com.talvibex.alahly.sa3odi;

/**
 * A file's tags; a field is null when the file has no such tag.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * Values are kept as given, null included.
	 */
	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
