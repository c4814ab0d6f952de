/*
 * Drives the app's offline cache under Robolectric. Each test launches the screen through an
 * AppHost, acts through a row's context menu or directly on the cache service, then checks the
 * item's state, its file on disk and the broadcasts the receiver recorded. The receiver registered
 * before each test appends every cache and saver broadcast to heard in arrival order, and actions
 * and statuses filter that list by action and uri. await and launch keep calling AppHost.settle,
 * which hands started intents to services and runs the main looper, so background downloads and
 * saves get time to finish. Every menu step targets position 2, the remote track in the four-row
 * playlist.
 */
package com.talvibex.alahly.sa3odi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.talvibex.alahly.sa3odi.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
	/** Playlist index 2, served by the stand-in server on port 8765. */
	private static final String REMOTE = "http://localhost:8765/files/remote_tone.wav";
	/** For rules where the track's address doesn't matter. */
	private static final int RULES_PORT = 18765;

	/**
	 * Not final: the restart test swaps in a fresh host, and await, launch and every helper read
	 * whichever host is current.
	 */
	private AppHost host = new AppHost();
	/**
	 * JUnit builds a new instance per test, so this starts empty each time; only the missing-file
	 * test clears it, so the other tests filter it by action and uri rather than count all of it.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();

	@Before
	public void listen() {
		// The filter takes status changes plus, through the loop, the downloaded, deleted,
		// already-in-cache, error and saved actions. An intent matches only if every category it
		// carries is in the filter, so adding the default category lets broadcasts that carry it
		// through.
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
		for (String action : new String[] { AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR, AudioCacheSaver.BROADCAST_SAVED }) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered as not exported, so only broadcasts sent inside the app reach it.
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Test
	public void downloadAndPlayFromMenuPlaysTheFileThenDeleteRemovesIt() throws Exception {
		// serve retries while another run still holds port 8765; the finally block stops the
		// server, so a failed assertion doesn't leave the port bound for the next test.
		RadioServer server = AppHost.serve(() -> AppHost.startServer());
		try {
			Audio70199 activity = launch().get();
			AudioCacheService cache = host.service(AudioCacheService.class);
			AudioService audio = host.service(AudioService.class);

			select(activity, 2, R.string.audio_context_menu_download_and_play);
			// Waits on the DOWNLOADED broadcast for this uri only, because heard may also hold
			// broadcasts for other items.
			await(() -> !actions(REMOTE, AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());

			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(REMOTE));
			File file = new File(cache.getItemPath(REMOTE));
			assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
			assertArrayEquals(Files.readAllBytes(new File("stubs/standin/files/remote_tone.wav").toPath()), Files.readAllBytes(file.toPath()));
			assertEquals(2, audio.getPlaylist().getCurrentIndex());
			assertTrue(audio.isPlaying());
			assertFalse(audio.isStreaming());

			select(activity, 2, R.string.audio_context_menu_delete_cached_file);
			await(() -> !actions(REMOTE, AudioCacheService.BROADCAST_DELETED).isEmpty());
			assertFalse(file.exists());
			assertFalse(cache.isCached(REMOTE));
		} finally {
			server.stop();
		}
	}

	/**
	 * No server runs here: cachedFile seeds a completed item, so play takes the local file.
	 */
	@Test
	public void indexAndPositionSurviveARestartAndTheTrackResumesFromItsFile() throws Exception {
		ActivityController<Audio70199> controller = launch();
		AudioCacheService cache = host.service(AudioCacheService.class);
		AudioService audio = host.service(AudioService.class);
		File file = cachedFile(cache);
		select(controller.get(), 2, R.string.audio_context_menu_play);
		host.settle();
		// Advancing the looper clock by 3 s moves the player to about 3000 ms. After stop, the
		// item's index holds that position, checked to within 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		select(controller.get(), 2, R.string.audio_context_menu_stop);
		host.settle();
		int stored = cache.getItem(REMOTE).index;
		assertEquals(3000, stored, 100);

		// The restart: the screen goes, then the system destroys the services it no longer needs.
		controller.pause().stop().destroy();
		// The host only ends started services that stopped themselves, so the services are
		// destroyed by hand. The saved broadcast is awaited afterwards, and the index file must
		// then exist in the app's files dir.
		audio.onDestroy();
		cache.onDestroy();
		await(() -> !actions(null, AudioCacheSaver.BROADCAST_SAVED).isEmpty());
		assertTrue(new File(host.app.getFilesDir(), "Audio70199_cache.dat").isFile());

		// The new host builds new service instances over the same application, so the files dir
		// written above is still there for the cache to load.
		host = new AppHost();
		Audio70199 activity = launch().get();
		AudioCacheService loaded = host.service(AudioCacheService.class);
		assertTrue(loaded.isCached(REMOTE));
		assertEquals(file.getPath(), loaded.getItemPath(REMOTE));
		assertEquals(stored, loaded.getItem(REMOTE).index);
		select(activity, 2, R.string.audio_context_menu_play);
		host.settle();
		AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		// Playing again must resume at the stored offset, again within 100 ms, and from the file
		// rather than a stream.
		assertEquals(stored, player.getCurrentPosition(), 100);
	}

	@Test
	public void alreadyCachedTrackIsNotDownloadedAgainAndPlaysWhenAsked() throws Exception {
		launch();
		AudioCacheService cache = host.service(AudioCacheService.class);
		File file = cachedFile(cache);

		// Asking again for an item already complete must not create a FileDownloader. It must
		// broadcast ALREADY_IN_CACHE with the existing path, set the item back to READY and, with
		// these arguments, play index 2 from the file.
		assertTrue(cache.downloadItem(REMOTE, false, true));
		host.settle();

		List<Intent> already = actions(REMOTE, AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertEquals(1, already.size());
		assertEquals(file.getPath(), already.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(CacheState.READY, cache.getItemStatus(REMOTE));
		// host.services holds only services the host created, so a missing downloader key means
		// nothing ever started one.
		assertFalse(host.services.containsKey(FileDownloader.class));
		AudioService audio = host.service(AudioService.class);
		assertEquals(2, audio.getPlaylist().getCurrentIndex());
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());
	}

	@Test
	public void htmlResponseAndHttpErrorEndInErrorWithoutAFile() throws Exception {
		// A separate port, since these uris never need the playlist's address.
		RadioServer server = AppHost.serve(() -> RadioServer.start(RULES_PORT, new File("stubs/standin/files")));
		try {
			launch();
			AudioCacheService cache = host.service(AudioCacheService.class);
			String page = "http://localhost:" + RULES_PORT + "/7.html";
			String missing = "http://localhost:" + RULES_PORT + "/files/missing.wav";

			cache.downloadItem(page, false, false);
			// Each download is awaited before the next one starts, so the second error broadcast
			// belongs to the missing file, whose message must mention 404.
			await(() -> cache.getItemStatus(page) == CacheState.ERROR);
			cache.downloadItem(missing, false, false);
			await(() -> cache.getItemStatus(missing) == CacheState.ERROR);

			for (String uri : new String[] { page, missing }) {
				assertFalse(cache.isCached(uri));
				assertFalse(new File(cache.getItemPath(uri)).exists());
				assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
			}
			List<Intent> errors = actions(null, AudioCacheService.BROADCAST_ERROR);
			assertEquals(2, errors.size());
			assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void cancelDownloadFromMenuStopsARunningDownloadAndANewOneCompletes() throws Exception {
		// Serves the remote track's first bytes, then holds the rest back until the cancel is done.
		CountDownLatch cancelled = new CountDownLatch(1);
		// serve retries the bind. The handler writes 200 zero blocks of 8192 bytes and waits on
		// the latch after each one, so until countDown only the first block goes out.
		HttpServer server = AppHost.serve(() -> HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0));
		server.createContext("/files/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 200; ++i) {
					out.write(new byte[8192]);
					out.flush();
					cancelled.await(20, TimeUnit.SECONDS);
					Thread.sleep(10);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		// The server's default executor would run every exchange on one thread; a pool lets the
		// second download be served while the first handler may still be blocked.
		ExecutorService threads = Executors.newCachedThreadPool();
		server.setExecutor(threads);
		server.start();
		try {
			Audio70199 activity = launch().get();
			AudioCacheService cache = host.service(AudioCacheService.class);
			select(activity, 2, R.string.audio_context_menu_download);
			// Waiting for DOWNLOADING and then for the partial file means the cancel hits a
			// download that is really running.
			await(() -> cache.getItemStatus(REMOTE) == CacheState.DOWNLOADING);
			File partial = new File(cache.getItemPath(REMOTE));
			await(partial::exists);

			select(activity, 2, R.string.audio_context_menu_cancel_download);
			// The downloader stops itself on a cancel, and the system destroys it.
			host.settle();
			assertFalse(host.services.containsKey(FileDownloader.class));
			// The latch is released only after the cancel, so the old handler finishes or fails on
			// its own. The partial file must then be gone, the item CANCELLED, and no DOWNLOADED
			// broadcast heard.
			cancelled.countDown();
			await(() -> !partial.exists() && cache.getItemStatus(REMOTE) == CacheState.CANCELLED);
			assertFalse(cache.isCached(REMOTE));
			assertTrue(actions(REMOTE, AudioCacheService.BROADCAST_DOWNLOADED).isEmpty());

			select(activity, 2, R.string.audio_context_menu_download);
			await(() -> cache.isCached(REMOTE));
			// 200 × 8192 = 1,638,400 bytes, the whole response, so the second download ran to the
			// end.
			assertEquals(200 * 8192, new File(cache.getItemPath(REMOTE)).length());
		} finally {
			server.stop(0);
			threads.shutdownNow();
		}
	}

	@Test
	public void deleteOfAMissingFileResetsTheItemWithoutABroadcast() throws Exception {
		Audio70199 activity = launch().get();
		AudioCacheService cache = host.service(AudioCacheService.class);
		// cachedFile marks the item complete, then its file is removed; heard is cleared so the
		// checks below see only what the delete caused.
		assertTrue(cachedFile(cache).delete());
		heard.clear();

		select(activity, 2, R.string.audio_context_menu_delete_cached_file);
		// READY means the item was reset. It must no longer count as cached, and neither DELETED
		// nor ERROR may be broadcast.
		await(() -> cache.getItemStatus(REMOTE) == CacheState.READY);

		assertFalse(cache.isCached(REMOTE));
		assertTrue(actions(REMOTE, AudioCacheService.BROADCAST_DELETED).isEmpty());
		assertTrue(actions(null, AudioCacheService.BROADCAST_ERROR).isEmpty());
	}

	@Test
	public void syncPassMarksAMissingCachedFileNotComplete() throws Exception {
		ActivityController<Audio70199> controller = launch();
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertTrue(cachedFile(cache).delete());
		// Still cached right after the delete: nothing has looked at the disk yet.
		assertTrue(cache.isCached(REMOTE));

		// Coming back to the screen binds the cache again, which runs the pass.
		controller.pause().stop().restart().resume();
		await(() -> !cache.isCached(REMOTE));
	}

	@Test
	public void coldStartOfTheScreenWithTheCachedFileGoneOffersDownload() throws Exception {
		// The screen closes; the playing audio service keeps the cache and its index.
		launch().pause().stop().destroy();
		assertTrue(cachedFile(host.service(AudioCacheService.class)).delete());

		Audio70199 activity = launch().get();
		List<String> titles = titles(contextMenu(activity, 2));
		assertTrue(titles.contains(activity.getString(R.string.audio_context_menu_download)));
		assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_delete_cached_file)));
	}

	/** Starts the app and runs it until the screen has its playlist and the cache its index. */
	private ActivityController<Audio70199> launch() {
		ActivityController<Audio70199> controller = host.launch();
		RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The cache's loadedFileName is set once its index file is read; waiting for it and for
		// four rows gives every test the same starting state.
		await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4 && "Audio70199_cache.dat".equals(cache.loadedFileName));
		return controller;
	}

	/** A complete download of the remote track, as the downloader leaves it. */
	private File cachedFile(AudioCacheService cache) throws IOException {
		// Three bytes are enough: the host's media info provider reports every source as a 10 s
		// track, whatever the file holds. The path, complete flag and DOWNLOADED status are set on
		// the item directly.
		File file = new File(cache.getPartialPath(REMOTE));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		cache.setItemPath(REMOTE, file.getPath());
		cache.setItemComplete(REMOTE, true);
		cache.setItemStatus(REMOTE, CacheState.DOWNLOADED);
		return file;
	}

	/** Opens the row's context menu as Android does. */
	private static ContextMenu contextMenu(Audio70199 activity, int position) {
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		ContextMenu menu = new ContextMenuBuilder(activity);
		// The row must be laid out, or findViewHolderForAdapterPosition gives null.
		// createContextMenu fills the menu through the row's own listener.
		rows.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	private static List<String> titles(ContextMenu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); ++i) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/** Opens the row's context menu and picks the entry with that title. */
	private void select(Audio70199 activity, int position, int title) {
		ContextMenu menu = contextMenu(activity, position);
		int found = titles(menu).indexOf(activity.getString(title));
		// The failure message is the title that was not offered; the second check requires the
		// activity to report the entry as handled.
		assertTrue(activity.getString(title), found >= 0);
		assertTrue(activity.onContextItemSelected(menu.getItem(found)));
	}

	/** Runs the app until the condition holds, for at most 20 s. */
	private void await(BooleanSupplier condition) {
		// settle runs at least once even when the condition already holds. The condition is
		// checked again after the loop, so one that turns true on the last round still passes.
		long end = System.currentTimeMillis() + 20000;
		do {
			host.settle();
		} while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The broadcasts of that action heard for the uri (or for any, when null). */
	private List<Intent> actions(String uri, String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : heard) {
			// A null uri matches any item. Outcome broadcasts carry the uri in EXTRA_FROM_URI,
			// while statuses reads EXTRA_FILE from status changes.
			if (action.equals(intent.getAction()) && (uri == null || uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))) {
				found.add(intent);
			}
		}
		return found;
	}

	private List<String> statuses(String uri) {
		List<String> found = new ArrayList<String>();
		for (Intent intent : heard) {
			if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction()) && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
				// The status names in the order they were heard, which is why tests compare them
				// as lists.
				found.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
			}
		}
		return found;
	}
}
