/*
 * Checks the playlist manager's load, expand, save, refresh and cancel paths by recording its
 * broadcasts. The receiver strips the shared action prefix and appends the STATUS extra, so an
 * entry reads like PLAYLIST_NOT_LOADED NOT_FOUND. Each test builds a new AppHost, and
 * Audio70199_playlist.json in the app's files dir is the file the manager loads and saves.
 * settleUntil runs the host until a given broadcast is the last one heard. The cancel tests hold
 * the manager's worker inside a method, find it there by scanning every thread's stack, send
 * CANCEL, then let it go.
 */
package com.talvibex.alahly.sa3odi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Broadcast actions are this prefix plus a name, and the receiver removes the prefix again.
	 */
	private static final String BROADCAST = "com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.broadcast.";
	private static final String EXTRA_STATUS = "com.talvibex.alahly.sa3odi.PlaylistManager.extra.STATUS";
	/**
	 * 24 × 60 × 60 × 1000 ms, the age past which a saved file counts as stale.
	 */
	private static final long DAY = 86400000L;

	private AppHost host;
	private File file;
	/** The manager's broadcasts in order, each with the status it carries, if any. */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() {
		host = new AppHost();
		file = new File(host.app.getFilesDir(), "Audio70199_playlist.json");
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA_STATUS);
				// A null status adds nothing, so broadcasts without one are just the short action
				// name.
				heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@Test
	public void firstStartSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
		ActivityController<Audio70199> first = launch();
		// With no file yet, the manager reports NOT_FOUND, expands the four tracks and saves them;
		// the second start loads the file and saves once more.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(PlaylistStatus.SAVED, Audio70199_PlaylistManager.getStatus(host.app));
		assertEquals(4, savedJson().getJSONArray("items").length());
		assertEquals(4, rowCount(first.get()));

		close(first);
		Audio70199 second = launch().get();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertEquals(4, rowCount(second));
	}

	// Loading: a saved file older than a day, or one that can't be read, is expanded again.

	@Test
	public void staleFileIsExpandedAgainAndTheControlsFollowThePlayingService() throws Exception {
		close(launch());
		// Backdates the timestamp by a day and a minute, so it is past the limit even if the check
		// runs a little later.
		JSONObject json = savedJson().put("timestamp", System.currentTimeMillis() - DAY - 60000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		Audio70199 activity = launch().get();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		// The fresh save carries a new timestamp, and the service must still start playing the
		// first track with the pause control showing.
		assertTrue(System.currentTimeMillis() - savedJson().getLong("timestamp") < DAY);
		assertTrue(host.service(AudioService.class).isPlaying());
		assertEquals("Tone A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void unreadableFileIsErrorLoadingAndExpandedAgain() throws Exception {
		file.getParentFile().mkdirs();
		// Text that is not JSON makes the load fail with ERROR_LOADING, after which the playlist
		// is expanded and saved as on a first start.
		Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));

		Audio70199 activity = launch().get();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(4, savedJson().getJSONArray("items").length());
		assertEquals(4, rowCount(activity));
	}

	// Refresh: re-expands, with the progress action view shown until the playlist comes back.

	@Test
	public void refreshShowsProgressUntilExpanded() {
		Audio70199 activity = launch().get();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		heard.clear();

		// The progress view must be showing right after the tap and gone once the playlist is
		// saved again.
		assertTrue(activity.onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		settleUntil("PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertFalse(refresh.isActionViewExpanded());
	}

	// Cancel: the load or expand that is running when CANCEL arrives stops.

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		// A pipe in place of the file holds the load open until the test writes to it.
		file.getParentFile().mkdirs();
		// Needs a Unix mkfifo. Opening a FIFO for reading blocks until a writer opens it, which
		// keeps the manager's load inside openFileInput.
		assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
		host.launch();
		awaitWorkerIn("openFileInput");
		// Opening the writer lets the reader go on, but no bytes arrive until after CANCEL, so the
		// load is still running when the cancel is handled.
		FileOutputStream out = new FileOutputStream(file);
		cancel();
		out.write("{}".getBytes(StandardCharsets.UTF_8));
		out.close();
		settleUntil("ERROR CANCELLED_LOADING");

		// Only the cancel error is heard: the load neither succeeds nor falls back to an expand.
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio70199_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception {
		Audio70199 activity = launch().get();
		heard.clear();
		// Holding the resources' lock stops the expander where it reads the track arrays.
		synchronized (host.app.getResources().getAssets()) {
			// The refresh and the settles run inside the lock, so the expand starts and blocks
			// there; leaving the block releases the worker after CANCEL has been handed over.
			activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
			host.settle();
			awaitWorkerIn("getResourceStringArray");
			cancel();
		}
		settleUntil("ERROR CANCELLED_EXPANDING");

		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio70199_PlaylistManager.getStatus(host.app));
	}

	/** Starts the app and runs it until the manager has saved the playlist. */
	private ActivityController<Audio70199> launch() {
		ActivityController<Audio70199> controller = host.launch();
		settleUntil("PLAYLIST_SAVED");
		return controller;
	}

	/** Closes the screen, which saves the playlist on the way out. */
	private void close(ActivityController<Audio70199> running) {
		heard.clear();
		running.pause().stop().destroy();
		settleUntil("PLAYLIST_SAVED");
		heard.clear();
	}

	/** Runs the app until the manager's last broadcast is the given one, for a while at most. */
	private void settleUntil(String last) {
		// At most 20 rounds and no assertion of its own, so a timeout shows up as a wrong list in
		// the caller's assertEquals.
		for (int i = 0; i < 20 && (heard.isEmpty() || !heard.get(heard.size() - 1).equals(last)); ++i) {
			host.settle();
		}
	}

	private JSONObject savedJson() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private static int rowCount(Audio70199 activity) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private void cancel() {
		// An explicit intent to the manager with the CANCEL action; settle hands it to the service
		// as a start.
		host.app.startService(new Intent("com.talvibex.alahly.sa3odi.Audio70199.PlaylistManager.action.CANCEL", null,
				host.app, Audio70199_PlaylistManager.class));
		host.settle();
	}

	/** Waits until the manager's worker thread is inside the named method. */
	private static void awaitWorkerIn(String method) throws InterruptedException {
		// About 500 × 10 ms = 5 s of waiting. Any thread whose stack holds a method name ending in
		// the given name counts, not only the manager's.
		for (int i = 0; i < 500; ++i) {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					if (frame.getMethodName().endsWith(method)) {
						return;
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the manager never reached " + method);
	}
}
