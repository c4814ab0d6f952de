/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast in the default category. Every status change goes both
 * to a volatile field and to private shared preferences under "STATUS", so other components can
 * poll it through the static getStatus, isLoading, isSaving and isExpanding helpers. The loaded or
 * expanded playlist lives in a static field that expand and save read, so a load (or
 * setCurrentPlaylist) has to come first for either to do anything. Cancel requests are acted on in
 * onStartCommand on the main thread, setting flags that the worker checks after loading or
 * expanding.
 */
package com.talvibex.alahly.sa3odi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.talvibex.alahly.sa3odi.Playlist.PlaylistExpander;
import com.talvibex.alahly.sa3odi.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio70199_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand, and
     * ignored once it reaches the queue.
     */
    private static final String ACTION_CANCEL = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.action.EXPAND";

	/**
	 * Outcome broadcasts; each is sent with the default category, and the error and not-loaded
	 * ones carry the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * EXTRA_MAX_AGE is in milliseconds; a value of 0 or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save on the worker; kept in a field so onStartCommand and onDestroy
	 * can mark the running one cancelled.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile boolean cancelled = false;

    public Audio70199_PlaylistManager() {
        super("Audio70199_PlaylistManager");
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file was read, not cancelled, not in ERROR and young
	 * enough; otherwise null. A cancelled or ERROR store sets no status here, so it stays LOADING
	 * from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist result = null;
		
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Taken before loading, so the age counts from the start of the read.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!(store.isCancelled())
						&& !(store.state == StoreState.ERROR)) {
					long age = now
							- store.timestamp;
					
					// A timestamp in the future gives a negative age and counts as stale too. With
					// the default one day (86400000 ms), a file written 25 hours earlier has age
					// 90000000 and is STALE.
					if (maxAgeMillisec > 0
							&& (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = new Playlist(store, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				Audio70199_PlaylistManager.PREFS, MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			// The stored string is always an enum name written by setStatus, so valueOf can parse
			// it.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * A null or empty filename or null playlist reports ERROR_SAVING without touching storage.
     * Otherwise openFileOutput in private mode replaces any existing file of that name, and SAVED
     * is broadcast only after the write, flush and close all succeed.
     */
    private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		try {
			if (store != null) {
				store.state = StoreState.SAVING;
				DataOutputStream dos = null;
				try {
					dos = new DataOutputStream(
							new BufferedOutputStream(
								openFileOutput(
									filename,
									MODE_PRIVATE)));
					store.write(dos);
					store.state = StoreState.DONE;
				} catch (IOException ioe) {
					// Recording ERROR before rethrowing leaves the store's state accurate for
					// onDestroy, which checks it.
					store.state = StoreState.ERROR;
					throw ioe;
				} finally {
					// The stream is flushed and closed even after a write error, and closed even
					// when the flush fails. A flush or close failure is rethrown to the outer
					// handler, where it reports ERROR_SAVING.
					if (dos != null) {
						try {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						} catch (IOException ioe) {
							throw ioe;
						}
					}
				}
		
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * and receivers calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(
				Audio70199_PlaylistManager.PREFS, MODE_PRIVATE);
		if (prefs != null) {
			Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends whatever status was set last, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}

    static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading and as saving, since an expand request can end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A store mid-save is not marked cancelled, so a write in progress keeps its state; a load
    	// is.
    	if (status != PlaylistStatus.SAVING
				&& store != null
				&& (store.state == StoreState.LOADING
						|| store.state == StoreState.SAVING)) {
			store.state = StoreState.CANCELLED;
		}
    	if (expander != null
    			&& (expander.state == PlaylistExpander.ExpanderState.PENDING || expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

    	@Override
    	protected void onHandleIntent(Intent intent) {
    		if (intent != null) {
	        	final String action = intent.getAction();
		        // Cancellation is only checked after loadPlaylist returns and takes precedence
		        // even over a successfully read playlist.
		        if (ACTION_LOAD.equals(action)) {
		        	setStatus(PlaylistStatus.LOADING);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// The default max age is one day in milliseconds.
		        	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
		        	if (filename != null && !"".equals(filename)) {
			        	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			        	if (cancelled
			        			|| (store != null && store.isCancelled())
			        			|| (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
			        		broadcastError(filename, null);
			        	} else if (playlist != null) {
			        		if (playlist != null) {
			    				Intent i = new Intent();
			    				i.setAction(BROADCAST_PLAYLIST_LOADED);
			    				i.addCategory(Intent.CATEGORY_DEFAULT);
			    				// Set before the broadcast so receivers can read it at once
			    				// through getCurrentPlaylist.
			    				currentPlaylist = playlist;
			    				i.putExtra(EXTRA_FILENAME, filename);
			    				sendBroadcast(i);
			    			}
			    		} else {
							Intent i = new Intent();
							i.setAction(Audio70199_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the store was in ERROR.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
			    		}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        		broadcastError(filename, null);
		        	}
		        } else if (ACTION_EXPAND.equals(action)) {
		        	setStatus(PlaylistStatus.EXPANDING);
		        	boolean autoSave = false;
		        	// Expansion builds on the current playlist; without one it fails with
		        	// ERROR_EXPANDING and no id.
		        	Playlist playlist = currentPlaylist;
		        	if (playlist != null) {
			        	String currentPlaylistId = playlist.id;
			        	
			            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			            String filename = intent.getStringExtra(EXTRA_FILENAME);
			            
		            	// A null filename also passes this check; savePlaylist then rejects it
		            	// with ERROR_SAVING.
		            	if (!"".equals(filename)) {
			        		autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			            }
			        	
			        	Playlist expandedPlaylist = null;
			        	
			        	if (cancelled) {
			        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        		broadcastError(null, playlist.id);
			        	} else if (playlist != null) {
			        		Resources resources = getResources();
			            	if (resources != null) {
			                    // Kept in the field so onStartCommand or onDestroy can cancel it
			                    // while addTracks runs.
			                    expander = new PlaylistExpander(playlist.id, playlist.name);
			                    if (expander != null) {
			                    	// Four parallel string arrays from resources; the ids default
			                    	// to 0 when absent, so the caller has to supply all four.
			                    	String[] filenames = resources.getStringArray(filesResId);
			                        String[] titles = resources.getStringArray(titlesResId);
			                        String[] descs = resources.getStringArray(descsResId);
			                        String[] trackTypes = resources.getStringArray(trackTypesResId);
			                        PlaylistExpander playlistExpander = expander;
			                        // The new playlist keeps the current one's owner, genre,
			                        // description and cover art.
			                        playlistExpander.owner = playlist.owner;
			                        playlistExpander.genre = playlist.genre;
			                        playlistExpander.description = playlist.description;
			                        playlistExpander.coverArt = playlist.coverArt;
			                        expandedPlaylist = playlistExpander.addTracks(
			                        				filenames,
			                        				titles,
			                        				descs,
			                        				trackTypes)
			                        				.build();
			                    }
			                }
			        	} else {
			        		expandedPlaylist = null;
			        	}
		    			// Checked after build, so a cancel arriving during expansion discards the
		    			// result.
		    			if (expander != null
		    					&& expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        		broadcastError(null, currentPlaylistId);
		    			} else if (expandedPlaylist != null) {
		    				setStatus(PlaylistStatus.EXPANDED);
		    				if (expandedPlaylist != null) {
		    					Intent i = new Intent();
		    					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    					i.addCategory(Intent.CATEGORY_DEFAULT);
		    					// Replaced before the broadcast and before any save, so both see
		    					// the expanded playlist.
		    					currentPlaylist = expandedPlaylist;
		    					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    					sendBroadcast(i);
			    			}
		    				
		    				if (autoSave) {
			    				savePlaylist(expandedPlaylist, filename);
			    			}
			    		} else {
			        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        		broadcastError(null, currentPlaylistId);
			    		}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, null);
		        	}
		        } else if (ACTION_SAVE.equals(action)) {
		        	setStatus(PlaylistStatus.SAVING);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null current playlist or missing filename ends in ERROR_SAVING.
		            savePlaylist(currentPlaylist, filename);
		        } else if (ACTION_CANCEL.equals(action)) {
		        	// Cancelling is handled in onStartCommand
		        }
	        }
	    }
    
	/** @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while the worker may be busy, so a cancel takes
		// effect here rather than waiting in the queue behind the running request.
		if (intent != null) {
	    	final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (store != null) {
	    			store.state = StoreState.CANCELLED;
	    		}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	            stopSelf();
	        }
    	}
    	// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
