package com.talvibex.alahly.sa3odi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is handed to a file in the app's files dir, in the format of
 * AudioCacheMap.write.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED = "com.talvibex.alahly.sa3odi.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.talvibex.alahly.sa3odi.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.talvibex.alahly.sa3odi.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Set from onDestroy on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		// Without a map or a name the file is left untouched and ERROR is reported.
		if (filename == null || filename.length() == 0 || cache == null) {
			broadcast(BROADCAST_ERROR, filename);
			return;
		}
		try {
			// Opening truncates any existing file. A write that fails partway leaves it short, and
			// a later load of it reports ERROR.
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				cache.write(dos);
			} finally {
				// Close flushes the buffer. Without it, the last bytes may never reach the file.
				dos.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			broadcast(BROADCAST_ERROR, filename);
			return;
		}
		// A service stopped while writing reports CANCELLED; the file written stays.
		broadcast(cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED, filename);
	}

	private void broadcast(String action, String filename) {
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// Set before super so that a write still running on the worker thread sees it when it
		// finishes.
		cancelled = true;
		super.onDestroy();
	}
}
