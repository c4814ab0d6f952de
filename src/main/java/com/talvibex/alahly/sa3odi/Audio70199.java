package com.talvibex.alahly.sa3odi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the adapter's click and context-menu callbacks itself, so the PlaylistAdapter is
 * created with this activity passed as its context and as both listeners.
 */
public class Audio70199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Stays -1 until onCreate finds this class in activity_000_classes, and stays -1 if no entry
     * matches; the value is passed to ActivityTitles.getTitle for the fallback share text.
     */
    int parentClassIndex = -1;
    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean sFirstRun = true;
    private int toolbarColor;
    /**
     * Tint for active controls; the default holds only until applyThemeColors runs at the end of
     * onCreate.
     */
    private int highlightColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from the toolbar theme and highlightColor.
     */
    private int dimColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so repeated onStart calls do not bind twice; onStop clears
     * it after unbinding.
     */
    private boolean serviceBindPending = false;
    /**
     * These four flags gate both the context menu entries and their handlers in
     * onContextItemSelected, so an entry hidden here is also ignored if its group id arrives
     * anyway.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Fields from here to trackInfoScrollY hold the track info dialog's content; showTrackInfo
     * fills them, onPrepareDialog reads them, and onSaveInstanceState carries them across
     * recreation.
     */
    boolean showingTrackInfo = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    private boolean showShareAction = true;
    TrackInfoTask trackInfoTask;
    /**
     * Non-null while the progress dialog is fetching info for this item; saved under
     * "GettingTrackInfo" so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * URI of the last live stream whose info fetch came back null or empty; isNewLastBadHtml
     * compares against it so dialog 3 shows empty info for that stream instead of fetching again.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * True only for a creation with no saved state; the first moment both a playlist and the
     * service are present, track 0 may be started, then the flag is cleared.
     */
    private boolean initialLoad;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu expands it once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist comes
     * from the playlist manager.
     */
    private boolean refreshPending;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing; compared
     * against the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the thread that constructs it, and used to post dialog work
     * from task callbacks.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SharedLoader sharedLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStateSyncTask cacheSyncTask;
    /**
     * Sound request under way: group 1, 2 or 3 for ringtone, notification or alarm, or -1 when
     * none; it survives the trip to the system settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting to become a sound, or -1 when none; always set and
     * cleared together with pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    private boolean cacheServiceBound;
    private int lastRotation = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The music_controls stub is inflated with the music_controls layout; View.NO_ID keeps
        // whatever id the layout's root declares, and a failed inflate hides the stub.
        setToolbarTitle(R.string.Audio70199_activity_title);
        // Inflate custom music controls
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are looked up once just to attach this activity as their listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in later handlers, so the audio_main
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Get index of parent class name in activity hierarchy
        if (parentClassIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName();
            String key = packageName + ".";
            int n = -1;
            for (int i = 0; i < classNames.length; ++i) {
                if (className.equals(key + classNames[i])) {
                    n = i;
                    break;
                }
            }
            parentClassIndex = n;
        }
        // This local, unlike the field, is also true when a track info fetch was under way at save
        // time, so either condition shortens the playlist load below.
        boolean showingTrackInfo = false;
        // Restore saved state
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = pendingTrackItem != null ? true : this.showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line from the saved text so it does not flash empty before the
            // service reports again.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A saved bundle means the activity is being recreated, so no automatic first play happens
        // then.
        initialLoad = savedInstanceState == null;
        // Load playlist if needed
        if (!Audio70199_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshPending = true;
                // Passes a 24-hour maximum age (86400000 ms = 24 × 60 × 60 × 1000) to the manager,
                // or 0 when a track info dialog or fetch was active before recreation.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Use builtin playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id and owner class that expandPlaylist sets, so the built-in list and an
                // expanded list describe the same playlist.
                expander.id = "Audio70199/playlist_492900_437239_70199";
                expander.sourceType = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio70199_track_files);
                String[] titles = res.getStringArray(R.array.Audio70199_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio70199_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio70199_track_types);
                expander.setTracks(files, titles, descriptions, types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On recreation the saved flags are kept; on a fresh start they are recomputed, and a
            // load in progress still needs the refresh item.
            if (savedInstanceState == null) {
                refreshPending = Playlist.isExpandable(this);
                playlistExpandable = refreshPending;
            }
            // Shows the refresh spinner for an expansion already running; if the menu is not built
            // yet, expandRefreshAction only records the request.
            if (Audio70199_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.addBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the text color from the toolbar theme, because no
        // toolbar swatch has arrived yet.
        applyThemeColors(-1);
    }
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", refreshPending);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    /**
     * Registered in onStart and unregistered in onStop, so it only runs while the activity is
     * visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Drops every broadcast when the service holds some other playlist, so another
            // screen's playback never drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.talvibex.alahly.sa3odi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.talvibex.alahly.sa3odi.extra.STATE");
                intent.getIntExtra("com.talvibex.alahly.sa3odi.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant exactly; a
                // missing or unknown name throws here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // While a track prepares, the pause button shows, the time stops blinking, and the
                // seek bar and elapsed time restart at zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // The seek bar is looked up again because onStop clears the field; the title is
                // blanked unless it already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                // updateSeekBar reads the track length and position and restarts the once-a-second
                // progress polling.
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopTimeBlinking();
                    break;
                // A paused track keeps its position, and the elapsed time blinks until playback
                // resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlinking();
                    break;
                default:
                    break;
                }
                // Every state change redraws all rows, so a row's look can follow the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.talvibex.alahly.sa3odi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.talvibex.alahly.sa3odi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.talvibex.alahly.sa3odi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.talvibex.alahly.sa3odi.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Don't refresh text if it's from "Now playing" text but track loading has been canceled
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if (!"com.talvibex.alahly.sa3odi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.talvibex.alahly.sa3odi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.talvibex.alahly.sa3odi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }
    /**
     * Runs off the main thread and reads and writes the cache service through the activity field
     * set by syncCacheStates before execute; it returns a Boolean telling onPostExecute whether
     * any item changed.
     */
    final class CacheStateSyncTask extends AsyncTask {
        Audio70199 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean mounted = false;
                // Storage counts as present when mounted read-write or read-only; otherwise every
                // completed item is treated as missing its file.
                String storageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    mounted = true;
                }
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, an empty item stands in for its
                    // current track so no row here counts as current.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item;
                    if (isCurrentList) {
                        item = activity.audioService.getCurrentItem();
                    }
                    else {
                        item = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // isCancelled is checked on every pass, so a cancel from onStop or from a
                    // newer syncCacheStates call ends the loop early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean isCurrentItem = false;
                            // URIs are normalized and compared ignoring case, so two spellings of
                            // one address still mark the same row as current.
                            if (item != null && trackItem.uri != null && item.uri != null) {
                                String trackUri = AudioItem.normalizeUri(trackItem.uri);
                                String currentUri = AudioItem.normalizeUri(item.uri);
                                isCurrentItem = trackUri.equalsIgnoreCase(currentUri);
                            }
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A cache record marked complete whose file is gone, or whose
                                // storage is unavailable, is set back to incomplete.
                                if (cacheItem.complete) {
                                    if (!mounted || !activity.isCacheFileValid(fromUri)) {
                                        // Cached file is missing: mark the item as not complete
                                        activity.audioCacheService.setItemComplete(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With automatic download on, a queued cacheable item that is not
                                // a live stream is handed to downloadItem with the same flags as
                                // the Download menu entry.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(trackItem.uri, false, false);
                                    }
                                }
                                else {
                                    // A PLAYING or STREAMING state left on an item that is no
                                    // longer the service's current track is reset to STOPPED.
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentList || !isCurrentItem) {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).complete
                                    && (!mounted || !activity.isCacheFileValid(fromUri))) {
                                activity.audioCacheService.setItemComplete(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bChanged = (Boolean)result;
            if (!isCancelled() && bChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.talvibex.alahly.sa3odi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvibex.alahly.sa3odi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Applies results from Audio70199_PlaylistManager; the new playlist is read from the manager's
     * static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean changeTrack = false;
            String action = intent.getAction();
            if ("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; true when the service has none or holds this same playlist.
                changeTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored shuffle and repeat preferences override whatever modes the loaded
                // playlist carries.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio70199_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Syncing before the view refresh lets the service's current track index carry
                    // into the new list, so the highlighted row stays correct.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager at once.
                    savePlaylist();
                    if (changeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // Restore blinking if paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlinking();
                        }
                    }
                    // Cache states are rechecked because the rows may now point to other items.
                    syncCacheStates();
                }
            }
            else if ("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding.
                changeTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio70199_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (changeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // Restore blinking if paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlinking();
                        }
                    }
                    syncCacheStates();
                }
                // Collapsed even when the expanded playlist is null, so the spinner never stays
                // spinning after an expansion ends.
                collapseRefreshAction();
            }
            else if (!"com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
                // the spinner collapsed.
                String statusName = intent.getStringExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service instance, and every later call on
            // audioService goes straight to that object.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Update seekbar with total and current times
            updateSeekBar();
            // Restore blinking if service is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlinking();
            }
            // A service with a non-empty list equal to ours becomes the source, so activity,
            // adapter and service share one object; a service with no list gets ours; a service
            // playing a different non-empty list is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            // Switch to service playlist
                            playlist = serviceList;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter activityAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (activityAdapter != null) {
                                activityAdapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    // A first visit starts playing track 0 as soon as the service is available,
                    // when it is stopped or paused on another playlist (as refreshPlaylistView).
                    if (initialLoad) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                            playTrackAt(0);
                        }
                        initialLoad = false;
                    }
                }
            }
            // Icons are drawn from the stored preferences, not from either playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cache files are switched by name: if another file is loaded, the service saves it
            // and records ours as pendingLoadFile; if ours is loaded, pendingLoadFile is cleared;
            // if none is loaded, ours is loaded now.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            if ("Audio70199_cache.dat".length() > 0) {
                if (cacheService.loadedFileName != null && cacheService.loadedFileName.length() != 0) {
                    if (!"Audio70199_cache.dat".equals(cacheService.loadedFileName)) {
                        cacheService.pendingLoadFile = "Audio70199_cache.dat";
                        cacheService.saveCache(cacheService.loadedFileName);
                    }
                    else {
                        cacheService.pendingLoadFile = "";
                    }
                }
                else {
                    cacheService.loadCache("Audio70199_cache.dat");
                }
            }
            // Runs the cache pass now that cache states can be read.
            syncCacheStates();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            sharedLoader = null;
        }
    };
    /**
     * Runs the cache pass over the current playlist in place of any pass still running, so that
     * onStop has one task to cancel.
     */
    private void syncCacheStates() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheStateSyncTask();
        cacheSyncTask.activity = Audio70199.this;
        cacheSyncTask.execute();
    }
    /**
     * Hands newPlaylist to the service while keeping its current track; at both call sites the
     * playlist field already holds newPlaylist. A service playing a different playlist is not
     * touched. When the service's list is not field-for-field equal, the current track is found in
     * newPlaylist by equality first and then by URI, ignoring case; for example, a track at index
     * 3 in the old list and index 5 in the new one gives 5.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!playlistsAreSimilar(activePlaylist, playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = activePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when its item matches the track
                    // the service reports as current; otherwise the index is searched again.
                    if (trackIndex == -1 || !AudioItem.isSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        trackIndex = -1;
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            // Look for the same item first, then for an item with the same address
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentTrackItem.equals(newPlaylist.items.get(n))) {
                                        trackIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String uri = currentTrackItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            trackIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, meaning no match, leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so newPlaylist records whether the service is
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    /**
     * Re-finds the seek bar on every call because onStop clears the field. The bar is enabled only
     * while the service holds this playlist; with a track loaded it takes the duration as its
     * maximum, shows the position or 0:00 when it is -1, and starts polling while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrackLoaded()) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);
                    // The title is filled from the service only when the title view is not cached,
                    // which is the case after onStop or playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormatter.format(length));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call; user drags seek the service only for
                // this playlist, while the elapsed text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar sbar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar sbar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar sbar, int progress, boolean fromUser) {
                        // Update the Text if progress was manually changed
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * The time views are looked up lazily and kept, so setting text before the controls exist does
     * nothing.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio70199_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return sParentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent bindIntent = new Intent(audioService.getPlayAction(), null, Audio70199.this, audioService.getClass());
                bindIntent.putExtra("com.talvibex.alahly.sa3odi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                bindIntent.putExtra("com.talvibex.alahly.sa3odi.extra.PLAYER_TYPE", 0);
                startService(bindIntent);
                Audio70199.getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent bindIntent = new Intent(audioService.getPauseAction(), null, Audio70199.this, audioService.getClass());
                startService(bindIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent bindIntent = new Intent(audioService.getStopAction(), null, Audio70199.this, audioService.getClass());
                startService(bindIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise only the
            // local cursor moves and the rows redraw, and with no playlist a toast explains.
            if (isPlayingThisPlaylist()) {
                Intent bindIntent = new Intent(audioService.getPreviousAction(), null, Audio70199.this, audioService.getClass());
                startService(bindIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent bindIntent = new Intent(audioService.getNextAction(), null, Audio70199.this, audioService.getClass());
                startService(bindIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Polls the service once a second for the elapsed position and posts itself again only while
     * playing, so a pause or stop ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // -1 from the service means the position is unknown; the bar is still set to it, and
            // the text shows 0:00.
            int elapsed = audioService.getCurrentPosition();
            if (elapsed != -1) {
                seekBar.setProgress(elapsed);
                setCurrentTimeText(TimeFormatter.format(elapsed));
            }
            else {
                seekBar.setProgress(elapsed);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
    /**
     * Each tick alternates the elapsed time between visible and invisible, which makes a paused
     * position blink.
     */
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    });
    /**
     * Cancels the next tick and leaves the time visible; nothing happens while the time view has
     * not yet been looked up.
     */
    private void stopTimeBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.tickRunnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The running flag keeps repeated calls from posting a second tick.
     */
    private void startTimeBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.tickRunnable, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }
    /**
     * Negative positions are ignored; any other tapped row starts playing through playTrackAt.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            Audio70199.getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (!(playlist != null && playlist.isValidIndex(position))) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Without an item only the header and the sound and share entries can appear, because the
        // rest need its URI and type.
        if (audioItem == null) {
            return;
        }
        // Offline cache and player entries, each offered only where its handler acts.
        CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItemStatus(audioItem.uri) : CacheItem.CacheState.NONE;
        boolean cached = audioCacheService != null && audioCacheService.isCached(audioItem.uri);
        // Download entries appear only for a cacheable, non-live item that is not cached and not
        // already queued or downloading.
        if (audioItem.isCacheable() && !audioItem.type.isLiveStream() && !cached
                && cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (cacheState == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // current means the service holds this playlist and this row is its current index; with no
        // service it is false, so the later service calls are never reached.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        // A current paused track offers Resume, a current playing track offers Pause, and any
        // other row offers Play; Stop appears for a current track that is playing or paused.
        if (current && audioService.isPaused()) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        else if (!current || !audioService.isPlaying()) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind needs the service, plus either a current track that is loaded or a cache record
        // whose saved index is above 0.
        if (audioService != null && ((current && audioService.hasTrackLoaded())
                || (audioCacheService != null && audioCacheService.hasItem(audioItem.uri) && audioCacheService.getItem(audioItem.uri).index > 0))) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound entries 1 to 3 first need permission to change system settings, then storage
            // permission; each step keeps the group and position in the pending fields.
            case 1:
                // Set as ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                return true;
            // Shares the describeTrack text for that row, or listening_to with this screen's title
            // when the row yields nothing.
            case 4: {
                // Share track
                Intent shareIntent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(id);
                        if (shareItem != null) {
                            String message;
                            String titlePlayed = describeTrack(shareItem);
                            if (titlePlayed.length() != 0) {
                                message = titlePlayed;
                            }
                            else {
                                message = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentClassIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Stores the item and opens progress dialog 3; its onPrepareDialog starts the info
            // fetch.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Downloads through the bound cache service with autoplay on, or, when none is bound,
            // sends a DOWNLOAD intent whose AUTOPLAY extra carries the same choice.
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem downloadAudio = playlist.getItem(id);
                    if (downloadAudio != null && downloadAudio.isCacheable() && !downloadAudio.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(downloadAudio.uri, false, true);
                        }
                        else {
                            Intent bindIntent = new Intent("com.talvibex.alahly.sa3odi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            bindIntent.putExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI", downloadAudio.uri);
                            bindIntent.putExtra("com.talvibex.alahly.sa3odi.extra.AUTOPLAY", true);
                            startService(bindIntent);
                        }
                        Audio70199.getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Download only
                if (playlist != null) {
                    AudioItem downloadAudio = playlist.getItem(id);
                    if (downloadAudio != null && downloadAudio.isCacheable() && !downloadAudio.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(downloadAudio.uri, false, false);
                        }
                        else {
                            Intent bindIntent = new Intent("com.talvibex.alahly.sa3odi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            bindIntent.putExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI", downloadAudio.uri);
                            bindIntent.putExtra("com.talvibex.alahly.sa3odi.extra.AUTOPLAY", false);
                            startService(bindIntent);
                        }
                    }
                }
                return true;
            }
            // Sends a cancel intent to FileDownloader through the cache service, only while the
            // cache reports the track as DOWNLOADING.
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(id);
                    if (cancelItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String fromUri = cancelItem.uri;
                        if (cacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheState status = cacheService.cache.getItemStatus(fromUri);
                            if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
                                Intent removeIntent = new Intent("com.talvibex.alahly.sa3odi.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                removeIntent.putExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI", fromUri);
                                cacheService.startService(removeIntent);
                            }
                        }
                    }
                }
                return true;
            }
            // Play and Resume both start the row through playTrackAt.
            case 14:
            case 15:
                // Play track
                playTrackAt(id);
                Audio70199.getAudioEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and Stop act only when the row is still the service's current track, since the
            // menu may be stale by the time it is chosen.
            case 16:
                // Pause current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent bindIntent = new Intent(audioService.getPauseAction(), null, Audio70199.this, audioService.getClass());
                    startService(bindIntent);
                }
                return true;
            case 17:
                // Stop current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent bindIntent = new Intent(audioService.getStopAction(), null, Audio70199.this, audioService.getClass());
                    startService(bindIntent);
                }
                return true;
            // On the current track, rewinding seeks the service to 0 and resets the cached index;
            // on other tracks only the cached index is reset. The rows are redrawn only when
            // something changed.
            case 18:
                // Rewind track to its beginning
                if (audioService != null && playlist != null) {
                    boolean refresh;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemUri(id), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getItemUri(id), 0);
                        refresh = true;
                    }
                    else {
                        refresh = false;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes through the bound cache service, or sends a DELETE intent to it when it is
            // not bound.
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem removeItem = playlist.getItem(id);
                    if (removeItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(removeItem.uri);
                        }
                        else {
                            Intent removeIntent = new Intent("com.talvibex.alahly.sa3odi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI", removeItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }
    /**
     * Always returns "audio_event".
     */
    static private String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * False with no cache service or an empty URI; otherwise it checks that a file exists at the
     * path the cache service gives for that URI.
     */
    private boolean isCacheFileValid(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }
    /**
     * Asks the user before opening the system screen that lets this package change system
     * settings; the result returns to onActivityResult with code 50. Cancel, the negative button
     * or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, final int id) {
        pendingRequestCode = type;
        pendingItemIndex = id;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI names this app's package, so the settings screen opens on
                    // this app's own switch.
                    intent.setData(Uri.parse("package:com.talvibex.alahly.sa3odi"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }
    /**
     * Last step before setAsSound: with storage permission already granted it sets the sound at
     * once and clears the pending request. Otherwise it asks, showing a rationale first when the
     * platform suggests one, with the group number as request code so onRequestPermissionsResult
     * can map it back.
     */
    private void requestStoragePermissionForSound(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio70199.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
        	// Groups 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
        	// sets nothing.
        	switch (requestCode) {
        	case 1:
            	setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
            	break;
        	case 2:
            	setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            	break;
        	case 3:
            	setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
            	break;
            default:
            	break;
        	}
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    /**
     * Write-settings access needs a runtime grant only from Android 6.0 (API 23); earlier versions
     * grant it with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionForSound(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Needs storage mounted read-write (a read-only mount is refused here), a valid row and a
     * track that is not a live stream; a ringtone also needs a phone radio. The item, the playlist
     * folder and the sound type then go to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.talvibex.alahly.sa3odi.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.talvibex.alahly.sa3odi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.talvibex.alahly.sa3odi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                    else {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Accepts only the three RingtoneManager types that setAsSound receives; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selected = subMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int selectedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    selectedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;
                default:
                    selectedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem selected = subMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                expandRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.share: {
            String message = "";
            String titlePlayed = "";
            if (audioService != null && audioService.hasTrackLoaded()) {
                titlePlayed = audioService.getNowPlayingText();
                if (titlePlayed != null && titlePlayed.length() > 0 && !titlePlayed.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, titlePlayed);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.hasWebUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += playingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeTrack(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentClassIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            break;
        }
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // handled stays false so the base class's onOptionsItemSelected also receives the
            // shuffle items.
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.stop: {
            if (audioService != null) {
                Intent bindIntent = new Intent(audioService.getStopAction(), null, Audio70199.this, audioService.getClass());
                startService(bindIntent);
            }
            break;
        }
        case R.id.repeat_mode_off:
            // Repeat changes need a playlist; without one the item goes on to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            // The scroll position is saved first so refreshPlaylistView can scroll back to it once
            // the expanded list arrives.
            savePlaylistPosition();
            expandPlaylist();
            Audio70199.getAudioEventName();
            getActivityTitleForAnalytics();
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onToolbarSwatchReady(int toolbar_bg, int toolbar_text) {
        if (toolbar_bg != -1) {
            toolbarColor = toolbar_bg;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbar_text);
    }
    /**
     * The highlight is the given text color, or, when it is -1, the toolbar theme's primary text
     * color if that theme attribute is set. The dim color is the theme's secondary text color,
     * with the highlight as fallback.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTextAppearance(this, toolbar_theme));
            }
        }
        else {
            highlightColor = toolbarTextColor;
        }
        // Shuffle and repeat indicators use a dimmed variant of the text color
        dimColor = highlightColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTextAppearance(this, toolbarTheme), highlightColor);
        }
        // Update main controls
        ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        control = (ImageView)findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }
    /**
     * The mode is applied to the activity's playlist and to the service's playlist, then stored
     * under PLAYLIST_MODE. When turning shuffle on, the service copies the activity's order if
     * sizes match or its list is empty; for example, 10 shuffled items fit a 10-item service list,
     * but a 12-item list shuffles on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service playlist
                if (playlist != null && playlist.shuffledItems != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.talvibex.alahly.sa3odi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after already sees
                // the new value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * Field-by-field comparison: null on either side gives false, the same object gives true, and
     * otherwise id, name, owner, folder, modes, timestamp, items and shuffle order must all be
     * equal.
     */
    private boolean playlistsAreSimilar(Playlist a, Playlist b) {
        if (a == null || b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        if (!(a instanceof Playlist && b instanceof Playlist)) {
            return false;
        }
        if (ObjectUtils.equal(a.id, b.id) == false) {
            return false;
        }
        if (ObjectUtils.equal(a.name, b.name) == false) {
            return false;
        }
        if (ObjectUtils.equal(a.ownerClassName, b.ownerClassName) == false) {
            return false;
        }
        if (ObjectUtils.equal(a.folder, b.folder) == false) {
            return false;
        }
        if (ObjectUtils.equal(a.shuffleMode, b.shuffleMode) == false) {
            return false;
        }
        if (ObjectUtils.equal(a.expandMode, b.expandMode) == false) {
            return false;
        }
        if (ObjectUtils.equal(a.repeatMode, b.repeatMode) == false) {
            return false;
        }
        if (ObjectUtils.equal(a.timestamp, b.timestamp) == false) {
            return false;
        }
        if (ObjectUtils.equal(a.items, b.items) == false) {
            return false;
        }
        if (ObjectUtils.equal(a.shuffledItems, b.shuffledItems) == false) {
            return false;
        }
        return true;
    }
    /**
     * SHUFFLE keeps the current drawable and only switches to the highlight tint; other modes set
     * the shuffle drawable with the dim tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    private Toast toast = null;
    /**
     * Sets the mode on the service and the activity's playlist, redraws the icon, and stores the
     * mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.talvibex.alahly.sa3odi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one drawable; the active modes use the highlight tint and
     * OFF uses the dim tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * Reads the stored name, defaulting to OFF; because getString returns that default when
     * nothing is stored, the playlist and service fallbacks apply only when no preferences object
     * is available. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvibex.alahly.sa3odi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvibex.alahly.sa3odi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * statusText is stored first, so the text survives in saved state even when the title view
     * does not exist.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Both buttons call confirmListener, which tells them apart by the which argument; back or
     * touching outside calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(cancelListener).create().show();
    }
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindPending) {
                serviceBindPending = true;
                Intent serviceIntent = new Intent("com.talvibex.alahly.sa3odi.audio.action.START", null, Audio70199.this, AudioService.class);
                serviceIntent.putExtra("com.talvibex.alahly.sa3odi.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Setup the BroadcastReceiver for the AudioService
            IntentFilter filter = new IntentFilter("com.talvibex.alahly.sa3odi.broadcast.STATE_CHANGED");
            filter.addAction("com.talvibex.alahly.sa3odi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvibex.alahly.sa3odi.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvibex.alahly.sa3odi.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvibex.alahly.sa3odi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Setup the BroadcastReceiver for the SetRingtoneService
            IntentFilter filter = new IntentFilter("com.talvibex.alahly.sa3odi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvibex.alahly.sa3odi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Listen for playlist manager
            IntentFilter filter = new IntentFilter("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the seek bar up to date at once if the service is already connected; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Save playlist setting
        savePlaylistPosition();
        retainingInstance = false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio70199_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The paused time stops blinking; onServiceConnected starts it again on the way back.
        stopTimeBlinking();
        // A bind still connecting, or one whose service was lost, is let go as well.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // onStart binds the cache whenever it is not connected, so a bind is always held here.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so updateSeekBar and setTrackTitleText look the views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    /**
     * True when the URI is non-null and differs from the last stream whose info failed; with
     * lastBadHtml equal to A, A gives false and B gives true.
     */
    private boolean isNewLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload or re-expand the playlist depending on its status
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio70199_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences, together with the playback state name and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * saved row. With the service already bound on a fresh start, track 0 starts when the service
     * is stopped or paused on another playlist; if the service is not bound yet, initialLoad stays
     * set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio70199.this, Audio70199.this, Audio70199.this, playlist));
            }
            else {
                PlaylistAdapter activityAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (activityAdapter != null) {
                    activityAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (initialLoad) {
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
        }
    }
    /**
     * Asks the manager to load the playlist file; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.action.LOAD", null, this, Audio70199_PlaylistManager.class);
        intent.putExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.FILENAME", "Audio70199_playlist.json");
        intent.putExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Moves the cursor, then plays only if the adapter's playlist has an item at that index and a
     * service reference exists. The play intent carries the index; if the service is not bound,
     * the same intent is used to bind again, otherwise the seek bar is refreshed.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter activityAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = activityAdapter != null ? (activityAdapter.playlist != null ? activityAdapter.playlist.getItem(trackIndex) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent bindIntent = new Intent(audioService.getPlayAction(), null, Audio70199.this, audioService.getClass());
            bindIntent.putExtra("com.talvibex.alahly.sa3odi.extra.TRACK_INDEX", trackIndex);
            startService(bindIntent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Update seekbar with total and current times
                updateSeekBar();
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Last position is not needed if user manually closes the dialog
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Last position is not needed if user manually closes the dialog
                    showingTrackInfo = false;
                }
            };
            result = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
            break;
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            result = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress stops the fetch and removes dialog 3, so the next request
            // builds it afresh and onPrepareDialog starts a new fetch.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Each section, from artist to description, is shown only when its text is non-empty
            // and is otherwise hidden with its heading and divider; an empty title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the scroll view
                            // has laid out its new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: {
            // A live stream is fetched only if its URI did not fail last time; a null or empty
            // result records the URI in lastBadHtml. Files are read as assets or local paths, and
            // a missing item posts a toast instead.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewLastBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener streamTrackInfoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadedTrack track) {
                                if (track == null || track == LoadedTrack.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, track);
                            }
                        };
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(streamTrackInfoListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, LoadedTrack.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new FileTrackInfoListener(this, item));
                        trackInfoTask = assetTask;
                        try {
                            String filePath = item.uri;
                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the track URI; folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3", and a null or empty
                            // folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An asset that cannot be opened still ends in the info dialog,
                            // showing only the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, LoadedTrack.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(new FileTrackInfoListener(this, item));
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new TrackInfoUnavailableToast(this));
            }
        }
        break;
        }
    }
    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * trackInfo fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final LoadedTrack track) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // A stream result appends its song title under the item title and builds the
                    // status and listener lines; with no result only the item title is used.
                    if (track != null && track != LoadedTrack.empty()) {
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + track.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus reads as online, and the listener counts and
                        // bitrate fill the format strings that follow.
                        trackInfoShoutcast = (track.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                         + newline
                         + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
                         + newline
                         + getString(R.string.metadata_peak_listeners, track.peakListeners)
                         + newline
                         + getString(R.string.metadata_max_listeners, track.maxListeners)
                         + newline
                         + getString(R.string.metadata_bitrate, track.bitrate)
                         ;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those dialog sections
                    // stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Formats "title (artist, album, year)", skipping empty parts, and appends the URI for web
     * items. With no title, the URI alone is used. The result is wrapped in listening_to, or empty
     * when there is nothing to describe; for example "Song (Band, 2001)".
     */
    private String describeTrack(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistPart = item.artist;
                String albumPart = item.album;
                String yearPart = item.year;
                boolean showArtist = artistPart != null && artistPart.length() > 0;
                boolean showAlbum = albumPart != null && albumPart.length() > 0;
                boolean showYear = yearPart != null && yearPart.length() > 0;
                playingText = title;
                // Only the non-empty parts go inside the brackets; with no artist, album "A" and
                // year "1999", the text becomes "Song (A, 1999)".
                if (showArtist || showAlbum || showYear) {
                    playingText += " (";
                    if (showArtist) {
                        playingText += artistPart;
                        if (showAlbum) {
                            playingText += ", " + albumPart;
                        }
                        if (showYear) {
                            playingText += ", " + yearPart;
                        }
                    }
                    else {
                        if (showAlbum) {
                            playingText += albumPart;
                            if (showYear) {
                                playingText += ", " + yearPart;
                            }
                        }
                        else if (showYear) {
                            playingText += yearPart;
                        }
                    }
                    playingText += ")";
                }
                if (item.hasWebUrl()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += item.uri;
                }
            }
            else {
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    playingText = item.uri;
                }
            }
        }
        return playingText.length() != 0 ? getString(R.string.listening_to, playingText) : "";
    }
    /**
     * Shows the refresh spinner now if the menu item exists; otherwise it records the request in
     * progressPending for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    /**
     * progressPending is cleared either way, so a collapsed spinner is never expanded later by
     * onCreateOptionsMenu.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    /**
     * Places an empty expander shell with this screen's id and modes into the manager, then asks
     * it to expand from the four resource arrays and save the result; the answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio70199_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio70199/playlist_492900_437239_70199";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio70199_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70199_track_files);
        intent.putExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70199_track_titles);
        intent.putExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70199_track_descriptions);
        intent.putExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70199_track_types);
        intent.putExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.FILENAME", "Audio70199_playlist.json");
        intent.putExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }
    /**
     * Without a TelephonyManager, a phone radio is assumed present.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }
    /**
     * The manager saves its static current playlist, so this activity's playlist is placed there
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.action.SAVE", null, Audio70199.this, Audio70199_PlaylistManager.class);
        intent.putExtra("com.talvibex.alahly.sa3odi.PlaylistManager.extra.FILENAME", "Audio70199_playlist.json");
        Audio70199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * True when a service reference exists and holds the same playlist as this screen, whether or
     * not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (playlist.isSamePlaylist(servicePlaylist)) {
            return true;
        }
        return false;
    }
}
