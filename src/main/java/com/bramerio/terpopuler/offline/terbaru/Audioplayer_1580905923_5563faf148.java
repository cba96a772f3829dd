/*
 * Runs an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService, with a second bound AudioCacheService for downloaded copies. The playlist is
 * either built at once from resource arrays or loaded or expanded by a playlist manager service,
 * whose broadcasts swap in a new Playlist and hand it to the player service. Local broadcast
 * receivers, registered in onStart and removed in onStop, turn service events into updates of the
 * seek bar, time labels, title, play and pause buttons and list rows. Context-menu actions set a
 * track as ringtone, notification or alarm sound after storage and system-settings permission
 * checks, share it, show a track-info dialog filled by background loaders, and manage its cached
 * copy. Repeat and shuffle modes are kept in shared preferences and applied to both the local and
 * the service playlist.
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
import android.content.res.AssetFileDescriptor;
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

public class Audioplayer_1580905923_5563faf148
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.PlaylistAdapterClickListener,
        PlaylistAdapter.PlaylistAdapterContextListener {
    /**
     * Local broadcast channel for the four receivers. It is set in onCreate, so it exists before
     * onStart registers them and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. Stop and
     * now-playing handling compare it with the no_track string to decide whether to blank the
     * title, and it is saved across recreation under StatusText.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh menu item only
     * while this is set, and saved state carries it across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Marks a spinner start that was requested before the refresh menu item existed.
     * onCreateOptionsMenu performs the start once the item is found, and saved state carries the
     * flag across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Ids of the two managed dialogs: the track-info dialog, and the indeterminate progress dialog
     * shown while a loader fetches that info.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    private boolean timeBlinkOn = false;
    /**
     * Each time the BlinkHelper runs this, it flips the current-time label between visible and
     * invisible. This gives the blinking clock shown while playback is paused. resetTimeBlink
     * stops the helper and forces the label visible again.
     */
    private BlinkHelper timeBlinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. onCreate
     * clears it, and each autoplay path clears it again after acting.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
     * of refreshPlaylistView or onServiceConnected first sees both a playlist and the service uses
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * Background reconciliation pass started when the cache service connects. onStop cancels it
     * and drops it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * These flags decide which context-menu entries are added and which chosen entries are acted
     * on. All of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    /**
     * Display rotation recorded at creation, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested stops onStart from
     * calling bindService a second time while the first connection is still pending; onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * cacheBound holds bindService's return value, so onStop unbinds only when a bind was actually
     * accepted. The disconnect callback clears it.
     */
    private boolean cacheBound;
    private CacheLoader cacheRequest;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created along with the activity, so it posts to the thread that built the activity. Loader
     * callbacks use it to touch dialogs and info fields from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Resource id of the app's default text, looked up once in onCreate. Share messages fall back
     * to it when no track text is available.
     */
    int appNameId = -1;

    /**
     * Builds the share text "title (album, artist, year) uri", leaving out empty parts and their
     * separators. Example: title "Song", no album, artist "Band", year "1999" and a public uri u
     * give "Song (Band, 1999) u". An item with no title gives its uri alone. The text is then
     * placed into the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder sb = new StringBuilder();

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                sb.append(title);

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, so a bare title is never followed by "()".
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else {
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else if (hasYear) {
                            sb.append(year);
                        }
                    }
                    sb.append(")");
                }

                // With a title present, the uri is added only when the item reports a public uri.
                // The no-title branch below appends the uri whatever kind it is.
                if (item.hasPublicUri()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }

        // Even for a null item the listening_to string is formatted, here with an empty argument,
        // so callers always get that string's wording back.
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Mirrors the audio service's broadcasts onto the player controls. It is registered in onStart
     * and unregistered in onStop, so it only acts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service may be playing another screen's playlist. Its events must not repaint
            // this screen's controls, so they are dropped here.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.bramerio.terpopuler.offline.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateName = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.STATE");
                intent.getIntExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant. Enum.valueOf
                // throws on a null or unknown name.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is starting: show its text, show the pause button, stop any
                    // blinking and rewind the seek bar and clock to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlayerView reads duration and position from the service and
                    // reschedules progressUpdater, which is what keeps the seek bar moving once
                    // playback begins.
                    case Playing:
                        updatePlayerView();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Paused keeps the position on screen but starts the blink timer, so the time
                    // label flashes until play resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinkTimer != null) {
                            timeBlinkTimer.start();
                        }
                        break;

                    // The seek bar is looked up again when it is not cached yet, because onStop
                    // drops the cached reference.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The no_track placeholder is left in place. Any real track text is
                        // cleared, so a stopped player does not go on naming the last track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change rebinds all rows, so the list reflects the new playback state
                // of the current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra moves the bar and relabels the clock, in the same units
                // that TimeFormatter.format takes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bramerio.terpopuler.offline.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. A non-empty text is still blanked
                // when the service is stopped and a real title was showing, matching the Stopped
                // handling above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitleText(title);
            } else if ("com.bramerio.terpopuler.offline.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.bramerio.terpopuler.offline.terbaru.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line with the message. A broadcast without a
                // message is ignored.
                String message = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Any cache status, download or delete broadcast rebinds the list, so rows can show the new
     * cache state of their track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Gives the set-as-sound service's RINGTONE_SET and ERROR broadcasts a receiver while the
     * screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * answer, -1 when none. They are set before any prompt and cleared once the answer is handled
     * or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, sets the sound at once. Only codes 1 to 3 lead to an action; any other code just
     * clears the pending values.
     */
    private void requestSetAsSound(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the app's own explanation dialog
            // comes first. Only its OK button goes on to the system prompt; Cancel or back
            // discards the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field when OK is pressed, which is
                                // still the value stored on entry.
                                ActivityCompat.requestPermissions(Audioplayer_1580905923_5563faf148.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // The request code passed here comes back in onRequestPermissionsResult, which
                // maps it to the same sound type as the switch below.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // Nothing is set yet. The permission callback finishes the job with pendingItemIndex.
            return;
        }

        // Codes 1 to 3 are also the context-menu group ids for the three sound types, so a menu
        // choice passes straight through.
        switch (requestCode) {
            case 1:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared after a direct set, so a later permission or settings result cannot replay this
        // request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON if it is no older than
     * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1580905923_5563faf148_PlaylistManager.class);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME",
                "Audioplayer_1580905923_5563faf148_playlist.json");
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the local one
     * and is synced to the player service. A miss starts an expansion from the resource arrays,
     * and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceHasPlaylist = false;
            PlaylistStatus status;

            if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced below, because
                // isSamePlaylist compares against the old local playlist. It is true when the service has
                // no playlist yet or holds the same one, and false when there is no service or it
                // plays a different playlist.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceHasPlaylist = false;
                } else {
                    serviceHasPlaylist = true;
                }

                // The modes are read before the field is replaced, because the fallbacks in
                // getRepeatMode and getShuffleMode read the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's result is taken only when it is non-null. Otherwise the old
                // playlist and its view stay as they were.
                Playlist loadedPlaylist = Audioplayer_1580905923_5563faf148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist already hands the new playlist to the service when one
                    // is bound. The block below repeats that only in the case tested before the
                    // swap.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writing the adopted playlist back also makes it the manager's current
                    // playlist again, because savePlaylistFile sets that first.
                    savePlaylistFile();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerView();

                    // Restarts the paused blink when the service is paused on this same playlist,
                    // since updatePlayerView above resets the controls but does not start
                    // blinking.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinkTimer != null) {
                                timeBlinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from resources and
                // expanded. The result returns later as PLAYLIST_EXPANDED.
                loadAndExpandPlaylist();
            } else if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that no save is started here:
                // loadAndExpandPlaylist already passed SAVE_AFTER_EXPANDING to the manager.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceHasPlaylist = false;
                } else {
                    serviceHasPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1580905923_5563faf148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the refresh spinner never outlives
                // the expansion.
                stopRefreshSpinner();
            } else if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the
                // screen, by stopping the spinner.
                String statusName = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean retainingInstance;
    /**
     * True when the track arrays need the playlist manager to expand them. It chooses between the
     * asynchronous load and the synchronous build, and decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;

    /**
     * Called by a loader with its result. It clears the in-flight markers at once, then on the
     * handler's thread swaps the progress dialog for the info dialog. For live items the result
     * carries station data; artist, album and year are always left empty on this path.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoLoadTask = null;
        infoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    String eol = System.getProperty("line.separator");
                    // LoadResult.empty() is compared by reference as a "no station data" marker.
                    // In that case only the title is shown.
                    if (result != null && result != LoadResult.empty()) {
                        if (result.getStreamTitle().length() > 0) {
                            // Example: title "Radio One" with stream title "Song" becomes "Radio
                            // One", two line separators, then "Song". An empty stream title leaves
                            // just the item title.
                            infoTitle = item.title + eol + eol + result.getStreamTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Five lines of station data: status, current and unique listeners, peak,
                        // maximum, and bitrate. A non-zero online value selects the online
                        // wording.
                        infoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }

                    // Empty strings make onPrepareDialog hide the artist, album and year sections
                    // for this kind of result.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = item.description;
                    // A fresh dialog opens at the top; only a restored dialog keeps its saved
                    // scroll position.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // A stream with no station page is remembered, so it is not fetched again.
                    if (result == LoadResult.empty() && item.source.isLive() && isDifferentBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Reads the saved mode first. readSavedRepeatMode returns null only when no preferences object
     * is available, so the playlist, then the service, then OFF serve only as fallbacks for that
     * case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                    repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved value, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Starting colors for the control tints. applyThemeColors replaces them from the toolbar theme
     * or from the toolbar swatch.
     */
    private int activeColor = ~(1 << 29);
    private int inactiveColor = ~(1 << 29);

    /**
     * Chooses the repeat-one drawable for ONE_TRACK and the plain repeat drawable for the other
     * modes. It tints the icon with the active color unless repeat is OFF. A missing indicator
     * view is skipped.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when SHUFFLE is chosen, then to the
     * service's playlist, then updates the icon, saves the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled on its own only when it does not already share its
            // shuffle order with the local one. A shared order, such as when both point to one
            // object after onServiceConnected, is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, which readSavedShuffleMode reads back; the stored
                // text must stay a ShuffleMode constant name.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, saves it under
     * REPEAT_MODE and shows the optional toast. Both the service and the playlist may be absent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Content of the track-info dialog. These fields are filled by showTrackInfo or the local
     * loader callback, shown by onPrepareDialog, and saved and restored with the instance state.
     * infoItem is non-null only while a fetch is in flight.
     */
    private AudioItem infoItem;
    int infoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * True from the moment the info dialog is requested until OK or cancel closes it. onCreate
     * also uses it to skip the one-day cached playlist on recreation.
     */
    boolean showingTrackInfo;

    /**
     * Uri of the last live stream that returned no station data. Volatile, so a write made by one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * One preferences file shared by name with any code that opens the same name. List position
     * uses the activity-scoped getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.bramerio.terpopuler.offline.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With no stored value the default is OFF. A stored string that is not a RepeatMode name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return repeatMode;
    }

    /**
     * With no stored value the default is SEQUENTIAL. A stored string that is not a ShuffleMode
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved first-visible row, or to 0 when none was saved. It is called after each
     * adapter change in refreshPlaylistView.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

    }

    /**
     * Stores the first fully visible row, with -1 (no such row) turned into 0, and, when a
     * playlist exists, its playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisiblePosition = firstVisiblePosition != -1 ? firstVisiblePosition : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this screen's playlist, paused or stopped included. It
     * tests playlist identity, not whether sound is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        // true if external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, a device with no
     * voice radio, blocks the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress action view on the refresh item when that item exists. refreshSpinning
     * means a start still owed to the menu, not that the spinner is visible.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;

        // Without the refresh item yet, remember to start once it is ready.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        refreshSpinning = startWhenReady;
    }

    /**
     * Clears both the visible spinner and any start still owed, so a later menu build will not
     * bring it back.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshSpinning = false;
    }

    private InfoLoadTask infoLoadTask;

    /**
     * A null path counts as not different, so callers skip the remote query for it.
     */
    private boolean isDifferentBadHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with a null or empty path. Otherwise the path is
     * resolved through the cache service's getItemPath and the file's existence is checked. This
     * does disk I/O and is called from the background cache task.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service holds a different playlist with other contents, it is left alone. Otherwise the
     * current index is carried over, matched by item and then by uri, along with the playback
     * state.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The content check compares with the playlist field, which callers set to
                // loadedPlaylist before calling. Equal contents skip the index work but still copy
                // the playback state.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service reports index -1 while still holding b.mp3, and b.mp3
                    // is at 4 in the loaded list. indexOf or indexOfUri then yields 4 and the
                    // loaded list's current index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that could not be matched (-1) leaves the loaded list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, so a first load still reaches the
            // service. The retry counter restarts for the new list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Used when system settings cannot be written. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * requestSetAsSound with the stored values.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bramerio.terpopuler.offline.terbaru"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it.
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Checks in order that storage is mounted, a playlist exists, the index holds an item, the
     * item is not a live stream, and, for ringtones, that the device has a phone. Each failure
     * shows a long toast. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (isExternalStorageReady()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no fixed file to install, so every sound type is refused
                    // for them.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display label for the error toasts. Callers pass only the
     * three types, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only tints it active. SEQUENTIAL resets the
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the player controls in line with the service. Without a service, or when the service
     * plays another playlist, everything resets to an idle no_track state. Otherwise it reads
     * duration and position, labels the clock and restarts progressUpdater while playing. The seek
     * bar is looked up fresh each time because onStop drops it.
     */
    private void updatePlayerView() {
        String message;

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing real is showing, so text set by a
                    // now-playing broadcast is not overwritten with the service's copy.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // The service reports -1 when no position or duration is known, and both
                    // labels fall back to "0:00". Example: a position of 65000 is passed to
                    // TimeFormatter.format for the current-time label.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        message = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        message = "0:00";
                    }
                    setCurrentTimeText(message);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        message = TimeFormatter.format(duration);
                    } else {
                        message = "0:00";
                    }
                    setTotalTimeText(message);

                    // Starts the one-second update loop only while playing. progressUpdater
                    // reschedules itself and stops once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A listener is set on every call. Dragging seeks the service only when it plays
                // this playlist, but the label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // The final button state comes from the service, and updatePlayPauseButtons also
                // requires this playlist to be the current one.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Inflates the options menu. The share item is forced into the toolbar with its icon, or
     * removed when sharing is off. The refresh item is kept only for expandable playlists, and a
     * spinner start owed from earlier is performed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the radio items of the shuffle and repeat submenus to match the current modes, with
     * OFF as the default repeat choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        if ((item = menu.findItem(R.id.shuffle_mode)) != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        if ((item = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These setters look up their view on first use and cache it. A missing view makes the call a
     * no-op.
     */
    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded before the view check, so the text survives even when the title view
     * cannot be found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist.
     * Otherwise the play button shows. Exactly one of the two is visible whenever both views
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes the control-bar clicks. Play, pause and stop go to the service as intents. Previous
     * and next move the service when it plays this playlist, and otherwise only move the local
     * cursor. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Playback starts at the local current index, or at 0 without a playlist. The
                    // local playlist is handed over first, so the service plays this list even if
                    // it held another.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, only the highlighted track moves and
                // nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode confirms with a
                // toast.
                Playlist.ShuffleMode newMode = getShuffleMode();
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast for each step.
                Playlist.RepeatMode newMode = getRepeatMode();
                switch (newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event", lowercase text joined to a fixed suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores dialog and title state from a saved bundle, reads the autoplay extra and then gets
     * the playlist. The playlist comes either through the manager service or synchronously from
     * resources, depending on expandability and on whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1580905923_5563faf148_activity_title);

        // The music controls are inflated from a stub. Passing View.NO_ID lets the inflated
        // root keep whatever id its layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, because updatePlayPauseButtons toggles
        // them often. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The list must exist in the layout, since it is used here without a null check. Fixed
        // size lets RecyclerView skip re-measuring when the rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceText.getDefaultTextId(this);
        }

        boolean gettingTrackInfo;

        // A saved fetch item means a loader was running when the screen went away, so
        // gettingTrackInfo is forced true even if the info dialog was not showing.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable(("GettingTrackInfo"));
            if (infoItem != null) {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            //
            // Recreate the title of the current or most recent track.
            //
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Read on a fresh start only, so a recreated screen does not play the launch's track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is never requested here; only an explicit AutoPlayTrack index can
        // trigger autoplay from launch.
        autoPlayPending = false;
        // When the manager is idle, this screen starts the work itself. When it is busy, its
        // result will arrive through the receiver registered in onStart.
        if (!Audioplayer_1580905923_5563faf148_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1580905923_5563faf148_track_types,
                    R.array.Audioplayer_1580905923_5563faf148_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean useCachedFile = (!showingTrackInfo && !gettingTrackInfo);
                // A saved playlist file is reused if it is at most one day old. A max age of 0 is
                // passed instead while a track-info
                // dialog is shown or being fetched, so the reload does not depend on that cached
                // file.
                long maxAge = useCachedFile ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFile(maxAge);
            } else {
                // A fixed playlist is built synchronously from the resource arrays. Its name and
                // id must match those used by loadAndExpandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1580905923_5563faf148/playlist_0";
                builder = builder.fromResources(this,
                            R.array.Audioplayer_1580905923_5563faf148_track_files,
                            R.array.Audioplayer_1580905923_5563faf148_track_titles,
                            R.array.Audioplayer_1580905923_5563faf148_track_descriptions,
                            R.array.Audioplayer_1580905923_5563faf148_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A recreated screen keeps the restored flags. A fresh one recomputes them, and the
            // spinner shows only while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1580905923_5563faf148_track_types,
                        R.array.Audioplayer_1580905923_5563faf148_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1580905923_5563faf148_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAd = findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAd);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme. onToolbarSwatchReady
        // later calls it again with the swatch text color.
        applyThemeColors(-1);
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes the pause blink,
     * reconciles the local and service playlists and performs any pending autoplay. On disconnect
     * it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is taken from a reference held by the binder. Code below checks it for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerView();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinkTimer != null) {
                        timeBlinkTimer.start();
                    }
                }
            }

            // Reconciles the playlists. An empty service gets the local list. A service already on
            // this playlist lends its instance, so both sides and the adapter share one object. A
            // service on a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay here starts whatever the service is doing, whereas refreshPlaylistView
                // plays only when the service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName service) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file, hands over the
     * screen's own cache file, and starts the reconciliation task. On disconnect it clears the
     * bound flag and the pending request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache file must be selected before mergeAndDelete and before the task queries
            // items, since both act on the selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1580905923_5563faf148_cache.dat");

            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audioplayer_1580905923_5563faf148.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName service) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Starts an expansion by the manager service. An empty playlist with this screen's name and id
     * becomes the manager's current playlist, and the resource array ids go along so the manager
     * can fill it. The result returns as PLAYLIST_EXPANDED, and the refresh spinner runs
     * meanwhile.
     */
    private void loadAndExpandPlaylist() {
        Intent intent = new Intent("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1580905923_5563faf148_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1580905923_5563faf148/playlist_0";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Name and id must match the synchronous build in onCreate, so that isSamePlaylist treats
        // both results as one playlist.
        Audioplayer_1580905923_5563faf148_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1580905923_5563faf148_track_files);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1580905923_5563faf148_track_titles);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1580905923_5563faf148_track_descriptions);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1580905923_5563faf148_track_types);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME",
                "Audioplayer_1580905923_5563faf148_playlist.json");
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    private Toast toast = null;

    /**
     * Chooses the control colors. -1 means take the text color of the toolbar theme, and any other
     * value is used as given. The inactive color is a dimmed active color when the theme resolves,
     * or the active color itself. Playback controls and labels get the active color; the shuffle
     * and repeat indicators get the inactive one.
     */
    private void applyThemeColors(int sourceColor) {
        int color = sourceColor;

        if (sourceColor == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                Context toolbarBuildContext = ThemeUtils.createThemedContext(this, attrId);
                color = ThemeUtils.getTextColor(toolbarBuildContext);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // Starts equal to the active color, so the indicators still get a color if the theme
        // attribute below is missing.
        inactiveColor = activeColor;

        {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                Context toolbarBuildContext = ThemeUtils.createThemedContext(this, attrId);
                inactiveColor = ThemeUtils.getDimmedColor(toolbarBuildContext, activeColor);
            }
        }

        ImageView view;

        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView image;

        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 means no swatch color, which keeps the music-control background. The text
     * color is passed to applyThemeColors either way, and its own -1 check applies.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Binds the player service once, starts and binds the cache service, registers the four local
     * receivers and refreshes the controls. onStop undoes each step, so this pair must stay
     * symmetric.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The START action is bound with BIND_AUTO_CREATE, which creates the service if needed.
        // serviceBindRequested keeps a pending bind from being doubled.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.bramerio.terpopuler.offline.terbaru.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so downloads outlive the unbind in onStop.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Catches up on state changes that happened while the receivers were unregistered.
        updatePlayerView();
    }

    /**
     * Runs every second while the service is playing, moving the seek bar and clock. It stops
     * rescheduling once playback stops, and updatePlayerView restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    String message;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        message = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(currentPos);
                        message = "0:00";
                    }
                    setCurrentTimeText(message);
                    // Schedule another update of the seek bar
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds both services, unregisters all receivers, drops the cached title and
     * seek bar views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1580905923_5563faf148_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is let go too. serviceBindRequested is reset
        // together with serviceBound, so onStart binds again after a restart.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels a running info loader, so its callback will not post dialogs for a finished
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The scroll position and the playlist cursor are saved on every pause, so they survive even
     * if the process is killed later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * After a stop, an expandable playlist is refreshed from the manager's last status. EXPANDED
     * triggers a new expansion. SAVED reloads a saved file no older than one day. Other statuses
     * keep the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audioplayer_1580905923_5563faf148_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadAndExpandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the info-dialog state, the last uri with no station data, the spinner and refresh
     * flags, and the title. The keys must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Stored only while a fetch is in flight. Its presence tells onCreate that a fetch was
        // running.
        if (infoItem != null) {
            state.putParcelable("GettingTrackInfo", infoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Captures the dialog's current scroll offset, so a restored info dialog reopens at the
        // same place.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative indexes, such as a row with no position, are ignored. Any other index starts that
     * track through playTrackAt.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrackAt(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The item id is the row index and the group id is the action: 6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. An
     * invalid index or missing playlist adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is offered only when the row has an item, while the sound and share
            // entries depend only on the enabled flags.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is hidden on devices without a phone, the same rule that setItemAsSound
        // enforces.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * One listener serves both buttons and tells them apart through the which argument. Back or an
     * outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The manager saves its current playlist, so the local playlist is set there before the SAVE
     * action starts. The save result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1580905923_5563faf148.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1580905923_5563faf148_PlaylistManager.class);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME",
                "Audioplayer_1580905923_5563faf148_playlist.json");
        Audioplayer_1580905923_5563faf148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the options menu. Entries that cannot act, and entries the switch does not handle,
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // The service's now-playing text is preferred when it has a track, with the
                // no_track placeholder excluded. A public uri of the current item is added after a
                // space.
                if (audioService != null && audioService.hasTrack()) {
                    AudioItem currentItem = null;
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceText.getText(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // The shuffle radio items apply the mode but still report unhandled, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Scrolls the list to the current track, or shows a toast when the playlist has none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // The scroll position is saved before expanding, so restoreListPosition can return to
            // it when the new list arrives.
            case R.id.refresh:
                saveListPosition();
                loadAndExpandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Request code 50 comes from the write-settings screen. With permission now granted, the
     * pending set-as-sound request resumes; a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 match those passed to requestPermissions. A grant sets the pending row as that
     * sound type. Any answer, or an unknown code, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The item id holds the row index and the group id selects the action. A matched group returns
     * true, and unknown groups or id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // matching loader.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            infoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }

                // Groups 1 to 3 need WRITE_SETTINGS first, through the system screen when it is
                // not granted, then storage permission through requestSetAsSound.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSetAsSound(1, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSetAsSound(2, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestSetAsSound(3, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(3, itemIndex);
                        }
                    }
                    break;

                // Shares the row's description as plain text through the system chooser, or shows
                // a toast when the playlist or the item is missing.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioSharedItem = playlist.getItem(itemIndex);
                            if (audioSharedItem != null) {
                                String message = describeTrack(audioSharedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ResourceText.getText(this, appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Both groups play the row through the same path as a tap.
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only to the row that is current in the playlist the service
                // is playing. Auto-resume is turned off first, so the service does not restart on
                // its own.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the playing row the service also seeks back to 0. For any row with a bound
                // cache service, the cached item size is set to 0. The list is rebound whenever
                // something changed.
                case 18: {
                    boolean needRefresh = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemKey(itemIndex), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemKey(itemIndex), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, through the bound service when there is one, or through
                // a DELETE intent to the cache service otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioActionItem = playlist.getItem(itemIndex);
                        if (audioActionItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", audioActionItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioActionItem.uri);
                            }
                        }
                    }
                    break;

                // Queues a download only for remote items that are not live streams, through the
                // bound service or a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioActionItem = playlist.getItem(itemIndex);
                        if (audioActionItem != null && audioActionItem.isRemote()) {
                            if (!audioActionItem.source.isLive()) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", audioActionItem.uri);
                                    intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.enqueueDownload(audioActionItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without one, nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioActionItem = playlist.getItem(itemIndex);
                        if (audioActionItem != null) {
                            cacheService.cancelDownload(audioActionItem.uri);
                        }
                    }
                    break;

                // Downloads a remote, non-live item, then plays it. A PLAY intent for this row,
                // carrying the playlist id, the manager prefix, the title and a pending intent
                // that reloads the saved playlist, is wrapped in a PendingIntent that the cache
                // service fires once the download finishes.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioActionItem = playlist.getItem(itemIndex);
                        if (audioActionItem != null && audioActionItem.isRemote()) {
                            if (!audioActionItem.source.isLive()) {
                                // PendingIntents with equal intents and request codes are shared
                                // by the system, so each gets a fresh request code from
                                // IdGenerator.
                                int uniqueRequestCode = IdGenerator.next();
                                Playlist tempPlaylist = playlist;
                                String title = audioActionItem.title;
                                Intent playServiceIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playServiceIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX", itemIndex);
                                playServiceIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);
                                if (tempPlaylist != null) {
                                    playServiceIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_ID", tempPlaylist.id);
                                }
                                playServiceIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1580905923_5563faf148_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playServiceIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TITLE", title);
                                }

                                Intent loadIntent = Audioplayer_1580905923_5563faf148_PlaylistManager.createLoadIntent(this,
                                        "Audioplayer_1580905923_5563faf148_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);
                                playServiceIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, uniqueRequestCode,
                                        playServiceIntent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService == null) {
                                        Intent intent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", audioActionItem.uri);
                                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", true);
                                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    } else {
                                        // The bound path passes the same pending intent. The two
                                        // booleans are arguments of the cache service's download
                                        // method.
                                        cacheService.download(audioActionItem.uri, false, true, pendingIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Moves the local cursor to the row, then, when the adapter has an item there and a service
     * exists, hands the playlist to the service and starts that index with retries reset and
     * auto-resume off.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(itemIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX", itemIndex);
                startService(playIntent);
                // The cached title view is dropped, so the next title update looks the view up
                // again.
                titleView = null;

                // If the connection has not arrived yet, the same play intent is bound, so
                // onServiceConnected refreshes the controls. Otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerView();
                }
            }
        }
    }

    /**
     * Creates the adapter on first call, or points the existing one at the new playlist, then
     * restores the scroll. When a playlist and the service both exist, any pending autoplay runs.
     * Without the service, the request waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580905923_5563faf148));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // Example: with AutoPlayTrack 2 and the service paused on another playlist, track 2 plays.
        // Paused on this playlist, nothing starts. Either way the request is used up.
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or when it is paused on a different
            // playlist. A pause on this same playlist is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Fills the info dialog each time it is shown, or starts a loader for the progress dialog.
     * Sections with empty text are hidden together with their heading and divider.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String title;

        super.onPrepareDialog(id, dialog);

        // The info view must already exist; onCreateDialog inflates it when the dialog is first
        // shown.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        title = infoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View lineView = infoView.findViewById(R.id.artist_line);
                TextView infoArtistView = infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoArtistView != null) {
                        infoArtistView.setText(infoArtist);
                        infoArtistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoArtistView != null) {
                        infoArtistView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                TextView infoAlbumView = infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoAlbumView != null) {
                        infoAlbumView.setText(infoAlbum);
                        infoAlbumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoAlbumView != null) {
                        infoAlbumView.setVisibility(View.GONE);
                    }
                }

                heading =  infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                TextView infoYearView = infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoYearView != null) {
                        infoYearView.setText(infoYear);
                        infoYearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoYearView != null) {
                        infoYearView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                TextView infoDescriptionView = infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (infoDescriptionView != null) {
                        infoDescriptionView.setText(infoDescription);
                        infoDescriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no height to scroll into.
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoDescriptionView != null) {
                        infoDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // The progress dialog only has something to load while infoItem is set. A null item
            // means a finished or cancelled fetch, and the dialog is removed again.
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    //
                    // Check for bad HTML page, else query Shoutcast
                    //
                    boolean queryShoutcast = isDifferentBadHtml(item.uri);
                    // A live stream whose uri returned no station data last time skips the network
                    // query and goes straight to the info dialog with an empty result.
                    if (queryShoutcast) {
                        infoItem = item;
                        LoadListener listener = new LoadListener() {
                            @Override
                            public void onInfoLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        RemoteInfoLoader remoteLoader = new RemoteInfoLoader(listener);
                        infoLoadTask = remoteLoader;
                        remoteLoader.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    infoItem = item;

                    // Loader callback for files. Like showTrackInfo, it clears the in-flight
                    // markers and then swaps dialogs on the handler's thread. A null result only
                    // removes the progress dialog.
                    LoadListener listener = new LoadListener() {
                        @Override
                        public void onInfoLoaded(final LoadResult result) {
                            infoLoadTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        if (result != null) {
                                            infoTitle = item.title;
                                            infoAlbum = result.album;
                                            infoArtist = result.artist;
                                            infoYear = result.year;
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            infoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened through the AssetManager, prefixed with the playlist
                    // folder when there is one. A missing asset is handled in the IOException
                    // branch.
                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                        infoLoadTask = assetLoader;
                        try {
                            String path = item.uri;
                            // The list may still be loading when a recreated screen restores this
                            // dialog.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            assetLoader.execute(afd);

                        } catch (IOException e) {
                            // On failure the progress dialog is removed and the in-flight markers
                            // cleared, so no info dialog follows.
                            e.printStackTrace();

                            infoLoadTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local items are read by their uri.
                        LocalInfoLoader localLoader = new LocalInfoLoader(listener);
                        infoLoadTask = localLoader;
                        localLoader.execute(item.uri);
                    }
                }
            } else {
                // Removal is posted rather than done inline, since it happens while the dialog is
                // still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580905923_5563faf148_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private View infoView;

    /**
     * Managed dialogs are created once and then reused by showDialog until removeDialog drops
     * them, while onPrepareDialog refreshes their content on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in infoView, so onPrepareDialog and onSaveInstanceState can
                // reach its text and scroll views.
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(infoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and clears the
                // in-flight item, so its result is not shown later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            infoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAd);
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Stops blinking and forces the clock visible, so it is never left hidden when a blink ends on
     * its invisible phase. It does nothing before the time view is found.
     */
    private void resetTimeBlink() {
        if (timeBlinkTimer != null && currentTimeView != null) {
            timeBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles cache states with the current playlist off the main thread. In the background it
     * works through the activity's fields; afterwards, on the main thread, it rebinds the list
     * when anything changed and the task was not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audioplayer_1580905923_5563faf148 activity;

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean needRefresh = (Boolean)obj;
            if (!isCancelled()) {
                if (needRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Needs both a playlist and a bound cache service; otherwise it reports no change. The
         * loops check isCancelled on each item, so onStop ends them early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowCache = CachePolicy.isCachingEnabled();
                boolean keepOffline = CachePolicy.isPrecachingEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another playlist; below,
                    // isCurrentItem counts only together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned item stays pinned only while caching is on and
                                // its cached file exists. Otherwise the pin is removed.
                                if (cacheItem.pinned) {
                                    if (!(allowCache && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // A downloaded item becomes pinned when caching is on
                                    // and its file exists. If its file is missing, it drops back
                                    // to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowCache && activity.isCachedFilePresent(cacheItem.filePath)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }

                                // With precaching on, a QUEUED remote, non-live item is queued
                                // again. A PLAYING or STREAMING state left on any item that is not
                                // now active is turned into STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (keepOffline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    //
                                    // Only reset the cache state of items that are active
                                    // if they are not current playlist items or if they
                                    // are, not the current item.
                                    //
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            //
                            // Update the state of the currently active item,
                            // regardless of its previous state.
                            //
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The active item's state is set from the service each pass.
                                // STREAMING or PLAYING depends on isStreaming, and a paused
                                // service gives PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the pin rules apply. Items that need no
                    // change are skipped with continue, so they do not trigger a list refresh.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (allowCache && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }
    }
}
