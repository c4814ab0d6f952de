/*
 * Reads a track's tags with a MediaMetadataRetriever off the main thread, then hands the
 * TrackInfo, or null if the retriever threw, to the listener on completion.
 */
package com.talvibex.alahly.sa3odi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a local file (a path) or a remote one (an http(s) URL).
 */
public class LocalTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public LocalTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String uriOrPath = params[0];
			String lower = uriOrPath.toLowerCase(Locale.US);
			// Case-insensitive scheme check; URLs go to the overload taking request headers, here
			// an empty map, and everything else is treated as a path.
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				retriever.setDataSource(uriOrPath, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uriOrPath);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
