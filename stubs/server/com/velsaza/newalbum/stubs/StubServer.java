package com.velsaza.newalbum.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the album's remote host, for runs and tests: a small HTTP server on localhost, port
 * from the system property stub.port (default 8000). It serves
 * <ul>
 * <li>/track3.mp3: the remote file, a short WAV tone whose RIFF INFO title (INAM) is "Remote Track";</li>
 * <li>/radio.m3u: a playlist that lists /live as a live stream (#EXTINF:-1);</li>
 * <li>/live: the live stream, with icy-name and icy-br headers, then silent MPEG frames for a few
 * seconds or until the client leaves;</li>
 * <li>/7.html: the SHOUTcast status page "current,status,peak,max,unique,bitrate,title" from the
 * fields below: the current count rises while /live is served and peak follows it;</li>
 * <li>/page.html: a plain HTML page.</li>
 * </ul>
 * Anything else is 404.
 */
public final class StubServer {
	private static StubServer running;

	private final HttpServer server;
	private final ExecutorService executor;
	private final int port;

	// The stream's status, as /7.html reports it.
	private final String streamName = "Stub Radio";
	private final String songTitle = "Stub Song";
	private final int bitrate = 128;
	private final int maxListeners = 32;
	private final boolean online = true;
	private int currentListeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<>();

	private final byte[] track = makeWav("Remote Track");

	private StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.port = server.getAddress().getPort();
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "stub-server");
				thread.setDaemon(true);
				return thread;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	/**
	 * Starts the server on stub.port, or returns the one already running.
	 */
	public static synchronized StubServer start() throws IOException {
		if (null == running) {
			running = new StubServer(Integer.getInteger("stub.port", 8000));
		}
		return running;
	}

	/**
	 * Stops the server and ends any stream being served; a later start() makes a new one.
	 */
	public void stop() {
		synchronized (StubServer.class) {
			if (running == this) {
				running = null;
			}
		}
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return port;
	}

	/**
	 * Runs the server alone until the process is ended.
	 */
	public static void main(String[] args) throws Exception {
		StubServer stub = start();
		System.out.println("Stub server on http://localhost:" + stub.port + "/");
		Thread.currentThread().join();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("/track3.mp3".equals(path)) {
			send(exchange, "audio/wav", track);
		} else if ("/radio.m3u".equals(path)) {
			send(exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + streamName + "\nhttp://localhost:"
					+ port + "/live\n").getBytes(StandardCharsets.UTF_8));
		} else if ("/live".equals(path)) {
			stream(exchange);
		} else if ("/7.html".equals(path)) {
			String status;
			synchronized (this) {
				status = currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners
						+ "," + uniqueListeners.size() + "," + bitrate + "," + songTitle;
			}
			send(exchange, "text/html", ("<html><body>" + status + "</body></html>")
					.getBytes(StandardCharsets.UTF_8));
		} else if ("/page.html".equals(path)) {
			send(exchange, "text/html", ("<html><head><title>Stub Page</title></head><body><p>A page of the"
					+ " stand-in server.</p></body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	/**
	 * Sends the whole body with its length; a HEAD request gets the headers only.
	 */
	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Serves the live stream: the client counts as a listener until the stream ends (after about 10
	 * seconds) or the client goes away.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", streamName);
			exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
			exchange.sendResponseHeaders(200, 0);
			// A silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, 417 bytes.
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			frame[3] = (byte) 0x64;
			OutputStream out = exchange.getResponseBody();
			for (int n = 0; n < 50; ++n) {
				for (int f = 0; f < 8; ++f) {
					out.write(frame);
				}
				out.flush();
				Thread.sleep(200);
			}
			out.close();
		} catch (IOException | InterruptedException e) {
			// The client left, or the server is stopping.
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	/**
	 * A mono 16-bit 8 kHz WAV file holding half a second of a 440 Hz tone, with a LIST/INFO chunk
	 * whose INAM entry is the title.
	 */
	static byte[] makeWav(String title) {
		final int rate = 8000;
		final int samples = rate / 2;
		byte[] name = (title + "\0").getBytes(StandardCharsets.US_ASCII);
		int namePadded = name.length + (name.length & 1);
		int listSize = 4 + 8 + namePadded;
		int dataSize = samples * 2;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTag(out, "RIFF");
		writeInt(out, 4 + (8 + 16) + (8 + listSize) + (8 + dataSize));
		writeTag(out, "WAVE");
		writeTag(out, "fmt ");
		writeInt(out, 16);
		writeShort(out, 1); // PCM
		writeShort(out, 1); // mono
		writeInt(out, rate);
		writeInt(out, rate * 2); // bytes per second
		writeShort(out, 2); // block align
		writeShort(out, 16); // bits per sample
		writeTag(out, "LIST");
		writeInt(out, listSize);
		writeTag(out, "INFO");
		writeTag(out, "INAM");
		writeInt(out, name.length);
		out.write(name, 0, name.length);
		if (namePadded != name.length) {
			out.write(0);
		}
		writeTag(out, "data");
		writeInt(out, dataSize);
		for (int n = 0; n < samples; ++n) {
			writeShort(out, (int) (8000 * Math.sin(2 * Math.PI * 440 * n / rate)));
		}
		return out.toByteArray();
	}

	private static void writeTag(ByteArrayOutputStream out, String tag) {
		out.write(tag.getBytes(StandardCharsets.US_ASCII), 0, 4);
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		writeShort(out, value);
		writeShort(out, value >>> 16);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xFF);
		out.write((value >>> 8) & 0xFF);
	}
}
