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
 *  An {@link IntentService} subclass for loading, expanding and saving
 *  playlists on a background thread.
 */
public class Audioplayer_1580909660_e25816104b_PlaylistManager extends IntentService {
    /**
     * Holds reference to the current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Current status, also saved to the shared preferences
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the SharedPreferences file for storing
     * status.
     */
    private final static String PREFS_NAME = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager";

    /**
     * Loads and saves playlist files
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expands the current playlist
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set once a cancel action has been received
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate. Every broadcast this service sends goes through it, so only receivers
     * registered in this process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1580909660_e25816104b_PlaylistManager() {
        // IntentService handles queued intents one at a time, in arrival order, on a worker thread
        // named after this class.
        super(Audioplayer_1580909660_e25816104b_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for use in invoking the manager service for loading
     * a playlist.
     * @param context The context to use
     * @param playlistFile Name of playlist file
     * @return The loading intent
     */
    static Intent createLoadIntent(Context context,
                                   String playlistFile) {

        Intent intent = new Intent(context, Audioplayer_1580909660_e25816104b_PlaylistManager.class);
        intent.setAction(Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A zero max age turns off the staleness check in loadPlaylist. An intent without this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given filename.
     * @param filename The name of the playlist file
     * @param maxAgeMillisec Maximum allowed age of the playlist file before
     *                       setting the status to "stale" and aborting the load;
     *                       zero or less for no limit.
     * @return The created Playlist, or null if the file could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Kept in the volatile field so that onStartCommand and onDestroy, running on the main
        // thread, can cancel the load running on the worker thread.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null){
            try {
                // Taken before the load, so the file's age is measured from when the load started,
                // not from when it finished.
                long startTimeMillisec = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader was cancelled or failed without an exception, the status is left
                // unchanged (LOADING when called from onHandleIntent) and null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // If desired, check whether the playlist file is too old.
                    long fileAgeMillisec = startTimeMillisec - loader.timestamp;

                    // Example: a file modified 2 hours ago has an age of 7,200,000 ms, which is
                    // within a one-day limit of 86,400,000 ms. A negative age counts as stale
                    // whenever a limit is set.
                    if ((maxAgeMillisec <= 0) ||
                            ((fileAgeMillisec >= 0) && (fileAgeMillisec <= maxAgeMillisec))) {

                        // FRESH is set and the player is notified only after parse returns.
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Notify the player service that the playlist is loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist file is older than allowed. Set the status to stale
                        // but don't create the playlist object.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one or the code will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the latest PlaylistStatus value from the shared preferences.
     * @param context The context to use for getting the preferences
     * @return The current status from the management service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when no status has ever been saved.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same file and key that saveStatus writes, so any component in the app can read the
        // status without a reference to the service.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);

        }

        return status;
    }

    /**
     * Returns the prefix to be used preceding the actions.
     * @return the intent action prefix
     */
    public static String getActionPrefix() {
        // Ends with a dot. Actions are this prefix plus "action.X" or "broadcast.X".
        return "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.";
    }

    /**
     * Action for loading a playlist file.
     */
    private static final String ACTION_LOAD = "action.LOAD";

    /**
     * Name of parameter specifying the playlist filename.
     */
    public static final String EXTRA_FILENAME = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME";

    /**
     * Name of parameter specifying the maximum allowed age of the playlist
     * file in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Set the given playlist as the current playlist.
     * @param playlist The new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives any one service instance for as long as the process
        // lives.
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist using the given filename.
     * @param playlist The Playlist object to save.
     * @param filename File name of the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING. A null filename also
        // leaves the filename extra out of the error broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // Set before the broadcast so receivers that call readStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Saves the given status value to the shared preferences.
     * @param status The status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because onDestroy checks it and broadcasts copy it into
        // EXTRA_STATUS.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Stores a status value with the given name to the
     * preferences.
     * @param name Name of the value
     * @param value The value
     */
    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously. That is acceptable here because it runs on the
                // worker thread, and it means the value is on disk before the next step.
                editor.commit();
            }
        }
    }

    /**
     * Centralizes sending the error broadcast in a consistent manner.
     *
     * @param filename filename related to the broadcast, or null
     * @param playlistId id of the playlist specified by the action, or null
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + Audioplayer_1580909660_e25816104b_PlaylistManager.ACTION_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers must call setStatus before sending.
        bcast.putExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Centralizes how the playlist-saved broadcast is sent.
     *
     * @param filename The name of the file that was saved
     */
    private void sendSavedBroadcast(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + Audioplayer_1580909660_e25816104b_PlaylistManager.ACTION_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the our status is currently EXPANDING, false otherwise
     * @param context the context to read from
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status rather than the field, so it works without a running service
        // instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status is LOADING or EXPANDING, false otherwise.
     *
     * @param context the context to use
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status is EXPANDING or SAVING, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets up the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any running load or expansion, unless a save is in progress.
     */
    @Override
    public void onDestroy() {
        // A running save is never cancelled from here. The expander is cancelled regardless of
        // status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                // The loader is cancelled by writing its state directly; it has no cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + ACTION_LOAD).equals(action)) {
                // Stored first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is missing.
                // createLoadIntent always sends 0, which means no limit.
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (! "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // The cancel check comes first, so a cancel wins even if a playlist was
                    // returned.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        // The playlist loaded successfully.
                        Intent bcast = new Intent();
                        bcast.setAction(Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + Audioplayer_1580909660_e25816104b_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Audioplayer_1580909660_e25816104b_PlaylistManager.setCurrentPlaylist(playlist);
                        bcast.putExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_FILENAME, filename);
                        bcast.putExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        Intent bcast = new Intent();
                        bcast.setAction(Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + Audioplayer_1580909660_e25816104b_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcast.putExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_STATUS, status.name());
                        bcast.putExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if ((Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + Audioplayer_1580909660_e25816104b_PlaylistManager.ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist. If nothing has been loaded yet, the
                // status becomes ERROR_EXPANDING and the broadcast has no playlist id.
                Playlist playlist = Audioplayer_1580909660_e25816104b_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename does not turn the save off.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // Set by a cancel intent in onStartCommand on the main thread.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the current playlist's fields into the builder.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.genre = playlist.genre;
                                expander.options = playlist.options;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
                    // if a playlist was built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        Intent bcast = new Intent();
                        bcast.setAction(Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + Audioplayer_1580909660_e25816104b_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before receivers are told.
                        Audioplayer_1580909660_e25816104b_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        bcast.putExtra(Audioplayer_1580909660_e25816104b_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcast);
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + Audioplayer_1580909660_e25816104b_PlaylistManager.ACTION_SAVE).equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1580909660_e25816104b_PlaylistManager.getCurrentPlaylist(), filename);
            } else if ((Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + Audioplayer_1580909660_e25816104b_PlaylistManager.ACTION_CANCEL).equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent would only see the cancel
            // after the current work had finished.
            if ((Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix() + Audioplayer_1580909660_e25816104b_PlaylistManager.ACTION_CANCEL).equals(action)) {
                // Never cleared on this instance, so any later load or expand handled by it
                // reports a cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping also runs onDestroy, which repeats the cancellation.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action for expanding the current playlist.
     */
    public static final String ACTION_EXPAND = "action.EXPAND";

    /**
     * Action for saving the current playlist.
     */
    public static final String ACTION_SAVE = "action.SAVE";

    /**
     * Cancels the loading/expansion operation, if running.
     */
    public static final String ACTION_CANCEL = "action.CANCEL";

    /**
     * Broadcast action sent when an operation fails.
     */
    public static final String ACTION_ERROR = "broadcast.ERROR";

    /**
     * Broadcast action sent when the playlist has been loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action sent when the playlist is not loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action which indicates that the playlist has been saved.
     */
    public static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action which indicates that the playlist has been expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of parameter specifying the resource id of the files array.
     */
    public static final String EXTRA_FILES_RES_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Name of parameter specifying the resource ID of the titles array.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Name of parameter specifying the resource ID of the descriptions array.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of parameter specifying the resources id of the track types array.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Flag to indicate that the playlist should be re-saved after expanding
     * completes.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of parameter representing the new status for broadcasts.
     */
    public static final String EXTRA_STATUS = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.STATUS";

    /**
     * Name of parameter holding the playlist id in broadcasts that are sent by the service
     */
    public static final String EXTRA_PLAYLIST_ID = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.PLAYLIST_ID";
}
