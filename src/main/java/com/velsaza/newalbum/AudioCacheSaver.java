package com.velsaza.newalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * <p>Writes the cache map registered under FILENAME (see {@link AudioCacheService#getCacheMap})
 * to the private file of that name, and reports SAVED, CANCELLED or ERROR with FILENAME as a
 * local broadcast.</p>
 * <p>It is started with ContextCompat.startForegroundService, so from Android 8.0 on it goes to
 * the foreground with a notification on the "audio_cache" channel until it is done.</p>
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.velsaza.newalbum.AudioCacheSaver.broadcast.";
	private static final String FILENAME = "com.velsaza.newalbum.extra.FILENAME";
	/**
	 * The channel AudioCacheService creates before it starts this service or the updater.
	 */
	private static final String CHANNEL_ID = "audio_cache";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set when the service is destroyed, on the main thread. A save not yet written then ends
	 * as CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The plain notification that the saver and the updater show while they run in the
	 * foreground.
	 */
	static Notification buildNotification(final Context context) {
		return new NotificationCompat.Builder(context, CHANNEL_ID)
			.setContentTitle(context.getString(R.string.audio_cache_saving))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Every start by startForegroundService must be answered with startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		save(intent);
		// The foreground and its notification end with each intent, whatever its outcome. A start
		// that came in meanwhile has already answered with startForeground, and its intent runs
		// on without the notification.
		stopForeground(true);
	}

	private void save(final Intent intent) {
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
