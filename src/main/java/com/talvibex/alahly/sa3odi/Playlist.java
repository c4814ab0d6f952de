package com.talvibex.alahly.sa3odi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current position, the shuffle and repeat modes that move it, and the
 * playback state of the player that plays it.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * Why the position moves: a user's request, or the end of the current track.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	String id;
	String name;
	String owner;
	String genre;
	String description;
	String coverArt;
	String ownerClassName;
	String folder;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Null unless set: write leaves out the key, and load leaves it null when the key is absent.
	 */
	ExpandMode expandMode;
	long timestamp;
	List<AudioItem> items = new ArrayList<AudioItem>();
	/** The playing order as item indices while shuffling; null until shuffle() runs. */
	ArrayList<Integer> shuffledItems;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; getItem treats any out-of-range value the same way.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * The playlist that store has loaded.
	 */
	Playlist(PlaylistStore store, Context context, byte flags) {
		// store.playlist must already be set by a load or the constructor, else this throws
		// NullPointerException.
		Playlist loaded = store.playlist;
		id = loaded.id;
		name = loaded.name;
		owner = loaded.owner;
		genre = loaded.genre;
		description = loaded.description;
		coverArt = loaded.coverArt;
		ownerClassName = loaded.ownerClassName;
		folder = loaded.folder;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		expandMode = loaded.expandMode;
		timestamp = store.timestamp;
		// The same List object, not a copy: adding or removing items here also changes the store's
		// playlist.
		items = loaded.items;
		currentIndex = loaded.currentIndex;
	}

	/**
	 * Whether the app's playlist is built by the playlist manager, a setting the app ships.
	 */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	static boolean isDebugEnabled() {
		return false;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isSamePlaylist(Playlist other) {
		// Compares ids only, so two playlists whose ids are both null count as the same.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/**
	 * Makes a new random playing order that starts with the current track.
	 */
	void shuffle() {
		// An empty list gives an empty order. The current track goes first: with current 2 and
		// shuffled [4,2,0,1,3], the order becomes [2,4,0,1,3].
		shuffledItems = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); ++i) {
			shuffledItems.add(i);
		}
		Collections.shuffle(shuffledItems);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes this remove(Object), which takes out the value 2, not the
			// element at position 2.
			shuffledItems.remove(Integer.valueOf(currentIndex));
			shuffledItems.add(0, currentIndex);
		}
	}

	/**
	 * The playing order: the shuffled one while shuffling, else the list's own.
	 */
	private List<Integer> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Rebuilt when the item count changed since the last shuffle, so an old order never
			// points past the list.
			if (shuffledItems == null || shuffledItems.size() != items.size()) {
				shuffle();
			}
			return shuffledItems;
		}
		// The identity order, e.g. [0,1,2] for three items, built again on each call.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); ++i) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in playing order. At the end of a track, repeat one stays on it;
	 * after the last track, repeat all wraps to the first and repeat off stays, returning false.
	 */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Repeat-one holds only when a track ends; a manual next still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = order();
		// A current index missing from the order (e.g. -1) gives indexOf -1, so next starts at
		// position 0.
		int position = order.indexOf(currentIndex) + 1;
		// With 3 items and the last one current, position is 3; with repeat off, this returns
		// false and currentIndex stays as it was.
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in playing order; before the first, repeat all wraps to the last
	 * and otherwise the position stays, returning false.
	 */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = order();
		// A current index missing from the order gives -2 here, which is handled the same as being
		// before the start.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			// With no valid current track there is nothing to wrap from, even with repeat all.
			if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Builds a playlist from its id, name and tracks, either from resource arrays (setTracks) or
	 * for the playlist manager (addTracks).
	 */
	public static class PlaylistExpander {
		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED, RESOURCES }

		/** The assets folder that the built-in tracks are read from. */
		static final String ASSET_FOLDER = "audio";

		String id;
		String name;
		String owner;
		String genre;
		String description;
		String coverArt;
		String ownerClassName;
		ExpandMode expandMode;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		ExpanderState sourceType;
		/**
		 * Volatile, so a cancel() on one thread is seen by build() running on another.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * Leaves every field at its default, so id and name stay null.
		 */
		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Replaces the tracks, where addTracks appends to them.
		 */
		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			tracks.clear();
			addTracks(files, titles, descriptions, types);
		}

		/**
		 * Adds a track for each file, with the title, description and type at the same index.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// titles, descriptions and types must be at least as long as files, else
			// ArrayIndexOutOfBoundsException. Each type must name a TrackType constant, else
			// IllegalArgumentException. Tracks added before a failure stay.
			for (int i = 0; i < files.length; ++i) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
			return this;
		}

		/**
		 * The playlist, or null when the expander was cancelled.
		 */
		Playlist build() {
			// Checked both before and after copying, so a cancel that arrives during the copy
			// still returns null.
			if (isCancelled()) {
				return null;
			}
			state = ExpanderState.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.owner = owner;
			playlist.genre = genre;
			playlist.description = description;
			playlist.coverArt = coverArt;
			playlist.ownerClassName = ownerClassName;
			// Always the assets folder, whatever the tracks came from.
			playlist.folder = ASSET_FOLDER;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.timestamp = System.currentTimeMillis();
			// Copies the track references into the new list, so later addTracks calls don't change
			// a playlist already built.
			playlist.items.addAll(tracks);
			if (isCancelled()) {
				return null;
			}
			state = ExpanderState.DONE;
			return playlist;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}

	/**
	 * Writes a playlist as JSON, with the time it was saved, and reads it back.
	 */
	public static class PlaylistStore {
		public enum StoreState { NONE, LOADING, SAVING, DONE, ERROR, CANCELLED }

		volatile StoreState state = StoreState.NONE;
		long timestamp;
		/**
		 * Set by the constructor or by a successful load; Playlist(PlaylistStore, …) reads it.
		 */
		private Playlist playlist;

		PlaylistStore() {
		}

		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		/**
		 * Writes bare UTF-8 JSON with no length prefix, and load reads the whole file, so this
		 * must be the stream's only content. Needs non-null shuffleMode and repeatMode.
		 */
		void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				// JSONObject.put with a null value removes the key, so null fields are left out
				// and load reads them back as null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("owner", playlist.owner);
				json.put("genre", playlist.genre);
				json.put("description", playlist.description);
				json.put("coverArt", playlist.coverArt);
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				if (playlist.expandMode != null) {
					json.put("expandMode", playlist.expandMode.name());
				}
				json.put("currentIndex", playlist.currentIndex);
				// The store keeps the same time it saves, so its timestamp matches the file.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("type", item.type.name());
					items.put(o);
				}
				json.put("items", items);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				// JSON errors come out as IOException, so callers handle a single exception type.
				throw new IOException(e);
			}
		}

		/**
		 * Reads a saved playlist; a missing file throws FileNotFoundException and one that can't
		 * be read throws IOException with the state set to ERROR.
		 */
		void load(Context context, String filename) throws IOException {
			state = StoreState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A missing file throws here, before the try, so the state stays LOADING.
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Cancellation is checked after each read. A cancelled load returns with the
				// playlist unchanged.
				while ((n = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist loaded = new Playlist();
				// Keys that write left out come back as null.
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.owner = json.optString("owner", null);
				loaded.genre = json.optString("genre", null);
				loaded.description = json.optString("description", null);
				loaded.coverArt = json.optString("coverArt", null);
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.folder = json.optString("folder", null);
				// shuffleMode, repeatMode, currentIndex, timestamp, items and each item's type are
				// required. A missing one throws JSONException and an unknown name throws
				// IllegalArgumentException; both set ERROR.
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				if (json.has("expandMode")) {
					loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				}
				// Taken as saved, even -1 or past the end; getItem treats those as no track.
				loaded.currentIndex = json.getInt("currentIndex");
				timestamp = json.getLong("timestamp");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); ++i) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					loaded.items.add(item);
				}
				// Replaced only after every item has parsed, so a failed load keeps the previous
				// playlist.
				playlist = loaded;
				// A cancel that arrives during parsing keeps CANCELLED instead of DONE, even
				// though the playlist has already been replaced.
				if (!isCancelled()) {
					state = StoreState.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = StoreState.ERROR;
				throw new IOException(e);
			}
		}
	}
}
