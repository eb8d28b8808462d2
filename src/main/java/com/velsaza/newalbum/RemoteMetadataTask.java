package com.velsaza.newalbum;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server of a remote file what it is: a server that sends ICY headers names it in icy-name
 * and its bitrate in icy-br; otherwise the title tag is read from the first bytes of the file. A
 * file that can't be had gives IcyMetadata.empty().
 */
class RemoteMetadataTask extends MetadataLoader<String> {
	/**
	 * Tags lie at the start of a file; no more than this is read to find them.
	 */
	private static final long MAX_TAG_BYTES = 65536;

	RemoteMetadataTask(MetadataLoader.Listener listener) {
		super(listener);
	}

	@Override
	protected IcyMetadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return IcyMetadata.empty();
			}
			String name = connection.getHeaderField("icy-name");
			String bitrate = connection.getHeaderField("icy-br");
			if ((name != null) || (bitrate != null)) {
				IcyMetadata metadata = new IcyMetadata();
				metadata.title = (name != null) ? name.trim() : "";
				if (bitrate != null) {
					// Some servers list one bitrate per quality, e.g. "128,128"; the first is taken.
					try {
						metadata.bitrate = Integer.parseInt(bitrate.split(",")[0].trim());
					} catch (NumberFormatException ex) {
						metadata.bitrate = 0;
					}
				}
				return metadata;
			}
			InputStream in = connection.getInputStream();
			try {
				return readTags(in, MAX_TAG_BYTES);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			return IcyMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
