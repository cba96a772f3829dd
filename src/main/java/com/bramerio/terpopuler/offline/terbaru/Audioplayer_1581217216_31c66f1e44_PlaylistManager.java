/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. A load goes
 * through loadPlaylist. An expand builds a new playlist from four resource string arrays and can
 * chain into savePlaylist. A save writes the current playlist. Results land in the static
 * currentPlaylist, and every step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can query it statically. Cancel intents are caught in
 * onStartCommand on the main thread, which sets the volatile flags that the worker checks after
 * loading or expanding.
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

import com.bramerio.terpopuler.offline.terbaru.Playlist.PlaylistBuilder;
import com.bramerio.terpopuler.offline.terbaru.Playlist.PlaylistLoader;
import com.bramerio.terpopuler.offline.terbaru.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581217216_31c66f1e44_PlaylistManager extends IntentService
{
	/**
	 * Set after a successful load or expand and read by the expand and save actions; being static,
	 * it outlives a single service instance in the process.
	 */
	private static Playlist currentPlaylist;
	                                              
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for loading and also for saving, which is why onDestroy checks for SAVING
	 * before cancelling it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the load and expand paths check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast method depends on it being set.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	public Audioplayer_1581217216_31c66f1e44_PlaylistManager()
	{
		super("Audioplayer_1581217216_31c66f1e44_PlaylistManager");
	}

	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy()
	{
		// a save operation in progress is not cancelled
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;
		// if expanding playlist is in progress, cancel it
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * loader or expander that the worker is still running. The CANCEL intent is still passed to
	 * super, and onHandleIntent then ignores it.
	 */
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (_ACTION_CANCEL.equals(action))
			{ 
				cancelled = true;
				// if a load operation is being performed, cancel it
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				// if expanding playlist is in progress, cancel it
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() 
	{
		return _ACTION_PREFIX;
	}

	private static final String _ACTION_PREFIX = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.";

	private static final String _ACTION_EXPAND = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.action.EXPAND";
	private static final String _ACTION_SAVE   = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.action.SAVE";
	private static final String _ACTION_LOAD   = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.action.LOAD";
	private static final String _ACTION_CANCEL = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED     = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR               = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID           = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME               = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID            = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                 = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * Lets other classes choose the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(final Playlist current)
	{
		currentPlaylist = current;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Reads the stored status rather than the instance field, so callers need no running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * The preferences name must match storeStatus. A missing key yields UNKNOWN. Stored values
	 * come only from status.name(), so valueOf finds a matching constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) 
	{
		final String PREFS_NAME = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager";
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	
	/**
	 * commit writes synchronously on the calling worker thread, so a readStatus that follows sees
	 * the new value.
	 */
	private void storeStatus(final String key, final PlaylistStatus status) 
	{
		final String PREFS_NAME = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager";
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The field feeds the broadcasts and the stored copy feeds readStatus, so both are updated
	 * together.
	 */
	private void setStatus(final PlaylistStatus status) 
	{
		this.status = status;
		storeStatus("STATUS", status);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
	 * extra falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(_ACTION_LOAD, null, context, Audioplayer_1581217216_31c66f1e44_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // zero means ignore file's age
		return intent;
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes precedence over any result; the expander is checked as
					// well because CANCEL cancels both.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting, so receivers that call
							// getCurrentPlaylist see it.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else
					{
						// The status comes from loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING; a loader that fails without an exception leaves it at
						// LOADING.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}						
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = currentPlaylist;
				if (p != null)
				{
					final String playlistId = p.id;
					// The caller must supply all four array resource ids; each defaults to 0 when
					// absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so the flag is read; savePlaylist then
					// rejects the null name with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null)
						{
						final Resources res = getResources();
						if (res != null)
							{
							// The builder takes id and name, then copies description, artwork,
							// genre and options, so the expanded playlist keeps the current
							// metadata and gets its tracks from the four arrays.
							expander = new PlaylistBuilder(p.id, p.name);
							if (expander != null)
							{
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String trackTypes[] = res.getStringArray(trackTypesResId);
								expander.description = p.description;
								expander.artwork = p.artwork;
								expander.genre = p.genre;
								expander.options = p.options;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander field still holds the builder, so a CANCEL that arrived during
					// addTracks or build is reported rather than the result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (expanded != null)
						{
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expanded;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get that first
						// and then SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand; the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (_ACTION_SAVE.equals(action))
			{
				// Uses currentPlaylist as it is when this intent is handled, not when the intent
				// was sent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (_ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null whenever no playlist was read; the reason is left in status. Example: with a
	 * max age of 86,400,000 ms and a file timestamp 90,000,000 ms before now, age exceeds the
	 * limit, so STALE is set and null is returned. A timestamp in the future gives a negative age
	 * and is also treated as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) 
	{
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null)
			try
			{
				// The instant is taken before load, so the age is measured from when loading
				// began.
				final long thisInstant = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long age = thisInstant - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{ // playlist too stale, stop loading
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					// Only a playlist that was read and not stale is handed to AudioService and
					// marked FRESH.
					p = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// make the loaded playlist known to the AudioService
					AudioService.onPlaylistLoaded(p);
				}
			}
			catch(final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return p;
	}
	
	
	/**
	 * Called both from the SAVE action and after expanding. SAVING is set again here because the
	 * expand path arrives with status EXPANDED, and onDestroy spares the loader only while status
	 * is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier load loader with one that wraps the playlist to be written.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}
	
	private void broadcastPlaylistSaved(final String savedFileName)
	{
		final Intent intent = new Intent();
		intent.setAction(Audioplayer_1581217216_31c66f1e44_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status field, so callers call setStatus first; filename and id are added
	 * only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(Audioplayer_1581217216_31c66f1e44_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
}
