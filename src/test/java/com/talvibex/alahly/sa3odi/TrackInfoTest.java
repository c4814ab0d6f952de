/*
 * Drives the "Track info" context-menu action of Audio70199. trackInfo selects the item and checks
 * that a ProgressDialog shows. infoDialog settles the host until activity.trackInfoTask is null,
 * for at most ten seconds, and returns the info dialog then showing. text reads one field, or
 * gives null when the field is hidden. The tests cover cancelling a held fetch, one dialog reused
 * for a stream and then an asset, asset tags from MediaMetadataRetriever, StreamTrackInfoTask's
 * handling of bad status pages, and a failed status page being requested only once. stopServers
 * stops whichever servers a test started.
 */
package com.talvibex.alahly.sa3odi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Playlist position of the live stream row, whose title is "Live Radio".
	 */
	private static final int STREAM = 3;
	private AppHost host;
	private Audio70199 activity;
	private RadioServer radio;
	private HttpServer statusServer;

	@Before
	public void launch() {
		host = new AppHost();
		activity = host.launch().get();
	}

	@After
	public void stopServers() {
		if (radio != null) {
			radio.stop();
		}
		if (statusServer != null) {
			statusServer.stop(0);
		}
	}

	/** A server whose every page is a 404; counts the requests for the status page. */
	private static HttpServer notFoundServer(int port, AtomicInteger statusRequests) throws Exception {
		// Listens on loopback only; port 0 picks any free port, and a backlog of 0 uses the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			if ("/7.html".equals(ex.getRequestURI().getPath())) {
				statusRequests.incrementAndGet();
			}
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	/** Selects "Track info" in a row's context menu; dialog 3 is then showing. */
	private void trackInfo(int position) {
		// The menu item is built with group 6 and the row position as its item id; that id is how
		// this test passes the position to onContextItemSelected.
		activity.onContextItemSelected(new RoboMenu(activity).add(6, position, 0, "Track info"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(progress.isShowing());
	}

	/** Runs the app until the fetch is done; returns the info dialog. */
	private Dialog infoDialog() {
		// The deadline is wall-clock time; if the task never finishes, the loop ends and the
		// assertNull below fails instead of hanging.
		long deadline = System.currentTimeMillis() + 10000;
		do {
			host.settle();
		} while (activity.trackInfoTask != null && System.currentTimeMillis() < deadline);
		assertNull(activity.trackInfoTask);
		Dialog info = ShadowDialog.getLatestDialog();
		assertFalse(info instanceof ProgressDialog);
		assertTrue(info.isShowing());
		return info;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden fields give null, so assertNull checks that a field is hidden rather than merely
		// empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void streamShowsServerStatusAndCancels() throws Exception {
		radio = AppHost.serve(AppHost::startServer);
		radio.setSongTitle("Match, second half");
		radio.setMaxListeners(40);
		radio.setBitrate(128);

		// The fetch is held so that dialog 3 is closed while it is pending.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		// With the paused executor the fetch is queued but never run, so the task is still pending
		// when the progress dialog is cancelled.
		trackInfo(STREAM);
		TrackInfoTask<?, ?> pending = activity.trackInfoTask;
		ShadowDialog.getLatestDialog().cancel();
		host.settle();
		assertTrue("closing dialog 3 cancels the task", pending.isCancelled());
		assertNull(activity.trackInfoTask);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Passing null restores the normal executor, so the next fetch actually runs.
		ShadowPausedAsyncTask.overrideExecutor(null);

		trackInfo(STREAM);
		Dialog info = infoDialog();
		// The expected texts are joined with the platform line separator, as the dialog's text is.
		String nl = System.getProperty("line.separator");
		assertEquals("Live Radio" + nl + nl + "Match, second half", text(info, R.id.title_text));
		// Max listeners (40) and bitrate (128) come from the setters above; all listener counts
		// are expected to be 0.
		assertEquals("Stream is online" + nl + "Listeners: 0 (unique 0)" + nl + "Peak listeners: 0" + nl
				+ "Max listeners: 40" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("The live radio stream.", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(activity.lastBadHtml);
	}

	@Test
	public void secondTrackInfoShowsTheSecondTrack() throws Exception {
		radio = AppHost.serve(AppHost::startServer);
		trackInfo(STREAM);
		AlertDialog info = (AlertDialog) infoDialog();
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
		// The positive button closes the stream's info dialog before the asset row is asked for.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();

		trackInfo(0);
		// The same dialog object comes back with new contents; the stream-only status field must
		// now be hidden.
		assertSame(info, infoDialog());
		assertEquals("Tone A", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void assetShowsItsTags() throws Exception {
		// The host's part: a descriptor's data source is named by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
		// Opens the asset the same way a descriptor is opened, to build the DataSource key: with
		// the transform above it is "package@" plus the asset's start offset. Metadata registered
		// under that key is found when the same asset is read by offset.
		AssetFileDescriptor afd = activity.getAssets().openFd("audio/tone_b.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Only the offset and length were needed, so the descriptor is closed at once.
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Al Ahly Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

		trackInfo(1);
		Dialog info = infoDialog();
		assertEquals("Tone B", text(info, R.id.title_text));
		assertEquals("Al Ahly Band", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("A one second 660 Hz tone from the app's assets.", text(info, R.id.description_text));
	}

	@Test
	public void statusPageErrorsGiveNoStatus() throws Exception {
		// A valid page has seven comma-separated fields; six fields, or a non-number in a numeric
		// field, both give the shared LoadedTrack.empty() instance.
		assertSame("wrong field count", LoadedTrack.empty(), StreamTrackInfoTask.parse("<html><body>1,1,2,32,1,64</body></html>"));
		assertSame("not a number", LoadedTrack.empty(), StreamTrackInfoTask.parse("<html><body>1,1,x,32,1,64,Song</body></html>"));

		statusServer = notFoundServer(0, new AtomicInteger());
		String stream = "http://localhost:" + statusServer.getAddress().getPort() + "/live";
		// doInBackground runs directly on this thread; the server answers the status page with
		// 404.
		assertSame("HTTP error", LoadedTrack.empty(), new StreamTrackInfoTask(null).doInBackground(stream));

		int closed;
		// Binding port 0 and closing the socket again yields a local port with no listener, so the
		// request below cannot connect.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		assertSame("unreachable", LoadedTrack.empty(), new StreamTrackInfoTask(null).doInBackground("http://localhost:" + closed + "/live"));
	}

	@Test
	public void streamWithoutStatusShowsTitleAndIsAskedOnce() throws Exception {
		AtomicInteger statusRequests = new AtomicInteger();
		// Binds the fixed port 8765, and statusRequests counts requests for /7.html.
		statusServer = AppHost.serve(() -> notFoundServer(8765, statusRequests));

		trackInfo(STREAM);
		Dialog info = infoDialog();
		assertEquals("Live Radio", text(info, R.id.title_text));
		assertEquals("The live radio stream.", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertNull(text(info, R.id.artist_text));
		// The first info dialog asks for the status page exactly once.
		assertEquals(1, statusRequests.get());

		info.dismiss();
		trackInfo(STREAM);
		infoDialog();
		// The second dialog for the same stream must be shown without another request.
		assertEquals("a stream without status is not asked again", 1, statusRequests.get());
	}
}
