/*
 * Closes dialog 3 on the activity and shows a long toast saying track info is unavailable.
 */
package com.talvibex.alahly.sa3odi;

import android.widget.Toast;

final class TrackInfoUnavailableToast implements Runnable {

	final Audio70199 activity;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	TrackInfoUnavailableToast(Audio70199 activity) {

		this.activity = activity;

	}
}
