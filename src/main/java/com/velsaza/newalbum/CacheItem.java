package com.velsaza.newalbum;

/**
 * <p>One entry of an {@link AudioCacheMap}: whether the track is downloaded, the name of its file
 * in the cache folder, its status and its stored playback position.</p>
 */
public class CacheItem {
	public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR}

	public boolean isDownloaded;
	public Status status = Status.NONE;
	/**
	 * The file's name in the cache folder, without the folder. It is null until a download is
	 * queued, and it stays when the file is deleted.
	 */
	public String fileName;
	/**
	 * The stored playback position in milliseconds.
	 */
	public int progress;

	/**
	 * A new entry each call: not downloaded, status NONE, no file. It belongs to no map, so
	 * changing it changes nothing else.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
