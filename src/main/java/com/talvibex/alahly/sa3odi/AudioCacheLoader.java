package com.talvibex.alahly.sa3odi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from a file in the app's files dir, in the format of AudioCacheMap.write.
 * A missing file is loaded as an empty map, since a first start has no index yet.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED = "com.talvibex.alahly.sa3odi.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.talvibex.alahly.sa3odi.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.talvibex.alahly.sa3odi.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Set from onDestroy on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// With no name there is nothing to open. The error broadcast carries the same null or
		// empty name.
		if (filename == null || filename.length() == 0) {
			broadcast(BROADCAST_ERROR, filename);
			return;
		}
		AudioCacheMap cache;
		try {
			DataInputStream dis = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				cache = AudioCacheMap.read(dis);
			} finally {
				// Closing in finally also releases the file when reading throws partway.
				dis.close();
			}
		} catch (FileNotFoundException fnfe) {
			cache = new AudioCacheMap();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			broadcast(BROADCAST_ERROR, filename);
			return;
		}
		// A service stopped while reading reports CANCELLED and drops what it read.
		if (cancelled) {
			broadcast(BROADCAST_CANCELLED, filename);
			return;
		}
		// LOADED carries the whole map as a parcelable extra, parcelled through
		// AudioCacheMap.writeToParcel.
		Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(i);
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
		// Set before super so that a read still running on the worker thread sees it when it
		// finishes.
		cancelled = true;
		super.onDestroy();
	}
}
