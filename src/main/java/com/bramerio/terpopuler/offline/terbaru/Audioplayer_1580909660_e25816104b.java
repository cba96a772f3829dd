/*
 * Runs an audio playlist screen. It builds or requests a playlist, binds to a playback service and
 * a cache service, and keeps the controls, seek bar and list rows in step with their broadcasts.
 * onStart binds both services and registers the local receivers. onStop saves an expandable
 * playlist, cancels the cache sync task, unbinds and unregisters, so the receivers act only
 * between those two calls. The playlist field is shared state: it is replaced when the playlist
 * manager reports a loaded or expanded list or when the service already holds a matching list, and
 * it is handed to the service before play requests. Shuffle and repeat modes live in shared
 * preferences and are pushed to both this screen's playlist and the service's. Row context menus
 * set ringtones after settings and storage permission checks, share, manage cached downloads, and
 * load track info through background loaders shown in two dialogs.
 */
package com.bramerio.terpopuler.offline.terbaru;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity is its own click listener for the transport buttons and mode indicators. It also
 * receives the playlist adapter's row taps and row context-menu requests, so one object routes
 * every user action on this screen.
 */
public class Audioplayer_1580909660_e25816104b extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistAdapterClickListener, PlaylistAdapter.PlaylistAdapterContextListener
{
    /**
     * Receives AudioCacheService's changes to an item, so each row's cache mark follows the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast's extras are not read. Every registered cache action (status change,
            // downloaded, deleted) triggers a full rebind of the visible rows, and each row reads
            // its cache state again when it binds. recyclerView is set in onCreate, before onStart
            // registers this receiver.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps the playback service's broadcasts onto the controls: state changes drive the play/pause
     * buttons, seek bar and blink, position updates move the thumb, and text or error updates
     * replace the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            // The early return below runs before any action is examined, so while the service is
            // bound to another playlist, or not bound at all, every broadcast from it is dropped,
            // error messages included.
            action = intent.getAction();

            // Ignore messages about tracks that we are not playing.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.bramerio.terpopuler.offline.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString;

                stateString = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.STATE");
                intent.getIntExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);

                // stateString must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws NullPointerException for a missing extra and IllegalArgumentException for
                // any other text, so the service and this switch must agree on the names.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // A track that is still preparing already shows the pause button, so the user
                    // can cancel before sound starts. Progress and time are zeroed because the new
                    // track has no position yet.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Playing:
                    {
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        break;
                    }
                    // Paused is the only state that starts the blink. Preparing, Playing and
                    // Stopped each call resetTimeBlink, which stops it and leaves the time
                    // visible.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // Always reset the seek bar
                        if (seekBar == null) {
                            // onStop nulls seekBar, and the stopped state can arrive before
                            // updateSeekBar has run again, so the view is looked up here before
                            // the thumb is reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // The title is blanked on stop only when it shows something other than the
                        // no-track string, so an explicit "no track" message stays on screen
                        // instead of turning into an empty line.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Rows show which item is playing or paused, so each state change rebinds the list
                // even when the controls above needed no change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bramerio.terpopuler.offline.terbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same scale as the max that updateSeekBar set from
                    // getDuration. If seekBar is still null the whole update is skipped, and the
                    // next updateSeekBar reads the position from the service.
                    int position = intent.getIntExtra("com.bramerio.terpopuler.offline.terbaru.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bramerio.terpopuler.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.NOW_PLAYING_TEXT");

                // A null or empty text becomes the no-track string. A real title that arrives
                // while the service is stopped is blanked, unless the view currently shows the
                // no-track string, in which case the new title is shown as sent.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.bramerio.terpopuler.offline.terbaru.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title in place. Any other message overwrites
                // the title and statusText, and updateSeekBar later keeps it, because it refreshes
                // the title only when statusText is null or the no-track text.
                String message = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action;

            action = intent.getAction();

            if (!"com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager service. Load and expand results replace the
     * playlist field with the manager's static current playlist. A missing saved copy triggers an
     * expand, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action;

            action = intent.getAction();

            if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist   currentPlaylist;
                boolean    serviceHasPlaylist;
                Playlist.RepeatMode  repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // serviceHasPlaylist is computed before the playlist field is replaced, so it
                // compares the service against the previous list. It is true when the service has
                // no playlist or holds that previous list, and only then is the new instance
                // installed below.
                serviceHasPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Both modes are read before the field changes. A stored preference wins. Without
                // one, the old list's modes are used, so the freshly loaded list takes the user's
                // settings rather than whatever it was saved with.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager publishes its result through a static current playlist. A null
                // result means nothing to adopt, and the rest of the branch is skipped.
                currentPlaylist = Audioplayer_1580909660_e25816104b_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync currently playing selected item with the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    // The adopted list is written straight back through the manager, so the saved
                    // file carries the modes and current index applied above.
                    savePlaylist();

                    // When the service held a different playlist, it keeps it. syncServicePlaylist
                    // also returns without handing this list over in that case, so playback of
                    // another list is not replaced.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // refreshAdapter and updateSeekBar can reset the time view, so a pause on this
                    // list restarts the blink after the new list is in place.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved copy, the list is rebuilt from the resource arrays. The
                // expand request also starts the refresh spinner, which the EXPANDED or ERROR
                // branch stops.
                expandPlaylist();
            }
            else if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist   currentPlaylist;
                boolean    serviceHasPlaylist;
                Playlist.RepeatMode  repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Same adoption steps as the loaded branch, with two differences: nothing is saved
                // here, because expandPlaylist already asked the manager to save after expanding,
                // and the spinner is stopped even when the manager had no playlist to give.
                serviceHasPlaylist = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                currentPlaylist = Audioplayer_1580909660_e25816104b_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync currently playing selected item with the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status;
                String statusString;

                // The status extra names a PlaylistStatus constant. valueOf throws on unknown
                // text, and a missing extra skips the switch. Only ERROR_EXPANDING clears the
                // spinner, so a failed load leaves the screen as it was.
                statusString = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();

                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on disk and with what the
     * playback service is doing, off the main thread. The activity field must be assigned before
     * execute, as cacheConnection does. The Boolean result says whether any record changed, so the
     * list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audioplayer_1580909660_e25816104b activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean  changed;

            // changed is set by every branch that calls setItemFlag or setItemState. Reads alone
            // never set it.
            changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                int  count;
                int  index;
                boolean  allowCache;
                boolean  autoDownload;

                // allowCache decides whether a stored file may keep an entry pinned. autoDownload
                // decides whether QUEUED entries are started.
                allowCache = CachePolicy.isCachingEnabled();
                // Both policies are read once per run. An entry stays pinned only while allowCache
                // holds, even if its file still exists.
                autoDownload = CachePolicy.isPrecachingEnabled();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist;
                    AudioItem currentItem;

                    isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // isSamePlaylist is false as well. Rows with a playing or streaming state are
                    // therefore set to STOPPED, and the play-state block near the end of the loop
                    // is skipped.
                    currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();

                    // isCancelled is checked once per entry, so cancel(true) from onStop ends the
                    // loop at the next item instead of walking the whole list.
                    for (index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem item;

                        item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);

                            // Check cache status.
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem;
                                CacheItem.CacheState cacheState;

                                cacheItem = activity.cacheService.getItem(url);

                                // A pinned entry stays pinned only while allowCache is on and its
                                // file still exists. Otherwise the pin is cleared.
                                if (cacheItem.pinned)
                                {
                                    // Example: a pinned entry whose file was removed from storage,
                                    // or any pinned entry once caching is turned off, loses its
                                    // pin here and the row is redrawn without the offline mark.
                                    if (!(allowCache && activity.isCachedFilePresent(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setItemFlag(url, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry with its file present (and allowCache on)
                                    // becomes pinned. Without that, it is reset to NONE so the row
                                    // no longer claims a local copy.
                                    boolean hasFile = allowCache && activity.isCachedFilePresent(cacheItem.filePath);

                                    if (hasFile)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                cacheState = cacheItem.state;

                                // Queued entries are started only when pre-caching is on, and only
                                // for remote items that are not live streams. A live source has no
                                // end, so it cannot be stored as a file.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Download anything queued.
                                    if (item.isRemote() && (!item.source.isLive()))
                                    {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A row can be left marked PLAYING or STREAMING after playback
                                    // moved elsewhere. Any such row that is not the service's
                                    // current item on this list drops to STOPPED.
                                    if (!(isSamePlaylist && isSameItem))
                                    {
                                        // Not supposed to be playing or streaming, because
                                        // current playlist is not this one, or it's a different item.
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // Example: the service is streaming the item at index 3 of this list.
                            // Row 3 is set to STREAMING here, after the block above has set any
                            // other row marked PLAYING or STREAMING to STOPPED. If the service is
                            // paused, row 3 becomes PAUSED instead.
                            if (isSamePlaylist && isSameItem)
                            {
                                // Make sure item cache state reflects current status.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service, only the pin and download checks run. Play
                    // states are left as they are, since there is no player to compare them with.
                    count = activity.playlist.size();

                    for (index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem item;

                        item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String url;

                            url = item.uri;

                            // Check cache status.
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem;
                                cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    if (!(allowCache && activity.isCachedFilePresent(cacheItem.filePath)))
                                    {
                                        activity.cacheService.setItemFlag(url, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = allowCache && activity.isCachedFilePresent(cacheItem.filePath);

                                    if (hasFile)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                            // Else source is no longer in the cache. Skip it.
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Runs on the main thread after doInBackground. A cancelled task, or a run that
            // changed nothing, leaves the list untouched. recyclerView is checked because the
            // result may arrive late.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // =================================================================
    // CONSTANTS
    // =================================================================

    private static boolean enabled = true;

    /**
     * A special link test helper class for <code>isParentReachable</code> method.
     */
    private static AndromoActivity.ParentReachability linkHelper = new AndromoActivity.ParentReachability();

