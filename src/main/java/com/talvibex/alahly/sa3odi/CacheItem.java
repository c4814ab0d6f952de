package com.talvibex.alahly.sa3odi;

/**
 * One entry of the cache index: its state, whether its file is fully downloaded, the stored
 * resume position in milliseconds, and the local path of its file.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	CacheState state = CacheState.NONE;
	boolean complete;
	int index;
	/**
	 * Starts as "" rather than null because AudioCacheMap.write stores the path with writeUTF,
	 * which cannot take null.
	 */
	String path = "";

	/**
	 * A new entry each time, so a caller changing it changes no other.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
