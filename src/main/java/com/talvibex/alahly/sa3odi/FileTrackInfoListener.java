/*
 * Receives the track-info result for one track and copies it into the activity's display fields,
 * blanking artist, album and year when the result is null, then swaps dialog 3 for dialog 2.
 */
package com.talvibex.alahly.sa3odi;

final class FileTrackInfoListener implements TrackInfoListener {

	final Audio70199 activity;

	final AudioItem track;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = track.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Clearing these marks the request finished.
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}

	FileTrackInfoListener(Audio70199 activity, AudioItem track) {

		this.activity = activity;

		this.track = track;
	}
}
