/*
 * Runs an Android service that holds a map of audio cache items, serves the SharedLoader calls
 * from it, and drives three worker services by intent: FileDownloader fetches audio,
 * AudioCacheSaver writes the map to a file, and AudioCacheLoader reads one back. Requests come
 * through onStartCommand actions or direct calls on the bound instance. The inner receivers turn
 * the workers' reply broadcasts into cache changes and into this service's own BROADCAST_*
 * intents. The saving/pendingSaveFile and loading/loadingFile pairs track the save and the load in
 * flight, so replies naming other files are ignored. onCreate registers the receivers, and
 * onDestroy unregisters them and saves the map under the last loaded name before dropping it.
 */
package com.talvibex.alahly.sa3odi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.talvibex.alahly.sa3odi.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves SharedLoader by delegating to the cache field, which is null after onDestroy, so every
 * delegate checks for null first.
 */
public class AudioCacheService extends Service implements SharedLoader
{
	/**
	 * onStartCommand matches these actions; START and SET_ITEM fall through to the return without
	 * doing anything.
	 */
	public static final String ACTION_SET_ITEM = "com.talvibex.alahly.sa3odi.AudioCache.action.SET_ITEM";
	public static final String ACTION_START="com.talvibex.alahly.sa3odi.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE="com.talvibex.alahly.sa3odi.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE="com.talvibex.alahly.sa3odi.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.talvibex.alahly.sa3odi.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.talvibex.alahly.sa3odi.AudioCache.action.DELETE";

	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT; DOWNLOADING, DOWNLOADED, DELETED and
	 * ALREADY_IN_CACHE carry FROM_URI and TO_PATH, while SAVED, LOADED and CANCELLED carry
	 * FILENAME.
	 */
	public static final String BROADCAST_STATUS_CHANGE="com.talvibex.alahly.sa3odi.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR="com.talvibex.alahly.sa3odi.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED="com.talvibex.alahly.sa3odi.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED="com.talvibex.alahly.sa3odi.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED="com.talvibex.alahly.sa3odi.AudioCache.broadcast.CANCELLED";

	public static final String BROADCAST_DOWNLOADING = "com.talvibex.alahly.sa3odi.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.talvibex.alahly.sa3odi.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED = "com.talvibex.alahly.sa3odi.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.talvibex.alahly.sa3odi.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String EXTRA_STATUS="com.talvibex.alahly.sa3odi.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE="com.talvibex.alahly.sa3odi.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUDIO_CACHE="com.talvibex.alahly.sa3odi.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME="com.talvibex.alahly.sa3odi.extra.FILENAME";
	public static final String EXTRA_FILE="com.talvibex.alahly.sa3odi.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.talvibex.alahly.sa3odi.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.talvibex.alahly.sa3odi.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.talvibex.alahly.sa3odi.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.talvibex.alahly.sa3odi.extra.OVERWRITE";

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Optional outside listener, set through setListener; it is called after the status broadcast
	 * for each change the cache reports.
	 */
	private StatusListener listener;
	private boolean loading;
	private boolean saving;
	/**
	 * Name of the cache file being loaded; loadCache refuses to start the same name twice, and
	 * loader replies for any other name are dropped.
	 */
	private String loadingFile;
	/**
	 * Name of the cache file being saved, used like loadingFile for the saver; it is null until
	 * onCreate or a finished save sets it to "".
	 */
	private String pendingSaveFile;
	/**
	 * Last cache file loaded successfully; onDestroy saves back under this name, and while it is
	 * still "" saveCache returns without saving.
	 */
	String loadedFileName = "";
	/**
	 * A load to start once the current save reports back; the saver receiver starts it on SAVED,
	 * CANCELLED or ERROR and then clears it.
	 */
	String pendingLoadFile = "";
	/**
	 * Starts as an empty map and is replaced whole when a load completes; saveCache casts it to
	 * AudioCacheMap to send it as an extra.
	 */
	SharedLoader cache = new AudioCacheMap();

	private final Handler handler = new Handler();

