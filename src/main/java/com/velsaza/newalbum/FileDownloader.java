package com.velsaza.newalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Downloads one file per intent over HTTP, from FROM_URI to TO_PATH, one after the other. It
 * reports DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR as local broadcasts that
 * echo the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.</p>
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.velsaza.newalbum.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.velsaza.newalbum.FileDownloader.broadcast.";

	private static final String FROM_URI = "com.velsaza.newalbum.extra.FROM_URI";
	private static final String TO_PATH = "com.velsaza.newalbum.extra.TO_PATH";
	private static final String ACCEPT_HEADER = "com.velsaza.newalbum.extra.ACCEPT_HEADER";
	private static final String UNACCEPTABLE_MIME_TYPES = "com.velsaza.newalbum.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String AUDIO_CACHE_FILENAME = "com.velsaza.newalbum.extra.AUDIO_CACHE_FILENAME";
	private static final String AUTOPLAY = "com.velsaza.newalbum.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT = "com.velsaza.newalbum.extra.AUTOPLAY_INTENT";
	private static final String TIMESTAMP = "com.velsaza.newalbum.extra.TIMESTAMP";
	private static final String PROGRESS_BYTES = "com.velsaza.newalbum.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES = "com.velsaza.newalbum.extra.TOTAL_BYTES";
	private static final String ERROR_MESSAGE = "com.velsaza.newalbum.extra.ERROR_MESSAGE";

	private static final int TIMEOUT_MILLIS = 15000;
	/**
	 * PROGRESS goes out for the first block read and then at most once in this time.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The time of the last cancel request for each URI. A download of that URI asked for at or
	 * before that time is cancelled, whether it is running or still queued; one asked for later
	 * is not.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A cancel is recorded here, on the main thread, so it reaches the download running on
		// the worker thread instead of waiting in the queue behind it. A cancel without a
		// TIMESTAMP counts from now.
		if ((intent != null)&&ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(FROM_URI);
			if (fromUri != null) {
				cancelTimes.put(fromUri, intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A request without a TIMESTAMP counts as asked for at time 0, so any cancel of its URI
	 * cancels it.
	 */
	private boolean isCancelled(final String fromUri, final long timestamp) {
		final Long cancelTime = cancelTimes.get(fromUri);
		return (cancelTime != null)&&(timestamp <= cancelTime);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if ((intent == null)||ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(FROM_URI);
		final String toPath = intent.getStringExtra(TO_PATH);
		final long timestamp = intent.getLongExtra(TIMESTAMP, 0L);
		if ((fromUri == null)||(fromUri.length() <= 0)||(toPath == null)||(toPath.length() <= 0)) {
			final Intent broadcastIntent = createBroadcast(intent, "ERROR");
			broadcastIntent.putExtra(ERROR_MESSAGE, getString(R.string.download_error, fromUri));
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		if (isCancelled(fromUri, timestamp)) {
			broadcastManager.sendBroadcast(createBroadcast(intent, "CANCELLED"));
			return;
		}
		broadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADING"));

		final File file = new File(toPath);
		String errorMessage = null;
		boolean cancelled = false, fileOpened = false;
		long progressBytes = 0L, totalBytes = 0L;
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			final String acceptHeader = intent.getStringExtra(ACCEPT_HEADER);
			if ((acceptHeader != null)&&(acceptHeader.length() > 0)) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int responseCode = connection.getResponseCode();
			// The MIME type is the content type without its parameters, so "text/html;
			// charset=utf-8" is refused as "text/html".
			String mimeType = connection.getContentType();
			if (mimeType != null) {
				final int semicolon = mimeType.indexOf(';');
				mimeType = ((semicolon >= 0) ? mimeType.substring(0, semicolon) : mimeType).trim();
			}
			final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
			if ((responseCode < 200)||(responseCode > 299)) {
				errorMessage = getString(R.string.download_error_response, fromUri, responseCode);
			} else if ((mimeType != null)&&(unacceptableMimeTypes != null)&&
				containsIgnoreCase(unacceptableMimeTypes, mimeType)) {
				errorMessage = getString(R.string.download_error_mime_type, fromUri, mimeType);
			} else {
				// An unknown length is sent as 0.
				totalBytes = Math.max(connection.getContentLengthLong(), 0L);
				in = connection.getInputStream();
				out = new FileOutputStream(file);
				fileOpened = true;
				final byte[] buffer = new byte[8192];
				long lastProgressTime = 0L;
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Cancellation is checked once per block read.
					if (isCancelled(fromUri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					final long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						broadcastProgress(intent, progressBytes, totalBytes);
					}
				}
			}
		} catch (IOException ioe) {
			errorMessage = getString(R.string.download_error, fromUri);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ioe) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ioe) {
				// A file that could not be written out in full is no download.
				if (errorMessage == null) {
					errorMessage = getString(R.string.download_error, fromUri);
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		if ((errorMessage == null)&&(!cancelled)) {
			// The last PROGRESS always goes out, so the notification ends full.
			broadcastProgress(intent, progressBytes, totalBytes);
			broadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADED"));
			return;
		}
		// Only a file this download opened is deleted, so a refused request leaves an earlier
		// file at TO_PATH alone.
		if (fileOpened) {
			file.delete();
		}
		if (cancelled) {
			broadcastManager.sendBroadcast(createBroadcast(intent, "CANCELLED"));
		} else {
			final Intent broadcastIntent = createBroadcast(intent, "ERROR");
			broadcastIntent.putExtra(ERROR_MESSAGE, errorMessage);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private static boolean containsIgnoreCase(final ArrayList<String> list, final String value) {
		for (String item : list) {
			if (value.equalsIgnoreCase(item)) {
				return true;
			}
		}
		return false;
	}

	private void broadcastProgress(final Intent request, final long progressBytes, final long totalBytes) {
		final Intent broadcastIntent = createBroadcast(request, "PROGRESS");
		broadcastIntent.putExtra(PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A broadcast of BROADCAST_PREFIX + result with category DEFAULT that echoes the request's
	 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and, when it has one, AUTOPLAY_INTENT.
	 */
	private static Intent createBroadcast(final Intent request, final String result) {
		final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
		broadcastIntent.putExtra(TO_PATH, request.getStringExtra(TO_PATH));
		broadcastIntent.putExtra(AUDIO_CACHE_FILENAME, request.getStringExtra(AUDIO_CACHE_FILENAME));
		broadcastIntent.putExtra(AUTOPLAY, request.getBooleanExtra(AUTOPLAY, false));
		final PendingIntent autoplayIntent = request.getParcelableExtra(AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			broadcastIntent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
		}
		return broadcastIntent;
	}
}
