/*
 * A background service that loads, expands and saves a Playlist, one queued request at a time, and
 * reports each outcome by local broadcast. Load reads a playlist file, checks its age and stores
 * the result in the static sharedPlaylist. Expand builds a larger playlist from that shared one
 * plus four string-array resources, and can then save it. Save writes sharedPlaylist to a file.
 * Every step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so the static helpers can query progress without a service instance. Cancel is handled in
 * onStartCommand, which can interrupt whatever loader or builder the worker is using.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding, and saving of a Playlist
 */
public class Audioplayer_1580907295_37f8e388cc_PlaylistManager extends IntentService {

    // intent actions for this intent service
    private static final String ACTION_PREFIX =
            "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580907295_37f8e388cc.PlaylistManager.";
    /**
     * The action constants select the branch taken in onHandleIntent; ACTION_CANCEL is acted on
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // intent extras
    private static final String EXTRA_PREFIX =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.";
    /**
     * Read in the expand branch: saving only happens when this extra is true and the filename
     * extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Package-visible because receivers read the file name back out of load, save and error
     * broadcasts.
     */
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /**
     * A missing extra falls back to one day in onHandleIntent; a value of zero or less removes the
     * age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries the playlist id in loaded, expanded and error broadcasts so receivers can tell
     * playlists apart.
     */
    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Each resource id extra must name a string array; an absent extra reads as 0, which is passed
     * straight to Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name() so receivers of error and not-loaded broadcasts can learn the
     * cause.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    // status keys and names
    private static final String STATUS_KEY = "STATUS";
    
    // broadcast actions sent by this intent service
    private static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";
    /**
     * Loaded and expanded broadcasts are sent only after sharedPlaylist has been replaced, so a
     * receiver calling getSharedPlaylist sees the new playlist.
     */
    static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";
    
    // the status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * @return the prefix used for actions intended to be used with this intent service
     */
    public static String getActionPrefix() {
        // Lets callers build action strings matching the ones this service checks.
        return ACTION_PREFIX;
    }

    // used to send messages via local broadcast
    private LocalBroadcastManager broadcastManager;

    // used to cancel loading if necessary
    private volatile Playlist.PlaylistLoader loader;

    // used to cancel expanding if necessary
    private volatile Playlist.PlaylistBuilder expander;

    // a flag to indicate that loading or expanding has been cancelled
    private volatile boolean cancelled;

    // name of the shared preferences holding the status of the playlist manager
    private static final String PLAYLIST_MANAGER_SETTINGS_NAME =
            "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580907295_37f8e388cc.PlaylistManager";

    // shared instance of the playlist
    private static Playlist sharedPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1580907295_37f8e388cc_PlaylistManager() {
        super("Audioplayer_1580907295_37f8e388cc_PlaylistManager");
    }

    /**
     * @param context the calling context
     * @param playlistFileName the file name of the playlist
     * @return a PlaylistManager intent for loading a playlist
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // Puts a max age of 0, so a load started this way accepts the file however old it is.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580907295_37f8e388cc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist
     *
     * @param playlistFileName the file name of the playlist
     * @param maxAgeMillis the maximum age of the playlist before it's stale, no limit if not positive
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        // Returns null on every outcome except a fresh, readable file; the status then tells why,
        // and if the loader reports cancelled or failed the status stays as the caller set it.
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy, running on the main thread, can mark it
        // cancelled while load runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long elapsedMillis = currentTimeMillis - loader.timestamp;
                    // Example: with a one-day limit and a file stamped one hour ago, elapsed is
                    // 3,600,000 ms and the playlist is read; a timestamp later than now gives a
                    // negative elapsed and counts as stale.
                    if (maxAgeMillis <= 0L || (elapsedMillis >= 0L && elapsedMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @param playlist the playlist to save
     * @param playlistFileName the file name to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist or a null or empty name is rejected before any loader is made, and
        // broadcast as an error.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy checks for
            // SAVING so it leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * Broadcast messages
     */
    private void broadcastSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1580907295_37f8e388cc_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1580907295_37f8e388cc_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status extra is read from the field just set by the caller, so set the status before
     * calling; file name and id are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1580907295_37f8e388cc_PlaylistManager.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1580907295_37f8e388cc_PlaylistManager.EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field first, then persists the same value for readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // write the status to the shared preferences instance
        writeStatus(STATUS_KEY, status);
    }

    /**
     * @return the current status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Static and preference-based so any context can query it; an absent key yields UNKNOWN.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_SETTINGS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String playlistStatusName = sharedPreferences.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
            }
        }
        return playlistStatus;
    }
    
    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * A process-wide static slot; load and expand replace it, and expand reads its input from it.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, which survives the end of a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, since every broadcast helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled, so a save in progress can finish during
        // shutdown.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // supplies 0.
            long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty name never reaches loadPlaylist and is reported as an error.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading, so a cancel that arrives mid-load is
                // reported as CANCELLED_LOADING even if a playlist was read.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Publishes the playlist in sharedPlaylist before broadcasting, then sends its
                    // file name and id.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Audioplayer_1580907295_37f8e388cc_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for stale, missing, unreadable or failed files; the status extra
                    // tells them apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            Audioplayer_1580907295_37f8e388cc_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the shared playlist, so a load or setSharedPlaylist must come
            // first or this reports ERROR_EXPANDING.
            Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // Captured up front so error broadcasts below can still name the playlist.
                String playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a null filename extra passes the empty check, so the flag can be true
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpansion = !"".equals(playlistFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel received before building starts skips the builder entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in a field so a cancel from onStartCommand can interrupt
                        // addTracks while it runs.
                        expander = new Playlist.PlaylistBuilder(
                                playlist.id,
                                playlist.name);
                        if (expander != null) {
                            // The four arrays are read by resource id and passed to addTracks in
                            // this order, with id, name, description, artwork, options and genre
                            // copied from the shared playlist.
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.options = playlist.options;
                            expander.genre = playlist.genre;
                            expandedPlaylist =
                                    expander.addTracks(filenames, titles, descriptions, trackTypes)
                                            .build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled build is reported
                // as cancelled rather than as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Status becomes EXPANDED before the broadcast, and a following save moves it
                    // on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Audioplayer_1580907295_37f8e388cc_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a later ACTION_SAVE
                        // saves the expanded version.
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpansion) {
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                }
            }
        } else
        if (ACTION_SAVE.equals(action)) {
            // Marks saving before the call; savePlaylist then sets SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename);
        } else
        if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * IntentService calls this on the main thread as each request arrives, before it is queued, so
     * a cancel takes effect while earlier work is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // Sets the flag, cancels the current loader and builder, and stops the service; super
        // still queues the cancel intent, which onHandleIntent ignores.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