	/**
	 * Each SharedLoader method below forwards to cache; with no cache, getters return defaults (an
	 * empty item, "", false or NONE) and setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String itemFileName) {
		return cache != null ? cache.getItem(itemFileName) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setItemIndex(String itemFileName, int index) {
		if(cache != null) cache.setItemIndex(itemFileName, index);
	}

	@Override
	public final void setItemIndexStatus(String itemFileName, int index, CacheState status)	{
		if(cache != null) cache.setItemIndexStatus(itemFileName, index, status);
	}

	@Override
	public final void setItemStatus(String itemFileName, CacheState status)	{
		if(cache != null) cache.setItemStatus(itemFileName, status);
	}

	@Override
	public final void setItemPath(String itemFileName, String localPath) {
		if(cache != null) cache.setItemPath(itemFileName, localPath);
	}
	
	@Override
	public final void setItemComplete(String itemFileName, boolean isComplete) {
		if(cache != null) cache.setItemComplete(itemFileName, isComplete);
	}

	/**
	 * Returns true when the item is already on disk or a download was started, and false for a
	 * null or empty name, a missing cache or unavailable storage.
	 */
	public final boolean downloadItem(String fileName, boolean overwrite, boolean autoPlay) {
		if(cache == null || fileName == null || fileName.length() <= 0) {
			return false;
		}

		// Without overwrite, a cached entry whose file still exists is answered at once, without
		// any network request.
		if(!overwrite && cache.isCached(fileName)) {
			String path = cache.getItemPath(fileName);
			File file = new File(path);
			if(file.exists()) {
				// Setting READY also fires the cache listener, so STATUS_CHANGE goes out before
				// ALREADY_IN_CACHE.
				cache.setItemStatus(fileName, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, fileName);
				intent.putExtra(EXTRA_TO_PATH, path);
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}

		// a cached entry whose file is missing is downloaded again
		if(CacheSettings.isStorageAvailable()) {
			// The item stays QUEUED until the downloader's DOWNLOADING reply moves it on.
			cache.setItemStatus(fileName, CacheState.QUEUED);
			// The result of mkdirs is ignored; an existing directory is fine.
			new File(cache.getCacheDirectory()).mkdirs();
			// The download target is the partial path, and that same path is stored as the item's
			// path, which is why TO_PATH is read back from the cache below.
			String path = cache.getPartialPath(fileName);
			cache.setItemPath(fileName, path);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fileName);
			intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fileName));
			intent.putExtra("com.talvibex.alahly.sa3odi.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
			// The downloader is always told not to overwrite, whatever the caller passed.
			intent.putExtra(EXTRA_OVERWRITE, false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.talvibex.alahly.sa3odi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
	   		startService(intent);
	   		return true;
		}

		return false;
	}

