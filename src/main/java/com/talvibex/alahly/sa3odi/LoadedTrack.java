package com.talvibex.alahly.sa3odi;

/**
 * A stream server's Shoutcast status; {@link #empty()} stands for "no status".
 */
public class LoadedTrack {
	/**
	 * Compared by identity: a parsed all-zero status with no title is a different object, not
	 * empty().
	 */
	private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int serverStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	LoadedTrack(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Null becomes "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one shared empty result (compared with ==). */
	public static LoadedTrack empty() {
		return EMPTY;
	}

	/** The current song, "" when none. */
	public String getSongTitle() {
		return songTitle;
	}
}
