package com.velsaza.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.velsaza.newalbum.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the album screen under Robolectric, as the start command and the
 * tests need it: the stand-in server runs, each service that the app starts runs (one instance a
 * class, as on a device, an IntentService on its own worker thread), binds are answered with the
 * service's own binder, external storage is mounted, and every MediaPlayer data source has media info (a minute long).
 */
final class AppHost {
	static final int TRACK_MILLIS = 60000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	ActivityController<Audio549799> controller;
	Audio549799 activity;
	private int startId;

	/**
	 * Launches Audio549799 as the launcher would and waits until its list shows the album.
	 */
	static AppHost start() {
		AppHost host = new AppHost();
		host.launch();
		return host;
	}

	AppHost() {
		try {
			StubServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// A process-wide singleton: without this, receivers of an earlier test's activity still get broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(
			(DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		bindable(AudioService.class, "com.velsaza.newalbum.audio.action.START");
		bindable(AudioCacheService.class, "com.velsaza.newalbum.AudioCache.action.START");
	}

	void launch() {
		controller = Robolectric.buildActivity(Audio549799.class).setup();
		activity = controller.get();
		pumpUntil(() -> rows() >= 4, 10000);
	}

	/** Recreates the activity as a configuration change does. */
	void recreate() {
		controller.recreate();
		activity = controller.get();
		pump();
	}

	private void bindable(Class<? extends Service> cls, String action) {
		Service service = service(cls);
		Intent intent = new Intent(action, null, app, cls);
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName(app, cls), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	AudioService audioService() {
		return service(AudioService.class);
	}

	AudioCacheService cacheService() {
		return service(AudioCacheService.class);
	}

	int rows() {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		return recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
	}

	/**
	 * Runs what was posted to the main thread and hands each started service its intent, until
	 * nothing is left.
	 */
	void pump() {
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				try {
					Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
					service(cls).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		} while (intent != null);
	}

	/** Pumps until the condition holds; fails after timeoutMillis. */
	void pumpUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		pump();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			pump();
		}
	}
}
