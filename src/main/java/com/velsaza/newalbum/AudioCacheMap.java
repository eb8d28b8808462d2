package com.velsaza.newalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>The entries of a track cache, one {@link CacheItem} per track URI. A change of an entry's
 * status or downloaded flag is reported to statusListener. A file that a merge leaves unused is
 * deleted and the outcome is reported to deleteCallback.</p>
 * <p>{@link AudioCacheSaver}, {@link AudioCacheLoader} and {@link AudioCacheUpdater} keep the map
 * in a private file through {@link #save} and {@link #load}: one record per entry, written with a
 * DataOutputStream.</p>
 */
public class AudioCacheMap {
	/**
	 * Stands for no map: it has no callback and no listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The cache folder, relative to external storage.
	 */
	private static final String CACHE_FOLDER = "Android/data/com.velsaza.newalbum/cache";

	interface DeleteCallback {
		/**
		 * @param key The track URI whose file was deleted.
		 * @param path The path of the file.
		 * @param deleted false when the file could not be deleted.
		 */
		void onDeleted(String key, String path, boolean deleted);
	}

	AudioCacheApi.StatusListener statusListener;
	DeleteCallback deleteCallback;

	/**
	 * Concurrent, because the saver and the updater read and change a map on their worker threads
	 * while the main thread changes it.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(final DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The entry of key, or null when there is none. A null key has none.
	 */
	private CacheItem find(final String key) {
		return (key == null) ? null : items.get(key);
	}

	/**
	 * The entry of key, added when there is none. A null key gives null and adds nothing.
	 */
	private CacheItem obtain(final String key) {
		if (key == null) {
			return null;
		}
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean hasItem(final String key) {
		return (find(key) != null);
	}

	/**
	 * This returns the entry itself, so a change to its fields changes the map without telling
	 * the listener. A key with no entry gives CacheItem.empty(), which the map does not hold.
	 */
	public CacheItem getItem(final String key) {
		final CacheItem item = find(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(final String key) {
		return getItem(key).status;
	}

	/**
	 * The entry is added when there is none. The listener only hears of a status that differs
	 * from the one before.
	 */
	public void setStatus(final String key, final CacheItem.Status status) {
		final CacheItem item = obtain(key);
		if ((item != null)&&(status != null)&&(item.status != status)) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public boolean isDownloaded(final String key) {
		return getItem(key).isDownloaded;
	}

	/**
	 * The entry is added when there is none. A change of the flag is reported to the listener with
	 * the entry's unchanged status, so it counts as a change like a new status does.
	 */
	public void setDownloaded(final String key, final boolean downloaded) {
		final CacheItem item = obtain(key);
		if ((item != null)&&(item.isDownloaded != downloaded)) {
			item.isDownloaded = downloaded;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, item.status);
			}
		}
	}

	/**
	 * The cache folder plus the entry's file name, or "" when the key has no file name.
	 */
	public String getFilePath(final String key) {
		final String fileName = getItem(key).fileName;
		if ((fileName == null)||(fileName.length() <= 0)) {
			return "";
		}
		return new File(getDirectory(), fileName).getPath();
	}

	/**
	 * Only the last part of path is kept as the entry's file name, and getFilePath puts it back in
	 * the cache folder. The entry is added when there is none.
	 */
	public void setFilePath(final String key, final String path) {
		final CacheItem item = obtain(key);
		if (item != null) {
			item.fileName = (path != null) ? new File(path).getName() : null;
		}
	}

	/**
	 * A path in the cache folder, named after the last path segment of uri behind the hex hash of
	 * the whole uri, so tracks of the same name on two hosts get two files. Characters other than
	 * letters, digits, '.', '_' and '-' become '_', and a uri with no path segment gives the name
	 * "track". For example "http://localhost:8000/track3.mp3" gives "&lt;folder&gt;/&lt;hash&gt;_track3.mp3".
	 */
	public String createFilePath(final String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if ((name == null)||(name.length() <= 0)) {
			name = "track";
		}
		name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), name).getPath();
	}

	/**
	 * The same folder on external storage for every map. It is not created here.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
	}

	/**
	 * The entry is added when there is none. The listener is not told, so a new position alone
	 * does not count as a change to save.
	 */
	public void setProgress(final String key, final int progress) {
		final CacheItem item = obtain(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	public int getProgress(final String key) {
		return getItem(key).progress;
	}

	/**
	 * Adds the entries of older to this map, as copies, without telling the listener. For a key
	 * both maps hold, this map's entry stays, except that a download of older fills in where this
	 * entry has none, and older's status and progress fill in a NONE status or a zero progress.
	 * When both hold a download under different file names, older's file is no longer used: it is
	 * deleted and the outcome goes to deleteCallback.
	 */
	public void merge(final AudioCacheMap older) {
		if ((older == null)||(older == this)) {
			return;
		}
		for (Map.Entry<String, CacheItem> entry : older.items.entrySet()) {
			final String key = entry.getKey();
			final CacheItem olderItem = entry.getValue();
			final CacheItem item = items.get(key);
			if (item == null) {
				final CacheItem copy = new CacheItem();
				copy.isDownloaded = olderItem.isDownloaded;
				copy.status = olderItem.status;
				copy.fileName = olderItem.fileName;
				copy.progress = olderItem.progress;
				items.put(key, copy);
				continue;
			}
			if (olderItem.isDownloaded) {
				if (!item.isDownloaded) {
					item.isDownloaded = true;
					item.fileName = olderItem.fileName;
				} else if ((olderItem.fileName != null)&&(!olderItem.fileName.equals(item.fileName))) {
					final String path = older.getFilePath(key);
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onComplete(final boolean success) {
							if (deleteCallback != null) {
								deleteCallback.onDeleted(key, path, success);
							}
						}
					}).execute(path);
				}
			}
			if (item.status == CacheItem.Status.NONE) {
				item.status = olderItem.status;
			}
			if (item.progress == 0) {
				item.progress = olderItem.progress;
			}
		}
	}

	/**
	 * Writes every entry to the private file filename, replacing it: per entry true, the key, the
	 * downloaded flag, the status name, the file name ("" for none) and the progress; false ends
	 * the file.
	 */
	void save(final Context context, final String filename) throws IOException {
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
			context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				out.writeBoolean(true);
				out.writeUTF(entry.getKey());
				out.writeBoolean(item.isDownloaded);
				out.writeUTF(item.status.name());
				out.writeUTF((item.fileName != null) ? item.fileName : "");
				out.writeInt(item.progress);
			}
			out.writeBoolean(false);
		} finally {
			out.close();
		}
	}

	/**
	 * Adds the entries of the private file filename, as save wrote them, without telling the
	 * listener. A file that is absent throws FileNotFoundException, one cut short or with an
	 * unknown status throws IOException. No download outlives the process that ran it, so a
	 * DOWNLOADING entry is read as QUEUED.
	 */
	void load(final Context context, final String filename) throws IOException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(
			context.openFileInput(filename)));
		try {
			while (in.readBoolean()) {
				final String key = in.readUTF();
				final CacheItem item = new CacheItem();
				item.isDownloaded = in.readBoolean();
				final String status = in.readUTF();
				try {
					item.status = CacheItem.Status.valueOf(status);
				} catch (IllegalArgumentException iae) {
					throw new IOException("Unknown cache status " + status);
				}
				if (item.status == CacheItem.Status.DOWNLOADING) {
					item.status = CacheItem.Status.QUEUED;
				}
				final String fileName = in.readUTF();
				item.fileName = (fileName.length() > 0) ? fileName : null;
				item.progress = in.readInt();
				items.put(key, item);
			}
		} finally {
			in.close();
		}
	}
}
