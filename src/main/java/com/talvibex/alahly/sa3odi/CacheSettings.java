package com.talvibex.alahly.sa3odi;

import android.os.Environment;

public class CacheSettings {

	/**
	 * Queued items are not downloaded on their own.
	 */
	static boolean isAutoDownloadEnabled() {
		return false;
	}

	/**
	 * Downloading and deleting need external storage mounted for writing.
	 */
	static boolean isStorageAvailable() {
		// Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
