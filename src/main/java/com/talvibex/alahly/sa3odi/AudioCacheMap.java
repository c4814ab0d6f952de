package com.talvibex.alahly.sa3odi;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.talvibex.alahly.sa3odi.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: a map from each item's URI to its CacheItem. The setters create the entry
 * they name; every status set is passed to the listener. The listener is not parcelled.
 */
public class AudioCacheMap implements SharedLoader, Parcelable {

	/**
	 * One instance shared by every user of EMPTY, so a setter called on it changes it for all of
	 * them.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	AudioCacheMap() {
	}

	/**
	 * Creates the entry on first use, so after any setter hasItem is true for that key.
	 */
	private CacheItem getOrCreate(String itemFileName) {
		CacheItem item = items.get(itemFileName);
		if (item == null) {
			item = new CacheItem();
			items.put(itemFileName, item);
		}
		return item;
	}

	/**
	 * With no listener set, the status is still stored but goes unreported.
	 */
	private void notifyStatus(String itemFileName, CacheState status) {
		if (listener != null) {
			listener.onStatusChanged(itemFileName, status);
		}
	}

	@Override
	public CacheItem getItem(String itemFileName) {
		CacheItem item = items.get(itemFileName);
		// An unknown key gets a fresh default item (NONE, not complete, index 0, empty path). The
		// item is not stored, so changes made to it are lost.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The app's external cache folder for audio, found without a Context.
	 */
	@Override
	public String getCacheDirectory() {
		// Usable only while external storage is mounted, which CacheSettings.isStorageAvailable
		// checks.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.talvibex.alahly.sa3odi/cache/audio";
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemIndex(String itemFileName, int index) {
		// Changes only the resume position, and no status is reported.
		getOrCreate(itemFileName).index = index;
	}

	@Override
	public void setItemIndexStatus(String itemFileName, int index, CacheState status) {
		CacheItem item = getOrCreate(itemFileName);
		item.index = index;
		item.state = status;
		notifyStatus(itemFileName, status);
	}

	@Override
	public void setItemStatus(String itemFileName, CacheState status) {
		getOrCreate(itemFileName).state = status;
		notifyStatus(itemFileName, status);
	}

	@Override
	public void setItemPath(String itemFileName, String localPath) {
		getOrCreate(itemFileName).path = localPath;
	}

	@Override
	public void setItemComplete(String itemFileName, boolean isComplete) {
		getOrCreate(itemFileName).complete = isComplete;
	}

	@Override
	public boolean hasItem(String itemFileName) {
		return items.containsKey(itemFileName);
	}

	@Override
	public boolean isCached(String itemFileName) {
		CacheItem item = items.get(itemFileName);
		return item != null && item.complete;
	}

	@Override
	public CacheState getItemStatus(String itemFileName) {
		return getItem(itemFileName).state;
	}

	@Override
	public String getItemPath(String itemFileName) {
		return getItem(itemFileName).path;
	}

	/**
	 * The file name the item's URI suggests, as the downloader guesses it.
	 */
	@Override
	public String getItemFileName(String itemFileName) {
		return URLUtil.guessFileName(itemFileName, null, null);
	}

	/**
	 * Where the downloader writes the item's file; the item's path stays this once it is done.
	 */
	@Override
	public String getPartialPath(String itemFileName) {
		return getCacheDirectory() + "/" + getItemFileName(itemFileName);
	}

	/**
	 * File format: the entry count, then for each entry its URI, state name, complete flag,
	 * index and path.
	 */
	void write(DataOutputStream out) throws IOException {
		// The field order must match read exactly, so changing one means changing both.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// The state is stored by enum name. Renaming a CacheState stops older files from
			// loading, while reordering the constants does not.
			out.writeUTF(item.state.name());
			out.writeBoolean(item.complete);
			out.writeInt(item.index);
			// writeUTF throws on null and on strings over 65535 encoded bytes, so the path must be
			// non-null; CacheItem starts it as "".
			out.writeUTF(item.path);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A negative count reads no entries.
		int n = in.readInt();
		for (int i = 0; i < n; ++i) {
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			item.state = CacheState.valueOf(in.readUTF());
			item.complete = in.readBoolean();
			item.index = in.readInt();
			item.path = in.readUTF();
			// A key that repeats in the file keeps its last entry.
			map.items.put(uri, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelled in the file format of write.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A byte array stream does not fail. An IOException here can only come from an over-long
		// string in writeUTF, and it is rethrown unchecked.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
