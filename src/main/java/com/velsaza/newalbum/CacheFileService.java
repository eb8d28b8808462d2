package com.velsaza.newalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * <p>What the cache file services share: an IntentService that reports by local broadcast and
 * counts as cancelled once it is destroyed.</p>
 * <p>A service that AudioCacheService starts with ContextCompat.startForegroundService (the saver
 * and the updater) names a notification id: from Android 8.0 on it goes to the foreground on the
 * "audio_cache" channel for each intent until that intent is handled.</p>
 */
abstract class CacheFileService extends IntentService {
	/**
	 * The channel AudioCacheService creates before it starts the saver or the updater.
	 */
	private static final String CHANNEL_ID = "audio_cache";

	/**
	 * 0 for a service that is not started in the foreground.
	 */
	private final int notificationId;
	LocalBroadcastManager broadcastManager;
	/**
	 * Set when the service is destroyed, on the main thread. Work not yet done by then ends as
	 * CANCELLED.
	 */
	volatile boolean cancelled;

	CacheFileService(final String name, final int notificationId) {
		super(name);
		this.notificationId = notificationId;
	}

	/**
	 * Handles one intent on the worker thread.
	 */
	abstract void handleIntent(Intent intent);

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Every start by startForegroundService must be answered with startForeground.
		if ((notificationId != 0)&&(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(getString(R.string.audio_cache_saving))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
			startForeground(notificationId, notification);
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
		handleIntent(intent);
		// The foreground and its notification end with each intent, whatever its outcome. A start
		// that came in meanwhile has already answered with startForeground, and its intent runs
		// on without the notification.
		if (notificationId != 0) {
			stopForeground(true);
		}
	}
}
