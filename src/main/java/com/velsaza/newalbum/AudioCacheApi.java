package com.velsaza.newalbum;

/**
 * <p>Implemented by {@link AudioCacheService}. A {@link StatusListener} hears of each status change
 * of a cache entry.</p>
 */
public interface AudioCacheApi {
	interface StatusListener {
		/**
		 * @param key The track URI of the entry.
		 * @param status The entry's status after the change.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
