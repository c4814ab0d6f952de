/*
 * Downloads one URI per queued intent to a file and reports each stage through broadcasts.
 * onHandleIntent reads the extras on the worker thread and calls downloadFile, which holds a Wi-Fi
 * lock, broadcasts DOWNLOADING, then saves the response through HttpFileHelper with a
 * BroadcastProgressListener that sends PROGRESS broadcasts. onStartCommand runs on the main thread
 * and handles CANCEL intents, so cancelled, sourceUri and progressListener are volatile fields
 * shared between the two threads. After downloadFile returns, onHandleIntent broadcasts CANCELLED
 * if a cancel arrived, otherwise DOWNLOADED for a non-null result.
 */
package com.talvibex.alahly.sa3odi;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Once set, this flag makes onHandleIntent report CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * The URI of the download in progress, which onStartCommand compares against a cancel
	 * request's URI.
	 */
	private volatile String sourceUri;

	volatile BroadcastProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String sourceUri, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (sourceUri == null || destPath == null) {
			return null;
		}

		File destFile = new File(destPath);
		// When destPath is a directory, the filename is guessed from the URI, so a URI ending in
		// song.mp3 saves to that directory's song.mp3.
		if (destFile.isDirectory()) {
			String filename = URLUtil.guessFileName(sourceUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			destFile = new File(destFile, filename);
		}

		// An existing file is returned without downloading, so the caller still broadcasts
		// DOWNLOADED for it.
		if (!overwrite && destFile.exists()) {
			return destFile;
		}

		WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (lock != null) {
				// With reference counting off, a single release frees the lock no matter how often
				// it was acquired.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					// Continue without the lock if acquiring it is unsupported.
					e.printStackTrace();
				}
			}

			Intent intent = new Intent();
			intent.setAction("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI", sourceUri);
			intent.putExtra("com.talvibex.alahly.sa3odi.extra.TO_PATH", destFile.getAbsolutePath());
			sendBroadcast(intent);

			// A new listener is made for each download and kept in a field so onStartCommand and
			// onDestroy can stop it.
			progressListener = new BroadcastProgressListener(sourceUri);

			if (sourceUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpFileHelper.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A rejected content type surfaces as a FileNotFoundException, which the
				// IOException handler below turns into an ERROR broadcast and a null result.
				if (unacceptableMimeTypes != null && HttpFileHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpFileHelper.saveToFile(connection, destFile, progressListener);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A null result makes onHandleIntent skip the DOWNLOADED broadcast.
			destFile = null;
			broadcastError(sourceUri, e.getMessage());
		} finally {
			// The lock is released only if it is held, which covers the case where acquiring it
			// threw.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return destFile;
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI", fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI", fromUri);
		intent.putExtra("com.talvibex.alahly.sa3odi.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Stopping the listener here ends progress broadcasts when the service is torn down
		// mid-download.
		cancelled = true;
		if (progressListener != null) {
			progressListener.stopped = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		sourceUri = intent.getStringExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI");
		String destPath = intent.getStringExtra("com.talvibex.alahly.sa3odi.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.talvibex.alahly.sa3odi.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.talvibex.alahly.sa3odi.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.talvibex.alahly.sa3odi.extra.OVERWRITE", true);

		if (sourceUri != null && destPath != null) {
			File result = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite);

			// Cancellation is checked before the result, so a download cancelled partway reports
			// CANCELLED even if a file came back.
			if (cancelled) {
				broadcastCancelled(sourceUri);
			} else if (result != null) {
				boolean autoPlay = intent.getBooleanExtra("com.talvibex.alahly.sa3odi.extra.AUTOPLAY", false);

				String fromUri = sourceUri;
				String toPath = result.getAbsolutePath();

				Intent resultBroadcast = new Intent();
				resultBroadcast.setAction("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.DOWNLOADED");
				resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				resultBroadcast.putExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI", fromUri);
				resultBroadcast.putExtra("com.talvibex.alahly.sa3odi.extra.TO_PATH", toPath);
				resultBroadcast.putExtra("com.talvibex.alahly.sa3odi.extra.AUTOPLAY", autoPlay);
				sendBroadcast(resultBroadcast);
			}
		} else {
			// sourceUri may be null here, in which case the error broadcast carries a null
			// FROM_URI.
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.talvibex.alahly.sa3odi.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI");
				// A cancel with no URI stops whatever is downloading; an empty URI never matches,
				// and any other URI must equal the current sourceUri.
				if (uri == null || (uri.length() > 0 && uri.equals(sourceUri))) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.stopped = true;
					}
					broadcastCancelled(sourceUri);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends bytesRead as PROGRESS_BYTES and, as TOTAL_BYTES, the running sum of onBytesWritten
	 * counts: writes of 4096 and 2048 give 6144.
	 */
	private final class BroadcastProgressListener implements HttpFileHelper.ProgressListener {

		volatile boolean stopped;
		private String fromUri;
		private long downloadedBytes;

		BroadcastProgressListener(String sourceUri) {
			fromUri = sourceUri;
		}

		@Override
		public final boolean onProgress(long bytesRead) {
			if (!stopped) {
				Intent intent = new Intent();
				intent.setAction("com.talvibex.alahly.sa3odi.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.talvibex.alahly.sa3odi.extra.FROM_URI", fromUri);
				intent.putExtra("com.talvibex.alahly.sa3odi.extra.PROGRESS_BYTES", bytesRead);
				intent.putExtra("com.talvibex.alahly.sa3odi.extra.TOTAL_BYTES", downloadedBytes);
				FileDownloader.this.sendBroadcast(intent);
			}
			// The stopped flag is returned to the caller after each progress report.
			return stopped;
		}

		@Override
		public final void onBytesWritten(long writeCount) {
			downloadedBytes += writeCount;
		}
	}
}
