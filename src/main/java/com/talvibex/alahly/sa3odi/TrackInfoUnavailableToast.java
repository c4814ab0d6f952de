package com.talvibex.alahly.sa3odi;

import android.widget.Toast;

final class TrackInfoUnavailableToast implements Runnable {

	final Audio70199 this$0;

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				1).show();
	}

	TrackInfoUnavailableToast(Audio70199 audio) {

		this$0 = audio;

	}
}
