package com.talvibex.alahly.sa3odi;

final class Audio70199$18 implements Runnable {

	final Audio70199 this$0;

	final AudioItem aval$track;

	@Override
	public final void run() {
		// Shows the info dialog with the title and description only, leaving the other fields
		// empty.
		this$0.removeDialog(3);
		Audio70199.access$5100(this$0);
		Audio70199.access$5300(this$0);
		this$0.trackInfoTitle = aval$track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = aval$track.description;
		Audio70199.access$4900(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio70199$18(Audio70199 audio, AudioItem item) {

		this$0 = audio;

		aval$track = item;
	}
}
