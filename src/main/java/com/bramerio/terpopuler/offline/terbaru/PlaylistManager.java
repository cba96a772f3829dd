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
 * An IntentService subclass for loading, saving and expanding a Playlist on its
 * worker thread. The outcome of each action is recorded as a PlaylistStatus in the
 * SharedPreferences and reported to receivers in the same process through local
 * broadcasts.
 */

public class PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the Playlist outlives this service instance, which ends once its queue of intents
     * is empty; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so once set it affects every later LOAD and
     * EXPAND handled by this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Actions and broadcast names share this prefix; the extra keys below do not use it.
     */
    private static final String ACTION_PREFIX =
            "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581216227_6f2d8df3bb.PlaylistManager.";
    /**
     * getStatus and saveStatus must use this same file name for the static queries to see what
     * setStatus wrote.
     */
    private static final String PREFS_NAME =
            "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581216227_6f2d8df3bb.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Creates a Playlist IntentService Instance. Normally invoked by the Android OS,
     * but can also be invoked in test harnesses.
     */
    public PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1581216227_6f2d8df3bb" + "_" + PlaylistManager.class.getSimpleName());
    }

    /**
     *
     * @param context instance of context to associate intent with
     * @param filename relative filename of the on-disk serialized playlist
     * @return Intent with a pre-given action and with an EXTRA_MAX_AGE_MILLISECS extra
     *              value set to zero.
     */
    static Intent createLoadIntent(final Context context, String filename)
    {
        final Intent loadIntent = new Intent(
                ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, whereas a LOAD intent without this extra
        // gets a one-day limit in onHandleIntent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Does the actual serialized Playlist loading by delegating to a
     * PlaylistLoader instance and sets the resulting Playlist status.
     * This method must be called from the worker thread ran by this class not from main
     * thread.
     *
     * @param filename  relative filename of the on-disk serialized Playlist file
     * @param maxAgeMilliSecs maximum age in milliseconds that the file behind the Playlist
     *                        may have, otherwise the Playlist is considered stale; zero or
     *                        less disables the check
     * @return a new Playlist instance loaded from the file by the PlaylistLoader instance,
     *         or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist loadedPlaylist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled from the main
        // thread.
        if ( (loader = new Playlist.PlaylistLoader())
                != null)
        {
            try
            {
                // now is taken before open, so the time spent opening does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed open sets no status here; the caller's LOADING stays and
                // null is returned.
                if ( !loader.isCancelled() && !loader.isFailed())
                {
                    // Example: timestamp 1,000 ms and now 90,000,000 ms give an age of 89,999,000
                    // ms, which is over the 86,400,000 ms default, so the Playlist is stale. A
                    // timestamp later than now gives a negative age, which also counts as stale.
                    long fileAgeMilliSecs = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0L &&
                            (fileAgeMilliSecs < 0L || fileAgeMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);  // consider Playlist stale
                        return loadedPlaylist;
                    }
                    // FRESH is set only after readPlaylist returns; an IOException from it ends in
                    // ERROR_LOADING instead.
                    loadedPlaylist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the Playlist before onHandleIntent stores it in
                    // loadedPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
            catch (FileNotFoundException eFnf)
            {
                // FileNotFoundException is an IOException, so this catch has to come first for
                // NOT_FOUND to be kept apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException eIo)
            {
                eIo.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns the most recent Playlist status as recorded in the
     * SharedPreferences.
     *
     * @param context instance of context to get SharedPreferences object from
     * @return the most recent PlaylistStatus as recorded in the SharedPreferences object
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        // With no recorded status, UNKNOWN is returned. A stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Retrieves the ACTION_PREFIX String constant.
     *
     * @return  ACTION_PREFIX string
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Sets the in-memory Playlist.
     *
     * @param playlist instance to set
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Saves a Playlist to an on-disk file. On success the SAVED status is set and a
     * saved broadcast is sent; otherwise the ERROR_SAVING status is set and an error
     * broadcast is sent.
     * This method should normally only be invoked on the worker thread.
     *
     * @param playlist instance to serialize to the on-disk file given by "filename"
     * @param filename relative filename to save the Playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        IOException saveError = null;
        // A null playlist or a null or empty filename fails before SAVING is set. The error
        // broadcast carries the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field. onDestroy leaves it alone while the status is SAVING, but a
        // CANCEL still sets its state to CANCELLED.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            loader.save(this, filename);
            // SAVED and its broadcast follow only a normal return from save; any IOException falls
            // through to the error branch below.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            saveError = e;
            e.printStackTrace();
        }
        if (saveError != null)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Most recent result status of Playlist ops, e.g. saving, loading etc.
     *
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field supplies EXTRA_STATUS for the broadcasts, and the preference supplies the
        // static status queries.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /** Broadcast a saved event to all receivers in the same process.
     *
     * @param filename relative filename that the completely saved Playlist is saved to
     */
    private void broadcastSaved(final String filename)
    {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Save the status of most recent Playlist ops, e.g. saving, loading etc.
     * to the SharedPreferences of this service.
     * @param keyName key name to save the status string against in the SharedPreferences
     * @param status value of the status to commit that may be queried at a later date
    */
    private void saveStatus(String keyName, final PlaylistStatus status)
    {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(keyName, status.name());
                // commit writes synchronously, so the status is stored before the operation goes
                // on to its next step.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast error details about a load, save or expand attempt to all receivers
     * in the same process.
     *
     * @param filename e.g. name of a Playlist file, relative path; may be null
     * @param playlistId id of the Playlist concerned; may be null
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so every caller sets the failure status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Test whether a playlist is being expanded from the resource arrays of file details.
     *
     * @param context Context
     * @return true if expanding, otherwise false
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // Reads the persisted status, which stays EXPANDING until this service records another
        // one.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Test whether a playlist is being loaded from a file or expanded from the
     * resource arrays of file details.
     *
     * @param context Context
     * @return true if loading or expanding playlist, otherwise false
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Test whether a playlist is being saved or expanded.
     *
     * @param context Context
     * @return true if saving or expanding, otherwise false
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Obtains the LocalBroadcastManager used to report the results of the Playlist operations.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // get a LocalBroadcastManager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the running loader and builder as necessary before the PlaylistManager is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so destruction does not mark a save
        // as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            // cancel an in-progress loader task
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder !=null && (builder.isRunning() || builder.isPending()))
        {
            // cancel an in-progress PlaylistBuilder
            builder.cancel();
        }
        // The cancelling runs before super.onDestroy, which stops the worker thread's looper.
        super.onDestroy();
    }

    /**
     * Called on the worker thread, this method handles an Intent for one of the Playlist
     * operations (LOAD, EXPAND or SAVE) and reports the outcome through the local
     * broadcast manager.
     *
     * @param intent the intent to process
    */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // requested to load a playlist file
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Does the potentially long-running load.
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked before the null result, so a cancelled load reports CANCELLED_LOADING
                // rather than NOT_LOADED. Any builder here comes from an earlier EXPAND on this
                // instance.
                if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result leaves STALE, NOT_FOUND, ERROR_LOADING or, after a failed open,
                // LOADING in status, and the broadcast passes that on.
                if (playlist == null)
                {
                    // Send a broadcast detailing just the filename associated
                    // with the now failed load operation and the param status.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // all receivers of the loaded broadcast see the same Playlist instance
                loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the same Playlist is used for the whole expansion
                // even if loadedPlaylist is replaced meanwhile.
                final Playlist existingPlaylist = loadedPlaylist;
                if (existingPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = existingPlaylist.id;
                // 0 is never a valid resource id, so a missing extra makes getStringArray below
                // throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, and the flag defaults to false.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                }
                else
                {
                    // Does the potentially long-running expansion of the arrays into a new Playlist.
                    Resources res = this.getResources();
                    if (res != null)
                    {
                        // Kept in the field so a CANCEL on the main thread can reach it. It takes
                        // the id and name of the existing Playlist.
                        if ((this.builder = new Playlist.PlaylistBuilder(existingPlaylist.id,
                                existingPlaylist.name)) != null)
                        {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder playlistBuilder = this.builder;
                            // Copies the existing Playlist's description, artwork, genre and options
                            // before the tracks are added.
                            playlistBuilder.description = existingPlaylist.description;
                            playlistBuilder.artwork = existingPlaylist.artwork;
                            playlistBuilder.genre = existingPlaylist.genre;
                            playlistBuilder.options = existingPlaylist.options;
                            playlist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked before the null test, so a cancelled build reports CANCELLED_EXPANDING
                // rather than ERROR_EXPANDING.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the Playlist as it was before expansion, not the newly
                    // built one.
                    AudioService.onPlaylistExpanded(existingPlaylist);
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // all receivers of the expanded broadcast see the same Playlist instance
                    loadedPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(expandedIntent);
                    // Saving runs after the expanded broadcast, so receivers may see EXPANDED
                    // before SAVING or SAVED is recorded.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist turns this into ERROR_SAVING when no Playlist is loaded or the
                // filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for each incoming Intent. A CANCEL action is handled
     * here instead of in onHandleIntent, because queued intents would only reach
     * onHandleIntent after the running operation has finished.
     *
     * @param intent the intent to process
     * @param flags additional data about this request
     * @param startId a unique integer id representing this specific request to start
     * @return the value returned by the superclass
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may still be busy, which is why loader,
            // builder and cancelled are volatile.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // cancel the in-progress loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null)
                {
                    // cancel an in-progress PlaylistBuilder
                    builder.cancel();
                }
                // stopSelf without a start id stops the service even while other intents are still
                // queued. onDestroy then runs its own cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue, and onHandleIntent ignores it.
        return super.onStartCommand(intent,flags,startId);
    }
}
