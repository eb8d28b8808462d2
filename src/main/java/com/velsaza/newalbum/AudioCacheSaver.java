package com.velsaza.newalbum;

import android.content.Intent;

import java.io.IOException;

/**
 * <p>Writes the cache map registered under FILENAME (see {@link AudioCacheService#getCacheMap})
 * to the private file of that name, and reports SAVED, CANCELLED or ERROR with FILENAME as a
 * local broadcast. It runs in the foreground while it saves.</p>
 */
public class AudioCacheSaver extends CacheFileService {
	private static final String BROADCAST_PREFIX = "com.velsaza.newalbum.AudioCacheSaver.broadcast.";
	private static final String FILENAME = "com.velsaza.newalbum.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver", R.id.audio_cache_saver_notification);
	}

	@Override
	void handleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(FILENAME);
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// getCacheMap gives null for an empty or null name, and for a name with no map.
		if (cacheMap == null) {
			broadcast("ERROR", filename);
			return;
		}
		if (cancelled) {
			broadcast("CANCELLED", filename);
			return;
		}
		try {
			cacheMap.save(this, filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			broadcast("ERROR", filename);
			return;
		}
		broadcast("SAVED", filename);
	}

	private void broadcast(final String result, final String filename) {
		final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
