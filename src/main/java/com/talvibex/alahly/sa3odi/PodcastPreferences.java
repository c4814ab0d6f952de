/*
 * Player type lookup that ignores the context and always returns STREAM.
 */
package com.talvibex.alahly.sa3odi;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
