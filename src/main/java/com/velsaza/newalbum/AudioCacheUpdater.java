package com.velsaza.newalbum;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Records a finished download in a cache file other than the one AudioCacheService has
 * active. SET_DOWNLOADED marks KEY downloaded with the file PATH in the map of
 * AUDIO_CACHE_FILENAME and saves that file. It reports SAVED, CANCELLED or ERROR as a local
 * broadcast echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It runs in the foreground while it
 * updates.</p>
 */
public class AudioCacheUpdater extends CacheFileService {
	private static final String ACTION_SET_DOWNLOADED = "com.velsaza.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.velsaza.newalbum.AudioCacheUpdater.broadcast.";
	private static final String AUDIO_CACHE_FILENAME = "com.velsaza.newalbum.extra.AUDIO_CACHE_FILENAME";
	private static final String KEY = "com.velsaza.newalbum.extra.KEY";
	private static final String PATH = "com.velsaza.newalbum.extra.PATH";
	private static final String AUTOPLAY = "com.velsaza.newalbum.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT = "com.velsaza.newalbum.extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
	}

	@Override
	void handleIntent(final Intent intent) {
		if ((intent == null)||(!ACTION_SET_DOWNLOADED.equals(intent.getAction()))) {
			return;
		}
		final String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(KEY);
		final String path = intent.getStringExtra(PATH);
		if ((filename == null)||(filename.length() <= 0)||(key == null)||(key.length() <= 0)||
			(path == null)||(path.length() <= 0)) {
			broadcast("ERROR", intent);
			return;
		}
		// A registered map is changed in place, so its holder sees the download too. Otherwise
		// the file is read into a map of its own, or a new map is begun when there is no file.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		try {
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(null);
				try {
					cacheMap.load(this, filename);
				} catch (FileNotFoundException fnfe) {
				}
			}
			cacheMap.setFilePath(key, path);
			cacheMap.setDownloaded(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			if (cancelled) {
				broadcast("CANCELLED", intent);
				return;
			}
			cacheMap.save(this, filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			broadcast("ERROR", intent);
			return;
		}
		broadcast("SAVED", intent);
	}

	private void broadcast(final String result, final Intent request) {
		final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(KEY, request.getStringExtra(KEY));
		broadcastIntent.putExtra(PATH, request.getStringExtra(PATH));
		broadcastIntent.putExtra(AUTOPLAY, request.getBooleanExtra(AUTOPLAY, false));
		final PendingIntent autoplayIntent = request.getParcelableExtra(AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			broadcastIntent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
