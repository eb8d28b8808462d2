/*
 * Tracks the audio files downloaded for one active cache file in an AudioCacheMap keyed by source
 * URI, and drives helper services that download files and save, load or update cache files,
 * hearing back from them through local broadcasts. Requests arrive through onStartCommand or the
 * AudioCacheApi methods; download starts a FileDownloader, counts the transfer in activeDownloads
 * and keeps the service in the foreground until every counted transfer reports back. Four
 * receivers registered in onCreate apply each result to the map, the pending set and the counter,
 * then rebroadcast AudioCache events. Status changes reported by the map stamp lastChangeTime, so
 * saveIfChanged writes the map once the last transfer ends or the service is destroyed.
 */
package com.velsaza.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query or setter near the end acts on the cacheMap field at call time; the
 * receivers and setActiveFile may swap that field for another map, so callers reach whichever map
 * is active when they call.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Name of the private SharedPreferences file holding not-found flags; each flag is stored
	 * under PREFS_NOTFOUND_PREFIX followed by the source name, so a source "x" uses the key
	 * "notfound_x".
	 */
	private final static String PREFS = "AudioCacheService";
	private final static String PREFS_NOTFOUND_PREFIX = "notfound_";

	/**
	 * ACTION_START does no work in onStartCommand; every other action is dispatched there by exact
	 * string match.
	 */
	private final static String ACTION_START = "com.velsaza.newalbum.AudioCache.action.START";
	private final static String ACTION_SAVE_CACHE = "com.velsaza.newalbum.AudioCache.action.SAVE_CACHE";
	private final static String ACTION_LOAD_CACHE = "com.velsaza.newalbum.AudioCache.action.LOAD_CACHE";
	private final static String ACTION_SET_ITEM = "com.velsaza.newalbum.AudioCache.action.SET_ITEM";
	private final static String ACTION_DOWNLOAD = "com.velsaza.newalbum.AudioCache.action.DOWNLOAD";
	private final static String ACTION_DELETE = "com.velsaza.newalbum.AudioCache.action.DELETE";
	private final static String CHANNEL_ID = "audio_cache";

	/**
	 * Name of the cache file whose map is active, or "" before one is chosen. Broadcasts whose
	 * AUDIO_CACHE_FILENAME extra equals it count as belonging to the active map, and download tags
	 * each request with it.
	 */
	String currentFile = "";
	/**
	 * savingFile and loadingFile hold the file currently being written or read, so startSave and
	 * loadFile can skip a second request for the same file; both are reset to "" in onCreate and
	 * onDestroy. A non-empty queuedFile is loaded as soon as the running save reports saved,
	 * cancelled or failed.
	 */
	private String savingFile, loadingFile, queuedFile = "";
	/**
	 * Both start at 0, so hasUnsavedChanges stays false until the first status change or load sets
	 * lastChangeTime.
	 */
	private long lastSaveTime, lastChangeTime;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Static registry shared across service instances and created lazily by registerMap.
	 * ConcurrentHashMap rejects null keys and values; registerMap never passes either, skipping a
	 * null or empty filename and turning a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Optional extra listener; statusListener forwards each change to it after the STATUS_CHANGE
	 * broadcast, only when it is non-null.
	 */
	private AudioCacheApi.StatusListener listener;

	/**
	 * Number of transfers started or reported as started whose final result has not yet arrived;
	 * every decrement clamps it at 0, and reaching 0 triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;

	/**
	 * Source URIs whose download result is still awaited; it is set back to null whenever it
	 * empties and addPending recreates it, so it is read only behind null checks or through
	 * isPending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered, which lets
	 * onCreate and onDestroy register and unregister each one at most once.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * A null or empty filename is ignored. Otherwise the map is stored under that name, replacing
	 * any earlier one, or, when cacheMap is null, the name is removed: registerMap("a", null)
	 * after registerMap("a", m) leaves no entry for "a".
	 */
	public static void registerMap(final String filename, final AudioCacheMap cacheMap) {
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Reads the flag written by markNotFound, defaulting to false when absent. The source must be
	 * non-null because length() is called on it first, and an empty source returns false without
	 * reading preferences.
	 */
	static boolean isNotFound(final Context context, final String source) {
		if (source.length() <= 0) {
			return false;
		}
		boolean isNotFound = false;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			isNotFound = prefs.getBoolean(PREFS_NOTFOUND_PREFIX + source, false);
		}
		return isNotFound;
	}

	/**
	 * Applies FileDownloader broadcasts to the active map. A result is accepted when its
	 * AUDIO_CACHE_FILENAME matches currentFile or when the active map already holds the URI;
	 * DOWNLOADED results naming any other file are also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean isCurrent = false, isPending = false;
			String filename = intent.getStringExtra("com.velsaza.newalbum.extra.AUDIO_CACHE_FILENAME");
			if ((filename != null)&&filename.equals(currentFile)) {
				isCurrent = true;
			}
			// A download seen as starting is added to the pending set here as well, so its later
			// DOWNLOADED, CANCELLED or ERROR result lowers activeDownloads.
			if ("com.velsaza.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.velsaza.newalbum.extra.FROM_URI");
				if ((fromUri != null)&&(fromUri.length() > 0)) {
					if (isCurrent||cacheMap.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.velsaza.newalbum.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			// This branch starts a fresh if rather than else-if, but the actions are distinct
			// strings, so at most one branch runs per broadcast.
			if ("com.velsaza.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velsaza.newalbum.extra.FROM_URI");
				if ((fromUri != null)&&(fromUri.length() > 0)) {
					if (isCurrent||cacheMap.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.velsaza.newalbum.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.velsaza.newalbum.extra.AUTOPLAY", false);
						// When autoplay is requested, the caller's PendingIntent is fired once the
						// file is in place; a PendingIntent that was cancelled is ignored.
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsaza.newalbum.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ce) {
								}
							}
						}
						// Pending membership must be read before the removal below, which would
						// otherwise make isPending false and skip the decrement. A result for the
						// current file always counts.
						isPending = ((isCurrent)||(isPending(fromUri)));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// With two downloads started, the first result takes the counter from 2 to
						// 1; the second takes it to 0, which saves the map if it changed and
						// removes the ongoing notification.
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs for any DOWNLOADED broadcast not naming currentFile, including when the
					// active map held the URI and was updated above; a null filename is dropped by
					// the check below.
					if (!isCurrent) {
						// The download belongs to another cache file, let the updater record it there
						final String toPath = intent.getStringExtra("com.velsaza.newalbum.extra.TO_PATH");
						// The broadcast is dropped when the cache file name, the URI or the target
						// path is null or empty.
						if ((filename == null)||(filename.isEmpty())||
							(fromUri == null)||(fromUri.isEmpty())||
							(toPath == null)||(toPath.isEmpty())) {
							return;
						}
						Intent updaterIntent = new Intent("com.velsaza.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
						// copied first, then the filename, KEY and PATH extras are set from the
						// values checked above; AudioCacheUpdaterReceiver matches the updater's
						// outcome by that KEY.
						updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.velsaza.newalbum.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.velsaza.newalbum.extra.KEY", fromUri);
						updaterIntent.putExtra("com.velsaza.newalbum.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.velsaza.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velsaza.newalbum.extra.FROM_URI");
				if ((fromUri != null)&&(fromUri.length() > 0)) {
					if (isCurrent||cacheMap.hasItem(fromUri)) {
						final long progressBytes = intent.getLongExtra("com.velsaza.newalbum.extra.PROGRESS_BYTES", 0), totalBytes = intent.getLongExtra("com.velsaza.newalbum.extra.TOTAL_BYTES", 0);
						// The notification text is the last path segment of TO_PATH, or "" when
						// the extra is absent.
						final String toPath = intent.getStringExtra("com.velsaza.newalbum.extra.TO_PATH"), message = ((toPath != null) ? getFileName(toPath) : "");
						final Notification notification = getNotificationBuilder()
								.setContentText(message)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the same id as startForeground in download, so each update replaces
						// the foreground notification rather than adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.velsaza.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velsaza.newalbum.extra.FROM_URI");
				if ((fromUri != null)&&(fromUri.length() > 0)) {
					if (isCurrent||cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						isPending = ((isCurrent)||(isPending(fromUri)));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.velsaza.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velsaza.newalbum.extra.FROM_URI");
				if ((fromUri != null)&&(fromUri.length() > 0)) {
					if (isCurrent||cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						final String message = intent.getStringExtra("com.velsaza.newalbum.extra.ERROR_MESSAGE");
						if ((message != null)&&(message.length() > 0)) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.velsaza.newalbum.extra.ERROR_MESSAGE", message);
							broadcastIntent.putExtra("com.velsaza.newalbum.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
						isPending = ((isCurrent)||(isPending(fromUri)));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (isPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to outcomes for savingFile, ignoring results for any other file. Every outcome
	 * clears savingFile, which unblocks startSave for that file, and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velsaza.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.velsaza.newalbum.extra.FILENAME");
				if ((filename != null)&&(filename.equals(savingFile))) {
					// Stamped when the saver reports back; hasUnsavedChanges then stays false
					// until a status change or load sets lastChangeTime later than this.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.velsaza.newalbum.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFile = "";
					// loadFile also clears queuedFile when it matches; the assignment after it
					// still clears it if loadFile returned early because that file is already
					// loading.
					if ((queuedFile != null)&&(queuedFile.length() > 0)) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.velsaza.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.velsaza.newalbum.extra.FILENAME");
				if ((filename != null)&&(filename.equals(savingFile))) {
					broadcastCancelled(filename);
					savingFile = "";
					if ((queuedFile != null)&&(queuedFile.length() > 0)) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.velsaza.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.velsaza.newalbum.extra.FILENAME");
				if ((filename != null)&&(filename.equals(savingFile))) {
					broadcastError();
					savingFile = "";
					if ((queuedFile != null)&&(queuedFile.length() > 0)) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED broadcasts come in two kinds: with MERGE_AND_DELETE the named file's map is folded
	 * into the active one, otherwise the result is applied only when it is for currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velsaza.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.velsaza.newalbum.extra.FILENAME");
				if ((filename != null)&&(filename.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.velsaza.newalbum.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// mergeAndDelete returns false for currentFile, an empty name or an
						// unregistered map, and then nothing is stamped or broadcast.
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						// With mergeUp true, the map registered under filename becomes active and
						// receives the previous active map's entries. If no map is registered,
						// setActiveFile creates one and calls loadFile, which returns early here
						// while loadingFile still equals filename.
						setActiveFile(filename, true);
						if (filename.equals(queuedFile)) {
							queuedFile = "";
						}
						// Marking the load as a change makes the next saveIfChanged write the
						// merged map back.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Cleared only after the map is switched, so the early return in loadFile
						// described above still applies during setActiveFile.
						loadingFile = "";
					}
				}
			} else if ("com.velsaza.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.velsaza.newalbum.extra.FILENAME");
				if ((filename != null)&&(filename.equals(loadingFile))) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.velsaza.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.velsaza.newalbum.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.velsaza.newalbum.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if ((filename != null)&&(filename.equals(loadingFile))) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.velsaza.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.velsaza.newalbum.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.velsaza.newalbum.extra.MERGE_AND_DELETE", false);
				if ((!mergeAndDelete) && (filename != null) && (filename.equals(loadingFile))) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater outcomes, such as those of the SET_DOWNLOADED requests sent by
	 * FileDownloaderReceiver, matching each by its KEY extra. SAVED always rebroadcasts
	 * DOWNLOADED; the pending set and counter change only when the key is pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velsaza.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.velsaza.newalbum.extra.KEY");
				if ((key != null)&&(key.length() > 0)) {
					final String path = intent.getStringExtra("com.velsaza.newalbum.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.velsaza.newalbum.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsaza.newalbum.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ce) {
							}
						}
					}
					// A key that is still pending is removed and counted down in the same way
					// FileDownloaderReceiver does for the active map.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.velsaza.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.velsaza.newalbum.extra.KEY");
				if ((key != null)&&(key.length() > 0)) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.velsaza.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.velsaza.newalbum.extra.KEY");
				if ((key != null)&&(key.length() > 0)) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each bind gets a new LocalBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later the download notification needs a channel; it is created with low
		// importance, hidden on the lock screen, and with badge, lights and vibration turned off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, 
				getString(R.string.audio_manager_notification_channel), 
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Field initializers run before onCreate, and deleteCallback is declared above cacheMap,
		// so the initial map already has the delete callback; only a null map or the EMPTY
		// constant is replaced here.
		if ((cacheMap == null)||(cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		// statusListener is declared after cacheMap, so it cannot be passed at construction and is
		// attached here; from then on each status change the map reports stamps lastChangeTime and
		// is broadcast.
		cacheMap.statusListener = statusListener;

		// Registration happens only when the field is null, keeping each receiver registered at
		// most once per instance.
		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.velsaza.newalbum.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.velsaza.newalbum.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.velsaza.newalbum.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.velsaza.newalbum.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.velsaza.newalbum.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.velsaza.newalbum.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.velsaza.newalbum.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.velsaza.newalbum.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.velsaza.newalbum.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.velsaza.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.velsaza.newalbum.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.velsaza.newalbum.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.velsaza.newalbum.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.velsaza.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.velsaza.newalbum.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so results arriving after this point are not applied
		// to this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The saver receiver is gone and savingFile has been cleared above, so startSave is not
		// blocked by an earlier save, and its SAVED reply is no longer heard here.
		saveIfChanged();
		// The callbacks are anonymous inner objects of this service; clearing them on the active
		// map and on every registered map leaves maps that stay in the static registry with no
		// reference back to this service through these two fields.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		// The maps of files that were active earlier are detached as well.
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.statusListener = null;
				map.deleteCallback = null;
			}
		}
		// With cacheMap null, the AudioCacheApi methods below return their defaults.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// SAVE_CACHE and LOAD_CACHE fall back to currentFile when no FILENAME extra is given; if
		// both are empty, saveFile and loadFile ignore the request.
		final String action = intent.getAction();
		if (!action.equals(ACTION_START)) {
			if (action.equals(ACTION_SAVE_CACHE)) {
				String filename = intent.getStringExtra("com.velsaza.newalbum.extra.FILENAME");
				if (((filename == null)||(filename.length() <= 0))&&
					(currentFile != null)&&(currentFile.length() > 0)) {
					filename = currentFile;
				}
				boolean onlyIfChanged = intent.getBooleanExtra("com.velsaza.newalbum.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED true and lastChangeTime 100 not above lastSaveTime 150,
				// nothing is saved; without the extra the save always starts, subject to
				// startSave's own checks.
				if ((!onlyIfChanged)||(hasUnsavedChanges())) {
					saveFile(filename);
				}
			} else if (action.equals(ACTION_LOAD_CACHE)) {
				String filename = intent.getStringExtra("com.velsaza.newalbum.extra.FILENAME");
				if (((filename == null)||(filename.length() <= 0))&&
					(currentFile != null)&&(currentFile.length() > 0)) {
					filename = currentFile;
				}
				loadFile(filename);
			} else if (action.equals(ACTION_SET_ITEM)) {
			} else if (action.equals(ACTION_DOWNLOAD)) {
				// Absent boolean extras default to false and an absent AUTOPLAY_INTENT to null;
				// download's return value is not used here.
				download(intent.getStringExtra("com.velsaza.newalbum.extra.FROM_URI"), 
					intent.getBooleanExtra("com.velsaza.newalbum.extra.OVERWRITE", false), 
					intent.getBooleanExtra("com.velsaza.newalbum.extra.AUTOPLAY", false), 
					(PendingIntent) intent.getParcelableExtra("com.velsaza.newalbum.extra.AUTOPLAY_INTENT"));
			} else if (action.equals(ACTION_DELETE)) {
				deleteCachedFile(intent.getStringExtra("com.velsaza.newalbum.extra.FROM_URI"));
			}
		}
		/*
			Possible flags values are:
			Service.START_FLAG_REDELIVERY -> redelivered from crash
			Service.START_FLAG_RETRY      -> retry start
			
			Possible returns values are:
			Service.START_STICKY = 1      -> it will be recreated with null Intent
			Service.START_NOT_STICKY = 2  -> it will stay dead
			Service.START_REDELIVER_INTENT=3 -> it will be recreated with last Intent
		 */
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks Android to call onRebind when a client binds again after all clients
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	/**
	 * Takes the text after the last '/', or after the last '\' when there is no '/', else the
	 * whole path: "a/b/c.mp3" gives "c.mp3", "c.mp3" stays "c.mp3", and null gives "".
	 */
	private final static String getFileName(final String path) {
		if (path == null) {
			return "";
		}
		String filename = path;
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			filename = path.substring(index + 1);
		}
		return filename;
	}
	
	/**
	 * Changes are unsaved only when the last change is strictly newer than the last completed
	 * save; equal times count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	private final void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * Skips an empty name, a null map, or a file already being saved. The map is registered under
	 * the filename before AudioCacheSaver starts, since the intent carries only the name.
	 */
	private final void startSave(final String filename, final AudioCacheMap cacheMap) {
		if ((filename == null)||(filename.length() <= 0)||(cacheMap == null)||
			(filename.equals(savingFile))) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerMap(filename, cacheMap);
		intent.putExtra("com.velsaza.newalbum.extra.FILENAME", filename);
		savingFile = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Returns null for a null or empty name, before any registration, or for a name with no entry.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		if ((filename != null)&&(filename.length() > 0)&&(cacheMaps != null)) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloading(final String fromUri, final String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * FILE is "" because these errors name no single URI; broadcastErrorMessage sends the same
	 * action with a file and a message.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(final String file, final String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.FILE", file);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.velsaza.newalbum.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Declared before cacheMap, so it is already assigned when the cacheMap initializer below uses
	 * it. A failed delete is reported as an error message naming the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(final String key, final String path, final boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * Every reported change marks the map as unsaved, broadcasts the status by its enum name with
	 * the key as FILE, and then notifies listener if one is set.
	 */
	private final StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.velsaza.newalbum.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.velsaza.newalbum.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.velsaza.newalbum.extra.FILE", key);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Writes the flag with apply(), which updates the in-memory preferences at once and writes to
	 * disk in the background, so isNotFound sees the flag immediately.
	 */
	private final static void markNotFound(final Context context, final String source) {
		if ((source == null)||(source.length() <= 0)) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putBoolean(PREFS_NOTFOUND_PREFIX + source, true);
				ed.apply();
			}
		}
	}

	/**
	 * One builder is kept and reused by download and the PROGRESS handler, so settings such as
	 * setProgress carry into later builds until overwritten.
	 */
	private final NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, already cached, or a download was started, and
	 * false for a null map, a null or empty URI, or when CacheSyncPolicy.isAllowed() is false.
	 * Checking isPending first keeps a repeated request from being counted twice.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		// Built before the checks; it is shown only if a download starts.
		final Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		if ((cacheMap != null)&&(fromUri != null)&&(fromUri.length() > 0)) {
			if (!overwrite) {
				if (cacheMap.isDownloaded(fromUri)) {
					final String toPath = cacheMap.getFilePath(fromUri);
					// The downloaded flag alone is not relied on; the file must still exist,
					// otherwise the request falls through and downloads again.
					if ((new File(toPath)).exists()) {
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
						Intent intent = new Intent();
						intent.setAction("com.velsaza.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.velsaza.newalbum.extra.FROM_URI", fromUri);
						intent.putExtra("com.velsaza.newalbum.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(intent);
						return true;
					}
				}
			}
			if (CacheSyncPolicy.isAllowed()) {
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				File file = new File(cacheMap.getDirectory());
				file.mkdirs();
				// The new path is stored in the map before the download starts, so getFilePath
				// already returns it while the transfer runs.
				String toPath = cacheMap.createFilePath(fromUri);
				cacheMap.setFilePath(fromUri, toPath);
				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.velsaza.newalbum.extra.FROM_URI", fromUri);
				intent.putExtra("com.velsaza.newalbum.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				intent.putExtra("com.velsaza.newalbum.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.velsaza.newalbum.extra.AUTOPLAY", autoplay);
				// The receiver compares this name with currentFile to decide whether the result
				// belongs to the active map or goes to AudioCacheUpdater.
				intent.putExtra("com.velsaza.newalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.velsaza.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.velsaza.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is always told not to overwrite; the overwrite argument only
				// decides whether the existing-file check above is skipped.
				intent.putExtra("com.velsaza.newalbum.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.velsaza.newalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// The counter is raised and the service goes to the foreground only here, after the
				// argument and cache checks, for a download that starts. Only a DOWNLOADED, CANCELLED
				// or ERROR result for a pending URI, from either receiver, brings it back down.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI that is already pending leaves the set
	 * unchanged.
	 */
	private final void addPending(final String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * False when the set is null, which is how an empty set is kept, or when the URI is null or
	 * not in the set.
	 */
	final boolean isPending(final String fromUri) {
		return (!((pendingDownloads == null)||(fromUri == null)||
				(!pendingDownloads.contains(fromUri))));
	}

	/**
	 * Ignores an empty name and a file already loading, so one LOADED result is awaited per file;
	 * loadingFile is set before the loader starts.
	 */
	final void loadFile(final String filename) {
		if ((filename == null)||(filename.length() <= 0)) {
			return;
		}
		if (filename.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.velsaza.newalbum.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		if (filename.equals(queuedFile)) {
			queuedFile = "";
		}
	}

	// Merges a loaded cache file into the current map, then deletes that file and marks it as gone
	private final boolean mergeAndDelete(final String filename) {
		// The active file is never merged into itself, which also keeps currentFile's registry
		// entry from being removed below.
		if ((filename == null)||(filename.length() <= 0)||filename.equals(currentFile)) {
			return false;
		}
		final AudioCacheMap newMap = getCacheMap(filename);
		if (newMap == null) {
			return false;
		}
		newMap.deleteCallback = deleteCallback;
		newMap.statusListener = statusListener;
		// Entries of the previous active map are merged into the loaded one, which then becomes
		// the active map and is registered under currentFile, not under the merged file's name.
		if ((newMap != cacheMap)&&(cacheMap != null)) {
			newMap.merge(cacheMap);
		}
		cacheMap = newMap;
		registerMap(currentFile, cacheMap);
		// getFileStreamPath resolves the name inside the app's private files directory; the
		// deletion runs through FileDeleteTask with a callback that does nothing.
		final File file = getFileStreamPath(filename);
		final String path = file.getAbsolutePath();
		if (file.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onComplete(boolean success) {
					}
				}).execute(path);
		}
		// Flagging the name lets isNotFound report it afterwards, and dropping its registry entry
		// leaves the merged map reachable only under currentFile.
		markNotFound(AudioCacheService.this, filename);
		if (cacheMaps != null) {
			cacheMaps.remove(filename);
		}
		return true;
	}
	
	final void saveFile(final String filename) {
		startSave(filename, cacheMap);
	}
	
	/**
	 * A name with no registered map gets a fresh map, registered at once, and a load request; a
	 * registered map is reused, given this service's callbacks and, when mergeUp is true, filled
	 * with the previous active map's entries. currentFile is updated last in both cases.
	 */
	final void setActiveFile(final String filename, final boolean mergeUp) {
		final AudioCacheMap newMap = getCacheMap(filename);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = statusListener;
			registerMap(filename, cacheMap);
			loadFile(filename);
		} else {
			newMap.deleteCallback = deleteCallback;
			newMap.statusListener = statusListener;
			if (mergeUp && ((cacheMap != null))&&(newMap != cacheMap)) {
				newMap.merge(cacheMap);
			}
			cacheMap = newMap;
		}
		currentFile = filename;
	}
	
	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean queueDownload(final String fromUri) {
		return download(fromUri, false, false, null);
	}
	
	/**
	 * Returns true whenever CacheSyncPolicy allows it and the URI is marked downloaded, even if no
	 * deletion happens, as with an empty stored path; returns false for a null map, an empty URI,
	 * or otherwise.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap == null) {
			return false;
		}
		if ((fromUri == null)||(fromUri.length() <= 0)) {
			return false;
		}
		if (CacheSyncPolicy.isAllowed() && (cacheMap.isDownloaded(fromUri))) {
			final String path = cacheMap.getFilePath(fromUri);
			if ((path != null)&&(path.length() > 0)) {
				// An existing file is deleted asynchronously, so the true result only means the
				// deletion was started; the outcome arrives through the callback below.
				if ((new File(path)).exists()) {
					// The result goes to the map that held the entry, even if the service is
					// destroyed or has switched maps by then.
					final AudioCacheMap map = cacheMap;
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onComplete(final boolean result) {
							if (result) {
								map.setDownloaded(fromUri, false);
								map.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
					return true;
				}
				// When the file is already gone, the entry is reset at once without a delete task.
				cacheMap.setDownloaded(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * This and the accessors below return false, "" or CacheItem.empty() when there is no map, as
	 * after onDestroy, and the setters then do nothing.
	 */
	public final boolean hasItem(final String fromUri) {
		if (cacheMap == null) {
			return false;
		}
		return cacheMap.hasItem(fromUri);
	}

	public final boolean isDownloaded(final String fromUri) {
		if (cacheMap == null) {
			return false;
		}
		return cacheMap.isDownloaded(fromUri);
	}

	public final String getFilePath(final String fromUri) {
		if (cacheMap == null) {
			return "";
		}
		return cacheMap.getFilePath(fromUri);
	}

	/**
	 * The cache folder plus fileName, or "" when there is no map.
	 */
	public final String getLocalPath(final String fileName) {
		// new File joins the directory and name with the platform separator, so "song.mp3" under
		// directory "d" gives "d/song.mp3".
		if (cacheMap == null) {
			return "";
		}
		return new File(cacheMap.getDirectory(), fileName).getPath();
	}

	public final CacheItem getItem(final String fromUri) {
		if (cacheMap == null) {
			return CacheItem.empty();
		}
		return cacheMap.getItem(fromUri);
	}

	public final void setDownloaded(final String fromUri, final boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri, downloaded);
		}
	}

	public final void setStatus(final String fromUri, final CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	public final void setProgress(final String fromUri, final int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}
}
