package com.talvibex.alahly.sa3odi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to it and send the play,
 * pause, stop, previous and next actions as start intents; it reports its state, position, track
 * and now-playing text as broadcasts. A track that the offline cache holds plays from its file and
 * resumes where it was left.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.talvibex.alahly.sa3odi.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.talvibex.alahly.sa3odi.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.talvibex.alahly.sa3odi.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.talvibex.alahly.sa3odi.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.talvibex.alahly.sa3odi.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.talvibex.alahly.sa3odi.extra.TRACK_INDEX";
	/** Attempts to prepare a track again after a player error before the error is reported. */
	private static final int MAX_RETRIES = 2;

	/** Retries spent on the current track; clients reset it when they hand over a playlist. */
	int retryCount;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private boolean autoResume;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private AudioCacheService cacheService;
	private BroadcastReceiver cacheReceiver;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through serviceRef. Until it connects, cacheService
			// stays null, and every use of it checks that.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Binding starts the cache service if it is not running. The binding is undone in
		// onDestroy.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// A finished download that asked for it starts playing its track.
		cacheReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
					String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
					for (int i = 0; i < playlist.size(); ++i) {
						// The first track with the downloaded address becomes current. If none
						// matches, playback is left as it is.
						if (playlist.getItemUri(i).equals(uri)) {
							playlist.setCurrentIndex(i);
							playCurrent();
							break;
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The exported flag exists from API 33. NOT_EXPORTED keeps broadcasts from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(cacheReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The position is read from the player, so it is saved before the player is released.
		saveResumePosition();
		releasePlayer();
		unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action) && playlist != null) {
			// Without a track index, the current track is played.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
			// Play on the paused track resumes it; any other track starts from its beginning.
			if (state == PlaybackState.Paused && prepared && index == playlist.getCurrentIndex()) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				playlist.setCurrentIndex(index);
				playCurrent();
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause is ignored unless a track is actually playing, during Preparing for example.
			if (state == PlaybackState.Playing) {
				player.pause();
				saveResumePosition();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous and next return false when the list cannot move, and playback then
			// continues unchanged.
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		// The system does not restart the service after killing it unless intents are still
		// pending.
		return START_NOT_STICKY;
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
			// The service takes the playlist's repeat mode, and the playlist takes the service's
			// current state.
			playlist.playbackState = state;
		}
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while the current track plays from the network rather than from an asset or file.
	 */
	boolean isStreaming() {
		return player != null && streaming;
	}

	boolean hasTrackLoaded() {
		return player != null && prepared;
	}

	int getDuration() {
		// -1 while no track is prepared.
		return hasTrackLoaded() ? player.getDuration() : -1;
	}

	int getCurrentPosition() {
		return hasTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	void seekTo(int millis) {
		// Before preparation the call is ignored and no POSITION_CHANGED is sent.
		if (hasTrackLoaded()) {
			player.seekTo(millis);
			Intent intent = broadcastIntent("POSITION_CHANGED");
			intent.putExtra("com.talvibex.alahly.sa3odi.extra.SEEK_POSITION", millis);
			sendBroadcast(intent);
		}
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			// Kept in step with the playlist's own field.
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * Starts the playlist's current track from its source: an asset, the cached file, or its
	 * address.
	 */
	private void playCurrent() {
		// Stores the outgoing track's position before its player is released.
		saveResumePosition();
		releasePlayer();
		currentItem = playlist != null ? playlist.getCurrentItem() : null;
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		// A track without a title shows empty text.
		nowPlayingText = currentItem.title != null ? currentItem.title : "";
		sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.talvibex.alahly.sa3odi.extra.NOW_PLAYING_TEXT", nowPlayingText);
		sendBroadcast(textIntent);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		String cachedPath = getCachedPath(currentItem);
		// Reset for every track. Only a source played by address with a web URL sets it.
		streaming = false;
		setState(PlaybackState.Preparing);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist folder, and a null or empty folder
				// means the assets root. For example, folder "audio" and uri "a.mp3" give
				// "audio/a.mp3".
				String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player takes its own copy of the descriptor, so it is closed right after
				// being handed over.
				afd.close();
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else {
				player.setDataSource(currentItem.uri);
				streaming = currentItem.hasWebUrl();
			}
			// Preparation runs in the background and ends in onPrepared or onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// A failure while setting the source goes through the same retry path as a player
			// error.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * The file of a complete download of the item, or null when there is none.
	 */
	private String getCachedPath(AudioItem item) {
		if (cacheService == null || !item.isCacheable() || !cacheService.isCached(item.uri)) {
			return null;
		}
		String path = cacheService.getItemPath(item.uri);
		// A cached entry whose file is gone plays from its address instead.
		return path != null && new File(path).exists() ? path : null;
	}

	/**
	 * Keeps the position of a cacheable track in its cache entry, so it resumes from there.
	 */
	private void saveResumePosition() {
		// Live streams and tracks without a web address keep no position.
		if (cacheService != null && hasTrackLoaded() && currentItem != null
				&& currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
			cacheService.setItemIndex(currentItem.uri, player.getCurrentPosition());
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void stopPlayback() {
		saveResumePosition();
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (cacheService != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()
				&& cacheService.hasItem(currentItem.uri)) {
			int index = cacheService.getItem(currentItem.uri).index;
			// A stored position of 0 or at or past the end is ignored: 30000 on a 25000 ms track
			// starts from the beginning.
			if (index > 0 && index < mp.getDuration()) {
				mp.seekTo(index);
			}
		}
		mp.start();
		// A successful prepare resets the retries, so a later error gets the full count again.
		retryCount = 0;
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track the playlist moves as its repeat and shuffle modes say; at the end of
	 * the list with repeat off the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (cacheService != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
			// A track played to its end is reset to 0, so the next play starts at the beginning.
			cacheService.setItemIndex(currentItem.uri, 0);
		}
		// Releasing clears prepared, so saveResumePosition in playCurrent keeps the 0 just stored.
		releasePlayer();
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		} else {
			setState(PlaybackState.Stopped);
		}
	}

	/**
	 * Prepares the track again until the retries are spent, then reports the error and stops.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Released first, so that saveResumePosition in playCurrent stores nothing from the failed
		// player.
		releasePlayer();
		// With MAX_RETRIES at 2, a failing track is tried three times: the first attempt and two
		// retries.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			playCurrent();
		} else {
			setState(PlaybackState.Stopped);
			Intent intent = broadcastIntent("ERROR");
			intent.putExtra("com.talvibex.alahly.sa3odi.extra.ERROR_MESSAGE",
					getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
			sendBroadcast(intent);
		}
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra("com.talvibex.alahly.sa3odi.extra.STATE", newState.name());
		intent.putExtra("com.talvibex.alahly.sa3odi.extra.PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private Intent broadcastIntent(String name) {
		// For example, "STATE_CHANGED" becomes
		// "com.talvibex.alahly.sa3odi.broadcast.STATE_CHANGED".
		Intent intent = new Intent("com.talvibex.alahly.sa3odi.broadcast." + name);
		// Matches receiver filters that add the default category, as the cache receiver above
		// does.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
