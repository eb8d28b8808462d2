package com.velsaza.newalbum;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream on its server's SHOUTcast status page, /7.html on the stream's scheme,
 * host and port. The page body, inside its HTML tags, reads
 * "current,status,peak,max,unique,bitrate,title"; the title may hold commas itself.
 */
class IcyMetadataTask extends MetadataLoader<String> {
	/**
	 * Told of the stream's status. When the page can't be had or read, onError comes first with the
	 * page and a response code, then onMetadata with IcyMetadata.empty(), so every lookup that isn't
	 * cancelled ends in onMetadata.
	 */
	interface Listener {
		void onMetadata(IcyMetadata icyMetadata);

		void onError(String html, int responseCode);
	}

	/**
	 * Response codes of a page that came but was no status: -1 an empty body, -3 a body that does
	 * not parse. -2 means no page came (the connection failed); an HTTP error keeps its own code.
	 */
	static final int NO_DATA = -1;
	static final int NO_CONNECTION = -2;
	static final int BAD_DATA = -3;

	/**
	 * A status page is a few hundred bytes. The cap stops a server that sends the stream instead.
	 */
	private static final int MAX_PAGE_BYTES = 8192;

	private final Listener icyListener;
	private String errorHtml;
	private int errorCode;

	IcyMetadataTask(Listener listener) {
		super(null);
		icyListener = listener;
	}

	@Override
	protected IcyMetadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(uris[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
				"/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// SHOUTcast servers send the status page to browsers only, and the stream to players.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				return fail("", responseCode);
			}
			String html = readPage(connection.getInputStream());
			String body = html.replaceAll("<[^>]*>", "").trim();
			if (body.length() == 0) {
				return fail(html, NO_DATA);
			}
			String[] values = body.split(",", 7);
			if (values.length < 7) {
				return fail(html, BAD_DATA);
			}
			IcyMetadata metadata = new IcyMetadata();
			try {
				metadata.currentListeners = Integer.parseInt(values[0].trim());
				metadata.online = Integer.parseInt(values[1].trim());
				metadata.peakListeners = Integer.parseInt(values[2].trim());
				metadata.maxListeners = Integer.parseInt(values[3].trim());
				metadata.uniqueListeners = Integer.parseInt(values[4].trim());
				metadata.bitrate = Integer.parseInt(values[5].trim());
			} catch (NumberFormatException ex) {
				return fail(html, BAD_DATA);
			}
			// The server writes the title HTML-escaped, e.g. "Rock &amp; Roll".
			metadata.title = Html.fromHtml(values[6], Html.FROM_HTML_MODE_LEGACY).toString().trim();
			return metadata;
		} catch (IOException ex) {
			return fail(String.valueOf(ex.getMessage()), NO_CONNECTION);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Keeps the page and code for onPostExecute, which runs after this on the main thread.
	 */
	private IcyMetadata fail(String html, int responseCode) {
		errorHtml = html;
		errorCode = responseCode;
		return IcyMetadata.empty();
	}

	/**
	 * Reads the page as ISO-8859-1, the charset of the status page; a longer one is cut after about
	 * MAX_PAGE_BYTES.
	 */
	private static String readPage(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) > 0)) {
				page.write(buffer, 0, count);
			}
			return new String(page.toByteArray(), StandardCharsets.ISO_8859_1);
		} finally {
			in.close();
		}
	}

	/**
	 * Reports to the {@link Listener}, not to a {@link MetadataLoader.Listener}.
	 */
	@Override
	protected void onPostExecute(IcyMetadata metadata) {
		if (!isCancelled()) {
			if (errorHtml != null) {
				icyListener.onError(errorHtml, errorCode);
			}
			icyListener.onMetadata(metadata);
		}
	}
}
