/*
 * Drives the ringtone, notification and alarm entries of a row's context menu and checks what
 * SetRingtoneService leaves in the MediaStore and in the system's default sounds. Setup starts the
 * app with storage permission granted and records each RINGTONE_SET or ERROR broadcast, in order,
 * in results, which awaitResult consumes oldest first. The permission tests switch the
 * write-settings app-op and the storage permission off, then answer the rationale dialog, the
 * settings screen and the permission request in turn, checking that the service starts only after
 * both grants. Other tests cover rows that can't be set and a remote file that can't be fetched.
 */
package com.velsaza.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix of the service's broadcast actions and of its intent extras.
	 */
	private static final String SERVICE = "com.velsaza.newalbum.SetRingtoneService.";

	private AppHost host;
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() {
		host = AppHost.start();
		// Granted up front so tests that aren't about permissions go straight to the service.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	@Test
	public void setsAssetTrackAsRingtoneNotificationAndAlarmSound() throws IOException {
		int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
			R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
			MediaStore.Audio.Media.IS_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
			Environment.DIRECTORY_ALARMS};
		for (int n = 0; n < 3; ++n) {
			// Row n % 2 is used, so the three passes set row 0, row 1 and row 0 again, from
			// track1.wav, track2.wav and track1.wav.
			select(n % 2, entries[n]);
			awaitResult(SERVICE + "RINGTONE_SET");
			// The new default sound must hold exactly the asset's bytes.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[n]);
			assertArrayEquals(read(host.app.getAssets().open("audio/track" + (n % 2 + 1) + ".wav")),
				read(host.app.getContentResolver().openInputStream(sound)));
			// The MediaStore row behind the default has its type flag at 1 and sits in the
			// matching standard folder, such as DIRECTORY_ALARMS plus a slash for the alarm.
			try (Cursor row = host.app.getContentResolver().query(sound,
					new String[]{flags[n], MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals(1, row.getInt(0));
				assertEquals(folders[n] + "/", row.getString(1));
			}
		}
	}

	@Test
	public void writeSettingsRationaleComesFirstAndTheActionResumesAfterTheGrants() throws IOException {
		setCanWrite(false);
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(1, R.string.audio_context_menu_alarm_sound);
		// The write-settings rationale comes first, before any storage request.
		AlertDialog rationale = rationale(R.string.write_settings_permission_request);
		click(rationale, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The app-op is allowed before the result arrives, so the check made on return passes.
		setCanWrite(true);
		shadowOf(host.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.pump();

		ShadowActivity.PermissionsRequest storage = shadowOf(host.activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
		// Storage is asked for next, and the service has not been started yet.
		assertFalse(host.services.containsKey(SetRingtoneService.class));
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
			new int[]{PackageManager.PERMISSION_GRANTED});
		awaitResult(SERVICE + "RINGTONE_SET");
		// The alarm chosen at the start now plays row 1's track2.wav.
		assertArrayEquals(read(host.app.getAssets().open("audio/track2.wav")), read(host.app.getContentResolver()
			.openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM))));
	}

	@Test
	public void decliningWriteSettingsDropsTheAction() {
		setCanWrite(false);
		select(0, R.string.audio_context_menu_ringtone);
		click(rationale(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
		// Declining the rationale opens no settings screen.
		assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

		select(0, R.string.audio_context_menu_ringtone);
		click(rationale(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(host.activity).getNextStartedActivityForResult();
		// Coming back with RESULT_CANCELED while the app-op is still errored also drops the
		// action: no service and no default ringtone.
		shadowOf(host.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		host.pump();
		assertFalse(host.services.containsKey(SetRingtoneService.class));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refusesLiveStreamMissingStorageAndRingtoneWithoutPhone() {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		// Waits until row 3 is typed as a live stream, since the first refusal depends on that
		// type.
		host.pumpUntil(() -> AudioItem.Type.LIVE_STREAM == ((TrackListAdapter) recycler.getAdapter()).playlist.getItem(3).type,
			10000);
		select(3, R.string.audio_context_menu_notification_sound);
		assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(0, R.string.audio_context_menu_alarm_sound);
		// With storage unmounted the action is refused with a toast; storage is mounted again for
		// the rest of the test.
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		android.app.AlertDialog menu = openMenu(0);
		// With no phone radio, the ringtone entry is left out of the menu.
		assertEquals(-1, indexOf(menu, R.string.audio_context_menu_ringtone));
		menu.dismiss();
		// A ringtone item is still sent by hand, group 1 with row 0, to check that the activity
		// refuses it with a toast and starts no service.
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		host.activity.onContextItemSelected(ringtone);
		host.pump();
		assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertFalse(host.services.containsKey(SetRingtoneService.class));
	}

	@Test
	public void serviceDownloadsRemoteFileAndReportsErrorWhenItCannotBeDownloaded() throws IOException {
		select(2, R.string.audio_context_menu_alarm_sound);
		awaitResult(SERVICE + "RINGTONE_SET");
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
		// The remote row is downloaded, and the new alarm holds the same bytes the stub serves at
		// that URL.
		assertArrayEquals(read(new URL("http://localhost:8000/track3.mp3").openStream()),
			read(host.app.getContentResolver().openInputStream(alarm)));

		// Started directly with a remote item at missing.mp3, whose fetch is expected to fail.
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
			.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("http://localhost:8000/missing.mp3", "Missing", "",
				AudioItem.Type.REMOTE_FILE))
			.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		awaitResult(SERVICE + "ERROR");
		// The failure leaves the earlier alarm in place and adds no MediaStore row for the file.
		assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"missing.mp3"}, null)) {
			assertEquals(0, rows.getCount());
		}
	}

	private void setCanWrite(boolean allowed) {
		// Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED is the denied
		// state.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Long-presses the row and returns its context menu, the latest dialog. */
	private android.app.AlertDialog openMenu(int row) {
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		recycler.scrollToPosition(row);
		host.pump();
		recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		host.pump();
		return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The position of the entry in the menu, or -1. */
	private int indexOf(android.app.AlertDialog menu, int entry) {
		ListAdapter items = menu.getListView().getAdapter();
		for (int n = 0; n < items.getCount(); ++n) {
			// Entries are found by comparing their title text with the string resource.
			if (host.app.getString(entry).equals(((MenuItem) items.getItem(n)).getTitle().toString())) {
				return n;
			}
		}
		return -1;
	}

	private void select(int row, int entry) {
		android.app.AlertDialog menu = openMenu(row);
		int index = indexOf(menu, entry);
		// The entry must be in the menu before it can be clicked.
		assertTrue(index >= 0);
		shadowOf(menu).clickOnItem(index);
		host.pump();
	}

	/** The latest dialog, which must show the message. */
	private AlertDialog rationale(int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's message text must be the expected string before the dialog is returned.
		assertEquals(host.app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		host.pump();
	}

	private void awaitResult(String action) {
		// Waits for any result, then requires the oldest to be the expected action; removing it
		// lets the next call check the one after.
		host.pumpUntil(() -> !results.isEmpty(), 10000);
		assertEquals(action, results.remove(0));
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8192-byte chunks until read returns -1; the try-with-resources closes the
			// stream passed in.
			for (int count; (count = stream.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}
}
