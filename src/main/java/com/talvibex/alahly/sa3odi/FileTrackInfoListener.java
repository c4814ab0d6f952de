package com.talvibex.alahly.sa3odi;

final class FileTrackInfoListener implements TrackInfoListener {

	final Audio70199 this$0;

	final AudioItem aval$track;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown, so both are
		// never open together.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = aval$track.title;
		// A null result still opens the info dialog, with empty artist, album and year instead of
		// stale values.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this track.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = aval$track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}

	FileTrackInfoListener(Audio70199 audio, AudioItem item) {

		this$0 = audio;

		aval$track = item;
	}
}
