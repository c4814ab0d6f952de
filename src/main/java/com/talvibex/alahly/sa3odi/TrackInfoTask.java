package com.talvibex.alahly.sa3odi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info tasks, so the activity can hold and cancel any of them.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * For tasks that produce a LoadedTrack rather than bare tags.
	 */
	public interface Listener {
		void onTrackInfoLoaded(LoadedTrack track);
	}

	/** Reads artist, album and year from a retriever whose data source is set. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// extractMetadata gives null for a key the file lacks, and TrackInfo keeps that null.
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		// A failing release is ignored, so callers need not handle IOException.
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing left to free
		}
	}
}
