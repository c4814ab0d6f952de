package com.talvibex.alahly.sa3odi;

/**
 * Told about every status set on an item of the cache.
 */
public interface StatusListener {
	/**
	 * newStatus is the status just set on the item with that key.
	 */
	void onStatusChanged(String itemFileName, CacheItem.CacheState newStatus);
}
