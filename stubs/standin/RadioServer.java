// Stand-in for the app's radio and file server (a Shoutcast-style live stream mount and plain file downloads); used by the tests and the README's start example, not by the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioServer {
	private final HttpServer server;
	private final ExecutorService executor;
	private final File filesDir;
	private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
	private volatile boolean running = true;
	private volatile String songTitle = "Live Tone";
	private volatile int maxListeners = 32;
	private volatile int bitrate = 64;
	private int currentListeners;
	private int peakListeners;

	private RadioServer(int port, File filesDir) throws IOException {
		this.filesDir = filesDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/files/", this::handleFile);
		server.createContext("/live", this::handleLive);
		server.createContext("/7.html", this::handleStatus);
		server.start();
	}

	public static RadioServer start(int port, File filesDir) throws IOException {
		return new RadioServer(port, filesDir);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public void setMaxListeners(int maxListeners) {
		this.maxListeners = maxListeners;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	private void handleFile(HttpExchange ex) throws IOException {
		if (!accept(ex, null)) {
			return;
		}
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		File file = new File(filesDir, name);
		if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
			sendHtml(ex, 404, "404 Not Found");
			return;
		}
		String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
		ex.getResponseHeaders().set("Content-Type", type);
		long length = file.length();
		ex.sendResponseHeaders(200, length == 0 ? -1 : length);
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private void handleLive(HttpExchange ex) throws IOException {
		if (!accept(ex, "/live")) {
			return;
		}
		if (!addListener(ex.getRemoteAddress().getHostString())) {
			sendHtml(ex, 503, "503 Server Full");
			return;
		}
		try {
			File tone = new File(filesDir, "remote_tone.wav");
			byte[] data = tone.isFile() ? Files.readAllBytes(tone.toPath()) : new byte[0];
			if (data.length == 0) {
				data = new byte[16000]; // one second of 8 kHz 16-bit silence
			}
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			int pos = 0;
			while (running) {
				int left = Math.max(1, bitrate * 1000 / 8 / 10);
				while (left > 0) {
					int n = Math.min(left, data.length - pos);
					out.write(data, pos, n);
					pos = (pos + n) % data.length;
					left -= n;
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// client went away or server stopped
		} finally {
			removeListener();
			ex.close();
		}
	}

	private void handleStatus(HttpExchange ex) throws IOException {
		if (!accept(ex, "/7.html")) {
			return;
		}
		String values;
		synchronized (this) {
			values = currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
					+ uniqueListeners.size() + "," + bitrate + "," + songTitle;
		}
		sendHtml(ex, 200, values);
	}

	private synchronized boolean addListener(String host) {
		if (currentListeners + 1 > maxListeners) {
			return false;
		}
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
		uniqueListeners.add(host);
		return true;
	}

	private synchronized void removeListener() {
		currentListeners--;
	}

	/** Answers 405 or 404 and returns false unless this is a GET (for exactPath, if given). */
	private static boolean accept(HttpExchange ex, String exactPath) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) {
			sendHtml(ex, 405, "405 Method Not Allowed");
			return false;
		}
		if (exactPath != null && !exactPath.equals(ex.getRequestURI().getPath())) {
			sendHtml(ex, 404, "404 Not Found");
			return false;
		}
		return true;
	}

	private static void sendHtml(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		RadioServer radio = start(Integer.getInteger("radio.port", 8765),
				new File(System.getProperty("radio.files", "stubs/standin/files")));
		System.out.println("Radio server listening on http://localhost:" + radio.getPort() + "/");
	}
}
