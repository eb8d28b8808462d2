package com.velsaza.newalbum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * <p>Plays the tracks of one playlist with a MediaPlayer and reports its state to the screen as
 * local broadcasts.</p>
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	private final static String ACTION_PLAY = "com.velsaza.newalbum.audio.action.PLAY";
	private final static String ACTION_PAUSE = "com.velsaza.newalbum.audio.action.PAUSE";
	private final static String ACTION_STOP = "com.velsaza.newalbum.audio.action.STOP";
	private final static String ACTION_PREV = "com.velsaza.newalbum.audio.action.PREV";
	private final static String ACTION_NEXT = "com.velsaza.newalbum.audio.action.NEXT";
	private final static String BROADCAST_PREFIX = "com.velsaza.newalbum.broadcast.";
	private final static String CACHE_FILE = "audio_cache.dat";
	// A remote track that fails is tried this many more times before the error is shown.
	private final static int MAX_RETRIES = 2;

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/**
	 * The running service, for the playlist manager's static hand-over. Set and cleared on the
	 * main thread.
	 */
	private static AudioService instance;

	/**
	 * Tries of the current remote track after an error. The screen sets it back to 0 whenever it
	 * hands over a playlist or acts on the current track.
	 */
	public int retryCount;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private boolean streaming;
	/**
	 * Set when a short loss of audio focus paused the track, so it plays on when the focus comes
	 * back. A user action clears it.
	 */
	private boolean pendingResume;
	/**
	 * A PLAY for a playlist this service doesn't hold waits here until the manager hands that
	 * playlist over.
	 */
	private String pendingPlaylistId;
	private int pendingTrack;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			final int index = intent.getIntExtra("com.velsaza.newalbum.extra.TRACK_INDEX", -1);
			final String playlistId = intent.getStringExtra("com.velsaza.newalbum.extra.PLAYLIST_ID");
			if (null != playlistId && (null == playlist || !playlistId.equals(playlist.id))) {
				// The track is played once onPlaylistLoaded or onPlaylistExpanded brings the list.
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				final PendingIntent loadIntent
					= intent.getParcelableExtra("com.velsaza.newalbum.extra.PLAYLIST_LOAD_INTENT");
				if (null != loadIntent) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (null != playlist) {
				startTrack(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (null != playlist) {
				startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		// START only makes sure the service runs.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		getAudioManager().abandonAudioFocus(this);
		instance = null;
		super.onDestroy();
	}

	static void onPlaylistLoaded(final Playlist loaded) {
		handOver(loaded);
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		handOver(expanded);
	}

	/**
	 * The manager calls from its worker thread, so the waiting PLAY runs on the main thread. A
	 * playlist that no PLAY waits for is ignored.
	 */
	private static void handOver(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = instance;
				if (null != service && null != loaded && null != service.pendingPlaylistId
					&& service.pendingPlaylistId.equals(loaded.id)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrack);
				}
			}
		});
	}

	/**
	 * An invalid index plays the current track, or the first of the play order when there is
	 * none. The current track itself resumes when paused and goes on when it already plays.
	 */
	private void play(int index) {
		if (null == playlist) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex())
				? playlist.getCurrentIndex() : playlist.next(Playlist.AdvanceReason.MANUAL);
		}
		if (!isStopped() && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
			if (isPaused()) {
				startPlayer();
			}
			return;
		}
		startTrack(index);
	}

	/**
	 * Leaves the track being played, keeping its position, and prepares the track at index. -1
	 * (no such track) does nothing.
	 */
	private void startTrack(final int index) {
		final AudioItem item = playlist.getItem(index);
		if (null == item) {
			return;
		}
		releasePlayer();
		retryCount = 0;
		playlist.setCurrentIndex(index);
		currentItem = item;
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcastNowPlayingText();
		open();
	}

	/**
	 * Prepares the current item: an asset from the playlist's folder, a remote file from the
	 * cache when it is downloaded there, else from the network, as a live stream is.
	 */
	private void open() {
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlayerState.Preparing);
		try {
			if (currentItem.isAsset()) {
				final String folder = playlist.folder;
				final AssetFileDescriptor afd = getAssets().openFd(null == folder || folder.isEmpty()
					? currentItem.uri : folder + "/" + currentItem.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
				streaming = false;
			} else {
				final String cachedPath = getCachedPath(currentItem);
				streaming = null == cachedPath;
				player.setDataSource(streaming ? currentItem.uri : cachedPath);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	/**
	 * The path of the downloaded file of a remote file, or null when the cache doesn't hold it.
	 */
	private static String getCachedPath(final AudioItem item) {
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		if (null != cacheMap && item.isDownloadable() && cacheMap.isDownloaded(item.uri)) {
			final String path = cacheMap.getFilePath(item.uri);
			if (null != path && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/**
	 * The track starts where its cache entry's progress says, unless that is past its end.
	 */
	@Override
	public void onPrepared(final MediaPlayer mp) {
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		if (null != cacheMap && !currentItem.type.isLiveStream()) {
			final int progress = cacheMap.getProgress(currentItem.uri);
			if (progress > 0 && progress < mp.getDuration()) {
				mp.seekTo(progress);
			}
		}
		startPlayer();
	}

	/**
	 * The ended track starts from 0 next time. What plays next follows the repeat mode; nothing
	 * does after the last track when repeat is off.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		mp.release();
		player = null;
		storeProgress(0);
		final int next = null == playlist ? -1 : playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		if (-1 == next) {
			stop();
		} else {
			startTrack(next);
		}
	}

	/**
	 * A remote track is prepared again up to MAX_RETRIES times; after that, or for any other
	 * track, playback stops and the error is sent.
	 */
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		mp.release();
		player = null;
		if (currentItem.isRemote() && retryCount < MAX_RETRIES) {
			++retryCount;
			open();
		} else {
			fail();
		}
		return true;
	}

	/**
	 * Pauses on any loss of audio focus while playing. Only a short loss plays on by itself when
	 * the focus returns.
	 */
	@Override
	public void onAudioFocusChange(final int focusChange) {
		if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
			if (pendingResume && isPaused()) {
				startPlayer();
			}
			pendingResume = false;
		} else if (isPlaying()) {
			pause();
			pendingResume = AudioManager.AUDIOFOCUS_LOSS != focusChange;
		}
	}

	private void startPlayer() {
		getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlayerState.Playing);
	}

	/**
	 * Only a playing track pauses; its position is kept as its cache progress.
	 */
	private void pause() {
		if (isPlaying()) {
			player.pause();
			storeProgress(player.getCurrentPosition());
			setState(PlayerState.Paused);
		}
	}

	/**
	 * Drops the track, keeping its position.
	 */
	private void stop() {
		releasePlayer();
		getAudioManager().abandonAudioFocus(this);
		currentItem = null;
		streaming = false;
		setState(PlayerState.Stopped);
		broadcastNowPlayingText();
		stopSelf();
	}

	/**
	 * Stops and sends ERROR after STATE_CHANGED, so the screen shows the message as the title.
	 */
	private void fail() {
		final String title = currentItem.title;
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(PlayerState.Stopped);
		final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra("com.velsaza.newalbum.extra.ERROR_MESSAGE",
			getString(R.string.error_playing_track, null == title ? "" : title));
		broadcast(intent);
	}

	/**
	 * The position of a prepared track is kept as its cache progress before the player goes.
	 */
	private void releasePlayer() {
		if (null != player) {
			if (isPlaying() || isPaused()) {
				storeProgress(player.getCurrentPosition());
			}
			player.release();
			player = null;
		}
	}

	/**
	 * Live streams have no position to keep. Nothing is kept while the cache map isn't loaded.
	 */
	private void storeProgress(final int position) {
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		if (null != cacheMap && null != currentItem && !currentItem.type.isLiveStream()) {
			cacheMap.setProgress(currentItem.uri, position);
		}
	}

	private AudioManager getAudioManager() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	private void setState(final PlayerState newState) {
		state = newState;
		final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra("com.velsaza.newalbum.extra.STATE", newState.name());
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		final Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.velsaza.newalbum.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public PlayerState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The track being played goes on; the next PLAY, PREV or NEXT refers to this list.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPendingResume(final boolean pendingResume) {
		this.pendingResume = pendingResume;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return PlayerState.Playing == state;
	}

	public boolean isPaused() {
		return PlayerState.Paused == state;
	}

	public boolean isStopped() {
		return PlayerState.Stopped == state;
	}

	/**
	 * True while the current track comes from the network: a live stream, or a remote file the
	 * cache doesn't hold.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public boolean hasTrack() {
		return null != currentItem;
	}

	/**
	 * The current item's title, or "" when there is none.
	 */
	public String getNowPlayingText() {
		return null == currentItem || null == currentItem.title ? "" : currentItem.title;
	}

	/**
	 * -1 until the track is prepared.
	 */
	public int getCurrentPosition() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/**
	 * -1 until the track is prepared, and for a live stream.
	 */
	public int getDuration() {
		return (isPlaying() || isPaused()) && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
	}

	/**
	 * Only a prepared track that isn't a live stream seeks; the screen gets POSITION_CHANGED.
	 */
	public void seekTo(final int position) {
		if ((isPlaying() || isPaused()) && !currentItem.type.isLiveStream()) {
			player.seekTo(position);
			final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra("com.velsaza.newalbum.extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return null == playlist ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return null == playlist ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
