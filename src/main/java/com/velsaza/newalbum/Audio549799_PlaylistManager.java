package com.velsaza.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Loads, expands and saves the audio playlists in the background and reports the results
 * as local broadcasts.</p>
 */
public class Audio549799_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate. Every broadcast in this class depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static final class BroadcastAction {
		/**
		 * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
		 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
		 */
		static final String PREFIX = "com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.";
	}

	static final class Action {
		// Action to load a playlist from storage.
		static final String LOAD = "com.velsaza.newalbum.Audio549799.PlaylistManager.action.LOAD";
		// Action to merge a playlist with its matching files.
		static final String EXPAND = "com.velsaza.newalbum.Audio549799.PlaylistManager.action.EXPAND";
		// Action to save a playlist.
		static final String SAVE = "com.velsaza.newalbum.Audio549799.PlaylistManager.action.SAVE";
		// Action to cancel the last call to Audio549799_PlaylistManager
		static final String CANCEL = "com.velsaza.newalbum.Audio549799.PlaylistManager.action.CANCEL";
	}

	private static final class Key {
		static final String MAX_AGE_MILLISECS = "com.velsaza.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String FILES_RES_ID = "com.velsaza.newalbum.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.velsaza.newalbum.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.velsaza.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.velsaza.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.velsaza.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		static final String FILENAME = "com.velsaza.newalbum.PlaylistManager.extra.FILENAME";
		static final String STATUS = "com.velsaza.newalbum.PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = "com.velsaza.newalbum.PlaylistManager.extra.PLAYLIST_ID";

		private Key() {}
	}

	/**
	 * The status is persisted here so getStatus can read it from any ContextWrapper, even when
	 * this service is not running.
	 */
	static final class SharedPrefKey {
		static final String PREFS_NAME = "com.velsaza.newalbum.Audio549799.PlaylistManager";
		static final String STATUS = "STATUS";

		private SharedPrefKey() {}
	}

	/**
	 * <p>Creates the Intent that loads the playlist stored in {@code playlistFilename}. The
	 * result is sent as a local broadcast.</p>
	 * @param c The Context used to address {@link Audio549799_PlaylistManager}.
	 * @param playlistFilename The name of the file used to store the playlist.
	 * @return The Intent that is used to load the playlist at {@code playlistFilename}.
	 */
	static Intent createLoadIntent(Context c, String playlistFilename) {
		final Intent intent = new Intent(Action.LOAD, null, c, Audio549799_PlaylistManager.class);
		intent.putExtra(Key.FILENAME, playlistFilename);
		// 0 makes the playlist never expire
		intent.putExtra(Key.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * <p>Loads a playlist and returns it while reporting its status. Will return null if an error occurs
	 * during reading the file (such as FileNotFoundException or IOException), if reading was
	 * cancelled or if the file is older than {@code maxAgeMilliSecs}.</p>
	 * @param filename The name of the file object to load the playlist from.
	 * @param maxAgeMilliSecs The maximum age of the file to attempt to use. A value of 0 means the
	 * file will last forever.
	 * @return The {@link Playlist} object represented by {@code filename}
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		try {
			// The time is taken before reading, so the time spent reading does not count
			// toward the file's age.
			final long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			// A cancelled or failed read sets no status here, so the status stays as the
			// caller left it and null is returned.
			if (!playlistFile.isCancelled() &&
					playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
				final long age = now - playlistFile.timestamp;
				// A future timestamp gives a negative age and counts as STALE unless
				// maxAgeMilliSecs <= 0. With a one-day limit, a file written two hours ago
				// (age 7,200,000 ms) is FRESH.
				if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
					playlist = new Playlist(playlistFile);
					setStatus(PlaylistStatus.FRESH);
					// File was successfully read. Notify AudioService playlist has been read.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * <p>Returns the status stored in SharedPreferences, or {@link PlaylistStatus#UNKNOWN} if
	 * none is stored.</p>
	 * @param wrapper The context from which to retrieve the SharedPreferences.
	 * @return The current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SharedPrefKey.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SharedPrefKey.STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(SharedPrefKey.STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.velsaza.newalbum.Audio549799.PlaylistManager.";
	}

	/**
	 * <p>Returns {@code true} if the current status is {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}, or {@code false} if it is not.</p>
	 * @param wrapper The context from which to retrieve the current status.
	 * @return {@code true} if the playlist is saving or expanding, {@code false} if it is not.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Writes the Playlist to a private data file.</p>
	 * @param playlist The {@link Playlist} to save
	 * @param playlistFilename The name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		final Playlist.PlaylistFile file = playlistFile;
		try {
			file.state = Playlist.PlaylistFile.FileState.RUNNING;
			DataOutputStream dos = null;
			try {
				// MODE_PRIVATE replaces any existing file with that name.
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, Context.MODE_PRIVATE)));
				file.write(dos);
				file.state = Playlist.PlaylistFile.FileState.FINISHED;
			} catch (IOException ioe) {
				// The file is marked FAILED, then the exception is rethrown so the outer catch
				// reports ERROR_SAVING.
				file.state = Playlist.PlaylistFile.FileState.FAILED;
				throw ioe;
			} finally {
				// An IOException from flush or close also reaches the outer catch, giving
				// ERROR_SAVING even when the state is FINISHED. The stream is closed even when
				// flush fails.
				if (dos != null) {
					try {
						dos.flush();
					} finally {
						dos.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BroadcastAction.PREFIX + "PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Key.FILENAME, playlistFilename);
			broadcastManager.sendBroadcast(broadcastIntent);
			// Returning here keeps the error path below from running after a successful save.
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * <p>Stores the status of this object in SharedPreferences so that it can be retrieved
	 * with {@link #getStatus(ContextWrapper)}.</p>
	 * @param status The new status of this object.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SharedPrefKey.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SharedPrefKey.STATUS, status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * @param filename The filename of the playlist file being worked on
	 * @param playlistId The ID of the playlist being expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BroadcastAction.PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status that was set just before this call.
		intent.putExtra(Key.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Key.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Key.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * <p>Returns the current {@link Playlist}. Modifications to the returned
	 * playlist will affect class state.</p>
	 * @return The current {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * <p>Returns {@code true} if the current status is {@link PlaylistStatus#EXPANDING}, or {@code
	 * false} if it is not.</p>
	 * @param wrapper The context from which to retrieve the current status.
	 * @return {@code true} if the playlist is expanding, or {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>Returns {@code true} if the current status is {@link PlaylistStatus#LOADING} or {@link
	 * PlaylistStatus#EXPANDING}, or {@code false} if it is not.</p>
	 * @param wrapper The context from which to retrieve the current status.
	 * @return {@code true} if the playlist is loading or expanding, {@code false} otherwise.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio549799_PlaylistManager() {
		super("Audio549799_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a file operation still pending or running, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.state == Playlist.PlaylistFile.FileState.PENDING ||
				playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// Cancel an expansion still pending or running.
		if (playlistExpander != null &&
				(playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
				playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (Action.LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(Key.FILENAME);
			// Without the extra the limit is one day. createLoadIntent passes 0 for no limit.
			final long maxAgeMilliSecs = intent.getLongExtra(Key.MAX_AGE_MILLISECS,
				DateUtils.DAY_IN_MILLIS);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
			// Cancellation is checked after loading and overrides whatever status loadPlaylist
			// set.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			if (playlist != null) {
				// Send a broadcast with the loaded playlist.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BroadcastAction.PREFIX + "PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is assigned before the broadcast, so receivers calling
				// getCurrentPlaylist see the new playlist.
				Audio549799_PlaylistManager.currentPlaylist = playlist;
				broadcastIntent.putExtra(Key.FILENAME, playlistFilename);
				broadcastIntent.putExtra(Key.PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BroadcastAction.PREFIX + "PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
				// a read ended without an exception.
				broadcastIntent.putExtra(Key.STATUS, status.name());
				broadcastIntent.putExtra(Key.FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (Action.EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist newPlaylist = currentPlaylist;
			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = newPlaylist.id;
			// All four ids must be supplied. 0 is not a valid resource id, and getStringArray then
			// throws Resources.NotFoundException.
			final int filesResID = intent.getIntExtra(Key.FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(Key.TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(Key.DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(Key.TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(Key.FILENAME);
			// Only an empty filename turns saving off. A null filename with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
				intent.getBooleanExtra(Key.SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, newPlaylist.id);
				return;
			} else {
				final Resources resources = getResources();
				this.playlistExpander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
				final String[] filenames = resources.getStringArray(filesResID);
				final String[] titles = resources.getStringArray(titlesResID);
				final String[] descriptions = resources.getStringArray(descriptionsResID);
				final String[] trackTypes = resources.getStringArray(trackTypesResID);
				final Playlist.PlaylistExpander expander = this.playlistExpander;
				// Track, modes and position are copied so the expanded playlist resumes where the
				// current one was.
				expander.currentTrack = newPlaylist.currentTrack;
				expander.repeatMode = newPlaylist.repeatMode;
				expander.shuffleMode = newPlaylist.shuffleMode;
				expander.trackPosition = newPlaylist.trackPosition;
				playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
			}
			// A cancellation during expansion overrides a playlist that was already built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// File was successfully merged. Notify AudioService to expand playlist.
				AudioService.onPlaylistExpanded(playlist);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BroadcastAction.PREFIX + "PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is assigned before the broadcast, as in LOAD.
				Audio549799_PlaylistManager.currentPlaylist = playlist;
				broadcastIntent.putExtra(Key.PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				// The save runs in the same worker call, so the status moves from EXPANDED to
				// SAVING, then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (Action.SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves currentPlaylist. If it is null, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(Key.FILENAME));
		} else if (Action.CANCEL.equals(action)) {
			// No-op.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request stops the running work as soon as it arrives instead of waiting
		// in the queue.
		if (intent != null && Action.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which also cancels any pending or running expansion.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
