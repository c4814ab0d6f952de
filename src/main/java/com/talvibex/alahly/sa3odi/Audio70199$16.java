package com.talvibex.alahly.sa3odi;

final class Audio70199$16 implements StreamTrackInfoTask.ProgressListener {

	final Audio70199 this$0;

	final AudioItem aval$track;

	@Override
	public final void onStatus(ShoutcastStatus shoutcaststatus) {
		Audio70199.access$3100(this$0, aval$track, shoutcaststatus);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -3 and -1 keep the response text in lastBadHtml; all other codes are dropped.
		switch (i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		default:
			break;

		}
	}

	Audio70199$16(Audio70199 audio, AudioItem item) {

		this$0 = audio;

		aval$track = item;
	}

}