	/**
	 * Generic error: FILE is "" and no message is attached.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name, so a receiver can turn it back into a
	 * CacheState with valueOf.
	 */
	final void broadcastStatus(String itemFileName, CacheState newStatus) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, newStatus.name());
		intent.putExtra(EXTRA_FILE, itemFileName);
		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(String itemFileName) {
		return cache != null ? cache.hasItem(itemFileName) : false;
	}

	@Override
	public final boolean isCached(String itemFileName) {
		return cache != null ? cache.isCached(itemFileName) : false;
	}

	@Override
	public final CacheState getItemStatus(String itemFileName) {
		return cache != null ? cache.getItemStatus(itemFileName) : CacheState.NONE;
	}

	@Override
	public final String getItemPath(String itemFileName) {
		return cache != null ? cache.getItemPath(itemFileName) : "";
	}
	
	@Override
	public final String getItemFileName(String itemFileName){
		return cache != null ? cache.getItemFileName(itemFileName) : "";
	}
	
	@Override
	public final String getPartialPath(String itemFileName) {
		return cache != null ? cache.getPartialPath(itemFileName) : "";
	}

	/**
	 * Skips a null or empty name, a missing cache, or a name already being saved; the whole map
	 * goes to the saver as a Parcelable extra.
	 */
	final void saveCache(String fileName) {
		if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(pendingSaveFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
		intent.putExtra(EXTRA_FILENAME, fileName);
		saving = true;
		pendingSaveFile = fileName;
		startService(intent);
	}

	/**
	 * Skips a null or empty name, a missing cache, or a name already loading; the loaded map
	 * replaces cache only when the LOADED reply arrives.
	 */
	final void loadCache(String fileName) {
		if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		loading = true;
		loadingFile = fileName;
		startService(intent);
		// A load started here no longer needs to wait, so its deferred entry is cleared.
		if( fileName.equals(pendingLoadFile)) {
			pendingLoadFile = "";
		}
	}

	/**
	 * Acts only on replies whose FILENAME matches pendingSaveFile; every outcome clears the save
	 * state and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.talvibex.alahly.sa3odi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(pendingSaveFile)) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					saving = false;
					pendingSaveFile = "";
					// The deferred load starts only after the save is settled, so the map sent to
					// the saver is not swapped out while the save is still in flight.
					if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if("com.talvibex.alahly.sa3odi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(pendingSaveFile)) {
					broadcastCancelled(filename);
					saving = false;
					pendingSaveFile = "";
					if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			} else if("com.talvibex.alahly.sa3odi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(pendingSaveFile)) {
					broadcastError();
					saving = false;
					pendingSaveFile = "";
					if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Acts only on replies whose FILENAME matches loadingFile; on LOADED the map from the reply
	 * replaces cache entirely, along with all earlier item states.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.talvibex.alahly.sa3odi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(loadingFile)) {
					loadedFileName = filename;
					// The cast assumes the loader always sends an AudioCacheMap under
					// EXTRA_AUDIO_CACHE.
					cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if(filename.equals(pendingLoadFile)) {
						pendingLoadFile = "";
					}
					// The new map gets the same rebroadcasting listener that onCreate installs;
					// without it, status changes on loaded items would reach neither broadcasts
					// nor the outside listener.
					cache.setListener(new StatusListener() {
						@Override
						public void onStatusChanged(String itemFileName, CacheState newStatus) {
							broadcastStatus(itemFileName, newStatus);
							if(listener != null) {
								listener.onStatusChanged(itemFileName, newStatus);
							}
						}
					});
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Load state is cleared only after LOADED is sent.
					loading = false;
					loadingFile = "";
				}
			} else if("com.talvibex.alahly.sa3odi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if("com.talvibex.alahly.sa3odi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Ignores replies with an empty URI and, apart from CANCELLED and ERROR's null checks, any URI
	 * the cache does not hold.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if(!cache.hasItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);

				// This status change already goes out as STATUS_CHANGE through the listener; the
				// DOWNLOADING broadcast adds the target path.
				cache.setItemStatus(fromUri, CacheState.DOWNLOADING);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADING);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, toPath);
				sendBroadcast(broadcast);
			}
			if("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if(!cache.hasItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);

				// The item is marked complete before its status changes, so anything reacting to
				// DOWNLOADED finds it complete.
				cache.setItemComplete(fromUri, true);
				cache.setItemStatus(fromUri, CacheState.DOWNLOADED);

				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_DOWNLOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, toPath);
				broadcast.putExtra(EXTRA_AUTOPLAY, autoPlay);
				sendBroadcast(broadcast);
			} else if("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if(cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheState.CANCELLED);
				}
			} else if("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				// With a message, the error broadcast carries it and the URI; without one, it
				// falls back to the generic error whose FILE is "".
				if(cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMessage != null && errorMessage.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						broadcast.putExtra(EXTRA_FILE, fromUri);
						sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Shared by the saver and loader receivers; FILENAME names the cache file whose save or load
	 * was cancelled.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance back through the binder and call its methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// A null map or the shared EMPTY map is replaced with a fresh one before a listener is
		// attached.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new StatusListener() {
			@Override
			public void onStatusChanged(String itemFileName, CacheState newStatus) {
				broadcastStatus(itemFileName, newStatus);
				if(listener != null) {
					listener.onStatusChanged(itemFileName, newStatus);
				}
			}
		});
		// Each receiver is registered only if its field is null, so a second pass through onCreate
		// does not register it twice.
		if(downloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		if(saverReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.talvibex.alahly.sa3odi.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.talvibex.alahly.sa3odi.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.talvibex.alahly.sa3odi.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// With a fresh receiver no earlier save reply can arrive, so any old save state is
				// cleared.
				saving = false;
				pendingSaveFile = "";
			}
		}
		if(loaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.talvibex.alahly.sa3odi.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.talvibex.alahly.sa3odi.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.talvibex.alahly.sa3odi.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From Android 13 on, receivers registered at runtime are marked not exported, so only
	 * broadcasts from this app reach them; older versions use the plain call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		 // Unregistering first means any reply still coming from a worker is no longer handled.
		 if (downloaderReceiver != null)
	        {
	            unregisterReceiver(downloaderReceiver);
	            downloaderReceiver = null;
	        }
		 if (saverReceiver != null)
	        {
	            unregisterReceiver(saverReceiver);
	            saverReceiver = null;
	            saving = false;
				pendingSaveFile = "";
	        }
		 if (loaderReceiver != null)
	        {
	            unregisterReceiver(loaderReceiver);
	            loaderReceiver = null;
	            loading = false;
	            loadingFile = "";
	        }

		// Runs before cache is nulled, since saveCache returns when cache is null; pendingSaveFile
		// was just reset, so the same-name guard cannot block this save.
		saveCache(loadedFileName);

		if(cache != null) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Worked example: action LOAD_CACHE with no FILENAME loads the default file; SAVE_CACHE
		// treats a missing name the same way.
		final String action = intent.getAction();
		if(action.equals(ACTION_START)) {
		} else if(action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if(fileName == null || fileName.length() == 0) {
				fileName = "com.talvibex.alahly.sa3odi_cache.dat";
			}
			saveCache(fileName);
		} else if(action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if(fileName == null || fileName.length() == 0) {
				fileName = "com.talvibex.alahly.sa3odi_cache.dat";
			}
			loadCache(fileName);
		} else if(action.equals(ACTION_SET_ITEM)) {
		} else if(action.equals(ACTION_DOWNLOAD)) {
			String fileName = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The result is dropped; progress is reported only through broadcasts.
			downloadItem(fileName, overwrite, autoPlay);
		} else if(action.equals(ACTION_DELETE)) {
			String fileName = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fileName);
		}

		// START_NOT_STICKY keeps the system from recreating the service after it is killed with no
		// pending commands.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
	
	/**
	 * Returns true for any cached item, even one with an empty path or whose delete later fails,
	 * since the file is deleted on a background task; returns false otherwise.
	 */
	public boolean deleteItem( String fileName) {
		if(cache == null || fileName == null || fileName.length() <= 0 || !CacheSettings.isStorageAvailable()) {
			return false;
		}
		if(cache.isCached(fileName)) {
			final String path = cache.getItemPath(fileName);
			if(path != null && path.length() > 0) {
				File file = new File(path);
				if(file.exists()) {
					// The callback runs after the background delete; success resets the item and
					// broadcasts DELETED, and failure sends an error carrying a formatted message.
					new FileDeleteTask(new FileDeleteTask.Callback()
					{
						@Override
						public void onResult( boolean success)
						{
							if(success) {
								// The service may have been destroyed meanwhile, leaving no cache.
								if(cache != null) {
									cache.setItemComplete(fileName, false);
									cache.setItemStatus(fileName, CacheState.READY);
								}
								broadcastDeleted(fileName, path);
							} else {
								broadcastDeleteError(fileName, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// The file is already gone, so the entry is reset at once and no DELETED
					// broadcast is sent.
					cache.setItemComplete(fileName, false);
					cache.setItemStatus(fileName, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Carries the same URI and path extras as DOWNLOADED, so a receiver can match a deletion to
	 * its earlier download.
	 */
	private void broadcastDeleted( String fileName, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileName);
		intent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}
	
	/**
	 * Reuses BROADCAST_ERROR with the same extras as a downloader error that has a message.
	 */
	private void broadcastDeleteError( String fileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(intent);
	}
}