    /**
     * Set only when the toolbar swatch reports a real color. The value -1 means none, and then the
     * controls bar keeps its layout background.
     */
    private int toolbarColor;

    /**
     * The value -1 means not resolved yet. onCreate fills it from ResourceText, and it supplies
     * the app name in the share text fallbacks.
     */
    private int appNameId = -1;

    /**
     * The last text passed to setTrackTitle, kept even while the title view is missing. Receivers
     * compare it with the no-track string, and it is saved and restored with instance state.
     */
    private String statusText;

    /**
     * Filled when the playback service connects, and set to null in onDestroy. Most callers check
     * it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Takes the result of bindService in onStart, so it can be true while cacheService is still
     * null and the connection has not arrived.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Together with pendingItemIndex, holds a ringtone request across the system settings screen
     * and the runtime permission dialog. The value -1 in either field means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from the player preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Audioplayer_1580909660_e25816104b.CacheSyncTask cacheTask;

    /**
     * One Toast is reused, so quick repeated mode toggles replace the shown text instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;

    // Some colors
    private int accentColor = 0xDFFFFFFF;
    private int iconColor   = 0xDFFFFFFF;

    /**
     * The inflated content of the track info dialog (id 2). onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The row whose info is being loaded. When it is non-null, preparing dialog 3 starts a loader
     * for it, and it is saved as a Parcelable so a recreated screen can resume the load.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info loader, kept so the progress dialog's cancel and onDestroy can stop it.
     * showTrackInfo clears it when a result arrives.
     */
    InfoLoadTask trackInfoTask;
    /**
     * The URI of the last live stream whose info load returned the empty result. isNewHtml
     * compares against it, so that stream is shown without starting another remote load.
     */
    volatile String lastBadHtml;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not bind a second time while the first
     * connection is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceStarted = false;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean showShareMenu = true;

