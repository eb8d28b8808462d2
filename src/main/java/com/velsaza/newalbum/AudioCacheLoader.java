package com.velsaza.newalbum;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Reads the private file FILENAME into a new cache map, registers it under that name with
 * {@link AudioCacheService#registerMap}, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * as a local broadcast. Each broadcast echoes FILENAME and MERGE_AND_DELETE, which tells
 * AudioCacheService to merge the map into its own and delete the file.</p>
 */
public class AudioCacheLoader extends CacheFileService {
	private static final String BROADCAST_PREFIX = "com.velsaza.newalbum.AudioCacheLoader.broadcast.";
	private static final String FILENAME = "com.velsaza.newalbum.extra.FILENAME";
	private static final String MERGE_AND_DELETE = "com.velsaza.newalbum.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader", 0);
	}

	/**
	 * A map read by the time the service is destroyed is not registered, and the load ends as
	 * CANCELLED.
	 */
	@Override
	void handleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(FILENAME);
		final boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE, false);
		if ((filename == null)||(filename.length() <= 0)) {
			broadcast("ERROR", filename, mergeAndDelete);
			return;
		}
		// The map has no callback or listener: AudioCacheService sets its own when it takes the
		// map.
		final AudioCacheMap cacheMap = new AudioCacheMap(null);
		try {
			cacheMap.load(this, filename);
		} catch (FileNotFoundException fnfe) {
			broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			broadcast("ERROR", filename, mergeAndDelete);
			return;
		}
		if (cancelled) {
			broadcast("CANCELLED", filename, mergeAndDelete);
			return;
		}
		// The map is registered before LOADED goes out, so the receiver finds it by name.
		AudioCacheService.registerMap(filename, cacheMap);
		broadcast("LOADED", filename, mergeAndDelete);
	}

	private void broadcast(final String result, final String filename, final boolean mergeAndDelete) {
		final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastIntent.putExtra(MERGE_AND_DELETE, mergeAndDelete);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
