/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers start it with intents built around the
 * action constants. onStartCommand handles cancel requests on the main thread, and onHandleIntent
 * dispatches the other requests. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so the static readStatus helpers can query progress from any
 * context. The static currentPlaylist is shared across the package: expand reads it, save writes
 * it to disk, and a successful load or expand replaces it just before broadcasting.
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
 * IntentService that handles requests to load, expand and save playlists.
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Loads the playlist file named in the intent extras.
	 */
	private static final String ACTION_LOAD = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.action.LOAD";
	
	/**
	 * Saves the current playlist to the file specified in the action data.
	 */
	private static final String ACTION_SAVE = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.action.SAVE";
	
	/**
	 * Expands the current playlist.
	 * Expects the following supplied with the intent:
	 * filename, files res id, titles res id, descriptions res id, types res id
	 */
	private static final String ACTION_EXPAND = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.action.EXPAND";
	
	/**
	 * Cancels a pending playlist loading/expanding/saving
	 * operation, and stops the service.
	 */
	private static final String ACTION_CANCEL = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix does
	 * not match them.
	 */
	private static final String EXTRA_FILENAME =
			"com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			"com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.STATUS";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them, and each carries CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR =
			"com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.broadcast.ERROR";

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile. loader holds whichever loader ran last, whether it was loading or saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a cancel request and never cleared, so it stays true until this service instance
	 * is destroyed.
	 */
	private volatile boolean cancelled = false;

	private static final String PREFS_NAME = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	// Local broadcast bus
	private LocalBroadcastManager broadcastManager;

	// Current playlist
	private static Playlist currentPlaylist;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1580908383_0cd824a9d6_PlaylistManager");
	}
	
	
	// Accessors
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * The action and broadcast constants all begin with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580908383_0cd824a9d6.PlaylistManager.";
	}

	/**
	 * Creates an intent to load a playlist file.
	 * @param context
	 * @param filename
	 * @return intent with extras.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context,
				AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of zero turns off the staleness check in loadPlaylist, so this intent reads
		// the file however old it is. The 24-hour default applies only when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	// Shared preferences
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// With no stored key the result is UNKNOWN. A stored value is written by setStatus via
		// name(), so valueOf receives an enum constant name.
		if (prefs != null && prefs.contains(STATUS_KEY)) {

			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Each of these helpers re-reads the persisted status, so it reflects the last committed
	 * setStatus even when called from another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = AudioplayerPlaylistManager.readStatus(context);
		
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = AudioplayerPlaylistManager.readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = AudioplayerPlaylistManager.readStatus(context);
		
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper uses this manager, so they all depend on onCreate having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel an unfinished loader unless a save is in progress,
		// and an unfinished expander in any case

		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {

					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {

				expander.cancel();
			}
		}

		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {

		// Note the intent service runs on a separate thread, not UI thread

		if (intent != null) {

			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {

					/*
					 * Load from file.
					 */
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loadPlaylist returns because a cancel can arrive on the main
					// thread while the load runs. Any of the three flags discards the result and
					// reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and also a
						// loader that reports failure without throwing, where the status stays
						// LOADING. The not-loaded broadcast carries that status so receivers can
						// tell these cases apart.
						if (playlist != null) {

							// Notify broadcast listeners
							broadcastPlaylistLoaded(playlist, filename);

						} else {

							broadcastPlaylistNotLoaded(filename);
						}
					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				/*
				 * Expand the current playlist.
				 * Request includes resource ids of arrays of track details.
				 */

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist originalPlaylist = AudioplayerPlaylistManager.getCurrentPlaylist();

				if (originalPlaylist != null) {

					final String originalPlaylistId = originalPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes the empty-string test, so saving then depends only on
					// the boolean extra, and savePlaylist answers the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel received before this point stops the expansion before any resources
					// are read.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;

					} else {

						Resources res = getResources();

						if (res != null) {

							// The builder copies the original's id, name, description, artwork,
							// genre and options, so the expanded playlist keeps its identity and
							// differs only in its tracks.
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
									originalPlaylist.name);
							if (expander != null) {

								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = originalPlaylist.description;
								expander.artwork = originalPlaylist.artwork;
								expander.genre = originalPlaylist.genre;
								expander.options = originalPlaylist.options;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked after build because cancel() may be called from onStartCommand or
					// onDestroy on another thread while addTracks runs.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);

						return;
					}

					if (expandedPlaylist != null) {

						// AudioService receives the original playlist before
						// broadcastPlaylistExpanded replaces currentPlaylist with the expanded
						// one.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(originalPlaylist);

						// Notify broadcast listeners
						broadcastPlaylistExpanded(expandedPlaylist);

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);

						return;
					}

					// Saving comes after the expanded broadcast, so listeners see EXPANDED first
					// and then SAVED or an error.
					if (saveAfterExpanding) {

						savePlaylist(expandedPlaylist, filename);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds when this request reaches the worker
				// thread.
				savePlaylist(AudioplayerPlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from a file, if it is more recent
	 * than the supplied max age.
	 * @param filename
	 * @param maxAgeMillis
	 * @return Playlist or null if not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (!(loader.isCancelled() || loader.isFailed())) {

					final long age = currentTime - loader.timestamp;
					// A zero or negative max age turns the check off. Example: with the one-day
					// limit of 86,400,000 ms and a file stamped 25 hours earlier, age is
					// 90,000,000 ms, so the status becomes STALE and null is returned. A timestamp
					// in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						// AudioService is notified here, before the caller broadcasts the load.
						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// Notify listeners
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {

				// FileNotFoundException is caught first because it is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Saves a playlist to file for persistence.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null playlist, a null or empty name, or an IOException all fall through to
		// ERROR_SAVING. Only a completed save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Save to storage
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {

				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);

					return;

				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {

			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a running worker-thread operation instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {

					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {

					expander.cancel();
				}

				// stopSelf asks the system to stop the service, which leads to onDestroy and its
				// own cancellation pass.
				this.stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, which is why onHandleIntent can receive
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The field serves onDestroy and the broadcast extras, and the persisted copy serves the
	 * static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		saveStatus(STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist,
			String filename) {
		
		// Notify Broadcast listeners
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Replacing currentPlaylist here makes the loaded playlist the one later expand and save
		// requests use. playlist must be non-null because its id is read.
		AudioplayerPlaylistManager.currentPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		
		// Notify Broadcast listeners
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read this status to learn why nothing was loaded.
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, this.status.name());
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		// Notify Broadcast listeners
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		AudioplayerPlaylistManager.currentPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename,
			String playlistId) {
		
		// Notify Broadcast listeners
		Intent intent = new Intent();
		intent.setAction(AudioplayerPlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error carries the current status name, so receivers can tell cancellation from
		// failure. Filename and playlist id are added only when known.
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, this.status.name());

		if (filename != null) {

			intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {

			intent.putExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}
}