    /**
     * Whether the track arrays describe a list that must be expanded by the manager. It decides
     * the Refresh menu item, saving in onStop, and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private boolean autoPlayPending;

    /**
     * The visibility the next blink tick applies. The tick then flips it, so the current time
     * alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread.
     * Loader callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingConfig;

    /**
     * Records that the spinner was requested while the Refresh menu item did not exist yet.
     * onCreateOptionsMenu starts it once the item is created, and the flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the Refresh item stays in the menu. onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean needRefreshAction;

    /**
     * Null when the menu is not built yet or has no Refresh item. Both spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and a saved true value makes onCreate skip the cached playlist.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the rows. It is null until a non-expandable list is built in onCreate or
     * the manager delivers an expandable one, so most methods check it.
     */
    private Playlist playlist;

    private int rotation = -1;

    /**
     * A track index from the launch intent, with -1 meaning none. It is cleared by whichever of
     * onServiceConnected and refreshAdapter runs when both the list and the service are ready, so
     * it fires at most once.
     */
    private int autoPlayTrack = -1;

    private CacheLoader pendingCache;

    // =================================================================
    // UI ELEMENTS
    // =================================================================

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared in onStop. updateSeekBar always looks it up again, and the stopped handler does too
     * before using it.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Connects to the playback service. Once the service is known, this screen and the service
     * agree on one playlist instance, and any pending auto-play request is run.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is assumed to be this app's ServiceBinder. Any other binder type throws
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar and buttons are brought up to date before the playlists are reconciled,
            // so the controls show the service's state even when this list is still loading.
            updateSeekBar();

            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // playlist is null while an expandable list is still loading. The manager receiver
            // then does the hand-over when the list arrives.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a matching, non-empty playlist, its instance is
                // adopted so the current index and state come from the running playback. Otherwise
                // this screen's playlist is handed over. setAutoResume(false) keeps the handover
                // from starting playback by itself.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // This branch covers the case where the list was ready before the service.
                // refreshAdapter covers the reverse order, and each consumer resets the index so
                // the track does not start twice.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The modes may have come from the service's list adopted above, so both indicators
            // are redrawn last.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service. The cache calls run first, then a fresh CacheSyncTask
     * reconciles the rows with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1580909660_e25816104b_cache.dat");

            // The task's activity field is assigned before execute because doInBackground reads
            // it. The task is kept so onStop can cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1580909660_e25816104b.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value here. Only onStop sets it to null, along with
            // cacheBound.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. With timeBlinkVisible
     * false, the first tick hides the time and the second shows it. Nothing happens while the view
     * has not been looked up.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {

            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }

        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when no position is known. Both branches move the
                    // thumb to the value, and for -1 the time text reads 0:00.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reposts itself only while the service reports playing, so a
                    // pause or stop ends the loop. updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };


