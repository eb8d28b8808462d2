package com.velsaza.newalbum;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets one track as the default ringtone, notification sound or alarm sound. The track is copied
 * into the public folder for that kind of sound, added to the media store as that kind, and made
 * the default of its RingtoneManager type. RINGTONE_SET or ERROR is broadcast when done.
 */
public class SetRingtoneService extends IntentService {
	private final static String EXTRA_AUDIO_ITEM = "com.velsaza.newalbum.SetRingtoneService.AUDIO_ITEM";
	private final static String EXTRA_AUDIO_FOLDER = "com.velsaza.newalbum.SetRingtoneService.AUDIO_FOLDER";
	private final static String EXTRA_RINGTONE_TYPE = "com.velsaza.newalbum.SetRingtoneService.RINGTONE_TYPE";
	private final static String BROADCAST_RINGTONE_SET = "com.velsaza.newalbum.SetRingtoneService.RINGTONE_SET";
	private final static String BROADCAST_ERROR = "com.velsaza.newalbum.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * Only asset tracks and remote files can be set. A live stream, a remote playlist, a missing
	 * item or a type other than ringtone, notification or alarm is reported as ERROR.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		final String directory = getDirectory(type);
		boolean isSet = false;
		if ((item != null)&&(directory != null)&&(item.isAsset()||item.isDownloadable())) {
			try {
				isSet = setSound(item, folder, type, directory);
			} catch (IOException | RuntimeException e) {
				isSet = false;
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(isSet ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	/**
	 * null for any type but TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static String getDirectory(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * The copy keeps the last path segment of the track's uri as its name and replaces a file of
	 * that name, and its old media store row. From Q on the media store places the file itself (in
	 * the folder given as RELATIVE_PATH) and it is written through the new row's uri; before Q it is
	 * written first and its path given as DATA. A copy that fails part way is deleted, with its row.
	 * Returns false when the media store gives no uri for the new row.
	 */
	private boolean setSound(final AudioItem item, final String folder, final int type, final String directory) throws IOException {
		final String name = Uri.parse(item.uri).getLastPathSegment();
		if ((name == null)||(name.length() <= 0)) {
			return false;
		}
		final String mimeType = URLConnection.guessContentTypeFromName(name);
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, ((item.title != null)&&(item.title.length() > 0)) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		File file = null;
		final String where;
		final String[] whereArgs;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
			whereArgs = new String[]{directory + "/", name};
		} else {
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory()&&!dir.mkdirs()) {
				return false;
			}
			file = new File(dir, name);
			try {
				copy(item, folder, new FileOutputStream(file));
			} catch (IOException e) {
				file.delete();
				throw e;
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			where = MediaStore.MediaColumns.DATA + "=?";
			whereArgs = new String[]{file.getAbsolutePath()};
		}

		// Old rows are deleted one by one by id: the media store refuses a delete that matches nothing.
		final ContentResolver resolver = getContentResolver();
		final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final Cursor old = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, where, whereArgs, null);
		if (old != null) {
			try {
				while (old.moveToNext()) {
					resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
				}
			} finally {
				old.close();
			}
		}
		final Uri soundUri = resolver.insert(table, values);
		if (soundUri == null) {
			return false;
		}
		if (file == null) {
			try {
				copy(item, folder, resolver.openOutputStream(soundUri));
			} catch (IOException e) {
				resolver.delete(soundUri, null, null);
				throw e;
			}
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/**
	 * An asset is read from the playlist's asset folder, or by its uri alone when the folder is
	 * empty. A remote file is downloaded; any answer but 200 is an IOException. out is closed.
	 */
	private void copy(final AudioItem item, final String folder, final OutputStream out) throws IOException {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			if (item.isAsset()) {
				in = getAssets().open(((folder != null)&&(folder.length() > 0)) ? (folder + "/" + item.uri) : item.uri);
			} else {
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
				}
				in = connection.getInputStream();
			}
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
