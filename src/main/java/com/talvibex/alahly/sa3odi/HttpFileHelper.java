package com.talvibex.alahly.sa3odi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public class HttpFileHelper {

	/**
	 * Called after each buffer is written to the file: first with that buffer's byte count, then
	 * with the running total.
	 */
	interface ProgressListener {
		/**
		 * Returns true when the download has been stopped.
		 */
		boolean onProgress(long bytesRead);

		void onBytesWritten(long writeCount);
	}

	/**
	 * Returns a connected connection. A status of 400 or more is thrown as an IOException naming
	 * the status.
	 */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		// A redirect the connection doesn't follow comes back as a connection, not as an
		// exception.
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		connection.connect();
		int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " " + uri);
		}
		return connection;
	}

	/**
	 * True when the MIME part of the response's content type is one of the given types, compared
	 * case-insensitively. A response without a content type is accepted.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		// Parameters after the MIME type are dropped, so "audio/mpeg; charset=x" compares as
		// "audio/mpeg".
		int semicolon = contentType.indexOf(';');
		String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
		for (String type : unacceptableMimeTypes) {
			if (mimeType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the response body into the file. When the listener reports the download stopped,
	 * the partial file is deleted.
	 */
	static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		boolean stopped = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long totalRead = 0;
			int count;
			// Each buffer is written and counted before the listener is asked, so after reads of
			// 8192 and 3000 bytes, onProgress gets 11192.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				totalRead += count;
				listener.onBytesWritten(count);
				if (listener.onProgress(totalRead)) {
					stopped = true;
					break;
				}
			}
		} finally {
			// The finally block runs before the delete below, so the file is already closed when
			// it is removed.
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			connection.disconnect();
		}
		// Only a stop deletes the file; an IOException leaves here before this line, with the
		// partial file kept.
		if (stopped) {
			file.delete();
		}
	}
}
