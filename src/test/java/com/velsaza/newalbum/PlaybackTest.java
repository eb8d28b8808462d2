/*
 * Drives the album screen through its views, menu items and the service's own methods, then checks
 * the now-playing views, the service state, the cache map's stored progress and the shadow media
 * players. Each test starts from a fresh AppHost that setup waits on until the list is ready.
 * Every helper that acts on the UI pumps the host afterwards, so the next assertion sees the
 * effect. Simulated time moves only through idle, which advances the main looper's clock and so
 * plays tracks forward, ends them and fires the repeat and blink timers.
 */
package com.velsaza.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback from the album screen with AudioService run and bound by AppHost. Rows: 0 "Morning
 * Tone" and 1 "Evening Tone" (assets), 2 "Remote Track" (remote file), 3 "Stub Radio" (live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Every ShadowMediaPlayer created during the test, oldest first, so the last entry is the
	 * player behind the track most recently started.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private AppHost host;

	@Before
	public void setUp() {
		// The cache maps are static, so one left by an earlier test would hold its progress.
		AudioCacheService.registerMap("audio_cache.dat", null);
		// Collects each new player's shadow; the error and data-source checks reach the player
		// only through this list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		host = AppHost.start();
		// Tests need row 3 typed as a live stream and the saved playlist file present, so setup
		// waits for both, with 10000 as the limit.
		host.pumpUntil(() -> shown().getItem(3).type.isLiveStream()
			&& host.app.getFileStreamPath("Audio549799_playlist.json").exists(), 10000);
	}

	@Test
	public void tapOnRowPlaysIt() {
		tap(1);
		assertEquals("Evening Tone", text(R.id.track_title));
		// The total-time label and the seek bar maximum both come from the track length, shown
		// here as 1:00.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(AppHost.TRACK_MILLIS, seekBar().getMax());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		idle(5000);
		// After 5000 ms the progress only has to reach 4000, which leaves room for the bar to
		// trail the player between updates.
		assertTrue(seekBar().getProgress() >= 4000);
		// The current-time label shows the bar's value passed through TimeFormatter.
		assertEquals(TimeFormatter.format(seekBar().getProgress()), text(R.id.time_current));
	}

	@Test
	public void pauseAndPlayResumeTheSameTrack() {
		// With no current track, play starts the first one.
		click(R.id.play);
		assertEquals("Morning Tone", text(R.id.track_title));
		idle(5000);
		click(R.id.pause);
		// Read right after pausing so the resume check below has the paused position to compare
		// with.
		int at = service().getCurrentPosition();
		assertTrue(service().isPaused());
		assertTrue(at >= 5000);
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// While paused the current time blinks: it is hidden after the first 500 ms and shown
		// again after the next 500.
		idle(500);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		idle(500);
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals("Morning Tone", service().getNowPlayingText());
		// Resuming continues from the paused spot, within 500 ms, rather than restarting the
		// track.
		assertEquals(at, service().getCurrentPosition(), 500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousFollowThePlayOrder() {
		// Shuffle is switched on and the order then replaced, so the sequence is fixed as rows 2,
		// 0, 3, 1.
		click(R.id.indicator_shuffle);
		shown().order = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
		tap(0);
		// Row 0 sits at position 1 of that order, so next gives row 3 (Stub Radio), then row 1
		// (Evening Tone), then wraps to the start for row 2 (Remote Track); previous steps back to
		// row 1.
		click(R.id.next);
		assertEquals("Stub Radio", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Evening Tone", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Remote Track", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertTrue(service().isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tap(0);
		// Calls the listener directly with fromUser true, as a drag would, moving to 30000 ms; the
		// position, the label (0:30) and the bar all follow.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
		host.pump();
		assertEquals(30000, service().getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
		assertEquals(30000, seekBar().getProgress());
	}

	@Test
	public void stopItemStopsAndResetsTheControls() {
		tap(0);
		idle(3000);
		// The stop entry is an options-menu item, so it goes through onOptionsItemSelected, which
		// must report it as handled.
		assertTrue(host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
		host.pump();
		assertTrue(service().isStopped());
		// Stopping shows No track and returns the time, the bar and the play button to their start
		// state.
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar().getProgress());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void repeatModeDecidesWhatFollowsTheEnd() {
		// One click from the start state gives ONE_TRACK; two more clicks, below, reach OFF.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		tap(1);
		// Idling past the end of row 1 restarts the same row near 0 instead of moving on.
		idle(AppHost.TRACK_MILLIS + 500);
		assertTrue(service().isPlaying());
		assertEquals("Evening Tone", text(R.id.track_title));
		assertTrue(service().getCurrentPosition() < 1000);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		tap(2);
		// With repeat off, the end of row 2 moves on to row 3, and the end of row 3, the last row,
		// stops playback and clears the title.
		idle(AppHost.TRACK_MILLIS + 1000);
		assertEquals("Stub Radio", text(R.id.track_title));
		assertTrue(service().isPlaying());
		idle(AppHost.TRACK_MILLIS + 1000);
		assertTrue(service().isStopped());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void contextGroupsActOnTheCurrentRow() {
		// The row goes in as the item id and the group number picks the action; each call is
		// checked only by the state it leaves. Group 14 on row 1 starts Evening Tone.
		context(14, 1);
		assertEquals("Evening Tone", text(R.id.track_title));
		assertTrue(service().isPlaying());
		idle(10000);
		// Groups 16 and 17 change nothing when given row 0, which is not playing; given row 1 they
		// pause (16) or stop (17) it.
		context(16, 0);
		assertTrue(service().isPlaying());
		context(16, 1);
		assertTrue(service().isPaused());
		// Pausing writes the current position into the cache map as the row's progress.
		assertEquals(service().getCurrentPosition(), cacheMap().getProgress(uri(1)));
		assertTrue(cacheMap().getProgress(uri(1)) >= 10000);
		// Group 18 sends row 1 back to the start, clearing both the position and the stored
		// progress.
		context(18, 1);
		assertEquals(0, service().getCurrentPosition(), 500);
		assertEquals(0, cacheMap().getProgress(uri(1)));
		assertEquals("0:00", text(R.id.time_current));
		// Group 15 on the paused row plays it again from 0.
		context(15, 1);
		assertTrue(service().isPlaying());
		assertEquals(0, service().getCurrentPosition(), 500);
		context(17, 0);
		assertTrue(service().isPlaying());
		context(17, 1);
		assertTrue(service().isStopped());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void playerErrorShowsTheMessageAsTitle() {
		tap(0);
		// A single error on this asset row is enough for the message to replace the title and stop
		// playback.
		lastPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		host.pump();
		assertEquals("Unable to play Morning Tone", text(R.id.track_title));
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void playOfAPlaylistNotHeldLoadsItAndThenPlays() {
		String id = shown().id;
		// The service is left without a playlist, and the expansion notice by itself must not
		// install one.
		service().setPlaylist(null);
		AudioService.onPlaylistExpanded(shown());
		host.pump();
		assertNull(service().getPlaylist());
		// The play intent carries a PendingIntent for the manager's load; the service has to load
		// through it, match the id and only then play index 1.
		Intent load = Audio549799_PlaylistManager.createLoadIntent(host.app, "Audio549799_playlist.json");
		Intent play = new Intent(service().getPlayAction(), null, host.app, AudioService.class)
			.putExtra("com.velsaza.newalbum.extra.TRACK_INDEX", 1)
			.putExtra("com.velsaza.newalbum.extra.PLAYLIST_ID", id)
			.putExtra("com.velsaza.newalbum.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		host.app.startService(play);
		host.pumpUntil(() -> service().isPlaying(), 10000);
		assertEquals(id, service().getPlaylist().id);
		assertEquals("Evening Tone", service().getNowPlayingText());
	}

	@Test
	public void remoteFilePlaysFromTheCacheElseStreams() throws Exception {
		String uri = uri(2);
		tap(2);
		// On the first tap row 2 has no cached copy, so the player's data source is the remote URI
		// itself.
		assertTrue(service().isStreaming());
		assertEquals(DataSource.toDataSource(uri), lastPlayer().getDataSource());
		tap(0);
		assertFalse(service().isStreaming());
		// Creates an empty file at the path the cache map picks for this URI, then records it as
		// the downloaded copy.
		File file = new File(cacheMap().createFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		cacheMap().setFilePath(uri, file.getPath());
		cacheMap().setDownloaded(uri, true);
		tap(2);
		// Now the player reads the cached file and nothing is streamed.
		assertFalse(service().isStreaming());
		assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer().getDataSource());
		assertTrue(service().isPlaying());
		tap(3);
		// Row 3, the live stream, is played as a stream.
		assertTrue(service().isStreaming());
	}

	@Test
	public void positionIsKeptAsTheCacheProgress() {
		tap(0);
		idle(20000);
		int at = service().getCurrentPosition();
		tap(1);
		// Switching rows stores the position of the row left behind, within 500 ms, as its cache
		// progress.
		assertEquals(at, cacheMap().getProgress(uri(0)), 500);
		tap(0);
		// Going back resumes from that progress, and the label shows 0:20.
		assertEquals(at, service().getCurrentPosition(), 500);
		assertEquals("0:20", text(R.id.time_current));
		idle(AppHost.TRACK_MILLIS);
		// Playing to the end clears the progress to 0 and moves on to row 1.
		assertEquals(0, cacheMap().getProgress(uri(0)));
		assertEquals("Evening Tone", service().getNowPlayingText());
		// A progress past the end and a live stream's position are not used.
		cacheMap().setProgress(uri(2), AppHost.TRACK_MILLIS + 1);
		tap(2);
		assertEquals(0, service().getCurrentPosition(), 500);
		tap(3);
		idle(5000);
		tap(0);
		// After 5000 ms on the live stream, switching away still leaves its progress at 0.
		assertEquals(0, cacheMap().getProgress(uri(3)));
	}

	@Test
	public void remoteErrorsAreRetriedBeforeTheyShow() {
		tap(2);
		for (int n = 1; n <= 2; ++n) {
			// The first two errors on the remote row are retried: the count rises to n, playback
			// keeps going and the title stays.
			lastPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			host.pump();
			assertEquals(n, service().retryCount);
			assertTrue(service().isPlaying());
			assertEquals("Remote Track", text(R.id.track_title));
		}
		// The third error ends the retries and the message replaces the title.
		lastPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		host.pump();
		assertEquals("Unable to play Remote Track", text(R.id.track_title));
		tap(1);
		// Starting another row puts the retry count back to 0.
		assertEquals(0, service().retryCount);
	}

	@Test
	public void onlyAShortFocusLossResumesByItself() {
		tap(0);
		// A transient loss pauses and the next gain resumes; after a full loss, a gain leaves
		// playback paused.
		service().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service().isPaused());
		service().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service().isPlaying());
		service().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		service().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service().isPaused());
	}

	private AudioService service() {
		return host.audioService();
	}

	private static AudioCacheMap cacheMap() {
		return AudioCacheService.getCacheMap("audio_cache.dat");
	}

	private Playlist shown() {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		// The playlist that the track list shows, read from its adapter.
		return ((TrackListAdapter) recycler.getAdapter()).playlist;
	}

	private String uri(int row) {
		return shown().getUri(row);
	}

	private ShadowMediaPlayer lastPlayer() {
		// Throws IndexOutOfBoundsException if no player has been created yet.
		return players.get(players.size() - 1);
	}

	private void tap(int row) {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		recycler.scrollToPosition(row);
		// The short idle lets the recycler lay out the scrolled-to row, so its view holder can be
		// found.
		idle(100);
		recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.pump();
	}

	private void click(int id) {
		view(id).performClick();
		host.pump();
	}

	private void context(int group, int row) {
		// The row index goes in as the item id, which is how these tests name the row to act on.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		host.activity.onContextItemSelected(item);
		host.pump();
	}

	private void idle(long millis) {
		// Advances the main looper's clock by millis, running each task due in that span, then
		// pumps the host.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.pump();
	}

	private View view(int id) {
		return host.activity.findViewById(id);
	}

	private SeekBar seekBar() {
		return (SeekBar) view(R.id.seekbar);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
