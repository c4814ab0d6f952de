/*
 * Declares lookups and updates on cache entries, each keyed by the same item string, plus the
 * cache directory and a setter for the StatusListener; an implementation keeps the per-item index,
 * status, path and completeness these calls read and write.
 */
package com.talvibex.alahly.sa3odi;

import com.talvibex.alahly.sa3odi.CacheItem.CacheState;

/**
 * The offline cache index, keyed by each item's URI.
 */
public interface SharedLoader {
	CacheItem getItem(String itemFileName);

	String getCacheDirectory();

	void setListener(StatusListener listener);

	void setItemIndex(String itemFileName, int index);

	void setItemIndexStatus(String itemFileName, int index, CacheState status);

	void setItemStatus(String itemFileName, CacheState status);

	void setItemPath(String itemFileName, String localPath);

	void setItemComplete(String itemFileName, boolean isComplete);

	boolean hasItem(String itemFileName);

	boolean isCached(String itemFileName);

	CacheState getItemStatus(String itemFileName);

	String getItemPath(String itemFileName);

	String getItemFileName(String itemFileName);

	String getPartialPath(String itemFileName);
}
