package com.talvibex.alahly.sa3odi;

/**
 * The one callback a tag reader reports its outcome through.
 */
public interface TrackInfoListener {
	/** Called on the main thread with the file's tags, or null when they could not be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
