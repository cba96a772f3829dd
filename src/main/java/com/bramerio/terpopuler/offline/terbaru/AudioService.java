/*
 * Plays the tracks of a Playlist on a MediaPlayer, driven by start intents (PLAY, PAUSE, STOP,
 * NEXT, PREVIOUS) and by the player's prepared, completion and error callbacks. Every state change
 * goes through setState, which copies the state into the playlist, moves the service into or out
 * of the foreground and broadcasts it. A PLAY that names a playlist not yet loaded sends the
 * supplied load PendingIntent and waits. The managers then call onPlaylistLoaded, which posts the
 * play back to the running instance. After each command and each end of playback, the service
 * stops itself if it is stopped and nothing is pending.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as start intents, so the
 * service outlives the screens' unbind while music plays; the screens bind to read its state and
 * hand over their playlist. Every change is broadcast on LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /** The names are broadcast and read back with valueOf, so their case matters. */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * These are the start-intent actions; the getters near the end hand the same strings to the
     * screens.
     */
    static final String ACTION_PLAY = "com.bramerio.terpopuler.offline.terbaru.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.bramerio.terpopuler.offline.terbaru.audio.action.PAUSE";
    static final String ACTION_STOP = "com.bramerio.terpopuler.offline.terbaru.audio.action.STOP";
    static final String ACTION_NEXT = "com.bramerio.terpopuler.offline.terbaru.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.bramerio.terpopuler.offline.terbaru.audio.action.PREVIOUS";
    /**
     * Each of these goes out through broadcast(), which adds CATEGORY_DEFAULT, so a receiver's
     * filter must include that category to match.
     */
    static final String BROADCAST_STATE_CHANGED = "com.bramerio.terpopuler.offline.terbaru.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.bramerio.terpopuler.offline.terbaru.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bramerio.terpopuler.offline.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.bramerio.terpopuler.offline.terbaru.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.bramerio.terpopuler.offline.terbaru.broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = "com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.bramerio.terpopuler.offline.terbaru.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.bramerio.terpopuler.offline.terbaru.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.bramerio.terpopuler.offline.terbaru.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.bramerio.terpopuler.offline.terbaru.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.bramerio.terpopuler.offline.terbaru.extra.ERROR_MESSAGE";

    /**
     * onCreate creates this channel on Android O and later, before any notification uses it.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * This caps the reconnects in onError. With 3, a failing stream is tried at most four times:
     * the first start, then retries at retryCount 1, 2 and 3, before fail.
     */
    private static final int MAX_RETRIES = 3;

    /** Playlists the managers have loaded, by id. The managers call in on their worker threads. */
    private static final Map<String, Playlist> knownPlaylists = new ConcurrentHashMap<>();
    /** The instance that completes a PLAY waiting for its playlist to load. */
    private static volatile AudioService runningService;

    /** Automatic reconnects of a failing stream so far; the screens reset it before each command. */
    public int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    MediaPlayer player;
    // The screens' cache sync tasks read these off the main thread.
    private volatile Playlist playlist;
    private volatile PlaybackState playbackState = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private String nowPlayingText;
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver loadFailedReceiver;

    /**
     * The managers call this from their worker threads, which is why the map is concurrent and the
     * play is posted to the main thread through the instance's handler. If a running instance is
     * waiting for this id, it then plays the list. With no running instance, the list is only
     * remembered for a later PLAY.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            knownPlaylists.put(playlist.id, playlist);
            final AudioService service = runningService;
            if (service != null) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.playLoadedPlaylist(playlist);
                    }
                });
            }
        }
    }

    /**
     * Receives the list as it was before expansion. Its entry is stale now; the playing list is
     * left alone, because the activities hand the expanded one over themselves.
     */
    static void onPlaylistExpanded(Playlist basePlaylist) {
        if (basePlaylist != null && basePlaylist.id != null) {
            knownPlaylists.remove(basePlaylist.id);
        }
    }

    /**
     * A null id returns null before the lookup, because ConcurrentHashMap rejects null keys.
     */
    static Playlist getKnownPlaylist(String id) {
        return id == null ? null : knownPlaylists.get(id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist only from Android O on; on earlier versions
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The most recently created instance is the one onPlaylistLoaded posts to; onDestroy
        // clears the field only if it still points to this instance.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        // The load-failure receiver is unregistered before stop releases the player and gives up
        // audio focus.
        cancelPendingPlay();
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action runs no command, but it still reaches
        // stopSelfIfIdle, so an idle service started that way ends at once.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // A newer command wins over a PLAY still waiting for its playlist.
            cancelPendingPlay();
            // The volatile field is read once into a local, so the null check and the call below
            // see the same list.
            Playlist p = playlist;
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                autoResume = false;
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // NEXT plays only when next reports a move; play(-1) then starts the item the
                // cursor now holds.
                if (p != null && p.next(Playlist.PlaylistTrigger.MANUAL)) {
                    play(-1);
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (p != null) {
                    // The result of previous is not checked. play(-1) plays whatever item the
                    // cursor now holds, and resumes it if it is the paused current item.
                    p.previous();
                    play(-1);
                }
            }
        }
        // This runs after every command, so a STOP, or any command that leaves nothing playing and
        // no load pending, ends the started service.
        stopSelfIfIdle();
        // With START_NOT_STICKY, a killed service is not restarted on its own.
        return START_NOT_STICKY;
    }

    /**
     * A service that is still bound outlives stopSelf until its last client unbinds, so a stopped
     * service goes away once nothing is bound to it.
     */
    private void stopSelfIfIdle() {
        // A pending playlist load keeps the service alive, so onPlaylistLoaded still finds a
        // running instance to post to.
        if (playbackState == PlaybackState.Stopped && pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void play(Intent intent) {
        // The index is -1 when the extra is absent, which play(int) takes to mean the cursor item.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist p = playlist;
        // Only the download PendingIntent names a playlist; it may come when another list, or
        // none, is held.
        if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
            Playlist known = getKnownPlaylist(playlistId);
            if (known == null) {
                // With no known list, the PLAY is parked: the id and index are kept and the
                // manager is asked to load the list. Nothing plays until onPlaylistLoaded matches
                // the id.
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
                return;
            }
            setPlaylist(known);
        }
        play(index);
    }

    /**
     * -1 plays the cursor item, or else the first in play order. The item already playing goes on,
     * and a paused one resumes.
     */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        if (index != -1) {
            // An explicit index moves the cursor. With -1 and an out-of-range cursor, next(MANUAL)
            // picks the first item in play order.
            p.setCurrentIndex(index);
        } else if (!p.isValidIndex(p.getCurrentIndex())) {
            p.next(Playlist.PlaylistTrigger.MANUAL);
        }
        AudioItem item = p.getCurrentItem();
        if (item == null) {
            return;
        }
        // Items match by source and uri, so the same track taken from a copy of the list is not
        // restarted: a playing track goes on, a paused one resumes, and a preparing one is left
        // alone.
        if (playbackState != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else {
            start(item);
        }
    }

    private void start(AudioItem item) {
        // The old player is released and replaced first, so any late callbacks from it fail the mp
        // == player checks.
        releasePlayer();
        currentItem = item;
        // A track without a title shows its uri instead.
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the screen is off; MediaPlayer holds
        // it only while playing.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // nowPlayingText is set before this call, because entering the foreground here builds the
        // notification whose title it is.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        try {
            if (item.isAsset()) {
                // Assets are opened under the playlist's folder: folder "music" with uri "a.mp3"
                // opens "music/a.mp3", and an empty folder uses the uri alone.
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The caller closes the descriptor, and it may do so as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                // FILE items play their own path. Other items play their downloaded copy if
                // getCachedPath finds one; otherwise they stream the uri and become eligible for
                // retries.
                String path = item.source == AudioItem.Source.FILE ? item.uri : getCachedPath(item);
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            // Preparation runs asynchronously; onPrepared starts the player only if the state is
            // still Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Both I/O failures and the player's runtime exceptions end in fail, which stops
            // playback and broadcasts ERROR.
            fail();
        }
    }

    /** The downloaded copy of a remote item, or null when it has none. */
    static String getCachedPath(AudioItem item) {
        // Only REMOTE items are looked up, in the map registered under "audio_cache.dat". When no
        // such map is registered, the item streams.
        AudioCacheMap cache = item.isRemote() ? AudioCacheService.getCache("audio_cache.dat") : null;
        if (cache != null && cache.isDownloaded(item.uri)) {
            String path = cache.getPath(item.uri);
            // If the recorded file no longer exists, the item falls back to streaming.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // A track paused while preparing starts when it is prepared.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // Pausing while Preparing only changes the state; onPrepared then leaves the player
        // unstarted until resume.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        autoResume = false;
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        audioManager.abandonAudioFocus(this);
        // A second stop sends no extra broadcast, because Stopped is set only on a change.
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /** Stopped goes out before ERROR, because Stopped blanks the title that ERROR sets. */
    private void fail() {
        // The message is built before stop, because stop clears nowPlayingText.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared and streaming are reset here, so the getters stop reporting the old track once
        // its player is released.
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        Playlist p = playlist;
        if (p != null) {
            p.playbackState = state;
        }
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            // Each change to Preparing or Playing posts the notification again, so its title
            // follows the current nowPlayingText.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            // A paused track keeps its notification as the way back to its screen.
            stopForeground(state == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // The playlist id is the class name of the screen that owns it.
        Playlist p = playlist;
        if (p != null && !TextUtils.isEmpty(p.id)) {
            // Tapping the notification opens that screen in a new task with fromNotification set.
            // Request code 0 and no flags reuse any existing PendingIntent for the same screen.
            Intent intent = new Intent().setClassName(this, p.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void waitForPlaylist(String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        // Without a load intent nothing is parked, and the PLAY is dropped.
        if (loadIntent == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (managerPrefix != null) {
            // The manager's prefix forms both failure actions: prefix "p." listens for
            // "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR", and either one drops the
            // pending play.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    cancelPendingPlay();
                    stopSelfIfIdle();
                }
            };
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent cannot load the list, so the wait is dropped; the
            // stopSelfIfIdle call in onStartCommand then ends an idle service.
            cancelPendingPlay();
        }
    }

    private void cancelPendingPlay() {
        pendingPlaylistId = null;
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // A list loaded under another id, or when no play is waiting (a null pending id), is
        // ignored here; it stays in knownPlaylists.
        if (loaded.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            cancelPendingPlay();
            setPlaylist(loaded);
            // The retry count starts over for the newly loaded list's track.
            retryCount = 0;
            play(index);
            stopSelfIfIdle();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released or replaced player are ignored.
        if (mp == player) {
            prepared = true;
            // A player prepared after a pause stays idle with prepared set, so resume can start it
            // at once.
            if (playbackState == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            Playlist p = playlist;
            // If the list moves on at track end and yields an item, that item starts directly
            // without play(int); otherwise playback stops and the service may end.
            if (p != null && p.next(Playlist.PlaylistTrigger.TRACK_END) && p.getCurrentItem() != null) {
                start(p.getCurrentItem());
            } else {
                stop();
                stopSelfIfIdle();
            }
        }
    }

    /** A stream that fails is reconnected a few times before playback stops with an error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            // Only streams are retried; assets, files and downloaded copies fail at once.
            if (streaming && retryCount < MAX_RETRIES) {
                retryCount++;
                start(currentItem);
            } else {
                fail();
                stopSelfIfIdle();
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain resumes playback only if a transient loss set autoResume and the track is still
        // paused; a PAUSE command clears autoResume first.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && playbackState == PlaybackState.Paused) {
                autoResume = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses playback without resuming later.
            autoResume = false;
            pause();
        } else if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            // A transient loss, such as a call, pauses until the focus comes back.
            autoResume = true;
            pause();
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A copy of the held list (isSamePlaylist) takes over without a break in playback; the item
     * playing is kept apart from the cursor. Any list is played from the next PLAY on.
     */
    public void setPlaylist(Playlist playlist) {
        // The new list takes the service's current state at once, because setState only updates
        // whichever list is held at that moment.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Whether duration, position and title are meaningful. */
    public boolean hasTrack() {
        return prepared;
    }

    private boolean hasPosition() {
        AudioItem item = currentItem;
        // Live items never report a position or a duration, even after they are prepared.
        return prepared && item != null && !item.source.isLive();
    }

    /** In ms; -1 when unknown, as it always is for a live stream. */
    public int getDuration() {
        return hasPosition() ? player.getDuration() : -1;
    }

    /** In ms; 0 once stopped, and -1 when unknown. */
    public int getPosition() {
        if (hasPosition()) {
            return player.getCurrentPosition();
        }
        // For example, this is 0 after STOP, and -1 while Preparing or for a live stream.
        return isStopped() ? 0 : -1;
    }

    public void seekTo(int position) {
        if (hasPosition()) {
            // Seeks are ignored before the track is prepared and for live items; the broadcast
            // carries the requested position, not the position where the player lands.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        // The no-track string appears once stopped, because stop clears the text.
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            // The repeat mode belongs to the held list, so a newly set list brings its own mode.
            p.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** True lets playback resume by itself after a transient loss of audio focus. */
    public void setAutoResume(boolean autoResume) {
        // onAudioFocusChange clears this flag once it resumes playback or when focus is lost for
        // good.
        this.autoResume = autoResume;
    }
}
