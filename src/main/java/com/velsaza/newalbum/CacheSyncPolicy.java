package com.velsaza.newalbum;

import android.os.Environment;

/**
 * <p>Says when the track cache may download or delete files, and whether entries left queued are
 * downloaded again when the cache is synced.</p>
 */
final class CacheSyncPolicy {
	/**
	 * The cache folder is on external storage, so files are only downloaded or deleted while it
	 * is mounted for writing. Mounted read-only is not enough.
	 */
	static boolean isAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Always true: an entry still QUEUED, for example one saved before the app was stopped, is
	 * queued for download again.
	 */
	static boolean shouldDownloadQueued() {
		return true;
	}

	private CacheSyncPolicy() {}
}
