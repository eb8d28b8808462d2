/*
 * Robolectric tests for the album screen, Audio549799, started through AppHost on a 360x800 dp
 * screen. setUp gives each test a fresh host. Tests act through view clicks, options menu items
 * and long-press context dialogs, and then check view text, the preferences file, the audio
 * service, and the share intents the activity started. Helpers that touch the list read only the
 * RecyclerView's attached children, so a row number is a child position on screen.
 */
package com.velsaza.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The album screen as issue A's jobs use it: Audio549799 started by AppHost, driven through its
 * buttons, its options menu and its rows' context menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenTest {
	/**
	 * Recreated in setUp for each test; it exposes the activity, its controller and the audio
	 * service.
	 */
	private AppHost host;

	@Before
	public void setUp() {
		host = AppHost.start();
	}

	@Test
	public void screenOpensWithTitleTracksAndNoTrack() {
		ActionBar bar = host.activity.getSupportActionBar();
		assertEquals("Album", bar.getTitle());
		// Masking with DISPLAY_HOME_AS_UP checks only the up-arrow flag, whatever other display
		// options are set.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// Each entry is built by rows() as "title | description", in child order.
		assertEquals(Arrays.asList("Morning Tone | A short tone at 440 Hz",
				"Evening Tone | A short tone at 330 Hz", "Remote Track | A file on the album's server",
				"Stub Radio | The album's live stream"), rows());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, host.activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleButtonTogglesAndStoresMode() {
		ImageView shuffle = host.activity.findViewById(R.id.indicator_shuffle);
		// The filter before any click stands for "off"; after two toggles the filter must equal it
		// again.
		Object off = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
		assertNotEquals(off, shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
		assertEquals(off, shuffle.getColorFilter());
	}

	@Test
	public void repeatButtonCyclesAndStoresMode() {
		// Repeat starts at OFF and cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, so three clicks return
		// to the start.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
		// This checks that the service gets the mode too, not only the stored preference.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", stored("REPEAT_MODE"));
	}

	@Test
	public void optionsMenuModesStoreAndCheckMarksFollow() {
		Menu menu = menu();
		// checked() prepares the menu first, so these marks reflect the current modes.
		assertEquals(Arrays.asList(R.id.shuffle_mode_off, R.id.repeat_mode_off), checked(menu));
		menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu.performIdentifierAction(R.id.repeat_mode_single, 0);
		assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
		assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
		assertEquals(Arrays.asList(R.id.shuffle_mode_on, R.id.repeat_mode_single), checked(menu));
		menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
		menu.performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
		assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
		assertEquals(Arrays.asList(R.id.shuffle_mode_off, R.id.repeat_mode_all), checked(menu));

		// The recreated activity builds a new menu, so its check marks must come from state that
		// survives recreation.
		host.recreate();
		assertEquals(Arrays.asList(R.id.shuffle_mode_off, R.id.repeat_mode_all), checked(menu()));
	}

	@Test
	public void nextAndPreviousMoveTheCurrentRow() {
		// With no track, next selects row 0. Previous from row 0 wraps to the last row: the clicks
		// trace 0, 1, 0, 3.
		click(R.id.next);
		assertEquals(Arrays.asList(0), markedRows());
		click(R.id.next);
		assertEquals(Arrays.asList(1), markedRows());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(Arrays.asList(3), markedRows());
	}

	@Test
	public void nextFollowsTheShuffledOrder() {
		click(R.id.indicator_shuffle);
		// The shuffled order is read right after shuffle is switched on. The next two clicks must
		// mark order[0] and then order[1].
		List<Integer> order = host.audioService().getPlaylist().order;
		click(R.id.next);
		assertEquals(order.subList(0, 1), markedRows());
		click(R.id.next);
		assertEquals(order.subList(1, 2), markedRows());
	}

	@Test
	public void shareSendsListeningToAndGotoCurrentTrackShowsToast() {
		Menu menu = menu();
		menu.performIdentifierAction(R.id.share, 0);
		// With no track playing, share uses the screen title "Album".
		assertSent("Listening to Album");
		menu.performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressOpensContextMenuAndShareSendsTrack() {
		// Row 2 is "Remote Track". Entry 4 is Share, whose text appends the track's URL on the
		// stub server.
		ListView entries = longPress(2);
		assertEquals("Remote Track", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
				"Set as alarm sound", "Share"), titles(entries));
		entries.performItemClick(null, 4, 0);
		// The send intent is read only after pumping.
		host.pump();
		assertSent("Listening to Remote Track http://localhost:8000/track3.mp3");

		// Without telephony the ringtone entry is dropped, and the other four keep their order.
		shadowOf(host.activity.getSystemService(TelephonyManager.class))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound",
				"Share"), titles(longPress(0)));
	}

	@Test
	public void savedStateComesBackAfterRecreation() {
		Audio549799 before = host.activity;
		Intent error = new Intent("com.velsaza.newalbum.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.velsaza.newalbum.extra.ERROR_MESSAGE", "Stream lost");
		// The error broadcast carries the message extra, and its text replaces the track title.
		LocalBroadcastManager.getInstance(before).sendBroadcast(error);
		host.pump();
		assertEquals("Stream lost", text(R.id.track_title));
		// These fields are set directly, and the test expects each one to come back through the
		// saved bundle.
		before.mTrackInfoTitle = "Morning Tone";
		before.mTrackInfoDescription = "A short tone";
		before.mTrackInfoArtist = "Tone Maker";
		before.mTrackInfoAlbum = "Tones";
		before.mTrackInfoYear = "2024";
		before.mTrackInfoShoutcast = "Stub Song";

		Bundle saved = new Bundle();
		host.controller.saveInstanceState(saved);
		// The new activity is only created, never started or resumed, so the title and fields must
		// be restored during create.
		Audio549799 after = Robolectric.buildActivity(Audio549799.class).create(saved).get();
		assertEquals("Stream lost", ((TextView) after.findViewById(R.id.track_title)).getText().toString());
		assertEquals(Arrays.asList("Morning Tone", "A short tone", "Tone Maker", "Tones", "2024", "Stub Song"),
				Arrays.asList(after.mTrackInfoTitle, after.mTrackInfoDescription, after.mTrackInfoArtist,
						after.mTrackInfoAlbum, after.mTrackInfoYear, after.mTrackInfoShoutcast));
	}

	private void click(int id) {
		host.activity.findViewById(id).performClick();
		settle();
	}

	/**
	 * Pumps, then advances the main looper's fake clock by 50 ms so delayed posts run, then pumps
	 * again for anything they set off.
	 */
	private void settle() {
		host.pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		host.pump();
	}

	private String text(int id) {
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}

	private String stored(String key) {
		// Mode 0 is MODE_PRIVATE. A key that was never written gives null.
		return host.activity.getSharedPreferences("com.velsaza.newalbum.AudioActivity", 0).getString(key, null);
	}

	private List<String> rows() {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int n = 0; n < recycler.getChildCount(); ++n) {
			View row = recycler.getChildAt(n);
			rows.add(((TextView) row.findViewById(R.id.track_item_title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.track_item_description)).getText());
		}
		return rows;
	}

	/** Rows whose title is bold: the adapter's mark of the current track. */
	private List<Integer> markedRows() {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		List<Integer> marked = new ArrayList<>();
		for (int n = 0; n < recycler.getChildCount(); ++n) {
			// A null typeface counts as unmarked. The style must equal BOLD exactly, so
			// BOLD_ITALIC would not count.
			Typeface face = ((TextView) recycler.getChildAt(n).findViewById(R.id.track_item_title)).getTypeface();
			if (null != face && Typeface.BOLD == face.getStyle()) {
				marked.add(n);
			}
		}
		return marked;
	}

	private Menu menu() {
		return shadowOf(host.activity).getOptionsMenu();
	}

	/** The checked shuffle and repeat items once the menu is prepared. */
	private List<Integer> checked(Menu menu) {
		// onPrepareOptionsMenu is called directly, as the framework would before showing the menu.
		host.activity.onPrepareOptionsMenu(menu);
		List<Integer> ids = new ArrayList<>();
		// Ids are checked in this fixed order, so a shuffle id always comes before a repeat id in
		// the result.
		for (int id : new int[] {R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_off,
				R.id.repeat_mode_single, R.id.repeat_mode_all}) {
			if (menu.findItem(id).isChecked()) {
				ids.add(id);
			}
		}
		return ids;
	}

	private ListView longPress(int row) {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		// performLongClick must return true, meaning the row handled it. Pumping then lets the
		// context dialog appear.
		assertTrue(recycler.getChildAt(row).performLongClick());
		host.pump();
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private static List<String> titles(ListView entries) {
		List<String> titles = new ArrayList<>();
		for (int n = 0; n < entries.getAdapter().getCount(); ++n) {
			// String.valueOf of each adapter item gives the entry's shown title.
			titles.add(String.valueOf(entries.getAdapter().getItem(n)));
		}
		return titles;
	}

	private void assertSent(String text) {
		// Each call takes the next started intent off Robolectric's queue. If none was started, it
		// is null and the test fails.
		Intent send = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
