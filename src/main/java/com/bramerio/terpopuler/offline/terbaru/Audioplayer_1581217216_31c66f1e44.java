/*
 * Runs an audio playlist screen. It shows the tracks in a RecyclerView with play, pause, seek,
 * shuffle and repeat controls, while playback happens in a bound AudioService and downloads in
 * AudioCacheService, which is both started and bound. The playlist either comes straight from
 * resource arrays or, when expandable, from a playlist manager service that answers through local
 * broadcasts to PlaylistManagerReceiver, which adopts the result and hands it to AudioService. The
 * playlist and audioService fields are shared by many methods, and many UI updates first check
 * isPlayingCurrentPlaylist. onStart binds the services and registers the receivers, and onStop
 * undoes each step.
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

/**
 * Acts as its own click, row-click and row-context-menu listener. refreshList passes this same
 * instance three times to the PlaylistAdapter, and onCreate attaches it to each control button
 * found in the inflated music_controls layout.
 */
public class Audioplayer_1581217216_31c66f1e44 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterClickListener, PlaylistAdapter.PlaylistAdapterContextListener {
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1581217216_31c66f1e44_activity_title);
    }

    /**
     * Yields "audio_event": the fixed word "Audio" lower-cased, followed by the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean initialized = true;

    /**
     * Content view of the info dialog, inflated when dialog 2 is created. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset, so both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2. It is saved on recreation and applied again
     * by a posted scrollTo, and showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text shown in dialog 2. These six fields are filled by showTrackInfo, written to the saved
     * state and read back in onCreate, so a recreated screen can refill the dialog without
     * repeating the lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running or about to run. It is set before showDialog(3) and
     * cleared when results arrive, when the progress dialog is cancelled, and in onDestroy. It is
     * saved as a Parcelable, so a restored dialog 3 can start the lookup again.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup task, kept so it can be cancelled from the progress dialog or in onDestroy;
     * null while no lookup runs.
     */
    InfoLoadTask trackInfoLoader;
    /**
     * Uri of the last live stream whose lookup came back empty. isNewBadHtml compares against it,
     * so the same stream is not looked up again. It is volatile and crosses recreation under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null before the menu exists or after the item was
     * removed, and startRefreshAnimation falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before refreshMenuItem exists. onCreateOptionsMenu
     * starts the spinner at that point, and startRefreshAnimation clears the flag.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept. It is set only where playlistExpandable is true, or
     * copied from that flag, and it survives recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource track lists can be expanded by the playlist manager. In that case the
     * playlist arrives by broadcast, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as both the playlist and the service are ready. Either the
     * service connection or refreshList does this and then clears the flag.
     */
    private boolean playlistLoadPending;
    private boolean configChanging;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel. onCreate uses it to
     * reload the playlist with max age 0, and onPrepareDialog will not fill the dialog while it is
     * false.
     */
    boolean showingTrackInfo;
    private CacheLoader infoCacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The playlist this screen shows. It can be replaced by the instance AudioService already
     * holds when that is the same playlist, or by the one the playlist manager loaded, so other
     * code should not keep its own reference to it.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate resolves the default text id. That text names the app in share messages
     * when no track text is available.
     */
    int appNameId = -1;
    /**
     * Pending tone request: the tone type (1 to 3) and the track index. -1 in both means none, and
     * the permission paths in this class reset both once a request ends.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioServiceReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so one reachability helper serves every instance of this screen.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Last text written to the title view by setTrackTitle. It survives in the saved state, and
     * several checks compare it with the no_track string to tell a real title from the empty
     * state.
     */
    private String statusText;
    /**
     * One Toast object created on first use and reused by showToast for later messages.
     */
    private Toast toast = null;
    /**
     * Tint for the buttons, the times and the active shuffle and repeat indicators.
     * applyThemeColors replaces the starting value with a swatch or theme color.
     */
    private int defaultTint = -536870913;
    /**
     * Tint for inactive indicators. applyThemeColors dims defaultTint to get it when the toolbar
     * theme resolves; otherwise it equals defaultTint.
     */
    private int accentTint = -536870913;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. onStart checks both, so a bind still waiting for its
     * connection is not issued a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Phase of the elapsed-time blink. The runnable applies it and then flips it, so the view
     * alternates between visible and invisible.
     */
    private boolean timeBlinkOn = false;

    private AudioService audioService;
    /**
     * Set from the return value of bindService, so it can be true while audioCacheService is still
     * null. Callers that need the service check audioCacheService itself.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Created with the activity, so it posts to the main looper. showTrackInfo and onPrepareDialog
     * post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, or -1. Whichever of onServiceConnected and
     * refreshList first finds both the playlist and the service present acts on it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, takes the service from the binder and refreshes the controls. It then aligns the
     * service's playlist with this one, starts any pending track and finally redraws the mode
     * indicators. playTrack needs audioService set, so the playback steps come after the
     * assignment.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The checks below allow for the binder's reference yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // When the service is paused on this same playlist, the elapsed time starts blinking
            // again after the rebind.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // An empty service gets this playlist, with auto-resume off. If the service already
            // holds the same playlist, this screen adopts the service's instance instead, so both
            // share the current index and order, and the adapter is pointed at it. A different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A launch track takes precedence over a pending load. Each is cleared once used,
                // so a later reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared cache file and passes the screen-specific cache file name to
            // mergeAndDelete. CacheSyncTask starts only after both calls.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1581217216_31c66f1e44_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference on its worker
            // thread, so it must be set before execute.
            cacheSyncTask.activity = Audioplayer_1581217216_31c66f1e44.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets the next onStart start and bind the cache service again.
            cacheServiceBound = false;
            infoCacheTask = null;
        }
    };

    /**
     * Blinks the elapsed-time view: each run flips its visibility. It is started while paused,
     * and resetTimeBlink makes the view visible again.
     */
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (Audioplayer_1581217216_31c66f1e44.this.currentTimeView != null) {
                Audioplayer_1581217216_31c66f1e44.this.currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, writing the position to the seek bar and the
     * elapsed-time text. It reposts itself only while isPlaying is true, so it stops by itself on
     * pause or stop, and refreshPlaybackUi starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // seekBar is set to null in onStop, so a run still queued after that does nothing and
            // is not rescheduled.
            if (audioService != null && seekBar != null) {
                int playerPosition = audioService.getPosition();
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText(TimeFormatter.format(playerPosition));
                } else {
                    seekBar.setProgress(playerPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Colors the control views. baseColor -1 means none was given; the toolbar theme's text color
     * is then used when that theme attribute resolves, and otherwise the previous defaultTint
     * stays. Play, pause, prev, next, the title and both times get defaultTint, while the shuffle
     * and repeat indicators start with the dimmed accentTint until their update methods recolor
     * them.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor != -1) {
            defaultTint = baseColor;
        } else {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }

        // Starts equal to defaultTint, so both tints match when no toolbar theme resolves.
        accentTint = defaultTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTint = ThemeUtils.getDimmedColor(ThemeUtils.createThemedContext(this, themeResId), defaultTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    /**
     * A toolbarColor of -1 leaves the background of the controls as laid out. The body text color
     * goes to applyThemeColors, where -1 again means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchBodyTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the views, restores the saved state, then picks the playlist source. That is either a
     * fixed playlist from resource arrays, shown at once, or an expandable one requested from the
     * playlist manager and delivered later by broadcast. Binding the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers the receivers through this manager, so it is fetched here first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1581217216_31c66f1e44_activity_title);

        // music_controls first names a ViewStub. NO_ID makes the inflated root keep the id from
        // its own layout, and the stub leaves the hierarchy once inflated, so later lookups of
        // that id do not find the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields; updatePlayPauseButtons looks them up in the same lazy
        // way.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Several later methods call recyclerView.getAdapter without a null check, so the layout
        // must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceText.getDefaultTextId(this);
        }

        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote. A non-null GettingTrackInfo means a lookup was
        // in progress when the screen was torn down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrack != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before a service connection supplies a fresh one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressPending is kept, so a spinner that was showing starts again when
            // onCreateOptionsMenu builds the new menu.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read on a fresh start only, so a recreated screen does not play the launch's track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;

        // When the playlist manager is idle, this screen decides the playlist now. When a load or
        // expansion is still running, no request is made: the running job's broadcast delivers the
        // playlist, and on a fresh start only the expandable flag is worked out here.
        if (!Audioplayer_1581217216_31c66f1e44_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581217216_31c66f1e44_track_types, R.array.Audioplayer_1581217216_31c66f1e44_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // On a normal start the max age is one day.
                // It is 0 when the track info dialog was showing or a track info lookup was
                // pending before recreation.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes, then shown at once. Its name and id
                // are the same values that expandPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audioplayer_1581217216_31c66f1e44/playlist_5";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audioplayer_1581217216_31c66f1e44_track_files, R.array.Audioplayer_1581217216_31c66f1e44_track_titles, R.array.Audioplayer_1581217216_31c66f1e44_track_descriptions, R.array.Audioplayer_1581217216_31c66f1e44_track_types);
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581217216_31c66f1e44_track_types, R.array.Audioplayer_1581217216_31c66f1e44_track_files);
                refreshNeeded = playlistExpandable;
            }

            // refreshMenuItem is still null here, so startRefreshAnimation only sets
            // progressPending, and onCreateOptionsMenu starts the spinner later.
            if (Audioplayer_1581217216_31c66f1e44_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady may recolor the views
        // later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info from the trackInfo fields, and
     * dialog 3 is a spinner shown during the lookup. The platform calls this once per id and
     * reuses the dialog until removeDialog drops it, which is why showTrackInfo removes dialog 3
     * after each lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater li;
        Dialog dialog = null;
        switch (id) {
            case 2:
                li = LayoutInflater.from(this);
                // The view is kept in trackInfoView so that onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes dialog 3, so the next request
                        // builds a fresh spinner. When no loader is set, the dialog just closes.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * SHUFFLE keeps the current drawable and gives it the full defaultTint. Any other mode resets
     * the plain shuffle icon with the dimmed accentTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, stores it and redraws the
     * indicator. Turning shuffle on reorders this playlist. The service's copy is reordered only
     * when there is no screen playlist or when sharesShuffleOrder reports that it does not already
     * share that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesShuffleOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE as the enum name, which loadShufflePref parses back with
        // valueOf; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button reports the change with a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ALL_TRACKS shows the same icon in defaultTint, and
     * ONE_TRACK shows the repeat-one icon in defaultTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then this playlist. The value is stored under REPEAT_MODE,
     * so getRepeatMode finds it after a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Runs before each display of a managed dialog. For dialog 2 it copies the trackInfo fields
     * into the view. For dialog 3 it starts the lookup for pendingTrack and picks a loader by
     * source: live streams use RemoteInfoLoader, assets use AssetInfoLoader, and any other track
     * uses LocalInfoLoader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View label;
        TextView text;
        switch (id) {
            case 2:
                // There is nothing to fill when the dialog is not meant to show or its view was
                // never built.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows one pattern: the heading, divider and text appear
                // only when the value is non-empty and are GONE otherwise. For example, a track
                // that has only a year shows just the year section.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // ScrollView limits a scroll to the height its content has at the
                            // moment of the call.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Copied into a final local so that the listeners below keep the track after
                // pendingTrack is cleared.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream already known to have no info, or one without a uri, gets
                        // an empty result at once instead of a network lookup.
                        if (!isNewBadHtml(item.uri)) {
                            showTrackInfo(item, LoadResult.empty());
                        } else {
                            LoadListener listener = new LoadListener() {
                                @Override
                                public void onInfoLoaded(LoadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            pendingTrack = item;
                            RemoteInfoLoader shoutcastTask = new RemoteInfoLoader(listener);
                            trackInfoLoader = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                    } else {
                        LoadListener listener = new LoadListener() {
                            @Override
                            public void onInfoLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        pendingTrack = item;
                        if (item.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String fileName = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // The list may still be loading when a recreated screen restores
                                // this dialog.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch below handles that.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // On failure the task is dropped and dialog 2 still opens, showing
                                // only the playlist's title and description. The call is posted to
                                // the handler instead of being made from inside onPrepareDialog.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoLoader uriTask = new LocalInfoLoader(listener);
                            trackInfoLoader = uriTask;
                            uriTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.unable_to_get_info_selected_track));
                        }
                    });
                }
                break;
        }
    }

    /**
     * True only for a non-null uri that differs from the last empty one. For example, after a.pls
     * came back empty, a.pls gives false and b.pls gives true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service exists and holds the same playlist as this screen; many playback
        // UI updates depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Ends a lookup. The loader and pendingTrack are cleared at once, so a save during the post
     * does not store a finished lookup. Then, on the main thread, dialog 3 is removed, the
     * trackInfo fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoLoader = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String lineEnd = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    // For a station result the title gains the current stream title after a blank
                    // line; for example, "Radio" and "Song" give Radio, an empty line, then Song.
                    if (result != null && result.isStation()) {
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + result.getStreamTitle();
                        }

                        // Any non-zero online value counts as online.
                        String onlineStatus = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = onlineStatus + lineEnd + currentListeners +
                                lineEnd + peakListeners + lineEnd + maxListeners +
                                lineEnd + bitrate;
                    } else {
                        // Results that are not stations clear the station section, which
                        // onPrepareDialog then hides.
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from the file's tags; empty sections stay
                    // hidden in dialog 2.
                    trackInfoArtist = result != null ? result.artist : "";
                    trackInfoAlbum = result != null ? result.album : "";
                    trackInfoYear = result != null ? result.year : "";
                    // The description comes from the playlist entry, not from the lookup.
                    trackInfoDescription = item.description;
                    // The description of a new track starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A stream with no station page is remembered, so it is not fetched again.
                    if (result == LoadResult.empty() && item.source.isLive() && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Null or empty text shows nothing. The single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings right needs no runtime grant, so only newer systems ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Remembers the tone type and track, then asks the user to open the system write-settings
     * screen for this package. Request code 50 routes the return to onActivityResult, which
     * resumes with applyToneWithPermission; declining or cancelling forgets the request.
     */
    private void requestWriteSettingsPermission(int settingType, int trackIndex) {
        permissionRequestCode = settingType;
        permissionRequestTrack = trackIndex;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bramerio.terpopuler.offline.terbaru"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), handler, cancelHandler);
    }

    /**
     * One handler serves both buttons and tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    /**
     * Looks first at the stored preference, then this playlist, then the service, then OFF.
     * Because loadRepeatPref returns OFF when nothing is stored, the later fallbacks apply only
     * when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
            // setRepeatMode writes only mode.name().
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private file that saveListPosition and restoreListPosition use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bramerio.terpopuler.offline.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves what onCreate needs to restore the track info dialog, a pending lookup, the title text
     * and the refresh menu state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while dialog 2 is showing; otherwise
        // no TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown. A
     * repeat mode without its own case falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                int indicatorID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        indicatorID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        indicatorID = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        indicatorID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(indicatorID);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If the grant is now present and a
     * tone request is still pending, the request resumes; if the grant is still missing, the
     * request is dropped. The base class is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    applyToneWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs when the screen returns from being stopped. For an expandable playlist AdHelper.reset
     * is called and the manager's stored status picks the next step: EXPANDED starts a new
     * expansion, SAVED reloads the file with a one-day max age, and any other status does nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audioplayer_1581217216_31c66f1e44_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service, starts and binds the cache service, registers each of the four
     * local receivers that is not registered yet, and refreshes the controls. onStop reverses each
     * step, and the null checks keep a repeated onStart from registering a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested blocks a second bind while the first is still pending. The bind
        // intent carries PLAYER_TYPE 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.bramerio.terpopuler.offline.terbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Started as well as bound, so downloads outlive the unbind in onStop.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Updates the controls from whatever service reference is held; onServiceConnected
        // refreshes them again once the bind completes.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services and unregisters each receiver that onStart registered.
     * Clearing seekBar stops progressUpdater, and clearing trackTitleView makes the next title
     * update look the view up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1581217216_31c66f1e44_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task stops before audioCacheService is set to null below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is let go too. serviceBindRequested is reset
        // too, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info lookup and drops the service reference before the base class tears
     * the screen down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Routes the control buttons. Play and pause send intents to the service class with the
     * service's own action strings. Prev and next go to the service only when it plays this
     * playlist; otherwise they just move this playlist's current index and redraw the list,
     * without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and asks for its current index, or
                    // index 0 when there is no playlist.
                    if (audioService != null) {
                        int trackId = 0;

                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : trackId);
                        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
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

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Toggles between SEQUENTIAL and SHUFFLE and reports the result in a toast.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int idx) {
        if (idx < 0) {
            return;
        }

        playTrack(idx);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each item's id is the row index and its group id is the action
     * (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
     * The ringtone entry needs telephony, and an invalid index adds no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int idx) {
        if (playlist == null || !playlist.isValidIndex(idx)) {
            return;
        }

        AudioItem track = playlist.getItem(idx);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, idx, 0, R.string.audio_context_menu_share);
        }
    }

    // toneType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void applyToneWithPermission(int toneType, int trackChoice) {
        // The request is stored first so the permission callback can find it. The request code
        // given to requestPermissions is the tone type, so onRequestPermissionsResult maps it
        // back. Without WRITE_EXTERNAL_STORAGE the user may first see a rationale dialog; with it,
        // the tone is set at once and the request is cleared.
        permissionRequestCode = toneType;
        permissionRequestTrack = trackChoice;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode holds the tone type stored above, so it
                                // serves as the request code.
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1581217216_31c66f1e44.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), handler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(
                        Audioplayer_1581217216_31c66f1e44.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        toneType);
            }
        } else {
            // Tone types 1–3 map to the RingtoneManager ringtone, notification and alarm types.
            switch (toneType) {
                case 1:
                    setRingtone(trackChoice, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackChoice, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackChoice, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * The request code is the tone type from applyToneWithPermission, and the track comes from
     * permissionRequestTrack. A denied or empty result sets nothing. The pending request is
     * cleared for any code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Handles the context menu by group id, with the item id as the track index. An item id of -1
     * carries no row and goes to the base class. Unknown groups also go to the base class, and
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == -1) {
            return super.onContextItemSelected(item);
        }

        int groupID = item.getGroupId();
        switch (groupID) {
            // track info
            case 6:
                if (playlist != null) {
                    AudioItem descriptor = playlist.getItem(itemID);
                    if (descriptor != null) {
                        pendingTrack = descriptor;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Tone groups 1 to 3 pass the group id on as the tone type. Without the
                // write-settings grant, that grant is requested first and the request resumes in
                // onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(groupID, itemID);
                    } else {
                        requestWriteSettingsPermission(groupID, itemID);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(groupID, itemID);
                    } else {
                        requestWriteSettingsPermission(groupID, itemID);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyToneWithPermission(groupID, itemID);
                    } else {
                        requestWriteSettingsPermission(groupID, itemID);
                    }
                }
                break;

            // share
            case 4: {
                if (shareAllowed) {
                    Intent newIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemID);
                        if (track != null) {
                            // The share text comes from buildNowPlayingText; the app-name message
                            // is used only when that text is empty.
                            String toShare = buildNowPlayingText(track);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to, ResourceText.getText(this, appNameId));
                            }

                            newIntent = new Intent(Intent.ACTION_SEND);
                            newIntent.setType("text/plain");
                            newIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (newIntent != null) {
                        startActivity(newIntent);
                    }
                }
                break;
            }

            // download into the cache and play when done
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemID);
                    if (track != null && track.isRemote() && !track.source.isLive()) {
                        // The play intent is wrapped in a PendingIntent that the cache service
                        // receives with the download. Separate request codes from IdGenerator keep
                        // this PendingIntent and the load one distinct, since PendingIntents that
                        // differ only in their extras count as the same.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX", itemID);
                        playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1581217216_31c66f1e44_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TITLE", title);
                        }
                        // A PendingIntent that loads the saved playlist file travels with the play
                        // intent.
                        Intent loadIntent = Audioplayer_1581217216_31c66f1e44_PlaylistManager.createLoadIntent(this, "Audioplayer_1581217216_31c66f1e44_playlist.json");
                        playIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlay);
                            } else {
                                Intent newIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                newIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", track.uri);
                                newIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", true);
                                newIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(newIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // download into the cache
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemID);
                    // Only remote tracks that are not live streams are downloaded; any other track
                    // is skipped.
                    if (track != null && track.isRemote() && !track.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent newIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            newIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", track.uri);
                            newIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", false);
                            startService(newIntent);
                        } else {
                            audioCacheService.enqueueDownload(track.uri);
                        }
                    }
                }
                break;
            }

            // cancel the download
            case 13:
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemID);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // delete from the cache
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemID);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            Intent newIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            newIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", track.uri);
                            startService(newIntent);
                        }
                    }
                }
                break;
            }

            // play
            case 14:
            case 15:
                playTrack(itemID);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // pause
            case 16: {
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; otherwise the selection does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
                break;
            }

            // stop
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
                break;
            }

            // rewind to the start
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean restartAdapter = false;
                    // For the row the service is playing, the service seeks to 0. In both branches
                    // the item's cached size is set to 0 when the cache service is bound, and the
                    // list is redrawn. Any other row is left unchanged when no cache service is
                    // bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(itemID), 0);
                        }
                        restartAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(itemID), 0);
                        restartAdapter = true;
                    }

                    if (restartAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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

    /**
     * Inflates the menu, pins share to the action bar when enabled, and keeps refresh only for
     * expandable playlists. A spinner requested earlier through progressPending starts now that
     * refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Replaces the refresh icon with a progress view. Before the menu exists it only sets
     * progressPending, so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the icon and clears any deferred request, so a spinner asked for before the menu
     * existed is dropped as well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * Handles the options menu; when handled stays false, the base class gets to try the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent shareIntent;
        switch (id) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(shareIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and adds the track uri when it is public. When the service has no
                // track, it uses this playlist's current item, and with neither it uses the
                // app-name message.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasPublicUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceText.getText(this, appNameId));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats a track for sharing as the title, then artist, album and year in parentheses, then
     * the public uri. Example: title Song, artist A, year 1999 and no album give "Song (A, 1999)";
     * album B and year 2000 alone give "Song (B, 2000)". Without a title, only the uri is used.
     * The result always goes through the listening_to format string, even when empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;

                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += trackArtist;
                        if (haveAlbum) {
                            title += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            title += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        title += trackAlbum;
                        if (haveYear) {
                            title += ", " + trackYear;
                        }
                    } else {
                        if (haveYear) {
                            title += trackYear;
                        }
                    }
                    title += ")";
                }

                text = title;
                if (track.hasPublicUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    text = track.uri;
                } else {
                    text = "";
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Marks the index as current, then starts it in the service using the track the adapter holds
     * at that index. It does nothing without an adapter track or a service. A lost binding is
     * requested again with the play intent; otherwise the controls are refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The playlist goes to the manager through a static setter before the service starts, so the
     * save job finds it when it runs.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.action.SAVE", null, this, Audioplayer_1581217216_31c66f1e44_PlaylistManager.class);
        msgIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME", "Audioplayer_1581217216_31c66f1e44_playlist.json");
        Audioplayer_1581217216_31c66f1e44_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the allowed age.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.action.LOAD", null, this, Audioplayer_1581217216_31c66f1e44_PlaylistManager.class);
        msgIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME", "Audioplayer_1581217216_31c66f1e44_playlist.json");
        msgIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Asks the manager to fill a playlist carrying only this screen's name, id, load mode and
     * modes from the four resource arrays, and to save it afterwards. The spinner runs until
     * PLAYLIST_EXPANDED arrives or an ERROR broadcast carries ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1581217216_31c66f1e44_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1581217216_31c66f1e44/playlist_5";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audioplayer_1581217216_31c66f1e44_PlaylistManager.setCurrentPlaylist(builder.build());

        msgIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581217216_31c66f1e44_track_files);
        msgIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581217216_31c66f1e44_track_titles);
        msgIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581217216_31c66f1e44_track_descriptions);
        msgIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581217216_31c66f1e44_track_types);
        msgIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.FILENAME", "Audioplayer_1581217216_31c66f1e44_playlist.json");
        msgIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, and restores the saved
     * scroll. It then acts on a launch track or pending load once the service is known. Without a
     * service nothing is used up, and onServiceConnected handles it later.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1581217216_31c66f1e44));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on a different
                // playlist. A playing service, or one paused on this playlist, is left alone.
                // Either way the launch index is used up.
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !matches) {
                        playTrack(autoPlayTrack);
                    }
                } else {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (playlistLoadPending) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!audioService.isStopped()) {
                        if (audioService.isPaused() && !matches) {
                            playTrack(0);
                        }
                    } else {
                        playTrack(0);
                    }
                } else {
                    // With neither a launch track nor a pending load, there is nothing to play.
                    return;
                }
            }

            playlistLoadPending = false;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
        // out.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
    private void setRingtone(int trackIndex, int type) {
        Intent intent;

        // Checks, in order, that storage is mounted, a playlist exists, the index is valid, the
        // track is not a live stream, and telephony is present for a ringtone. Each failure shows
        // a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (track != null) {
                if (track.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The track, the playlist folder and the tone type go to SetRingtoneService, which
                // does the work outside this screen.
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int which) {
        // Only the three RingtoneManager types are valid; any other value throws.
        int messageID;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                messageID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return getString(messageID);
    }

    /**
     * Redraws the controls from the service. When it plays this playlist, this enables the seek
     * bar, sets its max and progress from the duration and position, updates the title when none
     * is shown, schedules progressUpdater while playing and installs the seek listener. Otherwise
     * everything resets to 0:00 and no_track, blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A real title is kept when the title view is already cached, so text from
                    // NOW_PLAYING_TEXT_CHANGED is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = "0:00";
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        currentTime = TimeFormatter.format(trackPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    trackPosition = audioService.getDuration();
                    // A duration of -1 leaves the total time at 0:00.
                    if (trackPosition != -1) {
                        totalTime = TimeFormatter.format(trackPosition);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean touch) {
                        // Only user drags seek; setProgress calls from code report touch as false,
                        // so the progress updates do not loop back into seeks. The time text
                        // follows the drag even when another playlist plays.
                        if (touch) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only while this playlist plays; when both buttons exist, exactly
        // one of them is visible.
        isPlaying &= isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even without a view, so the text is saved and restored with the
        // state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void resetTimeBlink() {
        // Stops blinking and leaves the time visible; it does nothing until the time view has been
        // looked up.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus this playlist's
     * playback state and current index, in the activity-private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Scrolls to the saved row, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED adopt the manager's playlist,
     * apply the stored modes, sync it with the service and show it, and LOADED also saves it
     * again. NOT_LOADED starts an expansion, SAVED needs no action, and an ERROR carrying
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playItem;
            if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service takes the new playlist only if
                // it has none or holds the same one this screen showed.
                playItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audioplayer_1581217216_31c66f1e44_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist runs after playlist is replaced, so the field and the
                    // argument are the same object.
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playItem) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // If the service is paused on this playlist, blinking resumes, as in
                    // onServiceConnected.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else {
                if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        playItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loaded = Audioplayer_1581217216_31c66f1e44_PlaylistManager.getCurrentPlaylist();
                        if (loaded != null) {
                            playlist = loaded;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            applyLoadedPlaylist(playlist);
                            refreshList();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (playItem) {
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                            }
                        }

                        // The spinner stops even when no playlist came back.
                        stopRefreshAnimation();
                    } else {
                        if (!"com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String playlistStatus = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.STATUS");
                            if (playlistStatus != null) {
                                // valueOf throws for a status string that is not a PlaylistStatus
                                // name.
                                switch (PlaylistStatus.valueOf(playlistStatus)) {
                                    case ERROR_EXPANDING:
                                        stopRefreshAnimation();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping what it plays. When the service's
     * playlist differs in content and is a different playlist, the method returns and the service
     * keeps it. When it is the same playlist, the playing item's index in the new list becomes
     * current. The service's playback state is copied, then the service gets the new list.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index is used only if its item is the one actually
                    // playing. Otherwise the playing item is searched for in the loaded list,
                    // first as an item and then by uri. Example: b.mp3 playing at old index 3 and
                    // found at 5 in the loaded list makes 5 current.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = loadedPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but ignores each one unless the service
     * plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {

                if ("com.bramerio.terpopuler.offline.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.STATE");
                    intent.getIntExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing already shows the pause button, stops the blinking and sets
                        // the position to 0.
                        case Preparing:
                            if (audioService != null) {
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }

                            updatePlayPauseButtons(true);

                            resetTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                // seekBar may have been cleared in onStop, so it is looked up
                                // again.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            resetTimeBlink();

                            // A real title is blanked on stop; the no_track text is left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            refreshPlaybackUi();

                            updatePlayPauseButtons(true);

                            resetTimeBlink();
                            break;

                        // Paused keeps the position and makes the elapsed time blink.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Any state change redraws the rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bramerio.terpopuler.offline.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int playerPosition = intent.getIntExtra("com.bramerio.terpopuler.offline.terbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(playerPosition);
                        String position = TimeFormatter.format(playerPosition);
                        setCurrentTimeText(position);
                    }
                } else if ("com.bramerio.terpopuler.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. A real text that arrives while the service is
                    // stopped and a title is showing is blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else {
                    // Errors show their message in the title line.
                    if (!"com.bramerio.terpopuler.offline.terbaru.broadcast.TRACK_CHANGED".equals(action)
                            && "com.bramerio.terpopuler.offline.terbaru.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws the list.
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
     * Reconciles the cache service's records with the playlist and the current playback on a
     * worker thread, then redraws the list if any record changed. It reads the activity's fields
     * through the activity field, and onStop cancels it; the loops check isCancelled between
     * tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1581217216_31c66f1e44 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean cacheChanged = false;

            // With a service, each cached track is checked on disk, queued again when precaching
            // allows, and given its playing state. Without a service, only the disk check runs.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowCache = CachePolicy.isCachingEnabled();
                boolean allowPrecache = CachePolicy.isPrecachingEnabled();

                boolean isPlayingThisPlaylist;
                if (activity.audioService != null) {
                    isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, AudioItem.empty() is compared
                    // instead, and the playing-track updates below also require
                    // isPlayingThisPlaylist.
                    AudioItem playingTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fromURI = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingTrack);
                            if (activity.audioCacheService.hasItem(fromURI)) {
                                CacheItem item = activity.audioCacheService.getItem(fromURI);
                                if (item.pinned) {
                                    // A file counts as present only if caching is enabled, its
                                    // path is non-empty and the resolved file exists. A pinned
                                    // entry without its file loses the pin.
                                    boolean exists = allowCache && activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0 && new File(activity.audioCacheService.getItemPath(item.filePath)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(fromURI, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when its file exists
                                    // and set back to NONE when it does not; both count as a
                                    // change.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = allowCache && activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0 && new File(activity.audioCacheService.getItemPath(item.filePath)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(fromURI, true);
                                        } else {
                                            activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.NONE);
                                        }

                                        cacheChanged = true;
                                    }
                                }

                                // item.state is read from the entry fetched above. A QUEUED entry
                                // is enqueued again for remote tracks that are not live streams.
                                // PLAYING or STREAMING on any track other than this playlist's
                                // current one becomes STOPPED.
                                CacheItem.CacheState cacheState = item.state;
                                if (allowPrecache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isPlayingTrack) {
                                        activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The playing track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service changes nothing.
                            if (isPlayingThisPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fromURI = track.uri;
                            if (activity.audioCacheService.hasItem(fromURI)) {
                                CacheItem item = activity.audioCacheService.getItem(fromURI);
                                // In this branch, a pinned entry whose file exists and an unpinned
                                // entry that is not DOWNLOADED are skipped by continue; each
                                // remaining entry counts as a change.
                                if (item.pinned) {
                                    boolean exists = allowCache && activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0 && new File(activity.audioCacheService.getItemPath(item.filePath)).exists();
                                    if (exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromURI, false);
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = allowCache && activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0 && new File(activity.audioCacheService.getItemPath(item.filePath)).exists();
                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(fromURI, true);
                                        } else {
                                            activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        /**
         * Skips the redraw when the task was cancelled, when nothing changed, or when the list
         * view is gone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
