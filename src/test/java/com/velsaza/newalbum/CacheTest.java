/*
 * Tests the audio cache in the running app and its AudioCacheMap store on its own. AppHost
 * launches the activity, select feeds context-menu choices straight into onContextItemSelected,
 * and the host then pumps the main looper and the started services until the cache service reaches
 * the asserted status. The receiver records the SAVED and ALREADY_IN_CACHE broadcasts by their
 * last name segment. The static LocalBroadcastManager and the registered cache maps are cleared
 * before and after each test. The last three tests build maps by hand and never launch the app.
 */
package com.velsaza.newalbum;

import static com.velsaza.newalbum.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * ROW is the list position the tests expect to hold this track.
	 */
	private static final String TRACK = "http://localhost:8000/track3.mp3";
	/**
	 * The cancel test starts a download of this address first and waits until it is DOWNLOADING,
	 * and TRACK, queued next, is then asserted to wait as QUEUED.
	 */
	private static final String LIVE = "http://localhost:8000/live";
	private static final int ROW = 2;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps what follows the last dot, so an action ending in ".broadcast.SAVED" is stored
			// as "SAVED".
			events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};
	private AppHost host;

	/**
	 * Each test gets a LocalBroadcastManager and cache registry of its own, as a new process would:
	 * both are static, and the services of earlier tests would still answer the broadcasts.
	 */
	@Before
	@After
	public void freshProcess() throws ReflectiveOperationException {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Both the shared file and the older per-activity file are cleared, since
		// connectLoadsSharedFileAndMergesOldOne checks that the second is merged away.
		AudioCacheService.registerMap("audio_cache.dat", null);
		AudioCacheService.registerMap("Audio549799_cache.dat", null);
	}

	private void launch() {
		host = AppHost.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"SAVED", "ALREADY_IN_CACHE"}) {
			filter.addAction("com.velsaza.newalbum.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered only after launch, so broadcasts sent while the app starts
		// are not recorded.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private void select(int group, int row) {
		// The row becomes the menu item's id and the group id selects the action.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		host.activity.onContextItemSelected(item);
		// Delivers the intents the selection sent to the services.
		host.pump();
	}

	private CacheItem.Status status(String uri) {
		return host.cacheService().getItem(uri).status;
	}

	private void await(String uri, CacheItem.Status status) {
		host.pumpUntil(() -> status(uri) == status, 10000);
	}

	private File cached(String uri) {
		return new File(host.cacheService().getFilePath(uri));
	}

	private boolean notifying() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
	}

	private void reconnect() {
		// Takes the activity through pause, stop, restart and resume, after which the tests wait
		// for the cache status to follow the current playback.
		host.controller.pause().stop().restart().resume();
		host.pump();
	}

	@Test
	public void queueDownloadsIntoCacheAndSavesIt() throws IOException {
		launch();
		select(12, ROW);
		host.pumpUntil(() -> events.contains("SAVED"), 10000);
		assertEquals(DOWNLOADED, status(TRACK));
		assertTrue(host.cacheService().isDownloaded(TRACK));
		File file = cached(TRACK);
		assertEquals(host.cacheService().cacheMap.getDirectory(), file.getParent());
		assertTrue(file.length() > 0);
		// A fresh map read from the file shows that the state reached storage, not just memory.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(app, "audio_cache.dat");
		assertTrue(saved.isDownloaded(TRACK));
		assertEquals(file.getPath(), saved.getFilePath(TRACK));
		assertFalse(notifying());
	}

	@Test
	public void downloadAndPlayPlaysCachedFile() {
		launch();
		select(11, ROW);
		host.pumpUntil(() -> host.audioService().isPlaying(), 10000);
		assertEquals(TRACK, host.audioService().getCurrentItem().uri);
		assertTrue(host.cacheService().isDownloaded(TRACK));
		assertFalse(host.audioService().isStreaming());
	}

	@Test
	public void cancelStopsQueuedAndRunningDownloads() {
		launch();
		host.cacheService().queueDownload(LIVE);
		await(LIVE, DOWNLOADING);
		select(12, ROW);
		assertEquals(QUEUED, status(TRACK));
		select(13, ROW);
		// Cancels row 3 as well; afterwards both downloads must end CANCELLED with no file left
		// and no download notification.
		select(13, 3);
		await(TRACK, CANCELLED);
		assertEquals(CANCELLED, status(LIVE));
		assertFalse(cached(LIVE).exists());
		assertFalse(cached(TRACK).exists());
		assertFalse(host.cacheService().isDownloaded(TRACK));
		assertFalse(notifying());
	}

	@Test
	public void deleteMakesEntryReadyAgain() {
		launch();
		select(12, ROW);
		await(TRACK, DOWNLOADED);
		File file = cached(TRACK);
		select(19, ROW);
		await(TRACK, READY);
		assertFalse(file.exists());
		assertFalse(host.cacheService().isDownloaded(TRACK));
	}

	@Test
	public void restartResetsStoredProgress() {
		launch();
		select(14, ROW);
		host.pumpUntil(() -> host.audioService().isPlaying(), 10000);
		// Advances the main looper's clock by five seconds so playback progress can reach 5000 ms
		// before the pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		select(16, ROW);
		host.pumpUntil(() -> host.audioService().isPaused(), 10000);
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		assertTrue(map.getProgress(TRACK) >= 5000);
		select(18, ROW);
		assertEquals(0, map.getProgress(TRACK));
	}

	@Test
	public void missingAddressAndHtmlPageEndInError() {
		launch();
		String missing = "http://localhost:8000/missing.mp3", page = "http://localhost:8000/page.html";
		host.cacheService().queueDownload(missing);
		host.cacheService().queueDownload(page);
		assertTrue(notifying());
		// page is queued after missing, so waiting for it is expected to cover missing too.
		await(page, ERROR);
		assertEquals(ERROR, status(missing));
		assertFalse(cached(page).exists());
		assertFalse(notifying());
	}

	@Test
	public void cachedTrackAnswersAlreadyInCache() {
		launch();
		select(12, ROW);
		await(TRACK, DOWNLOADED);
		select(12, ROW);
		assertTrue(events.contains("ALREADY_IN_CACHE"));
		// Queueing a track that is already downloaded answers ALREADY_IN_CACHE and sets it READY
		// while its file stays.
		assertEquals(READY, status(TRACK));
		assertTrue(cached(TRACK).exists());
		assertFalse(notifying());
	}

	@Test
	public void connectLoadsSharedFileAndMergesOldOne() throws IOException {
		// The shared file holds "a" and the older file holds "b" paused at 1234 ms; after launch
		// both entries must be in the shared map.
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setStatus("a", STOPPED);
		shared.save(app, "audio_cache.dat");
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("b", PAUSED);
		old.setProgress("b", 1234);
		old.save(app, "Audio549799_cache.dat");
		launch();
		// The older file is gone once its entries have been merged, so this waits for the merge.
		host.pumpUntil(() -> !app.getFileStreamPath("Audio549799_cache.dat").exists(), 10000);
		AudioCacheService cache = host.cacheService();
		assertEquals("audio_cache.dat", cache.currentFile);
		assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
		assertEquals(STOPPED, cache.getItem("a").status);
		assertEquals(PAUSED, cache.getItem("b").status);
		assertEquals(1234, cache.getItem("b").progress);
		assertNull(AudioCacheService.getCacheMap("Audio549799_cache.dat"));
		assertTrue(AudioCacheService.isNotFound(app, "Audio549799_cache.dat"));
	}

	@Test
	public void syncDemotesLostFileAndFollowsPlayback() {
		launch();
		select(12, ROW);
		await(TRACK, DOWNLOADED);
		assertTrue(cached(TRACK).delete());
		select(14, ROW);
		host.pumpUntil(() -> host.audioService().isPlaying(), 10000);
		reconnect();
		await(TRACK, STREAMING);
		assertFalse(host.cacheService().isDownloaded(TRACK));
		select(16, ROW);
		reconnect();
		await(TRACK, PAUSED);
	}

	@Test
	public void mergeKeepsNewerEntriesAndFillsGaps() throws Exception {
		List<String> deletes = new ArrayList<>();
		// Records each file deletion as key plus the deleted flag, so "ytrue" means the file of
		// "y" was removed.
		AudioCacheMap newer = new AudioCacheMap((key, path, deleted) -> deletes.add(key + deleted));
		AudioCacheMap older = new AudioCacheMap(null);
		newer.setStatus("x", QUEUED);
		older.setFilePath("x", "/any/x.mp3");
		older.setDownloaded("x", true);
		older.setProgress("x", 500);
		newer.setFilePath("y", "y1.mp3");
		newer.setDownloaded("y", true);
		older.setFilePath("y", "y2.mp3");
		older.setDownloaded("y", true);
		older.setStatus("y", READY);
		older.setStatus("z", STOPPED);
		File olderFile = new File(older.getFilePath("y"));
		olderFile.getParentFile().mkdirs();
		assertTrue(olderFile.createNewFile());
		// Expected: for "x" newer keeps its QUEUED status but takes older's downloaded flag,
		// progress and file name, moved into newer's directory; for "y" newer keeps y1.mp3, takes
		// older's READY status and deletes y2.mp3; "z" is copied over.
		newer.merge(older);
		assertEquals(QUEUED, newer.getStatus("x"));
		assertTrue(newer.isDownloaded("x"));
		assertEquals(new File(newer.getDirectory(), "x.mp3").getPath(), newer.getFilePath("x"));
		assertEquals(500, newer.getProgress("x"));
		assertEquals(new File(newer.getDirectory(), "y1.mp3").getPath(), newer.getFilePath("y"));
		assertEquals(READY, newer.getStatus("y"));
		assertEquals(STOPPED, newer.getStatus("z"));
		// A change to older after the merge must not show in newer, so merge copies entries rather
		// than sharing them.
		older.setStatus("z", ERROR);
		assertEquals(STOPPED, newer.getStatus("z"));
		// The deletion is reported through the main looper, so this sleeps and idles it until the
		// listener fires or ten seconds pass.
		for (long end = System.currentTimeMillis() + 10000; deletes.isEmpty() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of("ytrue"), deletes);
		assertFalse(olderFile.exists());
	}

	@Test
	public void fileFormatRoundTrip() throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFilePath("k", "/x/k.mp3");
		map.setDownloaded("k", true);
		map.setStatus("k", DOWNLOADED);
		map.setProgress("k", 42);
		map.setStatus("d", DOWNLOADING);
		map.save(app, "t.dat");
		AudioCacheMap read = new AudioCacheMap(null);
		read.load(app, "t.dat");
		assertTrue(read.isDownloaded("k"));
		assertEquals(DOWNLOADED, read.getStatus("k"));
		assertEquals("k.mp3", read.getItem("k").fileName);
		assertEquals(42, read.getProgress("k"));
		// An entry saved as DOWNLOADING reads back as QUEUED and without a file name.
		assertEquals(QUEUED, read.getStatus("d"));
		assertNull(read.getItem("d").fileName);
		// Overwrites the file with hand-written bytes that load must reject with IOException.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("t.dat", 0))) {
			out.writeBoolean(true);
			out.writeUTF("k");
			out.writeBoolean(false);
			out.writeUTF("GONE");
		}
		assertThrows(IOException.class, () -> new AudioCacheMap(null).load(app, "t.dat"));
		// A file that does not exist gives FileNotFoundException rather than a general
		// IOException.
		assertThrows(FileNotFoundException.class, () -> new AudioCacheMap(null).load(app, "none.dat"));
	}
}
