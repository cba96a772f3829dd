/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the active Playlist in a static field shared by every instance and caller. Each request
 * records a PlaylistStatus both in memory and in private SharedPreferences, so the static status
 * queries can report progress from other components without a service reference. Loading reads a
 * file through a PlaylistLoader and may reject it by age. Expanding rebuilds the current playlist
 * with tracks from string-array resources and can then save it. Results go out through
 * LocalBroadcastManager, and a cancel request is handled in onStartCommand, which flags the live
 * loader and expander and stops the service.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist Playlists}.
 * <p/>
 * The following operations are handled:<br/>
 * <ul>
 * <li><strong>{@link #ACTION_LOAD}</strong>: loads a {@link Playlist} from a local file (see {@link #createLoadIntent})</li>
 * <li><strong>{@link #ACTION_EXPAND}</strong>: expands the current {@link Playlist} with tracks from resources</li>
 * <li><strong>{@link #ACTION_SAVE}</strong>: saves the currently loaded {@link Playlist} to a local file</li>
 * </ul>
 * <h3>Broadcasts</h3>
 * The following additional {@link Intent}s are broadcast by this class:<br/>
 * <ul>
 * <li><strong>{@link #ACTION_SAVED_PLAYLIST}</strong>: indicates completion of a {@link #ACTION_SAVE} operation</li>
 * <li><strong>{@link #ACTION_PLAYLIST_ERROR}</strong>: indicates that an error occurred or that the operation was cancelled during {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} or {@link #ACTION_SAVE}</li>
 * </ul>
 */
public class Audioplayer_1580905923_5563faf148_PlaylistManager extends IntentService {
  /**
   * All action and broadcast strings start with this prefix, which getActionPrefix returns; the
   * extra keys below use a different, shorter prefix.
   */
  private static final String ACTION_PREFIX = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_SAVED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_LOADED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_NOT_LOADED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_EXPANDED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS_NAME = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Private preferences file holding the last status under the STATUS key, so the static status
   * checks can read it without a service instance.
   */
  private static final String SHARED_PREFS_NAME = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager";
  private static final String SHARED_PREF_PLAYLIST_STATUS = "STATUS";
  /**
   * 60 * 60 * 1000 * 24 = 86,400,000 ms; it applies only when a load intent has no max-age extra,
   * and createLoadIntent always supplies 0.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 1000 * 24; // 1 day

  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Static, so the active playlist outlives each service instance; ACTION_EXPAND and ACTION_SAVE
   * work on whatever it holds when they run, not when they were sent.
   */
  private static Playlist currentPlaylist;
  /**
   * Replaced on each load and each save, so a cancel reaches whichever loader was created most
   * recently.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by a cancel request in onStartCommand; onHandleIntent checks it after loading and
   * before expanding.
   */
  private volatile boolean cancelled;

  public Audioplayer_1580905923_5563faf148_PlaylistManager() {
    super("Audioplayer_1580905923_5563faf148_PlaylistManager");
  }

  /**
   * An {@link Intent} to load a plain-text file containing <code>Playlist</code> data.
   *
   * @param context  The current {@link Context}.
   * @param filename The name of the file from which to load the <code>Playlist</code>.
   * @return An <code>Intent</code> instance.
   * @see #getActionPrefix
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580905923_5563faf148_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 skips the staleness check in loadPlaylist, which only runs when
    // maxAgeMillisecs > 0, so the file is accepted whatever its timestamp.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The prefix used for {@link Intent} actions and broadcasts by this service.
   *
   * @return The action prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets the currently active playlist.
   *
   * @param playlist The <code>Playlist</code> instance.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it works from any ContextWrapper
   * and gives UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (playlistPrefs != null && playlistPrefs.contains(SHARED_PREF_PLAYLIST_STATUS)) {
      String statusName = playlistPrefs.getString(SHARED_PREF_PLAYLIST_STATUS,
          PlaylistStatus.UNKNOWN.name());
      // Stored strings come from putStatus as enum names, which valueOf maps back to constants.
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * Every status change goes through here so the in-memory field and the persisted copy stay in
   * step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(SHARED_PREF_PLAYLIST_STATUS, status);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences playlistPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (playlistPrefs != null) {
      SharedPreferences.Editor editor = playlistPrefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes before returning, so a receiver of the broadcast that follows and calls
        // getStatus reads the new value.
        editor.commit();
      }
    }
  }

  /**
   * The current status name lets receivers tell an ERROR_* outcome from a CANCELLED_* one;
   * filename and playlist id are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS_NAME, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filePath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_SAVED_PLAYLIST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filePath);
    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent reaches onHandleIntent, which every broadcast path relies on; the
    // broadcasts stay within this app's process.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // do not cancel saving
    if (status != PlaylistStatus.SAVING) {
      // During a save the loader field holds the saving loader, so it is left alone and the write
      // can finish.
      if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // preemptively set status to LOADING
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // An empty or missing file name fails with ERROR_LOADING before any loader is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after the load returns, so a cancel that lands mid-load yields
          // CANCELLED_LOADING even if a playlist was read.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_LOADED_PLAYLIST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Only a successful, uncancelled load replaces the shared current playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcast);
              }
            } else {
              // A null result without cancellation is reported as not loaded; the status extra
              // says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
              // reported failure.
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_NOT_LOADED_PLAYLIST);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS_NAME, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // preemptively set status to EXPANDING
        setStatus(PlaylistStatus.EXPANDING);
        // The base is captured once, so the whole build uses the same playlist even if
        // currentPlaylist changes meanwhile.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String basePlaylistId = basePlaylist.id;
          // resource IDs
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          // filename to save after expanding
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // whether to save the expanded playlist after expanding it
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Saving afterwards needs the flag extra and a filename that is not the empty string; a
          // null filename with the flag set reaches savePlaylist, which reports ERROR_SAVING.
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
            return;
          } else if (basePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field before building, so onStartCommand and onDestroy can cancel it
              // mid-build.
              playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // copy the base playlist's metadata to the expander
                Playlist.PlaylistBuilder expander = playlistExpander;
                // Metadata is copied from the base; only the tracks come from the four resource
                // arrays, passed to addTracks in files, titles, descriptions, trackTypes order.
                expander.description = basePlaylist.description;
                expander.artwork = basePlaylist.artwork;
                expander.genre = basePlaylist.genre;
                expander.options = basePlaylist.options;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrived during addTracks or build wins over a playlist that was built
          // anyway.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the base playlist, before currentPlaylist is switched to the
              // expanded one.
              AudioService.onPlaylistExpanded(basePlaylist);
              if (expandedPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_EXPANDED_PLAYLIST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist becomes current before the broadcast, so receivers calling
                // getCurrentPlaylist see it; the optional save then moves the status on to SAVING
                // and SAVED or ERROR_SAVING.
                currentPlaylist = expandedPlaylist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcast);
              }
              // optionally save the expanded playlist
              if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, basePlaylistId);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist reports a null current playlist as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else {
        // A cancel intent still reaches this queue after onStartCommand has acted on it and does
        // nothing here.
        if (ACTION_CANCEL.equals(action)) {
          // cancellation is handled in onStartCommand
        }
      }
    }
  }

  /**
   * Returns a playlist only when the load succeeded and passed the age check; every other path
   * returns null with the reason recorded in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The clock is read before loading, so time spent reading the file does not count toward
        // the age.
        long now = System.currentTimeMillis(); // measured in UTC
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before now, age
          // is 90,000,000, over the limit, so the status becomes STALE and nothing is read; a
          // timestamp after now gives a negative age and is also STALE.
          long age = now - playlistLoader.timestamp;
          // if a maximum age has been specified, ensure that the lastModified date is after (now - maxAgeMillisecs)
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Null or empty inputs fail before any loader is created, echoing the filename when present.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The saving loader takes over the playlistLoader field, which onDestroy spares while the
      // status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          // SAVED is recorded before the broadcast, so receivers checking getStatus see the
          // finished state.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel acts while
    // an earlier request is still in onHandleIntent instead of waiting behind it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf leads to onDestroy, which again cancels a loader or expander still running.
        stopSelf();
      }
    }
    // The super call still enqueues the intent, cancel included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
