/*
 * Checks the playlist manager's load, expand, save and cancel jobs through the broadcasts it sends
 * and the status it stores, and checks Playlist's rules for next, previous, order, identity and
 * its file format. A receiver registered before any launch turns every broadcast into a short
 * string in events, so tests compare whole event sequences. Setup clears the current playlist and
 * builds an AppHost without launching it, so each job test chooses when the activity starts, stops
 * and restarts. The stub server's port is freed, or taken by a silent socket, to make an expansion
 * fail or hang, and the stub is started again afterwards.
 */
package com.velsaza.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsaza.newalbum.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every action the manager broadcasts is this prefix, then broadcast., then the action name.
	 */
	private static final String PREFIX = "com.velsaza.newalbum.Audio549799.PlaylistManager.";
	private static final String FILE = "Audio549799_playlist.json";
	private static final String[] ALBUM = {"Morning Tone", "Evening Tone", "Remote Track", "Stub Radio"};

	private AppHost host;
	/** Each manager broadcast as "ACTION" or "ACTION:STATUS". */
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		// The current playlist is set through a static call, so one left by an earlier test would
		// change what the jobs do.
		Audio549799_PlaylistManager.setCurrentPlaylist(null);
		// Built but not launched, so the receiver below is registered before the first broadcast
		// of a launch.
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.velsaza.newalbum.PlaylistManager.extra.STATUS");
				// Strips PREFIX and the 10 characters of broadcast.; for example PREFIX +
				// broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
				// PLAYLIST_NOT_LOADED:NOT_FOUND.
				events.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : ":" + status));
			}
		}, filter);
	}

	private PlaylistStatus status() {
		return Audio549799_PlaylistManager.getStatus(host.app);
	}

	private SharedPreferences prefs() {
		return host.app.getSharedPreferences(Audio549799_PlaylistManager.SharedPrefKey.PREFS_NAME, 0);
	}

	private String[] rowTitles() {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		// Measuring with unspecified specs and laying out in a 480 by 2000 box makes the recycler
		// create its child views so their titles can be read; the tests expect all four rows.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 2000);
		String[] titles = new String[recycler.getChildCount()];
		for (int n = 0; n < titles.length; ++n) {
			titles[n] = ((TextView) recycler.getChildAt(n).findViewById(R.id.track_item_title)).getText().toString();
		}
		return titles;
	}

	private Menu menu() {
		return ((Toolbar) host.activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private View spinner() {
		// The refresh item's action view: null when idle, a ProgressBar while an expansion runs.
		return menu().findItem(R.id.refresh).getActionView();
	}

	private void refresh() {
		assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
	}

	/** Stops the activity and waits for the save that onStop asks for. */
	private void stop() {
		// Cleared first so waitFor can only match the save from this stop, and cleared again so
		// the next step starts from an empty list.
		events.clear();
		host.controller.pause().stop();
		waitFor("PLAYLIST_SAVED");
		events.clear();
	}

	private void restartApp() {
		stop();
		host.controller.destroy();
		host.launch();
	}

	private void waitFor(String event) {
		// Pumps until the event string appears, with 10000 as the limit.
		host.pumpUntil(() -> events.contains(event), 10000);
	}

	// Jobs

	@Test
	public void firstStartExpandsTheAlbumAndSavesIt() {
		host.launch();
		waitFor("PLAYLIST_SAVED");
		// With no saved file, the launch fails to load with NOT_FOUND, expands the album and then
		// saves it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertArrayEquals(ALBUM, rowTitles());
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(host.app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void nextStartLoadsTheSavedFileUnlessStale() throws Exception {
		host.launch();
		waitFor("PLAYLIST_SAVED");
		restartApp();
		waitFor("PLAYLIST_SAVED");
		// The second launch loads the saved file first and never expands.
		assertEquals("PLAYLIST_LOADED", events.get(0));
		assertFalse(events.contains("PLAYLIST_EXPANDED"));
		assertArrayEquals(ALBUM, rowTitles());

		stop();
		host.controller.destroy();
		File file = host.app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves the file's timestamp back by a day (86400000 ms) and a minute, so the next launch
		// finds it STALE and expands again.
		json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		host.launch();
		waitFor("PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertArrayEquals(ALBUM, rowTitles());
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner() {
		host.launch();
		waitFor("PLAYLIST_SAVED");
		assertNull(spinner());
		events.clear();
		// A play that waits for the album plays from the list that the expansion builds.
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		String id = ((TrackListAdapter) recycler.getAdapter()).playlist.id;
		// The service drops its playlist and is asked to play index 1 of this id, so it has to
		// wait for a playlist with that id.
		host.audioService().setPlaylist(null);
		host.app.startService(new Intent(host.audioService().getPlayAction(), null, host.app, AudioService.class)
			.putExtra("com.velsaza.newalbum.extra.TRACK_INDEX", 1)
			.putExtra("com.velsaza.newalbum.extra.PLAYLIST_ID", id));
		refresh();
		// The spinner replaces the refresh item only while the expansion runs.
		assertTrue(spinner() instanceof ProgressBar);
		waitFor("PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertNull(spinner());
		assertArrayEquals(ALBUM, rowTitles());
		// Once the refresh has built the list, the waiting play starts Evening Tone.
		host.pumpUntil(() -> host.audioService().isPlaying(), 10000);
		assertEquals("Evening Tone", host.audioService().getNowPlayingText());
	}

	@Test
	public void onRestartReloadsByTheStoredStatus() {
		host.launch();
		waitFor("PLAYLIST_SAVED");
		stop();
		// Restarting after a plain stop, whose save left SAVED as the status, reloads the file and
		// saves again without expanding.
		host.controller.restart().resume();
		waitFor("PLAYLIST_LOADED");
		waitFor("PLAYLIST_SAVED");
		assertFalse(events.contains("PLAYLIST_EXPANDED"));

		stop();
		// With EXPANDED written as the stored status, the same restart expands instead of loading.
		prefs().edit().putString(Audio549799_PlaylistManager.SharedPrefKey.STATUS, "EXPANDED").commit();
		host.controller.restart().resume();
		waitFor("PLAYLIST_EXPANDED");
		assertFalse(events.contains("PLAYLIST_LOADED"));
	}

	@Test
	public void managerReportsItsErrors() {
		// Run before any launch, when nothing has been saved yet, so the load reports
		// ERROR_LOADING.
		host.app.startService(new Intent(Audio549799_PlaylistManager.Action.LOAD, null, host.app,
			Audio549799_PlaylistManager.class));
		waitFor("ERROR:ERROR_LOADING");
		// A save of the hand-built album is expected to report ERROR_SAVING.
		Audio549799_PlaylistManager.setCurrentPlaylist(album(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
		host.app.startService(new Intent(Audio549799_PlaylistManager.Action.SAVE, null, host.app,
			Audio549799_PlaylistManager.class));
		waitFor("ERROR:ERROR_SAVING");
		Audio549799_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, expansion fails and ERROR_EXPANDING is also kept as the stored
		// status.
		host.app.startService(new Intent(Audio549799_PlaylistManager.Action.EXPAND, null, host.app,
			Audio549799_PlaylistManager.class));
		waitFor("ERROR:ERROR_EXPANDING");
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void anUnreachablePlaylistEndsTheRefreshWithAnError() throws Exception {
		host.launch();
		waitFor("PLAYLIST_SAVED");
		events.clear();
		// Starting and then stopping the stub leaves nothing listening on its port, so the refresh
		// cannot fetch the playlist.
		StubServer.start().stop();
		try {
			refresh();
			waitFor("ERROR:ERROR_EXPANDING");
			// The failure is the only event; the spinner goes away and the earlier rows stay.
			assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), events);
			assertNull(spinner());
			assertArrayEquals(ALBUM, rowTitles());
		} finally {
			// Started again for the tests that follow.
			StubServer.start();
		}
	}

	@Test
	public void cancelBreaksOffARunningExpansion() throws Exception {
		host.launch();
		waitFor("PLAYLIST_SAVED");
		events.clear();
		StubServer stub = StubServer.start();
		stub.stop();
		// A socket bound to the stub's freed port accepts the connection but never answers, so the
		// expansion blocks; the 5000 ms timeout keeps accept from waiting forever.
		try (ServerSocket silent = new ServerSocket(stub.getPort(), 5, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(5000);
			refresh();
			host.pump();
			// Returns once the manager has connected; the short sleep then gives it time to start
			// waiting on the reply before CANCEL is sent.
			silent.accept();
			Thread.sleep(200);
			host.app.startService(new Intent(Audio549799_PlaylistManager.Action.CANCEL, null, host.app,
				Audio549799_PlaylistManager.class));
			waitFor("ERROR:CANCELLED_EXPANDING");
			assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
			// The cancelled expansion is the only event and leaves the rows as they were.
			assertArrayEquals(ALBUM, rowTitles());
		} finally {
			StubServer.start();
		}
	}

	// Rules

	private static Playlist album(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		// Three tracks: rows 0 and 1 are assets and row 2 is a remote file.
		Playlist.Builder builder = new Playlist.Builder(null);
		builder.name = "album";
		builder.shuffleMode = shuffle;
		builder.repeatMode = repeat;
		return builder.setTracks(new String[] {"a.wav", "b.wav", "http://localhost:8000/track3.mp3"},
			new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "remote_file"})
			.build();
	}

	@Test
	public void nextAndPreviousFollowTheModes() {
		Playlist p = album(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// From a fresh playlist an ended track moves to 0, and a manual next then gives 1.
		assertEquals(0, p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.next(Playlist.AdvanceReason.MANUAL));
		p.setCurrentIndex(2);
		// At the last index with repeat OFF, an ended track gives -1 and the current index stays
		// 2, while a manual next wraps to 0 and previous from 0 wraps back to 2.
		assertEquals(-1, p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.previous());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps 2 to 0 at a track's end; ONE_TRACK repeats 0 at the end, but a manual
		// next still moves to 1.
		assertEquals(0, p.next(Playlist.AdvanceReason.TRACK_ENDED));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(0, p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.next(Playlist.AdvanceReason.MANUAL));

		p = album(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		// With order 2, 0, 1, previous from the fresh state gives the last entry, 1; from there an
		// ended track gives -1 since 1 ends the order, manual next wraps to 2 and then 0, and
		// previous steps back to 2.
		p.order = new ArrayList<>(Arrays.asList(2, 0, 1));
		assertEquals(1, p.previous());
		assertEquals(-1, p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.previous());
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// Back in SEQUENTIAL, a manual next from index 2 wraps to 0.
		assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void orderCoversEveryTrack() {
		Playlist p = album(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		ArrayList<Integer> sorted = new ArrayList<>(p.order);
		Collections.sort(sorted);
		// A shuffled order holds each index exactly once, and a sequential one is 0, 1, 2.
		assertEquals(Arrays.asList(0, 1, 2), sorted);
		assertEquals(Arrays.asList(0, 1, 2), album(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).order);
		p.order.remove(0);
		p.setCurrentIndex(1);
		// With one entry dropped from the order, a manual next from index 1 still gives 2.
		assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void isSameAsComparesNameAndId() {
		Playlist p = album(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		Playlist other = album(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		other.items.remove(0);
		// Different items and modes still count as the same playlist; a different id, or null,
		// does not.
		assertTrue(p.isSameAs(other));
		other.id = "other";
		assertFalse(p.isSameAs(other));
		assertFalse(p.isSameAs(null));
	}

	@Test
	public void playlistFileRoundTrip() throws Exception {
		Playlist p = album(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
		p.currentTrack = 2;
		p.trackPosition = 1234;
		p.items.get(2).artist = "Artist";
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
			new Playlist.PlaylistFile(p).write(out);
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(host.app, FILE);
		// The read finishes, and the timestamp stored at write time is within 10 s of now.
		assertEquals(Playlist.PlaylistFile.FileState.FINISHED, file.state);
		assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 10000);
		Playlist read = new Playlist(file);
		assertTrue(read.isSameAs(p));
		// Items, the artist, the order, both modes, the current track and its position all come
		// back unchanged.
		assertEquals(p.items, read.items);
		assertEquals("Artist", read.items.get(2).artist);
		assertEquals(p.order, read.order);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
		assertEquals(2, read.currentTrack);
		assertEquals(1234, read.trackPosition);

		Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
		// A missing file throws FileNotFoundException and leaves the state FAILED; text that is
		// not JSON throws IOException and is also FAILED.
		assertThrows(FileNotFoundException.class, () -> missing.read(host.app, "none.json"));
		assertEquals(Playlist.PlaylistFile.FileState.FAILED, missing.state);
		try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
		assertThrows(IOException.class, () -> bad.read(host.app, FILE));
		assertEquals(Playlist.PlaylistFile.FileState.FAILED, bad.state);
	}
}