    // =================================================================
    // METHODS
    // =================================================================

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {

                    if (audioService != null) {

                        // Play always hands this screen's list to the service first. Pressing play
                        // on a list other than the one the service holds switches playback to this
                        // list, starting at its current index or at 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Pause and stop send the service's own action strings to the service class, so
                // they work whatever playlist it holds.
                case R.id.pause: {

                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case R.id.stop: {

                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                // When the service plays this list, it moves to the previous track itself.
                // Otherwise only this list's cursor moves and the rows are redrawn, and nothing
                // starts playing.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Next follows the same rule as previous. The local move is flagged MANUAL, so the
                // playlist treats it as a user step rather than the end of a track.
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.PlaylistTrigger.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new mode.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The
                // chosen mode goes to the service, the local list and the preferences.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeat = getRepeatMode();

                    switch (repeat)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Builds the event name from a lowercased prefix, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        String prefix = "Audio".toLowerCase();
        return prefix + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1580909660_e25816104b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set here because onStart, which always follows onCreate, registers every receiver
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1580909660_e25816104b_activity_title);

        // Connect up the UI

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The controls layout is inflated into the stub. If the stub is absent, the lookups below
        // find nothing and each null check skips that button.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID); // Indicate no receiving view.

            View controls = stub.inflate();

            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The field may already hold a view, so a lookup happens only when it is null. The same
        // pattern is used for the other cached views, which onStop partly clears.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView is required. It is used without a null check here and in many later
        // methods, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = ResourceText.getDefaultTextId(this);
        }

        // True when a track info dialog was open, or its info was still loading, when the state
        // was saved. Either case makes an expandable list skip the cached file below.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Every key read here must match the key written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A restored title goes back onto the screen before the service connects. Because it
            // is not the no-track string, updateSeekBar later keeps it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Track state changes to know whether the Refresh action item
            // should be showing.

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // A recreated screen restores the expandable flag here. The manager-busy branch below
            // computes it again only on a fresh start.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read on a fresh start only, so a recreated screen does not play the launch's track again.
        Intent data = getIntent();

        if (data != null && savedInstanceState == null)
        {
            // The value -1 means no auto-play. An index is kept until both the list and the
            // service are ready.
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);

            data.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, for example when the screen is recreated
        // during a refresh, no new request is sent. Its broadcast delivers the list to
        // PlaylistManagerReceiver.
        if (!Audioplayer_1580909660_e25816104b_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable reports whether the playlist is expandable. A non-expandable
            // playlist is built directly from the resource arrays. An expandable one is loaded
            // through the playlist manager and gets a Refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580909660_e25816104b_track_types, R.array.Audioplayer_1580909660_e25816104b_track_files);

            if (!playlistExpandable)
            {
                Playlist.PlaylistBuilder builder;

                builder = new Playlist.PlaylistBuilder(this);
                // The name and the class-name id are also set by expandPlaylist, so lists built
                // either way carry the same identity.
                builder.name = "Audioplayer_1580909660_e25816104b/playlist_3";

                builder = builder.fromResources(this, R.array.Audioplayer_1580909660_e25816104b_track_files, R.array.Audioplayer_1580909660_e25816104b_track_titles, R.array.Audioplayer_1580909660_e25816104b_track_descriptions, R.array.Audioplayer_1580909660_e25816104b_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();

                // A resource-built list is complete at once, so the adapter is created now. An
                // expandable list gets its adapter only after the manager's broadcast.
                refreshAdapter();
            }
            else
            {
                needRefreshAction = true;

                long maxAge;

                // A track info dialog that was open or loading when the state was saved forces
                // maxAge 0, so the playlist is not taken from the cached file. Otherwise a cached
                // copy up to one day old is accepted.
                if (showingTrackInfo || trackInfoPending)
                {
                    // Don't use cache if showing track info.
                    maxAge = 0L;
                }
                else
                {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAge);
            }
        }
        else
        {
            // On a fresh start while the manager is busy, nothing was restored, so the expandable
            // and Refresh flags are computed from the arrays. A recreated screen keeps the values
            // it restored.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580909660_e25816104b_track_types, R.array.Audioplayer_1580909660_e25816104b_track_files);
            }

            // An expand that is still running shows the spinner again. It is recorded through
            // refreshAnimating until the menu exists.
            if (Audioplayer_1580909660_e25816104b_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream on this screen, even while nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // The theme's toolbar text color is applied until onToolbarSwatchReady supplies an app
        // color.
        applyThemeColors(-1);
    }

    /**
     * The value -1 in either argument means no color. A valid toolbar color also paints the
     * controls bar, and applyThemeColors treats a -1 app color as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int appColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);

            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(appColor);
    }

    /**
     * Colors the controls. accentColor tints play, pause, prev, next and the time and title texts.
     * iconColor, a dimmed form of the accent when a toolbar theme resolves, tints the shuffle and
     * repeat icons so their "off" look differs from an active mode.
     */
    private void applyThemeColors(int appColor)
    {
        if (appColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else
        {
            accentColor = appColor;
        }

        // Without a toolbar theme, iconColor stays equal to the accent, so active and inactive
        // indicators get the same tint.
        iconColor = accentColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            iconColor = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state. Read-only and every other state count as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            mounted = true;
        }
        else
        {
            mounted = false;
        }

        return mounted;
    }

    /**
     * Connects to both services and registers all four receivers. Each step is guarded, so a
     * repeated onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!serviceStarted)
            {
                serviceStarted = true;
                // BIND_AUTO_CREATE creates the service if needed. Because it is bound, not
                // started, the START action in this intent is not delivered to onStartCommand, and
                // the service is only found through it.
                Intent startIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }

        // Started as well as bound, so downloads outlive the unbind in onStop.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start, guarded by its field being null.
        // onStop unregisters it and clears the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.broadcast.STATE_CHANGED");

            filter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.DELETED");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs after the receivers are registered, so a service that is already bound from earlier
        // shows its state at once instead of waiting for the next broadcast.
        updateSeekBar();
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this list, the bar is enabled, scaled to the track, and refreshed once a second while
     * playing. Otherwise every control is reset to the no-track state.
     */
    private void updateSeekBar() {

        // Looked up again on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's max is the track duration and its progress is the position on the
                    // same scale. For example, a duration of 180000 and a position of 45000 put
                    // the thumb a quarter of the way along.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the screen shows nothing or
                    // the no-track text, so an error message or a restored title set by a receiver
                    // is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means unknown, and the total then reads 0:00.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service still plays this list. Progress changed by code has fromUser
                // false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabling the bar stops the user from seeking a list the service is not playing.
                // The rows are redrawn because none of them is current in the service any more.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button is shown only when playing is true and the service holds this list. In
     * every other case play is shown, so the two buttons are never both visible. For example,
     * playing(true) while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = false;

        if (playing && isPlayingCurrentPlaylist())
        {
            showPause = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the audio service is using the current playlist.
     *
     * @return True if the service has the current playlist.
     */

    private boolean isPlayingCurrentPlaylist()
    {
        boolean  samePlaylist;

        samePlaylist = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return samePlaylist;
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * service's current track when the playlists differ in content.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing when the service or the new list is missing.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.sync();

                // This compares with the playlist field. Both callers have set that field to
                // newPlaylist just before the call, so it is the same content check.
                if (!servicePlaylist.contentEquals(playlist))
                {
                    // A service playlist that is not the same as this one (by isSamePlaylist) is left in
                    // place, and newPlaylist is not handed over, so playback of another list is
                    // not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Example: the service's index 4 still holds the item it is playing, so 4
                    // carries over. If index 4 held another item, or no index was set, the playing
                    // item is searched in newPlaylist, first as an item and then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, so rows and the saved state
                // show the same thing as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Called from the background cache task. The stored path is resolved through the cache
     * service, and a null or empty path, or no cache service, counts as no file.
     */
    boolean isCachedFilePresent(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getItemPath(path)).exists();
    }

    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.action.SAVE", null, this, Audioplayer_1580909660_e25816104b_PlaylistManager.class);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME", "Audioplayer_1580909660_e25816104b_playlist.json");

        // The list is placed in the manager's static slot before the service intent is sent, and
        // SAVE carries only a file name.
        Audioplayer_1580909660_e25816104b_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        intent = new Intent("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.action.LOAD", null, this, Audioplayer_1580909660_e25816104b_PlaylistManager.class);

        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME", "Audioplayer_1580909660_e25816104b_playlist.json");
        // The maximum age tells the manager how old a saved copy may be. onCreate passes 0 to
        // force a fresh read and one day otherwise. onRestart passes one day.
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view cannot be found, so checks against the
        // no-track string stay correct.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private boolean isPhone()
    {
        boolean         phone;
        TelephonyManager tm;

        phone = false;

        tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone. Only a reported PHONE_TYPE_NONE marks the
        // device as having no telephony, which hides the ringtone entry.
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
            phone = true;
        }

        return phone;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat;

        // A stored preference wins. readRepeatPref returns OFF when the key is absent, so the
        // fallbacks to the list, the service and OFF run only when no preferences object is
        // available.
        repeat = readRepeatPref();

        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle;

        shuffle = readShufflePref();

        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private Playlist.RepeatMode readRepeatPref()
    {
        Playlist.RepeatMode repeat;
        SharedPreferences prefs;

        repeat = null;

        prefs = getPrefs();

        if (prefs != null)
        {
            // The stored string must be a RepeatMode constant name. valueOf throws on anything
            // else.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeat;
    }

    /**
     * Same pattern as readRepeatPref, keyed by PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readShufflePref()
    {
        Playlist.ShuffleMode shuffle;
        SharedPreferences prefs;

        shuffle = null;

        prefs = getPrefs();

        if (prefs != null)
        {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffle;
    }

    /**
     * Applies a shuffle mode to this list, to the service's list and to the preferences, updates
     * the indicator, and shows the toast text if any. Menu selections pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;

            // Choosing SHUFFLE reshuffles this list each time. Choosing SEQUENTIAL only changes
            // the mode field.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;

            boolean needsReshuffling;

            needsReshuffling = (shuffle == Playlist.ShuffleMode.SHUFFLE);

            // The service's list is reshuffled only when there is no local list or the two do not
            // share a shuffle order, so a list the service already shares with this screen is not
            // shuffled twice.
            if ((needsReshuffling) && ((playlist == null) || (!servicePlaylist.sharesShuffleOrder(playlist))))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs;

        prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor;

            prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffle.name());

                // commit writes synchronously on the main thread, so the mode is stored before the
                // toast appears.
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
    {
        // The service gets the mode through its setter, and the local list gets it through its
        // field. The preference is written afterwards so getRepeatMode returns the new value.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs;

        prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor;

            prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeat.name());
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton button;

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (shuffle)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }
                // SHUFFLE keeps whatever drawable the button holds and only switches the tint to
                // the accent. Sequential restores the shuffle icon in the dimmed icon color.
                case SHUFFLE:
                {
                    color = accentColor;
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat modes use two drawables: ONE_TRACK shows the repeat-one icon, while OFF and
     * ALL_TRACKS show the plain repeat icon and differ by tint, dimmed for OFF and accent for the
     * active modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color;

            switch (repeat)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for a non-null string unless it equals the remembered bad URI. Null is never new, so a
     * missing URI never starts a remote load.
     */
    private boolean isNewHtml(String html)
    {
        boolean newHtml;

        newHtml = false;

        if (html != null)
        {
            if ((lastBadHtml == null) || (!html.equals(lastBadHtml)))
            {
                newHtml = true;
            }
        }

        return newHtml;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            // The saved status decides the reload on return. EXPANDED expands again from the
            // resource arrays, SAVED reloads from the file with a one-day age limit, and any other
            // status leaves the current list.
            PlaylistStatus status = Audioplayer_1580909660_e25816104b_PlaylistManager.readStatus(this);

            // When returning to the screen, an expanded playlist is expanded again and a saved one
            // is reloaded, accepting a cached copy up to one day old. Other statuses
            // leave the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The list's scroll position and current track are written on every pause, so
        // restoreListScroll can return to the same row later.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown, so they
     * follow changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null)
            {
                int itemId;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem itemToCheck = subMenu.findItem(itemId);

                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null)
            {
                int itemId;

                Playlist.RepeatMode repeat = getRepeatMode();

                switch (repeat)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem itemToCheck = subMenu.findItem(itemId);

                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the Refresh item exists, the progress view is set on it and the flag is cleared.
     * Otherwise the flag stays true and onCreateOptionsMenu starts the spinner once the item is
     * created.
     */
    private void startRefreshAnimation()
    {
        refreshAnimating = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            refreshAnimating = false;
        }
    }

    /**
     * Removing the action view restores the plain Refresh icon. The flag is cleared in every case,
     * so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshAnimating = false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Uses the shared static helper, so every instance of this screen checks reachability the same
     * way.
     */
    @Override
    protected boolean isParentReachable()
    {
        return linkHelper.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {

            // Scrolls to the list's own current index, which may differ from the service's when
            // another list is playing.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }

            // The scroll position is saved first, so restoreListScroll can return to it when the
            // expanded list is bound.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Each repeat entry acts only when a list exists. Without one, the selection passes to
            // the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            // Stop is sent whenever the service is bound, whatever list it plays, and the item is
            // reported as handled either way.
            case R.id.stop: {
                    if (audioService != null) {

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    // Handled without passing off to activities or views.
                    handled = true;

                    break;
                }
                case R.id.share: {

                    // Default text, used if something is wrong with playlist and
                    // code below doesn't load anything else.
                    String shareSubject = "";

                    // Share text priority: the service's now-playing title plus the current item's
                    // URI when it is public, then this list's current item through describeItem,
                    // then a "listening to" line naming the app.
                    if ((audioService != null) && (audioService.hasTrack())) {
                        String title = audioService.getNowPlayingText();

                        if ((title != null) &&
                                (title.length() > 0) &&
                                (!title.equals(getString(R.string.no_track)))) {
                            shareSubject = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            if (currentItem.hasPublicUri()) {
                                if (shareSubject.length() > 0) {
                                    shareSubject = shareSubject + " ";
                                }

                                shareSubject = shareSubject + currentItem.uri;
                            }
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareSubject = describeItem(playlist.getCurrentItem());
                    }

                    // Reached when there is no track, no current index, or only a no-track title
                    // with a private URI.
                    if (shareSubject.length() == 0) {
                        // Default text if all else fails.
                        shareSubject = getString(R.string.listening_to, ResourceText.getText(this, appNameId));
                    }

                    intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");

                    intent.putExtra(Intent.EXTRA_TEXT, shareSubject);

                    startActivity(intent);

                    // Handled without passing off to activities or views.

                    handled = true;

                    break;
                }
            }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // ---------------------------------------------------------------
        // Share menu item

        if (showShareMenu)
        {
            // Shown as an action icon when showShareMenu is on. Otherwise the entry is removed
            // from the inflated menu.
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh menu item.
        // Prepare for animating later.

        if (needRefreshAction)
        {
            // The Refresh item is kept for the spinner methods. A spinner requested before the
            // menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without the Refresh action the field is cleared, so the spinner methods only update
            // the flag.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the current playlist to the list and, when the service is also ready, runs a pending
     * auto-play once. Before recyclerView exists it does nothing, and the next caller after
     * onCreate sets it up.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once. Later calls swap the playlist into it, so scroll state and
        // the click and context listeners stay attached.
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter;

            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1580909660_e25816104b);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            RecyclerView.Adapter adapter;

            adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after the data is bound, so the position refers to
        // rows that exist.
        restoreListScroll();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only while the service is stopped, or is paused on a
                // different playlist. Something already playing or paused on this playlist is not
                // interrupted. Either way the request is consumed below, so it fires at most once.
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && (!serviceHasPlaylist)))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;

                autoPlayPending = false;

            }
            else
            {
                // Without an auto-play index or a pending flag, nothing more happens.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && (!serviceHasPlaylist)))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes. The scroll and track state use
     * getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bramerio.terpopuler.offline.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListScroll()
    {
        int listIndex;
        SharedPreferences prefs;

        // Reads the row index saveListState stored, with 0 as the default for a first visit.
        prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        int currentIndex;
        SharedPreferences      prefs;

        if (layoutManager != null)
        {
            // The first completely visible row is saved. NO_POSITION, for an empty list or one
            // with no fully visible row, is stored as 0.
            currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentIndex == RecyclerView.NO_POSITION)
            {
                currentIndex = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    // The playback state and current track are written next to the scroll index,
                    // when a list exists, in one commit.
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // An info load that is still running is cancelled so its callback does not show a dialog
        // on a destroyed screen.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // Cleared so any late callback sees no service. The bindings themselves were already
        // released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves, cancels and unbinds in that order, then unregisters every receiver, so no broadcast
     * or service callback reaches the stopped screen's views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Only expandable lists are saved here, and not while the manager is saving or expanding,
        // so a running operation is not doubled.
        if (playlistExpandable)
        {
            if (!Audioplayer_1580909660_e25816104b_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // cancel(true) makes the task's loop stop at its next isCancelled check, and onPostExecute
        // then skips the redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is let go too.
        if (serviceBound || serviceStarted)
        {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceStarted = false;
        }

        // cacheService is cleared here so CacheSyncTask and menu actions see that the cache is
        // gone and fall back to intents.
        if (cacheBound)
        {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

        // The views are looked up again by their setters and by updateSeekBar after the screen
        // returns.
        trackTitleView = null;
        seekBar = null;

        // A spinner left running by an unfinished expand is cleared. onCreate starts it again if
        // the manager is still expanding.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to rebuild the list from the resource arrays and save it
     * afterwards. An empty list with the screen's name, id and modes is placed in the manager's
     * static slot first. The application context keeps the intent free of this activity.
     */
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistBuilder builder;

        intent = new Intent("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580909660_e25816104b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1580909660_e25816104b_PlaylistManager.class);

        builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1580909660_e25816104b/playlist_3";

        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // The placeholder carries the current shuffle and repeat modes, and the same name and id
        // as a resource-built list.
        Audioplayer_1580909660_e25816104b_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580909660_e25816104b_track_files);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580909660_e25816104b_track_titles);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580909660_e25816104b_track_descriptions);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580909660_e25816104b_track_types);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME", "Audioplayer_1580909660_e25816104b_playlist.json");

        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * Makes position the list's current index, then hands the whole list to the service with a
     * PLAY action for that index. For example, tapping row 2 sets index 2 and sends TRACK_INDEX 2.
     * Nothing is sent when the adapter has no item there or the service is not bound.
     */
    private void playTrackAt(final int position)
    {
        PlaylistAdapter adapter;
        AudioItem     item;

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a position outside the adapter's rows yields null
        // and no play request is sent.
        item = (adapter == null ? null : (AudioItem) adapter.getItem(position));

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // The whole playlist is handed over with auto-resume off. The PLAY action with
                // TRACK_INDEX then starts the chosen track.
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // If the service is not bound, the play intent is also used to bind. Otherwise the
                // controls are refreshed at once.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }

            }
        }
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action constant as the group id and the row position as the item id.
     * onContextItemSelected reads both back to know what to do and on which row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                  final int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item;

                item = playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    // The info entry is added only when the row's item exists. The other entries
                    // need only a valid index.
                    menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone, since a device without telephony has
                // no ringtone to set.
                if (ringtoneMenuEnabled && isPhone()) {
                    menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Group ids for the context menu entries. They must equal the group values used in
     * onCreateItemContextMenu.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;

    private static final int SHARE = 4;

    private static final int TRACK_INFO = 6;

    /**
     * These groups are handled by onContextItemSelected below alongside the five added in
     * onCreateItemContextMenu.
     */
    private static final int SAVE_FOR_OFFLINE_USE = 11;
    private static final int DOWNLOAD = 12;
    private static final int STOP_DOWNLOAD_OR_DELETE = 13;
    private static final int PLAY_NEXT = 14;
    private static final int PLAY_LATER = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int FORGET = 18;
    private static final int DELETE_DOWNLOAD = 19;

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the row position set when the menu was built. The value -1 means the item
        // did not come from this screen's row menu.
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId()) {
                case TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // The item is stored before showDialog(3). Preparing that progress
                            // dialog reads it and starts the matching loader.
                            pendingTrackItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;
                }

                case SET_AS_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound first needs write-settings access. Without it the
                        // user is asked to grant it in system settings, and the request is held in
                        // the pending fields.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_AS_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                }

                case SET_AS_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_AS_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION, position);
                        }
                    }
                    break;
                }

                case SET_AS_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_AS_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(SET_AS_ALARM, position);
                        }
                    }
                    break;
                }

                case SHARE: {
                    if (this.shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);

                            if (itemToShare != null) {
                                String subject = describeItem(itemToShare);

                                // describeItem always wraps its text in the listening_to string,
                                // so this fallback applies only if that wrapping yields an empty
                                // string.
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, ResourceText.getText(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // ==========================================================
                // Next group of media player controls
                // ==========================================================

                case SAVE_FOR_OFFLINE_USE: {
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(position);

                        if ((playItem != null) && playItem.isRemote() && (!playItem.source.isLive()))
                        {
                            // Each PendingIntent gets its own request code from IdGenerator. Two
                            // PendingIntents for the same component and an equal intent with the
                            // same code would otherwise share one instance and its extras.
                            int token = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = playItem.title;

                            Intent playIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty()))
                            {
                                playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TITLE", title);
                            }

                            // A load intent for the saved playlist file travels with the play
                            // request, so the service can bring the list back when the download
                            // finishes.
                            Intent loadIntent = Audioplayer_1580909660_e25816104b_PlaylistManager.createLoadIntent(this, "Audioplayer_1580909660_e25816104b_playlist.json");
                            playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPending = PendingIntent.getService(this, token, playIntent, 0);

                            if (playPending != null)
                            {
                                // With a bound cache service the download is requested directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                                // PendingIntent asks the cache service to start playback after
                                // storing the file.
                                if (cacheService != null)
                                {
                                    cacheService.download(playItem.uri, false, true, playPending);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", playItem.uri);
                                    cacheIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY_INTENT", playPending);

                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case DOWNLOAD: {
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(position);

                        if (playItem != null)
                        {
                            if (playItem.isRemote() && (!playItem.source.isLive()))
                            {
                                // Same remote, non-live rule as the offline save, but without
                                // autoplay. The cache service is started through an intent when it
                                // is not bound.
                                if (cacheService == null)
                                {
                                    Intent cacheIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", playItem.uri);
                                    cacheIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                                else
                                {
                                    cacheService.enqueueDownload(playItem.uri);
                                }
                            }
                        }
                    }

                    break;
                }

                case STOP_DOWNLOAD_OR_DELETE:
                {
                    // Cancelling needs the bound cache service. Otherwise the selection is
                    // consumed without effect.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem playItem = playlist.getItem(position);

                        if (playItem != null)
                        {
                            cacheService.cancelDownload(playItem.uri);
                        }
                    }

                    break;
                }

                // Both groups play the chosen row at once through playTrackAt.
                case PLAY_LATER:
                case PLAY_NEXT: {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service is playing this playlist and the row is
                // its current one.
                case PAUSE: {
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case STOP: {
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case FORGET: {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean sizeReset = false;

                        // For the service's current row on this list, playback also seeks to 0.
                        // The stored size is reset through the cache service in both branches when
                        // it is bound, and the rows are redrawn only when a size was reset.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getItemKey(position), 0);
                            }

                            sizeReset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getItemKey(position), 0);

                            sizeReset = true;
                        }

                        if (sizeReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case DELETE_DOWNLOAD: {
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(position);

                        if (playItem != null) {
                            // Like download, deletion goes through an intent to the cache service
                            // when it is not bound.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", playItem.uri);

                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.deleteItem(playItem.uri);
                            }
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;

        canWrite = true;

        // Before Android M, write-settings access was granted at install time, so the check is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        // Held until the settings screen returns. Cancelling or declining the explanation dialog
        // clears both fields.
        pendingRequestType = ringtoneType;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent;

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bramerio.terpopuler.offline.terbaru"));
                                // Request code 50 is matched in onActivityResult to resume the
                                // held request.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not used. The permission is checked again directly,
        // and a denial clears the held request.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both fields must still be set. A dialog dismissed earlier has already cleared
                // them.
                if ((pendingRequestType != -1) && (pendingItemIndex != -1))
                {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code is the SET_AS_* group passed to requestPermissions. The position comes
        // from pendingItemIndex.
        switch (requestCode)
        {
            // The position comes from pendingItemIndex, which setRingtoneWithPermission set before
            // requesting. The storage permission result then performs the held action.
            case SET_AS_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SET_AS_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            case SET_AS_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Whether permission was granted or not, the request is
        // no longer pending.

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only state that cannot be rebuilt from the playlist is saved: the info dialog's contents
        // and progress, the spinner and Refresh flags, and the title text.
        super.onSaveInstanceState(outState);

        // Save current track info

        if (pendingTrackItem != null)
        {
            // Written only when an info load is pending. onCreate treats its presence as a reason
            // to skip the cached playlist.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // The scroll offset is captured only while the info dialog is showing. Otherwise
                // the last stored value is written.
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Start progress when given chance later.

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title is restored with setTrackTitle in onCreate.
        outState.putString("StatusText", statusText);
    }

    /**
     * Create a dialog with the specified ID.
     *
     * @param id The id of the dialog being created.
     * @return The newly created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows loaded track info, and dialog 3 shows progress while it loads. Other ids
        // go to the base class.
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.audio_context_menu_track_info);

                builder.setView(trackInfoView);

                // Both OK and cancel clear showingTrackInfo, so the dialog is not shown again
                // after the screen is recreated.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            }

            case 3:
            {
                final ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // The load has no known length, so the dialog spins.
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogActual)
                    {
                        // Cancelling stops the loader and forgets the item. removeDialog discards
                        // the dialog, so a later showDialog(3) creates and prepares a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;

    }

    /**
     * Prepare a dialog for display. Fills in the track info dialog, or
     * starts loading track info for the progress dialog.
     *
     * @param id     The id of the dialog.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        View textView;

        super.onPrepareDialog(id, dialog);

        // Dialog 2 only fills in fields while showingTrackInfo is set. Dialog 3 starts a load each
        // time it is prepared.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    textView = trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or missing title shows the "no title" text. Each later section,
                        // with its heading, rule and text, is hidden entirely when its value is
                        // empty.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            ((TextView) textView).setText(getString(R.string.track_has_no_title));
                        } else {
                            ((TextView) textView).setText(trackInfoTitle);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            ((TextView) textView).setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text. Otherwise the ScrollView would have no content height
                                // to scroll into yet.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The loader is chosen by source. Live streams use the remote loader unless the URI
            // failed before. Assets open a file descriptor. Anything else uses the local loader.
            // Each result goes to showTrackInfo.
            if (pendingTrackItem != null)
            {
                if (pendingTrackItem.source.isLive())
                {
                    if (isNewHtml(pendingTrackItem.uri))
                    {
                        final AudioItem item;

                        item = pendingTrackItem;

                        final LoadListener callback;

                        callback = new LoadListener()
                        {
                            @Override
                            public void onInfoLoaded(LoadResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };

                        RemoteInfoLoader loader;

                        loader = new RemoteInfoLoader(callback);

                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                    else
                    {
                        // A stream whose info load already returned the empty result is shown at
                        // once with the empty result instead of being fetched again.
                        showTrackInfo(pendingTrackItem, LoadResult.empty());
                    }
                }
                else
                {
                    final AudioItem item;

                    item = pendingTrackItem;

                    final LoadListener callback;

                    callback = new LoadListener()
                    {
                        @Override
                        public void onInfoLoaded(LoadResult result)
                        {
                            showTrackInfo(item, result);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoLoader loader;

                        loader = new AssetInfoLoader(callback);

                        trackInfoTask = loader;

                        try
                        {
                            String url = item.uri;
                            // The list may still be loading when a recreated screen restores
                            // this dialog.
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            String fullUrl;

                            // Asset paths are relative to the list's folder. For example, folder
                            // "music" and URI "a.mp3" open "music/a.mp3". With no folder the URI
                            // is used as is.
                            if ((assetFolder == null) || ("".equals(assetFolder)))
                            {
                                fullUrl = url;
                            }
                            else
                            {
                                fullUrl = assetFolder + "/" + url;
                            }

                            loader.execute(getAssets().openFd(fullUrl));
                        }
                        catch (final IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;

                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        LocalInfoLoader loader;

                        loader = new LocalInfoLoader(callback);

                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            }
            else
            {
                // A progress dialog restored without a pending item has nothing to load, so it is
                // removed on the next message loop pass.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the share text for an item. A title is followed by whichever of album, artist and
     * year are present in parentheses, then the public URI. For example, title "Song" with artist
     * "Band" gives "Song (Band)". Without a title the URI alone is used, and the result is always
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String album;
                String artist;
                String year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                // Album comes first, then artist, then year, separated by commas. Title "Song",
                // album "Live" and artist "Band" give "Song (Live, Band)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    description = title + " (";

                    if (hasAlbum)
                    {
                        description = description + album;

                        if (hasArtist)
                        {
                            description = description + ", " + artist;
                        }

                        if (hasYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description = description + artist;

                        if (hasYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description = description + year;
                    }

                    description = description + ")";
                }
                else
                {
                    description = title;
                }

                // Only a public URI is appended, so local file paths and assets stay out of shared
                // text.
                if (item.hasPublicUri())
                {
                    if (description.length() > 0)
                    {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            }
            else
            {
                String url = item.uri;

                if ((url != null) && (url.length() > 0))
                {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonPressed, DialogInterface.OnCancelListener canceled)
    {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        // One listener serves both buttons and tells them apart by which. Cancel and the back key
        // both clear the pending request through the given handlers.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonPressed).
                setNegativeButton(android.R.string.cancel, buttonPressed).
                setOnCancelListener(canceled).
                create().show();
    }

    /**
     * Checks the storage permission before setting a sound. The ringtone group doubles as the
     * request code, so onRequestPermissionsResult knows which kind of sound to set. When the
     * permission is already granted, the sound is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position)
    {
        pendingRequestType = ringtoneType;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for an explanation, the request is made only after the user
            // confirms, using the held pendingRequestType as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audioplayer_1580909660_e25816104b.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);

                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }

                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // The menu group maps onto the RingtoneManager type: ringtone, notification sound or
            // alarm sound.
            switch (ringtoneType)
            {
                case SET_AS_RINGTONE:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_AS_NOTIFICATION:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_AS_ALARM:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    private void setAsRingtone(int position, int ringtoneType)
    {
        // Writing a sound needs mounted external storage. Otherwise a toast names the kind of
        // sound that could not be set.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                // Make sure we do what the label says we will do.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A live stream has no file to copy, and a device without telephony cannot
                    // take a ringtone. Both cases show a toast instead of starting the service.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!isPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent;

                        // The item, the list's folder and the ringtone type are passed to the
                        // ringtone service, which does the copying and registration.
                        intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.AUDIO_ITEM", item);

                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(resId);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The single toast is created on first use and reused after that. Null or empty
            // messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily, and skips the update when the layout has no total time view.
     */
    private void setTotalTimeText(final String totalTimeString)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(totalTimeString);
        }
    }

    private void setCurrentTimeText(final String currentTimeString)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(currentTimeString);
        }
    }

    /**
     * Stops the blink and leaves the time visible. Nothing happens when the time view has not been
     * looked up yet.
     */
    private void resetTimeBlink() {
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives a loader's result and replaces the progress dialog with the info dialog. The fields
     * are cleared first, and the dialog work is posted to the handler's thread.
     */
    private void showTrackInfo(final AudioItem item,
                               final LoadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before showDialog(2), so the two are never on
                    // screen together.
                    removeDialog(3);

                    // Only a station's result carries stream info. Any other result shows
                    // just the title.
                    if ((result == null) || (!result.isStation()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineEnd;

                        lineEnd = System.getProperty("line.separator");

                        // A non-empty stream title is placed under the item title with a blank
                        // line between them, using the platform line separator.
                        if (result.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineEnd + lineEnd + result.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The stream info text stacks the online or offline status, current and
                        // unique listeners, peak and maximum listeners, and bitrate, one per line,
                        // each formatted from a string resource.
                        trackInfoShoutcast = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // A null result leaves artist, album and year empty, so their sections are
                    // hidden when the dialog is prepared. The description always comes from the
                    // item itself.
                    trackInfoArtist = (result != null) ? result.artist : "";
                    trackInfoAlbum = (result != null) ? result.album : "";
                    trackInfoYear = (result != null) ? result.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog(2), because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;

                    showDialog(2);

                    // A stream with no station page is remembered, so it is not fetched again.
                    if ((result == LoadResult.empty()) && item.source.isLive() && isNewHtml(item.uri))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
}
