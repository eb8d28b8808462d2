/*
 * Shows a list of audio tracks with playback controls, and keeps that list in step with a bound
 * audio playback service and a bound cache service. The playlist comes from one of two places. It
 * can be built directly from four resource arrays, or it can be loaded or expanded by
 * Audio549799_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * handles. onCreate builds or requests the playlist. onStart binds both services and registers the
 * local receivers, and onStop unbinds and unregisters them again. When the audio service connects,
 * its playlist is reconciled with mPlaylist, and any pending auto-play request is started.
 * mPlaylist, mAudioService and mAudioCacheService are the shared state that the receivers, menus,
 * dialogs and CacheSyncTask all read and change.
 */
package com.velsaza.newalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Where operations on the audio list and the currently playing audio
 * can be performed.
 */
public class Audio549799 extends AndromoActivity
  implements View.OnClickListener,
  TrackListAdapter.TrackClickListener,
  TrackListAdapter.TrackContextMenuListener {
  /**
   * Both are created in onCreate. layoutManager is also used to save the first visible row and to
   * scroll back to it.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private static boolean mIgnoreUpdateConfig = true;
  private static ActivityHelper activityHelper = new ActivityHelper();
  /**
   * Position of this class in the activity_000_classes array, or -1 if it is not listed. It is
   * found once in onCreate and used to look up the share fallback title.
   */
  int activityIndex = -1;

  /**
   * Last text passed to setTrackTitle. It is saved in instance state, and it is compared with the
   * no_track string to decide whether the title may be replaced or cleared.
   */
  private String mStatusText;

  /**
   * These three codes are used in three ways: as setTrackAsSound types, as permission request
   * codes, and as context menu group ids. onRequestPermissionsResult maps them back to
   * RingtoneManager types.
   */
  private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
  private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
  /**
   * Sound type and track index of a request that waits for a permission, -1 when none. They are
   * set before a dialog or a permission request, so the later callback knows what to finish.
   */
  private int mPendingPermissionCode = -1;
  private int mPendingPermissionTrack = -1;
  /**
   * Request code for the system write-settings screen. It is checked in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * One Toast, created lazily and reused by showToast, so a new message replaces the text of the
   * shown one.
   */
  private Toast mToast = null;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private StreamMode streamMode = StreamMode.STREAM;


  /**
   * State of the track info dialog. onSaveInstanceState stores it and onCreate reads it back, so
   * an open dialog survives recreation.
   */
  View mTrackInfoView;
  Dialog mTrackInfoDialog;
  int mTrackInfoScrollY;
  String mTrackInfoTitle;
  String mTrackInfoDescription;
  String mTrackInfoArtist;
  String mTrackInfoAlbum;
  String mTrackInfoYear;
  String mTrackInfoShoutcast;
  /**
   * Track whose info is being fetched. While it is non-null the progress dialog is pending, and
   * onCreate then loads the playlist with a max age of 0.
   */
  AudioItem mItemForTrackInfo;
  /**
   * Saved and restored under the key LastBad7Html. isNewBadHtml compares a live stream's uri with
   * it before starting a metadata download.
   */
  volatile String mLastBadHtml;

  /**
   * The running metadata lookup. stopTrackInfo, onDestroy and cancelling the progress dialog each
   * cancel it and null it.
   */
  MetadataLoader mTrackInfoTask;
  /**
   * True from showTrackInfo until the dialog's OK button or cancel clears it. onPrepareDialog
   * fills the view only while it is set.
   */
  boolean mShowingTrackInfo;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  // Playlist management
  private Playlist mPlaylist;

  /**
   * True when the playlist goes through the playlist manager rather than the resource arrays.
   * onStop then saves it and onRestart reloads or re-expands it.
   */
  private boolean mPlaylistExpandable;
  /**
   * Set to false in onCreate. When true, track 0 is played once both the playlist and the service
   * are present, and then the flag is cleared.
   */
  private boolean mAutoPlayFirst;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean mRetainingConfig;
  /**
   * The refresh menu item. It stays null until onCreateOptionsMenu keeps the item, so spinner
   * requests made earlier are deferred through mStartProgressWhenReady.
   */
  private MenuItem mRefreshMenuItem;
  /**
   * Records a spinner request made while mRefreshMenuItem was null. onCreateOptionsMenu then shows
   * the spinner, and the flag is saved across recreation.
   */
  private boolean mStartProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists.
   */
  private boolean mNeedRefreshAction;

  // Service connection to the service which plays the audio
  private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
    // On connect, the service comes out of the binder and the controls are refreshed. The playlist
    // is then reconciled: a non-empty service playlist that isSameAs mPlaylist replaces mPlaylist,
    // keeping the service's track position, while a missing or empty one is replaced by mPlaylist.
    // A pending auto-play then starts.
    @Override
    public void onServiceConnected(ComponentName className,
      IBinder iService) {
      LocalBinder binder = (LocalBinder) iService;
      // serviceRef.get() can return null, so every use below checks mAudioService first.
      mAudioService = (AudioService) binder.serviceRef.get();
      mServiceBound = true;
      refreshPlaybackUi();
      if (null != mAudioService) {
        if (isPlayingCurrentPlaylist()) {
          if (mAudioService.getState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
      }

      // Was the playlist loaded before the service was connected to?
      if (null != mPlaylist && null != mAudioService) {
        Playlist oldPlaylist = mAudioService.getPlaylist();
        // A non-empty service playlist that is a different playlist is left alone. The service
        // keeps playing it, and the activity keeps its own list.
        if (null != oldPlaylist && oldPlaylist.size() != 0) {
          // The old playlist was preserved - is it the same as the current one?
          if (mPlaylist.isSameAs(oldPlaylist)) {
            // Preserve the track index
            mPlaylist = oldPlaylist;
            // Whenever the service gets or keeps this playlist here, its retry count is reset and
            // any pending resume is dropped.
            mAudioService.retryCount = 0;
            mAudioService.setPendingResume(false);
            // The adapter is pointed at the same instance, so the list and the service share one
            // Playlist object.
            TrackListAdapter adapter =
              (TrackListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
              adapter.setPlaylist(oldPlaylist);
            }
          }
        } else {
          mAudioService.setPlaylist(mPlaylist);
          mAudioService.retryCount = 0;
          mAudioService.setPendingResume(false);
        }
        // Play the desired track if set
        if (mAutoPlayTrack >= 0) {
          playTrack(mAutoPlayTrack);
          mAutoPlayTrack = -1;
          mAutoPlayFirst = false;
        } else if (mAutoPlayFirst) {
          playTrack(0);
          mAutoPlayFirst = false;
        }
      }

      // This is needed to restore the icons
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared here. mAudioService keeps its reference until onDestroy sets it
      // to null.
      mServiceBound = false;
    }
  };

  /**
   * Null until the first connection. The receivers and click handlers check it before use.
   */
  private AudioService mAudioService;
  /**
   * True once connected. mServiceBoundFlag, declared later, covers the time between the bind
   * request and the connection.
   */
  private boolean mServiceBound;

  private AudioCacheService mAudioCacheService;
  /**
   * onStart sets this from the result of bindService, and the connection callback sets it again.
   */
  private boolean mCacheServiceBound;


  private AudioCacheApi mCacheStatusListener;

  /**
   * Track index to play once the service and playlist are ready, -1 for none. It is read from the
   * AutoPlayTrack intent extra.
   */
  private int mAutoPlayTrack = -1;
  /**
   * Controls are looked up lazily through findViewById. onStop resets mTrackTitleView and mSeekBar
   * so they are found again on the next use.
   */
  private ImageButton mPlayButton;
  private ImageButton mPauseButton;
  private TextView mCurrentTimeView;
  private SeekBar mSeekBar;
  private TextView mTotalTimeView;
  private TextView mTrackTitleView;
  private int mToolbarColor;

  /**
   * Started when the cache service connects, and cancelled and dropped in onStop.
   */
  private CacheSyncTask mCacheSyncTask;
  /**
   * Flipped on every blink tick. It decides whether the next tick shows or hides the current time.
   */
  private boolean mIndicatorVisible = false;

  // Blinks the current time while playback is paused
  private PeriodicRunner mBlinkTimer = new PeriodicRunner(new Runnable() {
    // Each run flips the current time view between visible and invisible. startBlinking schedules
    // the task through the runner's handler, and stopBlinking removes it and leaves the view
    // visible.
    @Override
    public void run() {
      if (null != mCurrentTimeView) {
        if (mIndicatorVisible) {
          mCurrentTimeView.setVisibility(View.VISIBLE);
        } else {
          mCurrentTimeView.setVisibility(View.INVISIBLE);
        }
        // The flag starts false, so the first tick after startBlinking hides the time, the second
        // shows it, and so on.
        mIndicatorVisible = !mIndicatorVisible;
      }
    }
  });

  /**
   * Each receiver is registered with mLocalBroadcastManager in onStart, then unregistered and
   * nulled in onStop. Null means it is not registered.
   */
  private AudioServiceReceiver mAudioServiceReceiver;
  private SetRingtoneReceiver mSetRingtoneReceiver;
  private PlaylistManagerReceiver mPlaylistManagerReceiver;

  /**
   * Obtained in onCreate, before onStart registers receivers with it.
   */
  private LocalBroadcastManager mLocalBroadcastManager;

  /**
   * Background pass over mPlaylist. It makes the cache service's entries agree with the files on
   * storage and, when the audio service is bound, with the current playback state. It returns
   * whether anything changed, and onPostExecute then refreshes the list. The activity field must
   * be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by mCacheServiceConnection just before execute. doInBackground reads the activity's
     * fields from the worker thread.
     */
    Audio549799 activity;

    @Override
    protected final Object doInBackground(Object... params) {
      boolean changed = false;

      // Without a playlist or a cache service, nothing is checked and the pass returns false.
      if (null != activity.mPlaylist && null != activity.mAudioCacheService) {
        boolean mediaIsMounted;
        // The storage state is read once per pass. A read-only mount counts as readable, because
        // only the existence of files is checked.
        final String state = Environment.getExternalStorageState();
        // We can read the media
        mediaIsMounted = Environment.MEDIA_MOUNTED.equals(state) ||
          Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

        // Decides whether QUEUED entries are handed back to the download queue during this pass.
        boolean downloadQueued = CacheSyncPolicy.shouldDownloadQueued();

        // With the audio service bound, the pass also corrects the PLAYING, STREAMING and PAUSED
        // statuses. The else branch below checks only the files.
        if (null != activity.mAudioService) {
          // The current playback status must be sent
          // to the cache service now.

          // Is there a current track?
          boolean playingCurrentPlaylist =
            activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
          // When the service plays another playlist, playingCurrentPlaylist is false, so
          // isCurrentTrack stays false for every item whatever currentItem holds.
          AudioItem currentItem;
          if (playingCurrentPlaylist) {
            currentItem = activity.mAudioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          final int trackCount = activity.mPlaylist.size();
          boolean isCurrentTrack;
          // isCancelled is checked on each item, so the cancel in onStop ends the pass at the next
          // track.
          for (int n = 0; n < trackCount; ++n) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.mPlaylist.getItem(n);
            if (null != item) {
              // Cache entries are keyed by the item's uri string.
              final String file = item.uri;

              // The current track is matched by normalized uri, ignoring case, so two uris that
              // differ only in letter case still match.
              isCurrentTrack = false;
              if (playingCurrentPlaylist) {
                if (null != currentItem) {
                  if (null != item.uri && null != currentItem.uri) {
                    isCurrentTrack =
                      AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                      AudioItem.normalizeUri(currentItem.uri));
                  }
                }
              }

              // Items without a cache entry skip the file checks, but they can still get a
              // playback status in the block below.
              if (activity.mAudioCacheService.hasItem(file)) {
                final CacheItem cacheItem
                  = activity.mAudioCacheService.getItem(file);
                // An entry flagged as downloaded loses the flag when its file name is null or
                // empty, the file is missing, or storage is not mounted.
                if (cacheItem.isDownloaded) {
                  // The conditions short-circuit from left to right, so getLocalPath is never
                  // called with a null or empty file name.
                  boolean validFileName = mediaIsMounted
                    && null != activity.mAudioCacheService
                    && null != cacheItem.fileName
                    && cacheItem.fileName.length() > 0
                    && (new File(activity.mAudioCacheService.getLocalPath(cacheItem.fileName)).exists());
                  if (!validFileName) {
                    activity.mAudioCacheService.setDownloaded(file, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean validFileName = mediaIsMounted
                    && null != activity.mAudioCacheService
                    && null != cacheItem.fileName
                    && cacheItem.fileName.length() > 0
                    && (new File(activity.mAudioCacheService.getLocalPath(cacheItem.fileName)).exists());
                  if (validFileName) {
                    activity.mAudioCacheService.setDownloaded(file, true);
                  } else {
                    activity.mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                  }
                  changed = true;
                }

                // A queued entry is handed back to the download queue only when the policy allows
                // it, the item is downloadable and it is not a live stream.
                if (cacheItem.status == CacheItem.Status.QUEUED
                  && downloadQueued) {
                  if (item.isDownloadable()) {
                    if (!item.type.isLiveStream()) {
                      activity.mAudioCacheService.queueDownload(item.uri);
                    }
                  }

                } else if (cacheItem.status == CacheItem.Status.PLAYING
                  || cacheItem.status == CacheItem.Status.STREAMING) {
                  // A PLAYING or STREAMING status left over from an earlier track becomes STOPPED.
                  // The current track keeps it and is corrected just below.
                  if (!isCurrentTrack) {
                    activity.mAudioCacheService.setStatus(file, CacheItem.Status.STOPPED);
                    changed = true;
                  }
                }
              }


              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. Any other state leaves it as set above. This runs
              // whether or not hasItem(file) was true.
              if (isCurrentTrack) {
                if (activity.mAudioService.isPlaying()) {
                  if (activity.mAudioService.isStreaming()) {
                    activity.mAudioCacheService.setStatus(file,
                      CacheItem.Status.STREAMING);
                  } else {
                    activity.mAudioCacheService.setStatus(file,
                      CacheItem.Status.PLAYING);
                  }
                  changed = true;
                } else if (activity.mAudioService.isPaused()) {
                  activity.mAudioCacheService.setStatus(file,
                    CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service, only file validity is checked, and playback statuses are
          // left as stored.
          final int trackCount = activity.mPlaylist.size();
          for (int n = 0; n < trackCount; ++n) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = activity.mPlaylist.getItem(n);
            if (null != item) {
              final String file = item.uri;
              if (activity.mAudioCacheService.hasItem(file)) {
                final CacheItem cacheItem
                  = activity.mAudioCacheService.getItem(file);
                if (cacheItem.isDownloaded) {
                  boolean validFileName = mediaIsMounted
                    && null != activity.mAudioCacheService
                    && null != cacheItem.fileName
                    && cacheItem.fileName.length() > 0
                    && (new File(activity.mAudioCacheService.getLocalPath(cacheItem.fileName)).exists());
                  if (!validFileName) {
                    activity.mAudioCacheService.setDownloaded(file, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean validFileName = mediaIsMounted
                    && null != activity.mAudioCacheService
                    && null != cacheItem.fileName
                    && cacheItem.fileName.length() > 0
                    && (new File(activity.mAudioCacheService.getLocalPath(cacheItem.fileName)).exists());
                  if (validFileName) {
                    activity.mAudioCacheService.setDownloaded(file, true);
                  } else {
                    activity.mAudioCacheService.setStatus(file, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      // Autoboxed to Boolean for onPostExecute.
      return changed;
    }

    /**
     * Runs on the main thread. The list is redrawn only for a pass that was not cancelled and
     * changed something.
     */
    @Override
    protected final void onPostExecute(Object o) {
      final Boolean changed = (Boolean) o;
      if (!isCancelled() && changed) {
        if (null != activity.recyclerView) {
          RecyclerView.Adapter adapter
            = activity.recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    /**
     * Changes already made to the cache service before a cancel stay in place.
     */
    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService. Its
   * handler takes no action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Info from PlaylistManagerService
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored shuffle and
     * repeat modes and hand it to the service. NOT_LOADED starts an expansion, and ERROR hides the
     * spinner only for expansion errors. SAVED matches the filter but gets no handling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before mPlaylist is replaced, by comparing the service's playlist with the old
        // one. It is true when the service has no playlist, or has the same one.
        boolean replaceOldPlaylist = false;
        if (null != mAudioService) {
          if (null == mAudioService.getPlaylist()
            || mAudioService.getPlaylist().isSameAs(mPlaylist)) {
            replaceOldPlaylist = true;
          }
        }
        // Modes come from the app preferences, so the user's last choice overrides whatever the
        // loaded playlist carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // When the manager's static current playlist is null, the loaded broadcast changes
        // nothing.
        Playlist updatedPlaylist = Audio549799_PlaylistManager.getCurrentPlaylist();
        if (null != updatedPlaylist) {
          mPlaylist = updatedPlaylist;
          mPlaylist.repeatMode = repeatMode;
          mPlaylist.shuffleMode = shuffleMode;
          // Callers set mPlaylist first, because syncServicePlaylist compares the service's
          // playlist with mPlaylist.
          syncServicePlaylist(mPlaylist);
          refreshPlaylistView();
          updateModeIcons();
          // Saving republishes mPlaylist to the manager, so the json file holds the modes just
          // applied.
          savePlaylist();
          if (replaceOldPlaylist) {
            // replaceOldPlaylist can only be true when mAudioService was non-null, so the service
            // exists here.
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.retryCount = 0;
          }
          refreshPlaybackUi();
          if (null != mAudioService) {
            if (isPlayingCurrentPlaylist()) {
              if (mAudioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
              }
            }
          }
        }
      } else if ("com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the manager reports no loaded playlist, the playlist is rebuilt by expansion, which
        // also shows the refresh spinner.
        expandPlaylist();

      } else if ("com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as for PLAYLIST_LOADED, without the save and the playback refresh. The
        // expansion intent already asked the manager to save, and the spinner is hidden even when
        // no playlist came back.
        boolean replaceOldPlaylist = false;
        if (null != mAudioService) {
          if (null == mAudioService.getPlaylist()
            || mAudioService.getPlaylist().isSameAs(mPlaylist)) {
            replaceOldPlaylist = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist updatedPlaylist = Audio549799_PlaylistManager.getCurrentPlaylist();
        if (null != updatedPlaylist) {
          mPlaylist = updatedPlaylist;
          mPlaylist.repeatMode = repeatMode;
          mPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(mPlaylist);
          refreshPlaylistView();
          updateModeIcons();
          if (replaceOldPlaylist) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.retryCount = 0;
          }
        }
        hideRefreshSpinner();
      } else if (!"com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.ERROR".equals(action)) {
        // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not know. A
        // missing extra skips the switch.
        String statusValue = intent.getStringExtra(
          "com.velsaza.newalbum.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
          switch (status) {
            // Save and load errors are ignored here. Only an expansion error ends the spinner that
            // expandPlaylist started.
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }


  /**
   * Its handler takes no action.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Info about track playback
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts are ignored unless the service's playlist isSameAs mPlaylist. STATE_CHANGED sets
     * the buttons, seek bar and blinking for the new state and redraws the list. POSITION_CHANGED
     * moves the seek bar. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR puts the message in
     * the title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        // This is for a different playlist, ignore
        return;
      }
      if ("com.velsaza.newalbum.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.velsaza.newalbum.extra.STATE");
        // valueOf throws for a missing or unknown state name, so the service must send a
        // PlayerState name.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
        switch (playerState) {
          // Preparing already shows the pause button and restarts the position at zero before any
          // progress arrives.
          case Preparing:
            if (null != mAudioService) {
              setTrackTitle(mAudioService.getNowPlayingText());
            }
            updatePlayPauseVisibility(true);
            stopBlinking();
            if (null != mSeekBar) {
              mSeekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseVisibility(true);
            stopBlinking();
            break;
          case Paused:
            // Paused shows the play button and blinks the time until another state stops it.
            updatePlayPauseVisibility(false);
            startBlinking();
            break;
          case Stopped:
            // Need to check for null
            if (null == mSeekBar) {
              // onStop nulls mSeekBar, so it is looked up again before being reset.
              mSeekBar = findViewById(R.id.seekbar);
            }
            if (null != mSeekBar) {
              mSeekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseVisibility(false);
            stopBlinking();
            // The title is cleared on stop unless it already shows the no_track text. A null
            // mStatusText leaves the title as it is.
            if (mStatusText != null
              && !mStatusText.equals(
              getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Refresh the track list view
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.velsaza.newalbum.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is in the same units as the seek bar maximum, which refreshPlaybackUi takes
        // from getDuration.
        if (null != mSeekBar) {
          int position = intent.getIntExtra("com.velsaza.newalbum.extra.SEEK_POSITION",
            0);
          mSeekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.velsaza.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra(
          "com.velsaza.newalbum.extra.NOW_PLAYING_TEXT");
        // Missing or empty text becomes no_track. Otherwise, while the service is stopped and the
        // title is not no_track, the new text is replaced by an empty string.
        if (null == nowPlayingText || 0 == nowPlayingText.length()) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (null != mAudioService) {
            if (mAudioService.getState() == AudioService.PlayerState.Stopped) {
              if (mStatusText != null
                && !mStatusText.equals(
                getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if (!"com.velsaza.newalbum.broadcast.TRACK_CHANGED".equals(action)
        && "com.velsaza.newalbum.broadcast.ERROR".equals(action)) {
        // TRACK_CHANGED is received but not handled. ERROR shows its message in place of the title
        // when one is given.
        String message = intent.getStringExtra("com.velsaza.newalbum.extra.ERROR_MESSAGE");
        if (null != message) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Builds share text from a track. The title is followed by the non-empty artist, album and year
   * in parentheses, and by the uri when isRemote holds, all wrapped in the listening_to string.
   * For example, title Song, artist A and year Y with no album give "Song (A, Y)". A null item
   * yields listening_to with an empty title.
   */
  private String describeTrack(AudioItem item) {
    String title = "";

    if (null != item) {
      if (null != item.title && item.title.length() > 0) {
        title = item.title;

        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean needArtist = false;
        boolean needAlbum = false;
        boolean needYear = false;

        if (null != artist && artist.length() > 0) {
          needArtist = true;
        }
        if (null != album && album.length() > 0) {
          needAlbum = true;
        }
        if (null != year && year.length() > 0) {
          needYear = true;
        }
        // needComma records whether a part is already written, so separators appear only between
        // present parts. Album alone gives "(B)", and artist with album gives "(A, B)".
        if (needArtist || needAlbum || needYear) {
          boolean needComma = false;

          title += " (";
          if (needArtist) {
            title += artist;
            needComma = true;
          }
          if (needAlbum) {
            if (needComma) {
              title += ", ";
            }
            title += album;
            needComma = true;
          }
          if (needYear) {
            if (needComma) {
              title += ", ";
            }
            title += year;
          }
          title += ")";
        }

        // A remote item gets its uri after a space, even when it has no artist, album or year.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        // Without a title only the uri is used, and artist, album and year are skipped.
        if (null != item.uri && item.uri.length() > 0) {
          title += item.uri;
        }
      }
    }
    return getString(R.string.listening_to, title);
  }


  /**
   * Below API 23 there is no runtime write-settings check, so writing is assumed allowed. From API
   * 23 on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    return Settings.System.canWrite(this);
  }

  /**
   * type is one of the three REQUEST_WRITE_STORAGE codes. The pending fields are stored first. If
   * storage permission is missing, a rationale dialog or a direct request follows, and
   * onRequestPermissionsResult finishes the work. If it is granted, the matching sound is set at
   * once and the pending fields are cleared.
   */
  private void setTrackAsSound(int type, int trackIndex) {
    mPendingPermissionCode = type;
    mPendingPermissionTrack = trackIndex;
    if (ContextCompat.checkSelfPermission(
      this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // The rationale is shown when the platform asks for one, typically after the user has
      // already declined once.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously*.
        // After the user sees the explanation, try again to request
        // the permission.
        showPermissionRationale(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio549799.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    mPendingPermissionCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // The negative button and any other value fall through to clearing the pending
                  // request.
                  mPendingPermissionCode = -1;
                  mPendingPermissionTrack = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              mPendingPermissionCode = -1;
              mPendingPermissionTrack = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else {
      // Has permission
      switch (type) {
        case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
          setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
          setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_STORAGE_FOR_ALARM:
          setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        // An unknown type sets nothing, but the pending fields are still cleared below.
        default:
          break;
      }
      mPendingPermissionCode = -1;
      mPendingPermissionTrack = -1;
    }
  }

  /**
   * Each precondition that fails ends with a long toast: writable external storage (a read-only
   * mount fails), a playlist, a valid index, a track that is not a live stream, and telephony for
   * ringtones. When all hold, SetRingtoneService is started with the item, the playlist folder and
   * the RingtoneManager type.
   */
  private void setSystemSound(int trackIndex, int type) {
    // Set as ringtone
    if (!Environment.MEDIA_MOUNTED.equals(
      Environment.getExternalStorageState())) {
      // getSoundTypeName throws for any type except the three RingtoneManager constants. The
      // callers here pass only those.
      String message = getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    } else {
      if (null != mPlaylist) {

        AudioItem item = null;
        // isValidIndex guards getItem. An index out of range ends with the could-not-get-item
        // toast.
        if (mPlaylist.isValidIndex(trackIndex)) {
          item = mPlaylist.getItem(trackIndex);
        }
        if (null != item) {
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
              getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {

            // Only a ringtone needs a phone; notification and alarm sounds are still set on devices
            // without telephony.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            } else {
              Intent srIntent = new Intent(
                Audio549799.this, SetRingtoneService.class);
              // The item travels as an intent extra. It is Parcelable, as onSaveInstanceState also
              // stores it with putParcelable.
              srIntent.putExtra(
                "com.velsaza.newalbum.SetRingtoneService.AUDIO_ITEM", item);
              srIntent.putExtra(
                "com.velsaza.newalbum.SetRingtoneService.AUDIO_FOLDER",
                mPlaylist.folder);
              srIntent.putExtra("com.velsaza.newalbum.SetRingtoneService.RINGTONE_TYPE",
                type);
              startService(srIntent);
            }
          }
        } else {
          String failureMessage
            = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
        }
      } else {
        String message = getString(R.string.error_no_playlist);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display string. Any other type throws
   * IllegalArgumentException; the default label being written first does not change which case
   * matches.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
    }
    return getString(resId);
  }

  /**
   * Publishes a new playlist description (name, load type, stored modes, class name) as the
   * manager's current playlist. It then asks the manager service to EXPAND it from the four track
   * resource arrays and to save the result to the json file. The answer arrives as
   * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.velsaza.newalbum.Audio549799.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio549799_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    // Same name as the static playlist built in onCreate, so both routes describe the same list.
    builder.name = "Audio549799/playlist_992294_850642_549799";
    builder.loadType = Playlist.LoadType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio549799_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.velsaza.newalbum.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio549799_track_files);
    intent.putExtra("com.velsaza.newalbum.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio549799_track_titles);
    intent.putExtra("com.velsaza.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio549799_track_descriptions);
    intent.putExtra("com.velsaza.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio549799_track_types);
    intent.putExtra("com.velsaza.newalbum.PlaylistManager.extra.FILENAME", "Audio549799_playlist.json");
    // With this extra set, the manager saves after expanding, and the PLAYLIST_EXPANDED handler
    // does not call savePlaylist itself.
    intent.putExtra("com.velsaza.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner shows at once when the refresh item exists. Otherwise it is deferred until the
    // menu is created.
    showRefreshSpinner();
  }

  /**
   * maxAge is in milliseconds. onCreate and onRestart pass one day.
   */
  private void loadPlaylist(long maxAge) {
    // Asks the manager to read the json file. maxAge is passed on as MAX_AGE_MILLISECS, and
    // onCreate passes 0 while a track info lookup is being restored. The answer arrives as
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("com.velsaza.newalbum.Audio549799.PlaylistManager.action.LOAD", null, this,
      Audio549799_PlaylistManager.class);
    intent.putExtra("com.velsaza.newalbum.PlaylistManager.extra.FILENAME", "Audio549799_playlist.json");
    intent.putExtra("com.velsaza.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {

    // Save playlist
    Intent intent = new Intent("com.velsaza.newalbum.Audio549799.PlaylistManager.action.SAVE", null, this,
      Audio549799_PlaylistManager.class);
    intent.putExtra("com.velsaza.newalbum.PlaylistManager.extra.FILENAME", "Audio549799_playlist.json");
    // The manager saves its static current playlist, so mPlaylist must be published before the
    // SAVE intent starts.
    Audio549799_PlaylistManager.setCurrentPlaylist(mPlaylist);
    startService(intent);

  }

  // Hands the loaded playlist to the audio service, keeping the current track
  private void syncServicePlaylist(Playlist playlist) {
    // When the service already holds a playlist that differs field by field from mPlaylist but
    // isSameAs the new one, the new playlist's current index is worked out from the service's
    // playback. The player state is then copied, and the playlist is handed to the service. A
    // service playlist that is not isSameAs the new one makes the method return without touching
    // the service.
    if (null != mAudioService && null != playlist) {
      Playlist servicePlaylist = mAudioService.getPlaylist();
      if (null != servicePlaylist) {
        boolean samePlaylist = true;
        // Both callers assign mPlaylist = playlist first, so this compares the service's playlist
        // with the new one.
        Playlist current = mPlaylist;
        if (current != servicePlaylist) {
          // instanceof is false only for a null mPlaylist, which therefore counts as a different
          // playlist.
          if (current instanceof Playlist) {
            // Ten fields are compared with EqualsUtil.areEqual. Any difference means the track
            // position has to be found again.
            if (!EqualsUtil.areEqual(servicePlaylist.name, current.name)
              || !EqualsUtil.areEqual(servicePlaylist.id, current.id)
              || !EqualsUtil.areEqual(servicePlaylist.className, current.className)
              || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
              || !EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
              || !EqualsUtil.areEqual(servicePlaylist.loadType, current.loadType)
              || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
              || !EqualsUtil.areEqual(servicePlaylist.expandState, current.expandState)
              || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
              || !EqualsUtil.areEqual(servicePlaylist.order, current.order)) {
              samePlaylist = false;
            }
          } else {
            samePlaylist = false;
          }
        }
        if (!samePlaylist) {
          // A playlist that is not the same one is left playing in the service, and the new list
          // is not handed over.
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept only while it still points at the service's current item.
          // For example, index 3 holding the playing item makes the new playlist's current index
          // 3. If index 3 no longer holds it, the search below runs.
          if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
            mAudioService.getCurrentItem())) {
            index = -1;
            AudioItem currentItem = mAudioService.getCurrentItem();
            if (null != currentItem) {
              if (null != playlist.items) {
                int size = playlist.items.size();
                for (int n = 0; n < size; ++n) {
                  // Items are matched by equals first, then by uri ignoring case. For example, if
                  // the playing item's uri equals the uri at position 5 apart from case, the index
                  // becomes 5.
                  if (currentItem.equals(playlist.items.get(n))) {
                    index = n;
                    break;
                  }
                }
              }
              if (-1 == index) {
                String uri = currentItem.uri;
                if (null != playlist.items && null != uri) {
                  int size = playlist.items.size();
                  for (int n = 0; n < size; ++n) {
                    if (uri.equalsIgnoreCase(playlist.items.get(n).uri)) {
                      index = n;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index of -1 or one out of range leaves the new playlist's own current index
          // unchanged.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The player state is copied whenever the service had a playlist, even when both playlists
        // are the same.
        playlist.playerState = mAudioService.getState();
      }
      mAudioService.setPlaylist(playlist);
      // Each hand-over starts the service with a fresh retry count.
      mAudioService.retryCount = 0;
    }
  }


  /**
   * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the
   * saved listIndex and handles a pending auto-play: the track plays when the service is stopped,
   * or when it is paused on a different playlist.
   */
  private void refreshPlaylistView() {
    // Without the list view nothing else runs, including any pending auto-play.
    if (null == recyclerView) {
      // Not ready yet
      return;
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (null == adapter) {
      // The activity is passed as the context, the click listener and the context menu listener.
      recyclerView.setAdapter(new TrackListAdapter(this, this, this, mPlaylist));
    } else {
      ((TrackListAdapter) adapter).setPlaylist(mPlaylist);
    }

    // Scroll to remembered position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // listIndex is written by savePlaybackState. It defaults to 0, the top of the list.
      int listIndex = prefs.getInt("listIndex", 0);
      if (null != layoutManager) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // If the playlist changed, play again if played before
    if (null != mPlaylist) {
      // Without a service the auto-play fields are kept, and onServiceConnected uses them once the
      // service is bound.
      if (null != mAudioService) {
        if (mAutoPlayTrack >= 0) {
          boolean compareWithService
            = mPlaylist.isSameAs(mAudioService.getPlaylist());
          // && binds tighter than ||. A stopped service always plays; a paused one plays only when
          // it holds another playlist. A service that is playing, or paused on this playlist, is
          // left alone, but the pending index is still cleared.
          if (mAudioService.isStopped()
            || mAudioService.isPaused() && !compareWithService) {
            playTrack(mAutoPlayTrack);
          }
          mAutoPlayTrack = -1;
        } else if (mAutoPlayFirst) {
          boolean compareWithService
            = mPlaylist.isSameAs(mAudioService.getPlaylist());
          if (mAudioService.isStopped()
            || mAudioService.isPaused() && !compareWithService) {
            playTrack(0);
          }
        } else {
          // Nothing is pending, so the method returns early. mAutoPlayFirst is already false on
          // this path.
          return;
        }
        mAutoPlayFirst = false;
      }
    }
  }

  private void setTrackTitle(String title) {
    // Stored even when no title view exists yet, so the text survives in instance state and can be
    // shown later.
    mStatusText = title;
    if (null == mTrackTitleView) {
      mTrackTitleView = findViewById(R.id.track_title);
    }
    if (null != mTrackTitleView) {
      mTrackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String text) {
    if (null == mCurrentTimeView) {
      mCurrentTimeView = findViewById(R.id.time_current);
    }
    if (null != mCurrentTimeView) {
      mCurrentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (null == mTotalTimeView) {
      mTotalTimeView = findViewById(R.id.time_total);
    }
    if (null != mTotalTimeView) {
      mTotalTimeView.setText(text);
    }
  }


  /**
   * False without a service or a playlist. Otherwise the result comes from isSameAs against the
   * service's playlist, which may be null.
   */
  private boolean isPlayingCurrentPlaylist() {
    if (null == mAudioService) {
      return false;
    }
    if (null == mPlaylist) {
      return false;
    }
    return mPlaylist.isSameAs(mAudioService.getPlaylist());
  }

  /**
   * PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is treated as
   * having telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (null != telephonyManager) {
      return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } else {
      return true;
    }
  }


  /**
   * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name. getPreferences, used for the list
   * position, is a separate per-activity file.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences(
      "com.velsaza.newalbum.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Stores the first fully visible row, the player state name and the current track index. commit
   * writes synchronously before onPause or the refresh continues.
   */
  private void savePlaybackState() {
    // Remember index of first completely visible list item
    // before the activity is stopped
    if (null == layoutManager) {
      return;
    }
    int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
    // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
    // saved as 0.
    if (firstPos == -1) {
      firstPos = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstPos);
        if (null != mPlaylist) {
          // playerState must be non-null here, since name() is called on it.
          editor.putString("playerState", mPlaylist.playerState.name());
          editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Ids for the managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown
   * while the info loads.
   */
  static final int DIALOG_GET_TRACK_INFO = 2;

  static final int DIALOG_GETTING_TRACK_INFO = 3;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (null != mItemForTrackInfo) {
      outState.putParcelable("GettingTrackInfo", mItemForTrackInfo);
    }
    outState.putString("LastBad7Html", mLastBadHtml);
    outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

    // The scroll offset is read from the live dialog view only while it is shown. Otherwise the
    // last stored mTrackInfoScrollY is saved.
    if (mShowingTrackInfo && null != mTrackInfoView) {
      View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
      if (null != scrollView) {
        mTrackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", mTrackInfoTitle);
    outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
    outState.putString("TrackInfoArtist", mTrackInfoArtist);
    outState.putString("TrackInfoYear", mTrackInfoYear);
    outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
    outState.putString("TrackInfoDescription", mTrackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
      mStartProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
    outState.putString("StatusText", mStatusText);
  }

  private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
    // Makes audio_cache.dat the service's active file, saving any other file that was active. It
    // then starts a merge of Audio549799_cache.dat when that file exists and is not active, and
    // finally launches a CacheSyncTask over the playlist.
    @Override
    public void onServiceConnected(ComponentName className, IBinder iService) {
      LocalBinder binder = (LocalBinder) iService;
      mAudioCacheService = (AudioCacheService) binder.serviceRef.get();
      mCacheServiceBound = true;
      AudioCacheService service = mAudioCacheService;
      // With no map loaded, the shared file is made active directly.
      if (null == service.cacheMap) {
        service.setActiveFile("audio_cache.dat", false);
      } else if (!"audio_cache.dat".equals(service.currentFile)) {
        // Another file is active. An empty or null name switches with a true flag. A named file
        // first has its map registered and saved under that name, and only then is the switch
        // made.
        if (null == service.currentFile
          || service.currentFile.length() <= 0) {
          service.setActiveFile("audio_cache.dat", true);
        } else {
          AudioCacheService.registerMap(service.currentFile,
            service.cacheMap);
          service.saveFile(service.currentFile);
          service.setActiveFile("audio_cache.dat", false);
        }
      }
      // Merge old cache files if they exist
      // AudioCacheLoader merges the per-activity file and then deletes it, unless the file isn't
      // found or is already the active one.
      if (!AudioCacheService.isNotFound(service, "Audio549799_cache.dat") &&
        !"Audio549799_cache.dat".equals(service.currentFile)) {
        Intent mergeIntent = new Intent(service,
          AudioCacheLoader.class);
        mergeIntent.putExtra("com.velsaza.newalbum.extra.FILENAME",
          "Audio549799_cache.dat");
        mergeIntent.putExtra("com.velsaza.newalbum.extra.MERGE_AND_DELETE", true);
        service.startService(mergeIntent);
      }
      // The list's cache entries are synced with the files and the playback state
      mCacheSyncTask = new CacheSyncTask();
      // The task reads playlist and services through this reference, so it must be set before
      // execute.
      mCacheSyncTask.activity = Audio549799.this;
      mCacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag and listener are reset. mAudioCacheService keeps its reference.
      mCacheServiceBound = false;
      mCacheStatusListener = null;
    }
  };

  @Override
  protected void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getStreamMode(this);

    // Ensure audio service is running
    if (!mServiceBound && !mServiceBoundFlag) {
      // The flag is set before binding, so a second onStart before the connection arrives does not
      // bind again. onStop clears it.
      mServiceBoundFlag = true;
      // Start up the audio service
      Intent intent = new Intent("com.velsaza.newalbum.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.velsaza.newalbum.extra.PLAYER_TYPE", 0);
      bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Bind the cache service; the flag holds until onStop unbinds it
    if (!mCacheServiceBound) {
      // bindService returns false when the service cannot be bound, and the flag then stays false.
      mCacheServiceBound = bindService(new Intent("com.velsaza.newalbum.AudioCache.action.START", null, this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Get information about tracks
    if (null == mAudioServiceReceiver) {
      IntentFilter intentFilter
        = new IntentFilter("com.velsaza.newalbum.broadcast.STATE_CHANGED");
      intentFilter.addAction(
        "com.velsaza.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.velsaza.newalbum.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.velsaza.newalbum.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.velsaza.newalbum.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      mAudioServiceReceiver = new AudioServiceReceiver();
      mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
    }

    // Set ringtone
    if (null == mSetRingtoneReceiver) {
      IntentFilter intentFilter
        = new IntentFilter("com.velsaza.newalbum.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.velsaza.newalbum.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      mSetRingtoneReceiver = new SetRingtoneReceiver();
      mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
    }

    // Playlist manager
    if (null == mPlaylistManagerReceiver) {
      IntentFilter intentFilter =
        new IntentFilter("com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.velsaza.newalbum.Audio549799.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      mPlaylistManagerReceiver = new PlaylistManagerReceiver();
      mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
    }

    // On the first start mAudioService is still null here, so this shows the idle controls until
    // the connection refreshes them.
    refreshPlaybackUi();
  }

  /**
   * While the service plays, the updater reposts itself on the seek bar every 1000 ms and stops
   * once it is not playing. A position of -1 still goes to the seek bar, but the time text reads
   * 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (null != mAudioService) {
        if (null != mSeekBar) {
          int progress = mAudioService.getCurrentPosition();
          if (progress != -1) {
            mSeekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            mSeekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }

          if (mAudioService.isPlaying()) {
            mSeekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Looks the seek bar up again on each call, because onStop nulls it. With the service on this
   * playlist, the bar is enabled and set from the track's duration and position, the title and
   * times are set, the updater starts while playing, and seeking is wired up. Otherwise every
   * control returns to the idle state and the list is redrawn.
   */
  private void refreshPlaybackUi() {
    mSeekBar = findViewById(R.id.seekbar);
    if (null == mSeekBar) return;
    if (null != mAudioService && isPlayingCurrentPlaylist()) {
      mSeekBar.setEnabled(true);

      if (mAudioService.hasTrack()) {
        mSeekBar.setMax(mAudioService.getDuration());
        // The title is replaced only when there is no cached view, no status text, or the no_track
        // text. Any other text, such as an error message, stays.
        if (null == mTrackTitleView
          || null == mStatusText
          || mStatusText.equals(getString(R.string.no_track))) {
          setTrackTitle(mAudioService.getNowPlayingText());
        }

        int progress = mAudioService.getCurrentPosition();
        String currentTime = "0:00";
        String totalTime = "0:00";
        if (progress != -1) {
          mSeekBar.setProgress(progress);
          currentTime = TimeFormatter.format(progress);
        } else {
          mSeekBar.setProgress(0);
          currentTime = "0:00";
        }
        setCurrentTimeText(currentTime);

        int duration = mAudioService.getDuration();
        // A duration of -1 is shown as 0:00.
        if (duration != -1) {
          totalTime = TimeFormatter.format(duration);
        } else {
          totalTime = "0:00";
        }

        setTotalTimeText(totalTime);

        if (mAudioService.isPlaying()) {
          mSeekBar.postDelayed(progressUpdater, 1000L);
        }

      } else {
        mSeekBar.setProgress(0);
      }

      // A new listener replaces the previous one on each refresh.
      mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress,
          boolean fromUser) {
          // Only user drags seek, and only while the service still plays this playlist. The time
          // text follows the thumb in either case.
          if (fromUser && null != mAudioService) {
            if (isPlayingCurrentPlaylist()) {
              mAudioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
      });

      updatePlayPauseVisibility(mAudioService.isPlaying());

    } else {
      mSeekBar.setEnabled(false);
      mSeekBar.setProgress(0);
      updatePlayPauseVisibility(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // recyclerView is set in onCreate before any refresh can reach this branch.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (null != adapter) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void updatePlayPauseVisibility(boolean playing) {
    // The pause button shows only when playing is true and the service holds this playlist. In
    // every other case the play button shows.
    boolean show = playing && isPlayingCurrentPlaylist();
    if (null == mPlayButton) {
      mPlayButton = findViewById(R.id.play);
    }
    if (null != mPlayButton) {
      if (show) {
        mPlayButton.setVisibility(View.GONE);
      } else {
        mPlayButton.setVisibility(View.VISIBLE);
      }
    }
    if (null == mPauseButton) {
      mPauseButton = findViewById(R.id.pause);
    }
    if (null != mPauseButton) {
      if (show) {
        mPauseButton.setVisibility(View.VISIBLE);
      } else {
        mPauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * isRunning keeps a second call from posting the task twice.
   */
  private void startBlinking() {
    if (null != mBlinkTimer) {
      PeriodicRunner timer = mBlinkTimer;
      if (!timer.isRunning) {
        timer.handler.postDelayed(timer.task, timer.intervalMillis);
        timer.isRunning = true;
      }
    }
  }

  /**
   * Needs the current time view to be known. It removes the pending tick, clears isRunning and
   * leaves the view visible.
   */
  private void stopBlinking() {
    if (null == mBlinkTimer) {
      return;
    }
    if (null == mCurrentTimeView) {
      return;
    }
    PeriodicRunner timer = mBlinkTimer;
    timer.handler.removeCallbacks(timer.task);
    timer.isRunning = false;
    mCurrentTimeView.setVisibility(View.VISIBLE);
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }


  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Sets up the broadcast manager, toolbar, controls and list, and finds activityIndex. It then
   * restores saved state and reads AutoPlayTrack. After that it either asks the manager to load an
   * expandable playlist, builds the static playlist from resources, or, while the manager is
   * already loading, only restores the flags and spinner.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Obtained here so that onStart can register receivers with it.
    mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio549799_activity_title);
    ViewStub stub = findViewById(R.id.music_controls);
    if (null != stub) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id set in the music_controls layout instead of giving the inflated view a
      // new one.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (null == inflated) {
        stub.setVisibility(View.GONE);
      }
    }


    if (null == mPlayButton) {
      mPlayButton = findViewById(R.id.play);
    }
    if (null != mPlayButton) {
      mPlayButton.setOnClickListener(this);
    }
    if (null == mPauseButton) {
      mPauseButton = findViewById(R.id.pause);
    }
    if (null != mPauseButton) {
      mPauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (null != prevButton) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (null != nextButton) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (null != shuffleButton) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (null != repeatButton) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);


    // The class name is matched against the package name plus "." plus each entry. For example, an
    // entry Audio549799 at position 4 matches com.velsaza.newalbum.Audio549799 and gives 4. If
    // nothing matches, the index stays -1.
    if (-1 == activityIndex) {
      String[] activities
        = getResources().getStringArray(R.array.activity_000_classes);
      int count = activities.length;
      int index = -1;
      String className = getClass().getName();
      String prefix = getPackageName() + ".";
      String curClass;
      for (int n = 0; n < count; ++n) {
        curClass = prefix + activities[n];
        if (className.equals(curClass)) {
          index = n;
          break;
        }
      }
      activityIndex = index;
    }
    boolean dialogJustShown = false;
    if (null != savedInstanceState) {

      mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      mLastBadHtml = savedInstanceState.getString("LastBad7Html");
      mItemForTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a lookup was in progress. dialogJustShown then makes the
      // playlist load with a max age of 0.
      if (null != mItemForTrackInfo) {
        dialogJustShown = true;
      }

      mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
      mTrackInfoShoutcast
        = savedInstanceState.getString("TrackInfoShoutcast");
      mTrackInfoDescription
        = savedInstanceState.getString("TrackInfoDescription");
      mTrackInfoScrollY
        = savedInstanceState.getInt("TrackInfoScrollY", 0);
      mStatusText = savedInstanceState.getString("StatusText");

      if (null != mStatusText) {
        setTrackTitle(mStatusText);
      }

      mStartProgressWhenReady = savedInstanceState.getBoolean(
        "StartProgressWhenActionReady");

      mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      mPlaylistExpandable = savedInstanceState.getBoolean(
        "PlaylistIsExpandable");
    }

    // Auto start of track can be initiated by a PendingIntent
    Intent intent = getIntent();
    if (intent != null) {
      // An intent without the extra gives -1, so nothing is auto-played.
      mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    mAutoPlayFirst = false;
    // When the manager is already loading, no new request is sent. The result broadcast will bring
    // the playlist.
    if (!Audio549799_PlaylistManager.isLoading(this)) {
      mPlaylistExpandable = Playlist.isExpandable(this);
      if (mPlaylistExpandable) {
        mNeedRefreshAction = true;
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if (dialogJustShown || mShowingTrackInfo) {
          // While track info is being restored or shown, 0 is passed instead of one day.
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      } else {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio549799/playlist_992294_850642_549799";
        String[] titles, descriptions, fileNames, trackTypes;
        Resources resources = getResources();
        // The four resource arrays are passed together to setTracks. The result is marked STATIC
        // and is not expanded later.
        builder.expandState = Playlist.Builder.ExpandState.STATIC;
        fileNames = resources.getStringArray(R.array.Audio549799_track_files);
        titles = resources.getStringArray(R.array.Audio549799_track_titles);
        descriptions = resources.getStringArray(R.array.Audio549799_track_descriptions);
        trackTypes = resources.getStringArray(R.array.Audio549799_track_types);
        builder.setTracks(fileNames, titles, descriptions, trackTypes);
        builder.loadType = Playlist.LoadType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        mPlaylist = builder.build();
        // The service is usually not bound yet, so a pending auto-play waits for
        // onServiceConnected.
        refreshPlaylistView();
      }
    } else {
      if (null == savedInstanceState) {
        // Only on a fresh start. After recreation the saved flags are kept.
        mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this);
      }
      if (Audio549799_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

    Display dpy = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (null != dpy) {
      mDisplayRotation = dpy.getRotation();
    }
    // -1 makes applyThemeColors take the text color from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * -1 until onCreate reads the display rotation.
   */
  private int mDisplayRotation = -1;
  /**
   * Defaults that stay in place until applyThemeColors replaces them.
   */
  private int mEnabledColor = -536870913;
  private int mDisabledColor = -536870913;

  /**
   * The enabled color comes from the argument, or for -1 from the toolbar theme's text color. With
   * neither, the previous value stays. The disabled color is derived from the theme, or equals the
   * enabled color when there is no theme. Playback controls and texts get the enabled color, and
   * shuffle and repeat get the disabled one until updateModeIcons recolors them.
   */
  private void applyThemeColors(int toolbarTextColor) {
    if (toolbarTextColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (0 != toolbarTheme) {
        toolbarTextColor = ThemeUtils.getTextColor(
          ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
        mEnabledColor = toolbarTextColor;
      }
    } else {
      mEnabledColor = toolbarTextColor;
    }

    mDisabledColor = mEnabledColor;

    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (0 != toolbarTheme) {
      mDisabledColor =
        ThemeUtils.getDisabledColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme), mEnabledColor);
    }

    ImageView iv = findViewById(R.id.play);
    if (null != iv) {
      iv.setColorFilter(mEnabledColor,
        PorterDuff.Mode.SRC_IN);
    }
    iv = findViewById(R.id.pause);
    if (null != iv) {
      iv.setColorFilter(mEnabledColor,
        PorterDuff.Mode.SRC_IN);
    }
    TextView tv = findViewById(R.id.track_title);
    if (null != tv) {
      tv.setTextColor(mEnabledColor);
    }
    tv = findViewById(R.id.time_current);
    if (null != tv) {
      tv.setTextColor(mEnabledColor);
    }

    iv = findViewById(R.id.prev);
    if (null != iv) {
      iv.setColorFilter(mEnabledColor,
        PorterDuff.Mode.SRC_IN);
    }
    iv = findViewById(R.id.next);
    if (null != iv) {
      iv.setColorFilter(mEnabledColor,
        PorterDuff.Mode.SRC_IN);
    }
    iv = findViewById(R.id.indicator_shuffle);
    if (null != iv) {
      iv.setColorFilter(mDisabledColor,
        PorterDuff.Mode.SRC_IN);
    }
    iv = findViewById(R.id.indicator_repeat);
    if (null != iv) {
      iv.setColorFilter(mDisabledColor,
        PorterDuff.Mode.SRC_IN);
    }
    tv = findViewById(R.id.time_total);
    if (null != tv) {
      tv.setTextColor(mEnabledColor);
    }
  }

  /**
   * True from a bind request until onStop. It covers the time before onServiceConnected sets
   * mServiceBound.
   */
  private boolean mServiceBoundFlag = false;
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (mShareButtonEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (null != item) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (mNeedRefreshAction) {
      mRefreshMenuItem = menu.findItem(R.id.refresh);
      if (mStartProgressWhenReady) {
        showRefreshSpinner();
      }
    } else {
      mRefreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Clears the deferred request left by showRefreshSpinner.
   */
  private void hideRefreshSpinner() {
    // Setting a null action view restores the item's normal icon. onStop also calls this.
    if (null != mRefreshMenuItem) {
      android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, null);
    }
    mStartProgressWhenReady = false;
  }

  private void showRefreshSpinner() {
    // Without the menu item, the request is kept in mStartProgressWhenReady, and
    // onCreateOptionsMenu shows the spinner later.
    boolean setFlag = true;
    if (null != mRefreshMenuItem) {
      android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, new android.widget.ProgressBar(this));
      setFlag = false;
    }
    mStartProgressWhenReady = setFlag;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.refresh: {
        // The scroll position is saved first, so refreshPlaylistView can return to it after the
        // expansion.
        savePlaybackState();
        expandPlaylist();
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (null != mPlaylist) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (null != mPlaylist) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (null != mPlaylist) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.stop: {
        if (null != mAudioService) {
          // The stop action goes to the service's own class. Without a service nothing happens.
          Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.share: {
        String title = "";
        // Share text uses the service's now-playing text unless it is no_track, plus the uri for a
        // remote item. Without a track it describes the playlist's current item. If that is empty
        // too, listening_to with the activity title is used.
        if (null != mAudioService && mAudioService.hasTrack()) {
          String nowPlaying = mAudioService.getNowPlayingText();
          if (null != nowPlaying && nowPlaying.length() > 0
            && !nowPlaying.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = mAudioService.getCurrentItem();
          if (null != audioItem && audioItem.isRemote()) {
            String subtitle = audioItem.uri;
            if (title.length() > 0) {
              title += " ";
            }
            title += subtitle;
          }
        } else if (null != mPlaylist && mPlaylist.getCurrentIndex() != -1) {
          title = describeTrack(mPlaylist.getCurrentItem());
        }
        if (title.length() == 0) {
          String activityTitle = ActivityTitles.getTitle(this, activityIndex);
          title = getString(R.string.listening_to, activityTitle);
        }

        // Launch the activity to share this
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(sendIntent);
        break;
      }
      default: {
        handled = false;
      }
    }
    if (!handled) {
      boolean superResult = super.onOptionsItemSelected(item);
      if (!superResult) {
        return false;
      }
    }
    return true;
  }


  /**
   * Marks index as current in mPlaylist, then takes the item from the adapter's playlist. If both
   * the item and the service exist, the playlist goes to the service and the play action starts
   * with the index. An unbound service is bound with that intent, and the connection callback
   * refreshes the controls.
   */
  private void playTrack(int index) {
    if (null != mPlaylist) {
      mPlaylist.setCurrentIndex(index);
    }
    AudioItem item = null;
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    if (null != adapter) {
      if (null != adapter.playlist) {
        item = adapter.playlist.getItem(index);
      }
    }
    if (null != item && null != mAudioService) {
      mAudioService.setPlaylist(mPlaylist);
      mAudioService.retryCount = 0;
      mAudioService.setPendingResume(false);

      Intent intent = new Intent(
        mAudioService.getPlayAction(), null, this,
        mAudioService.getClass());
      intent.putExtra("com.velsaza.newalbum.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached view makes the next setTrackTitle look it up again.
      mTrackTitleView = null;
      // Wait until the service is running before binding
      if (!mServiceBound) {
        mServiceBoundFlag = true;
        bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  @Override
  public void onTrackClicked(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
  }

  @Override
  public void onClick(View view) {
    if (null == view) {
      return;
    }

    if (view.getId() == R.id.play) {
      if (null != mAudioService) {
        mAudioService.setPlaylist(mPlaylist);
        mAudioService.retryCount = 0;

        Intent intent = new Intent(
          mAudioService.getPlayAction(), null, this,
          mAudioService.getClass());
        int index = 0;
        if (null != mPlaylist) {
          // getCurrentIndex may be -1, and it is sent unchanged.
          index = mPlaylist.getCurrentIndex();
        }
        intent.putExtra("com.velsaza.newalbum.extra.TRACK_INDEX", index);
        intent.putExtra("com.velsaza.newalbum.extra.PLAYER_TYPE", 0);
        startService(intent);
      }
    } else if (view.getId() == R.id.pause) {
      if (null != mAudioService) {
        Intent intent = new Intent(
          mAudioService.getPauseAction(), null, this,
          mAudioService.getClass());
        startService(intent);
      }
    } else if (view.getId() == R.id.stop) {
      if (null != mAudioService) {
        Intent intent = new Intent(
          mAudioService.getStopAction(), null, this,
          mAudioService.getClass());
        startService(intent);
      }
    } else if (view.getId() == R.id.prev) {
      boolean handled = false;
      if (isPlayingCurrentPlaylist()) {
        handled = true;
        Intent intent = new Intent(
          mAudioService.getPrevAction(), null, this,
          mAudioService.getClass());
        startService(intent);
      } else {
        // The step only moves the activity's playlist, and the list is redrawn to show the new
        // current track.
        if (null != mPlaylist) {
          handled = true;
          mPlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      if (!handled) {
        String failureMessage
          = getString(R.string.error_no_playlist);
        Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
      }
    } else if (view.getId() == R.id.next) {
      boolean handled = false;
      if (isPlayingCurrentPlaylist()) {
        handled = true;
        Intent intent = new Intent(
          mAudioService.getNextAction(), null, this,
          mAudioService.getClass());
        startService(intent);
      } else {
        if (null != mPlaylist) {
          handled = true;
          mPlaylist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      if (!handled) {
        String failureMessage
          = getString(R.string.error_no_playlist);
        Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
      }
    } else if (view.getId() == R.id.indicator_shuffle) {
      Playlist.ShuffleMode currentMode = getShuffleMode();
      if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (view.getId() == R.id.indicator_repeat) {
      Playlist.RepeatMode currentMode = getRepeatMode();
      switch (currentMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void populateContextMenu(ContextMenu menu, int position) {
    if (null == mPlaylist) {
      return;
    }
    if (!mPlaylist.isValidIndex(position)) {
      return;
    }
    AudioItem item = mPlaylist.getItem(position);
    if (null != item) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (mRingtoneMenuEnabled && hasTelephony()) {
      menu.add(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (mNotificationMenuEnabled) {
      menu.add(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position, 0,
        R.string.audio_context_menu_notification_sound);
    }
    if (mAlarmMenuEnabled) {
      menu.add(REQUEST_WRITE_STORAGE_FOR_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (mShareMenuEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  private boolean mRingtoneMenuEnabled = true;
  private boolean mNotificationMenuEnabled = true;
  private boolean mAlarmMenuEnabled = true;
  private boolean mShareMenuEnabled = true;
  private boolean mShareButtonEnabled = true;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (-1 == index) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
        if (mRingtoneMenuEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index);
          } else {
            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index);
          }
        }
        return true;
      case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
        if (mNotificationMenuEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index);
          } else {
            // Go to app's permissions settings page
            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index);
          }
        }
        return true;
      case REQUEST_WRITE_STORAGE_FOR_ALARM:
        if (mAlarmMenuEnabled) {
          if (canWriteSettings()) {
            setTrackAsSound(REQUEST_WRITE_STORAGE_FOR_ALARM, index);
          } else {
            // Go to app's permissions settings page
            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, index);
          }
        }
        return true;
      case 4:
        if (mShareMenuEnabled) {
          String shareText = "";
          if (mPlaylist != null) {
            AudioItem currentItem = mPlaylist.getItem(index);
            if (null != currentItem) {
              shareText = describeTrack(currentItem);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
              // A null share text means the failure was already reported, so nothing is shared.
              shareText = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareText = null;
          }
          if (null != shareText) {
            if (shareText.length() == 0) {
              String activityTitle = ActivityTitles.getTitle(this, activityIndex);
              shareText = getString(R.string.listening_to, activityTitle);
            }

            // Launch the activity to share this
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
          }
        }
        return true;
      case 6:
        if (mPlaylist != null) {
          AudioItem currentItem = mPlaylist.getItem(index);
          if (null != currentItem) {
            mItemForTrackInfo = currentItem;
            // showDialog runs onPrepareDialog for this id, and that starts the metadata lookup for
            // mItemForTrackInfo.
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      case 11:
        if (mPlaylist != null) {
          AudioItem currentItem = mPlaylist.getItem(index);
          if (null != currentItem && currentItem.isDownloadable()
            && !currentItem.type.isLiveStream()) {
            // The play and load pending intents each get their own request code from
            // RequestCodes.next, so neither replaces the other.
            int intentId = RequestCodes.next();
            Playlist currentPlaylist = mPlaylist;
            String currentTitle = currentItem.title;
            // Play on download
            Intent intent = new Intent(
              "com.velsaza.newalbum.audio.action.PLAY", null,
              this, AudioService.class);
            intent.putExtra("com.velsaza.newalbum.extra.TRACK_INDEX",
              index);
            intent.putExtra("com.velsaza.newalbum.extra.PLAYER_TYPE", 0);
            if (null != currentPlaylist) {
              intent.putExtra("com.velsaza.newalbum.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.velsaza.newalbum.extra.PLAYLIST_MANAGER_PREFIX",
              Audio549799_PlaylistManager.getActionPrefix());
            if (null != currentTitle && !currentTitle.isEmpty()) {
              intent.putExtra("com.velsaza.newalbum.extra.TITLE", currentTitle);
            }

            Intent loadPlaylistIntent
              = Audio549799_PlaylistManager.createLoadIntent(
              this, "Audio549799_playlist.json");

            intent.putExtra("com.velsaza.newalbum.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this,
                RequestCodes.next(), loadPlaylistIntent,
                0));

            // Download and make pending intent
            PendingIntent playIntent = PendingIntent.getService(
              this, intentId, intent, 0);
            // A null pending intent ends with an error toast, and no download starts.
            if (null == playIntent) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly. Otherwise a DOWNLOAD intent with the
            // autoplay extras starts it.
            if (null != mAudioCacheService) {
              mAudioCacheService.download(currentItem.uri, false,
                true, playIntent);
            } else {
              Intent downloadIntent = new Intent(
                "com.velsaza.newalbum.AudioCache.action.DOWNLOAD", null,
                this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.velsaza.newalbum.extra.FROM_URI",
                currentItem.uri);
              downloadIntent.putExtra("com.velsaza.newalbum.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.velsaza.newalbum.extra.AUTOPLAY_INTENT",
                playIntent);
              startService(downloadIntent);
            }
            // break leads to the final return true.
            break;
          }
        }
        return true;
      case 12:
        if (mPlaylist != null) {
          AudioItem currentItem = mPlaylist.getItem(index);
          if (null != currentItem && currentItem.isDownloadable()
            && !currentItem.type.isLiveStream()) {
            final String trackFile = currentItem.uri;

            if (null != mAudioCacheService) {
              mAudioCacheService.queueDownload(trackFile);
            } else {
              Intent intent = new Intent(
                "com.velsaza.newalbum.AudioCache.action.DOWNLOAD", null,
                this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.velsaza.newalbum.extra.FROM_URI", trackFile);
              intent.putExtra("com.velsaza.newalbum.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      case 13:
        if (mPlaylist != null && null != mAudioCacheService) {
          AudioItem currentItem = mPlaylist.getItem(index);
          if (null != currentItem) {
            AudioCacheService service = mAudioCacheService;
            String trackFile = currentItem.uri;
            if (null != service.cacheMap && null != trackFile && trackFile.length() > 0) {
              CacheItem.Status status = service.cacheMap.getStatus(trackFile);
              // Only queued or downloading entries get a cancel. It goes to FileDownloader with
              // the uri, the current time and the active cache file name.
              if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.velsaza.newalbum.FileDownloader.action.CANCEL",
                  null, service.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.velsaza.newalbum.extra.FROM_URI", trackFile);
                cancelIntent.putExtra("com.velsaza.newalbum.extra.TIMESTAMP",
                  System.currentTimeMillis());
                cancelIntent.putExtra("com.velsaza.newalbum.extra.AUDIO_CACHE_FILENAME",
                  service.currentFile);
                service.startService(cancelIntent);
              }
            }
          }
        }
        return true;
      case 14:
      // Both groups play the track at the row position.
      case 15:
        playTrack(index);
        break;
      case 16:
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds.
        if (null != mAudioService && null != mPlaylist
          && mPlaylist.isSameAs(mAudioService.getPlaylist())
          && mPlaylist.isCurrent(index)) {
          mAudioService.retryCount = 0;
          mAudioService.setPendingResume(false);
          Intent intent = new Intent(
            mAudioService.getPauseAction(), null, this,
            mAudioService.getClass());
          startService(intent);
        }
        return true;
      case 17:
        if (null != mAudioService && null != mPlaylist
          && mPlaylist.isSameAs(mAudioService.getPlaylist())
          && mPlaylist.isCurrent(index)) {
          mAudioService.retryCount = 0;
          mAudioService.setPendingResume(false);
          Intent intent = new Intent(
            mAudioService.getStopAction(), null, this,
            mAudioService.getClass());
          startService(intent);
        }
        return true;
      case 18:
        // On the current track the service seeks to 0 and the cache progress resets. On any other
        // row only the cached progress is reset, and that needs the cache service.
        if (null != mAudioService && null != mPlaylist) {
          boolean updated = false;
          if (mPlaylist.isSameAs(mAudioService.getPlaylist())
            && mPlaylist.isCurrent(index)) {
            mAudioService.retryCount = 0;
            mAudioService.setPendingResume(false);
            mAudioService.seekTo(0);
            if (null != mAudioCacheService) {
              mAudioCacheService.setProgress(
                mPlaylist.getUri(index), 0);
            }
            updated = true;
          } else if (null != mAudioCacheService) {
            mAudioCacheService.setProgress(
              mPlaylist.getUri(index), 0);
            updated = true;
          }
          if (updated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        if (mPlaylist != null) {
          AudioItem currentItem = mPlaylist.getItem(index);
          if (null != currentItem) {
            final String trackFile = currentItem.uri;
            if (null != mAudioCacheService) {
              mAudioCacheService.deleteCachedFile(trackFile);
            } else {
              Intent intent = new Intent(
                "com.velsaza.newalbum.AudioCache.action.DELETE", null,
                this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.velsaza.newalbum.extra.FROM_URI", trackFile);
              startService(intent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Stores the pending request and asks for consent. OK opens the system write-settings screen for
   * this package, and onActivityResult continues with REQUEST_WRITE_SETTINGS_PERMISSION. Cancel
   * clears the pending request.
   */
  private void requestWriteSettingsPermission(final int type, final int index) {
    mPendingPermissionCode = type;
    mPendingPermissionTrack = index;
    String message
      = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Go to app's permissions settings page

              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

              // The package uri names the app whose write-settings switch the screen opens.
              intent.setData(Uri.parse("package:com.velsaza.newalbum"));

              startActivityForResult(intent,
                REQUEST_WRITE_SETTINGS_PERMISSION);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Cancel
              mPendingPermissionCode = -1;
              mPendingPermissionTrack = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          mPendingPermissionCode = -1;
          mPendingPermissionTrack = -1;
        }
      });
  }

  /**
   * One click listener serves both buttons and tells them apart by the which argument.
   */
  private void showPermissionRationale(String message,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener).create().show();

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS_PERMISSION:
        if (canWriteSettings()) {
          if (mPendingPermissionCode != -1
            && mPendingPermissionTrack != -1) {
            setTrackAsSound(
              mPendingPermissionCode,
              mPendingPermissionTrack);
          }
        } else {
          mPendingPermissionCode = -1;
          mPendingPermissionTrack = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Request codes are the setTrackAsSound types 1 to 3, mapped here to the RingtoneManager types. The pending fields are cleared after every result, including unrelated codes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
    String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_FOR_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The pending track is still set here, because the fields are cleared only after the
          // switch.
          setSystemSound(mPendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(mPendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_WRITE_STORAGE_FOR_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(mPendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // Also cleared after codes this activity does not own.
    mPendingPermissionCode = -1;
    mPendingPermissionTrack = -1;
  }

  private void showToast(String message) {

    // Null or empty messages show nothing.
    if (null != message && message.length() > 0) {
      if (null == mToast) {
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (null != mToast) {
        mToast.setText(message);
        mToast.show();
      }
    }
  }

  /**
   * Applies the mode to mPlaylist, reshuffling it for SHUFFLE. For the service's playlist, the
   * activity's order is copied when the service list is empty or the sizes match, and otherwise
   * the service list shuffles by itself. For example, an order of 10 with 10 service items copies
   * the order; with 12 items the service shuffles on its own. The mode is then saved and the icon
   * updated.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (null != mPlaylist) {
      mPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        mPlaylist.shuffle();
      }
    }
    // Music service. If not running, won't exist.
    Playlist serviceList = null;
    if (null != mAudioService) {
      serviceList = mAudioService.getPlaylist();
    }
    if (null != serviceList) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean usePlaylist = false;
        if (null != mPlaylist) {
          if (null != mPlaylist.order) {
            if (null == serviceList.items
              || serviceList.items.size() == 0
              || mPlaylist.order.size()
              == serviceList.items.size()) {
              // Use the same shuffled order as the activity's playlist
              serviceList.order = new ArrayList<>(mPlaylist.order);
              usePlaylist = true;
            }
          }
        }
        if (!usePlaylist) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getAppPreferences();
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (null != message && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE only recolors the current drawable. The other modes set the shuffle drawable with the
   * disabled color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (null != shuffleButton) {
      switch (mode) {
        case SHUFFLE:
          shuffleButton.setColorFilter(mEnabledColor,
            PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(mDisabledColor,
            PorterDuff.Mode.SRC_IN);
          return;
        default:
          shuffleButton.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(mDisabledColor,
            PorterDuff.Mode.SRC_IN);
          return;
      }

    }
  }

  /**
   * The stored name defaults to SEQUENTIAL. valueOf throws for an unknown name instead of
   * returning null, so the fallbacks below run only when no preferences object exists.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getAppPreferences();
    String shuffleMode = null;
    Playlist.ShuffleMode playlistMode = null;
    if (null != prefs) {
      shuffleMode = prefs.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistMode = Playlist.ShuffleMode.valueOf(shuffleMode);
    }
    if (null == playlistMode) {
      if (null != mPlaylist) {
        playlistMode = mPlaylist.shuffleMode;
      } else {
        // Music service. If not running, won't exist.
        if (null != mAudioService) {
          playlistMode = mAudioService.getShuffleMode();
        } else {
          playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return playlistMode;
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The service gets the mode before the activity's playlist. Both, the icon and the stored
    // REPEAT_MODE are updated.
    if (null != mAudioService) {
      mAudioService.setRepeatMode(mode);
    }
    if (null != mPlaylist) {
      mPlaylist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getAppPreferences();
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (null != message && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same lookup as getShuffleMode, with OFF as both the default and the last fallback.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getAppPreferences();
    String repeatMode = null;
    Playlist.RepeatMode playlistMode = null;
    if (null != prefs) {
      repeatMode = prefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name());
      playlistMode = Playlist.RepeatMode.valueOf(repeatMode);
    }
    if (null == playlistMode) {
      if (null != mPlaylist) {
        playlistMode = mPlaylist.repeatMode;
      } else {
        // Music service. If not running, won't exist.
        if (null != mAudioService) {
          playlistMode = mAudioService.getRepeatMode();
        } else {
          playlistMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return playlistMode;
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    // ALL_TRACKS and ONE_TRACK use the enabled color with different drawables. OFF and any other
    // value use the plain repeat drawable in the disabled color.
    ImageView repeatButton = findViewById(R.id.indicator_repeat);
    if (null != repeatButton) {
      switch (mode) {
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(mEnabledColor,
            PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(mEnabledColor,
            PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(mDisabledColor,
            PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(mDisabledColor,
            PorterDuff.Mode.SRC_IN);
          return;
      }

    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Remember the current position
    savePlaybackState();

    mRetainingConfig = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (mPlaylistExpandable) {
      AdManager.resumeAds();

      PlaylistStatus status
        = Audio549799_PlaylistManager.getStatus(this);
      if (PlaylistStatus.EXPANDED == status) {
        expandPlaylist();
      } else if (PlaylistStatus.SAVED == status) {
        long maxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (mPlaylistExpandable) {
      if (!Audio549799_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (mCacheSyncTask != null) {
      // The task checks isCancelled on each item and skips onPostExecute's refresh.
      mCacheSyncTask.cancel(true);
      mCacheSyncTask = null;
    }

    // A bind whose connection has not arrived, or has been lost, is unbound too.
    if (mServiceBound || mServiceBoundFlag) {
      unbindService(mAudioServiceConnection);
      mServiceBound = false;
      mServiceBoundFlag = false;
    }
    if (mCacheServiceBound) {
      unbindService(mCacheServiceConnection);
      mCacheServiceBound = false;
    }

    if (null != mAudioServiceReceiver) {
      mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
      mAudioServiceReceiver = null;
    }

    if (null != mSetRingtoneReceiver) {
      mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
      mSetRingtoneReceiver = null;
    }

    if (null != mPlaylistManagerReceiver) {
      mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
      mPlaylistManagerReceiver = null;
    }

    // Prevent memory leaks
    mTrackTitleView = null;
    mSeekBar = null;

    hideRefreshSpinner();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    mRetainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onDestroy() {
    if (null != mTrackInfoTask) {
      mTrackInfoTask.cancel(true);
      mTrackInfoTask = null;
    }
    mItemForTrackInfo = null;
    mAudioService = null;
    super.onDestroy();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (-1 != swatchColor) {
      mToolbarColor = swatchColor;
      LinearLayout toolbarLayout = findViewById(R.id.music_controls);
      if (null != toolbarLayout) {
        toolbarLayout.setBackgroundColor(mToolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio549799_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  /**
   * Created with the activity on the main thread, so posted runnables run there.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Called when a metadata lookup ends. The task and item are dropped at once. On the main thread
   * it then closes the progress dialog and fills the dialog fields: the title, plus the stream
   * title after two line separators, and a status block with online state, listeners, peak,
   * maximum and bitrate. Artist, album and year are cleared, the scroll is reset, and the info
   * dialog is shown.
   */
  void showTrackInfo(final AudioItem item,
    final IcyMetadata metadata) {
    mTrackInfoTask = null;
    mItemForTrackInfo = null;
    if (null != mainHandler) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String trackInfoShoutcast = "";
          if (null == metadata
            || metadata == IcyMetadata.empty()) {
            mTrackInfoTitle = item.title;
          } else {
            String n = System.getProperty("line.separator");
            if (metadata.getTitle().length()
              > 0) {
              mTrackInfoTitle = item.title
                + n + n + metadata.getTitle();
            } else {
              mTrackInfoTitle = item.title;
            }
            trackInfoShoutcast = (String.format("%s%s%s",
              getString((metadata.online != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline),
              n, getString(
                R.string.metadata_current_listeners,
                metadata.currentListeners,
                metadata.uniqueListeners)
            )
              + n + getString(
              R.string.metadata_peak_listeners,
              metadata.peakListeners)
              + n + getString(
              R.string.metadata_max_listeners,
              metadata.maxListeners)
              + n + getString(
              R.string.metadata_bitrate,
              metadata.bitrate));
          }
          mTrackInfoShoutcast = trackInfoShoutcast;

          mTrackInfoArtist = "";
          mTrackInfoAlbum = "";
          mTrackInfoYear = "";
          // mShowingTrackInfo is set before showDialog, so onPrepareDialog fills the view.
          mTrackInfoDescription = item.description;
          mTrackInfoScrollY = 0;
          mShowingTrackInfo = true;
          showDialog(DIALOG_GET_TRACK_INFO);
        }
      });
    }

  }

  /**
   * Cancels a running track info lookup and forgets its item.
   */
  void stopTrackInfo() {
    if (null != mTrackInfoTask) {
      mTrackInfoTask.cancel(true);
      mTrackInfoTask = null;
    }
    mItemForTrackInfo = null;
  }

  /**
   * The activity holds no wake lock, so there is none to release.
   */
  void releaseWakeLocks() {
  }

  /**
   * Brings the track info dialog up to date with the track info fields. Before it was first
   * prepared there is no dialog, and showDialog prepares it.
   */
  void prepareTrackInfoDialog() {
    if (null != mTrackInfoDialog) {
      onPrepareDialog(DIALOG_GET_TRACK_INFO, mTrackInfoDialog);
    }
  }


  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_GET_TRACK_INFO: {
        // Kept so that prepareTrackInfoDialog can refill the same dialog.
        mTrackInfoDialog = dialog;
        if (mShowingTrackInfo) {
          if (null != mTrackInfoView) {
            TextView tv;
            tv = mTrackInfoView.findViewById(R.id.title_text);
            if (null != tv) {

              if (null != mTrackInfoTitle
                && mTrackInfoTitle.length() > 0) {
                tv.setText(mTrackInfoTitle);
              } else {
                // An empty or null title shows the track_has_no_title string.
                tv.setText(getString(R.string.track_has_no_title));
              }
            }
            View heading = mTrackInfoView.findViewById(R.id.artist_heading);
            View line = mTrackInfoView.findViewById(R.id.artist_line);
            tv = mTrackInfoView.findViewById(R.id.artist_text);
            if (null != mTrackInfoArtist && mTrackInfoArtist.length() > 0) {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != tv) {
                tv.setText(mTrackInfoArtist);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != tv) {
                tv.setVisibility(View.GONE);
              }
            }

            heading = mTrackInfoView.findViewById(R.id.album_heading);
            line = mTrackInfoView.findViewById(R.id.album_line);
            tv = mTrackInfoView.findViewById(R.id.album_text);
            if (null != mTrackInfoAlbum && mTrackInfoAlbum.length() > 0) {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != tv) {
                tv.setText(mTrackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != tv) {
                tv.setVisibility(View.GONE);
              }
            }
            heading = mTrackInfoView.findViewById(R.id.year_heading);
            line = mTrackInfoView.findViewById(R.id.year_line);
            tv = mTrackInfoView.findViewById(R.id.year_text);
            if (null != mTrackInfoYear && mTrackInfoYear.length() > 0) {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != tv) {
                tv.setText(mTrackInfoYear);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != tv) {
                tv.setVisibility(View.GONE);
              }
            }
            heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
            line = mTrackInfoView.findViewById(R.id.shoutcast_line);
            tv = mTrackInfoView.findViewById(R.id.shoutcast_text);
            if (null != mTrackInfoShoutcast && mTrackInfoShoutcast.length() > 0) {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != tv) {
                tv.setText(mTrackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != tv) {
                tv.setVisibility(View.GONE);
              }
            }
            heading = mTrackInfoView.findViewById(R.id.description_heading);
            line = mTrackInfoView.findViewById(R.id.description_line);
            tv = mTrackInfoView.findViewById(R.id.description_text);

            if (null != mTrackInfoDescription && mTrackInfoDescription.length() > 0) {
              if (null != heading) {
                heading.setVisibility(View.VISIBLE);
              }
              if (null != line) {
                line.setVisibility(View.VISIBLE);
              }
              if (null != tv) {
                tv.setText(mTrackInfoDescription);
                tv.setVisibility(View.VISIBLE);
                final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                  // The scroll is posted so that it applies after the new text is laid out.
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0,
                        mTrackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (null != heading) {
                heading.setVisibility(View.GONE);
              }
              if (null != line) {
                line.setVisibility(View.GONE);
              }
              if (null != tv) {
                tv.setVisibility(View.GONE);
              }
            }
          }
        }
      }
      break;
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem trackItem = mItemForTrackInfo;
        if (null != trackItem) {
          if (trackItem.type.isLiveStream()) {
            // A live stream whose uri equals mLastBadHtml is shown at once with empty metadata and
            // no download.
            if (isNewBadHtml(trackItem.uri)) {
              // Download the stream metadata while the dialog is shown
              mItemForTrackInfo = trackItem;
              IcyMetadataTask task = new IcyMetadataTask(new MetadataListener(this, trackItem));
              mTrackInfoTask = task;
              task.execute(new String[]{trackItem.uri});
              return;
            }
            showTrackInfo(trackItem, IcyMetadata.empty());
            return;
          }
          mItemForTrackInfo = trackItem;
          MetadataLoader.Listener listener = new MetadataLoader.Listener() {
            @Override
            public void onMetadataLoaded(IcyMetadata metadata) {
              showTrackInfo(trackItem, metadata);
            }
          };
          if (trackItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
            mTrackInfoTask = assetTask;
            try {
              String assetName = trackItem.uri;
              // For example, folder music and uri a.mp3 open music/a.mp3. A null or empty folder
              // opens the uri as it is.
              String assetFolder = mPlaylist.folder;
              if (null != assetFolder
                && !"".equals(assetFolder)) {
                assetName = assetFolder + "/" + assetName;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
              return;
            } catch (IOException ex) {
              ex.printStackTrace();
              mTrackInfoTask = null;
              mItemForTrackInfo = null;
              if (null != mainHandler) {
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(trackItem, IcyMetadata.empty());
                  }
                });
              }
              return;
            }
          }
          RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
          mTrackInfoTask = remoteTask;
          remoteTask.execute(new String[]{trackItem.uri});
          return;
        }
        // With no item there is nothing to fetch, so the progress dialog is removed through the
        // handler.
        if (null != mainHandler) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        break;
      }
      default:
        break;
    }
  }


  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {

      case DIALOG_GET_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(mTrackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              mShowingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              mShowingTrackInfo = false;
            }
          })
          .create();

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog
          = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (null != mTrackInfoTask) {
                mTrackInfoTask.cancel(true);
                mTrackInfoTask = null;
                mItemForTrackInfo = null;
                // removeDialog discards the managed dialog instead of keeping it for reuse.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          }
        );
        return progressDialog;
      }

      default:
        break;

    }
    return super.onCreateDialog(id);
  }

  /**
   * True for any non-null uri that differs from mLastBadHtml, and false for null. For example,
   * with mLastBadHtml null, any non-null uri gives true.
   */
  private boolean isNewBadHtml(String data) {
    if (null != data) {
      if (!data.equals(mLastBadHtml)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set checkmark for shuffle mode

    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (null != item) {
      SubMenu submenu = item.getSubMenu();
      if (null != submenu) {
        item = submenu.findItem(getShuffleMode()
          == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (null != item) {
          item.setChecked(true);
        }
      }
    }
    // Set checkmark for repeat mode
    item = menu.findItem(R.id.repeat_mode);
    if (null != item) {
      SubMenu submenu = item.getSubMenu();
      if (null != submenu) {
        int checkId = 0;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            checkId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkId = R.id.repeat_mode_all;
            break;
          default:
            checkId = R.id.repeat_mode_off;
            break;
        }
        item = submenu.findItem(checkId);
        if (null != item) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
  }
}
