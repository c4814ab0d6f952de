/*
 * Fetches a Shoutcast server's 7.html from the stream URL's host and port in the background,
 * parses its comma-separated body into a LoadedTrack, and hands the result to the listener; any
 * failure yields the shared empty instance, never null.
 */
package com.talvibex.alahly.sa3odi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page (7.html on the stream's host and port).
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, LoadedTrack> {
	/**
	 * Bounds connect and read separately; a timeout is an IOException and gives the empty result.
	 */
	private static final int TIMEOUT_MILLIS = 5000;
	/**
	 * Reluctant and DOTALL: takes the first body only, even when it spans lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Listener listener;

	public StreamTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadedTrack doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
			URL status = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");
			connection = (HttpURLConnection)status.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return LoadedTrack.empty();
			}
			StringBuilder html = new StringBuilder();
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				char[] buffer = new char[1024];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					html.append(buffer, 0, count);
				}
			}
			return parse(html.toString());
		} catch (IOException | RuntimeException e) {
			return LoadedTrack.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Parses "current,status,peak,max,unique,bitrate,title" inside the page's body; the title may
	 * hold commas. Anything else gives {@link LoadedTrack#empty()}.
	 */
	static LoadedTrack parse(String html) {
		Matcher matcher = BODY.matcher(html);
		if (!matcher.find()) {
			return LoadedTrack.empty();
		}
		// Limit 7 keeps later commas in the title, e.g. "12,1,30,100,9,128,Band, Live" gives the
		// title "Band, Live".
		String[] values = matcher.group(1).split(",", 7);
		if (values.length != 7) {
			return LoadedTrack.empty();
		}
		try {
			// Fields are trimmed first; an empty or non-integer field gives the empty result.
			return new LoadedTrack(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			return LoadedTrack.empty();
		}
	}

	@Override
	protected void onPostExecute(LoadedTrack track) {
		listener.onTrackInfoLoaded(track);
	}
}
