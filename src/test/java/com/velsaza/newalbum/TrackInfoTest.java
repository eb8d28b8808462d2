package com.velsaza.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The context menu's track info entry (group 6). Rows: 0 "Morning Tone" (asset), 2 "Remote Track"
 * (remote file), 3 "Stub Radio" (live stream); row 3 can be pointed at a status server of the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.DeviceDialogs.class)
public class TrackInfoTest {
	private static final String N = System.getProperty("line.separator");

	private AppHost host;
	private HttpServer statusServer;
	private volatile String statusPage;
	private volatile CountDownLatch answer = new CountDownLatch(0);

	@Before
	public void setUp() {
		host = AppHost.start();
		host.pumpUntil(() -> playlist().getItem(3).type.isLiveStream()
			&& host.app.getFileStreamPath("Audio549799_playlist.json").exists(), 10000);
	}

	@After
	public void tearDown() {
		answer.countDown();
		if (statusServer != null) {
			statusServer.stop(0);
		}
		host.controller.pause().stop().destroy();
	}

	@Test
	public void assetTrackInfoShowsTitleDescriptionAndFileTitle() {
		trackInfo(0);
		assertEquals("Morning Tone" + N + N + "Morning Tone", shown(R.id.title_text));
		assertEquals("A short tone at 440 Hz", shown(R.id.description_text));
		assertNull(shown(R.id.artist_text));
	}

	@Test
	public void liveStreamInfoShowsSongTitleAndStatus() {
		trackInfo(3);
		assertEquals("Stub Radio" + N + N + "Stub Song", shown(R.id.title_text));
		String status = shown(R.id.shoutcast_text);
		assertTrue(status, status.matches("Stream is online" + N + "Listeners: \\d+ \\(\\d+ unique\\)" + N
			+ "Peak listeners: \\d+" + N + "Maximum listeners: 32" + N + "Bitrate: 128 kbps"));
		assertEquals("The album's live stream", shown(R.id.description_text));
	}

	@Test
	public void remoteFileInfoShowsWhatTheServerTells() {
		trackInfo(2);
		assertEquals("Remote Track" + N + N + "Remote Track", shown(R.id.title_text));
		assertTrue(shown(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
		assertEquals("A file on the album's server", shown(R.id.description_text));
	}

	@Test
	public void unparsedStatusPageIsKeptAsLastBadPage() throws IOException {
		String page = "<html><body>Not a status page</body></html>";
		serveStatus(page);
		trackInfo(3);
		assertEquals("Stub Radio", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
		host.recreate();
		assertEquals(page, host.activity.mLastBadHtml);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Stub Radio", shown(R.id.title_text));
		assertNull(shown(R.id.shoutcast_text));
	}

	@Test
	public void cancellingProgressCancelsLookup() throws IOException {
		answer = new CountDownLatch(1);
		serveStatus("<html><body>1,1,1,1,1,1,Late</body></html>");
		select(3);
		MetadataLoader task = host.activity.mTrackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.pump();
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		answer.countDown();
		host.pumpUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000);
		assertFalse(host.activity.mShowingTrackInfo);
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void statusPageFieldsAndErrorCodes() throws IOException {
		serveStatus("<html><body>3,1,5,32,4,96,Rock &amp; Roll, Part 2</body></html>");
		trackInfo(3);
		assertEquals("Stub Radio" + N + N + "Rock & Roll, Part 2", shown(R.id.title_text));
		assertEquals("Stream is online" + N + "Listeners: 3 (4 unique)" + N + "Peak listeners: 5" + N
			+ "Maximum listeners: 32" + N + "Bitrate: 96 kbps", shown(R.id.shoutcast_text));
		for (String page : new String[] {"<html><body> </body></html>", "<html><body>3,1,x,32,4,96,T</body></html>"}) {
			ok();
			statusPage = page;
			trackInfo(3);
			assertEquals(page, host.activity.mLastBadHtml);
			assertNull(shown(R.id.shoutcast_text));
		}
		ok();
		String lastBad = statusPage;
		statusPage = null;
		trackInfo(3);
		assertEquals(lastBad, host.activity.mLastBadHtml);
		assertEquals("Stub Radio", shown(R.id.title_text));
	}

	@Test
	public void tagsGiveTitleAndBitrate() throws IOException {
		byte[] id3v23 = bytes("ID3", 3, 0, 0, 0, 0, 0, 35, "TPE1", 0, 0, 0, 4, 0, 0, 0, "Art",
			"TIT2", 0, 0, 0, 11, 0, 0, 1, "\u00ff\u00feS\u0000o\u0000n\u0000g\u0000");
		assertEquals("Song", tags(id3v23).getTitle());
		String longTitle = new String(new char[199]).replace('\u0000', 'T');
		byte[] id3v24 = bytes("ID3", 4, 0, 0, 0, 0, 1, 82, "TIT2", 0, 0, 1, 72, 0, 0, 3, longTitle);
		assertEquals(longTitle, tags(id3v24).getTitle());
		byte[] listAfterData = bytes("RIFF", 0, 0, 0, 0, "WAVE", "fmt ", 16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0,
			0x80, 0x3e, 0, 0, 2, 0, 16, 0, "data", 3, 0, 0, 0, 1, 2, 3, 0,
			"LIST", 18, 0, 0, 0, "INFO", "INAM", 5, 0, 0, 0, "Late\u0000", 0);
		IcyMetadata wave = tags(listAfterData);
		assertEquals("Late", wave.getTitle());
		assertEquals(128, wave.bitrate);
		assertSame(IcyMetadata.empty(), tags(bytes("not a tagged audio file")));
	}

	private void select(int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		host.activity.onContextItemSelected(item);
	}

	private void trackInfo(int row) {
		select(row);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.pumpUntil(() -> host.activity.mShowingTrackInfo, 10000);
		assertFalse(progress.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	private void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/** The text of a view of the track info dialog, null while the view is hidden. */
	private String shown(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Points row 3 at a status server of the test on another localhost port: its /7.html answers
	 * statusPage (404 when null) once answer is counted down.
	 */
	private void serveStatus(String page) throws IOException {
		statusPage = page;
		statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		statusServer.createContext("/7.html", exchange -> {
			try {
				answer.await(10, TimeUnit.SECONDS);
				String body = statusPage;
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				exchange.close();
			}
		});
		statusServer.start();
		playlist().getItem(3).uri = "http://localhost:" + statusServer.getAddress().getPort() + "/live";
	}

	private Playlist playlist() {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		return ((TrackListAdapter) recycler.getAdapter()).playlist;
	}

	private static IcyMetadata tags(byte[] file) throws IOException {
		return MetadataLoader.readTags(new ByteArrayInputStream(file), file.length);
	}

	/** Strings as Latin-1 bytes, numbers as single bytes. */
	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof String) {
				byte[] b = ((String) part).getBytes(StandardCharsets.ISO_8859_1);
				out.write(b, 0, b.length);
			} else {
				out.write((Integer) part);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Managed dialogs as on a device: Robolectric's own removeDialog leaves the dialog showing,
	 * showDialog prepares a dialog only once, and recreation keeps none.
	 */
	@Implements(Activity.class)
	public static class DeviceDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(RealDialogs.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(RealDialogs.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface RealDialogs {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}
	}
}
