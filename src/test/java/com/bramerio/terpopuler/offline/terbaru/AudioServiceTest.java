/*
 * Tests AudioService playback under Robolectric by building playlists, sending play, pause, next,
 * previous and stop commands as start intents, and checking the state broadcasts, notification,
 * MediaPlayer shadow and playlist fields. setUp makes every data source a DURATION ms clip and
 * records each local broadcast; events turns the record into short strings and clears it, so each
 * assertion sees only what happened since the previous call. send starts the service with a
 * command and idles the main looper so prepare callbacks run, and finishTrack advances the looper
 * clock by one clip length to end a track. Later tests cover cached copies of remote tracks,
 * stream failures and retries, and loading an unknown playlist through a playlist manager service.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Both the length of every clip and how far finishTrack moves the clock, so one finishTrack
     * ends exactly one track.
     */
    private static final int DURATION = 60000;
    /**
     * Used as the playlist id, and expected as the component that the notification's content
     * intent opens.
     */
    private static final String SCREEN = "com.bramerio.terpopuler.offline.terbaru.Audioplayer_1581217216_31c66f1e44";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised on each send, so every command reaches the service with a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // The host's part: every data source is a clip of DURATION ms that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Only AudioService's own broadcast actions are recorded; CATEGORY_DEFAULT is added so
        // intents that carry it still match.
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Every track gets the same type and a title "Track i"; no entries are passed for the third
     * array.
     */
    private static Playlist playlist(String id, String type, String... uris) {
        String[] types = new String[uris.length];
        String[] titles = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            types[i] = type;
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistBuilder(id, id + "/playlist_0").addTracks(uris, titles, new String[0], types).build();
    }

    private Intent command(String action) {
        // An explicit intent to AudioService that carries only the action; callers add the extras.
        return new Intent(action, null, context, AudioService.class);
    }

    private void send(Intent intent) {
        // Idling after the command runs the callbacks that the command posts, such as the player's
        // prepared event.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        // The index extra is what the play button sends; -1 is also accepted.
        send(command(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    private void finishTrack() {
        // Moves the clock forward by one clip, so the track started at the current time reaches
        // its end and completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /** The broadcasts so far, as actions with the state or message they carry. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Keeps the text after the last dot, e.g. a state broadcast becomes "STATE_CHANGED".
            String event = action.substring(action.lastIndexOf('.') + 1);
            // Only the first extra found is appended, checked in this order: state, then
            // now-playing text, then error message.
            if (intent.hasExtra(AudioService.EXTRA_STATE)) {
                event += " " + intent.getStringExtra(AudioService.EXTRA_STATE);
            } else if (intent.hasExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)) {
                event += " " + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            } else if (intent.hasExtra(AudioService.EXTRA_ERROR_MESSAGE)) {
                event += " " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            }
            events.add(event);
        }
        // Clearing makes each call return only the events since the previous call.
        broadcasts.clear();
        return events;
    }

    private String title() {
        // null when nothing is current, as after a stop.
        return service.getCurrentItem() != null ? service.getCurrentItem().title : null;
    }

    @Test
    public void assetTrackGoesFromPreparingToPlayingInTheForeground() throws Exception {
        // A new service starts Stopped, showing the no-track text.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        Playlist playlist = playlist(SCREEN, "asset", "song1.mp3", "song2.mp3");
        service.setPlaylist(playlist);
        assertSame(playlist, service.getPlaylist());

        play(0);

        // The track change is announced before preparation, and the title before the Playing
        // state.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0",
                "STATE_CHANGED Playing"), events());
        assertTrue(service.isPlaying());
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertEquals("Track 0", service.getNowPlayingText());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // The playback state is written into the playlist object too.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Played from the asset's descriptor, on the music stream.
        assertNotNull(shadowOf(service.player).getDataSource());
        assertEquals(android.media.AudioManager.STREAM_MUSIC, shadowOf(service.player).getTheAudioStreamType());

        // The foreground notification reopens the screen and marks the launch with the
        // fromNotification extra.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // Seeking is a direct call, so the looper is idled here instead of in send.
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getPosition());
        // events cleared the record earlier, so the first broadcast now is the one about the seek.
        assertEquals(1500, broadcasts.get(0).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
    }

    @Test
    public void pauseThenPlayResumes() {
        service.setPlaylist(playlist(SCREEN, "file", "/music/a.mp3", "/music/b.mp3"));
        play(0);
        // Kept so the test can check that resuming reuses the same player rather than preparing a
        // new one.
        MediaPlayer player = service.player;
        events();

        send(command(service.getPauseAction()));
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), events());
        assertTrue(service.isPaused());
        assertTrue(service.hasTrack());
        // Pausing stops the actual playback but keeps the track loaded.
        assertFalse(shadowOf(player).isReallyPlaying());

        // The play button sends the current index; the paused track goes on where it was.
        play(0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events());
        // Resuming reuses the paused player, with no new Preparing step.
        assertSame(player, service.player);
        assertTrue(shadowOf(player).isReallyPlaying());

        // PLAY on the item already playing changes nothing.
        play(0);
        // No broadcast at all, not even a repeated Playing state.
        assertEquals(new ArrayList<String>(), events());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        Playlist playlist = playlist(SCREEN, "file", "/music/a.mp3", "/music/b.mp3", "/music/c.mp3");
        service.setPlaylist(playlist);
        // -1 plays the first track when there is no cursor.
        play(-1);
        assertEquals("Track 0", title());

        // Next moves the playlist's own current index, not only the service's item.
        send(command(service.getNextAction()));
        assertEquals("Track 1", title());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(command(service.getNextAction()));
        assertEquals("Track 2", title());
        // Previous steps back one track and keeps playing.
        send(command(service.getPrevAction()));
        assertEquals("Track 1", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist playlist = playlist(SCREEN, "file", "/music/a.mp3", "/music/b.mp3");
        service.setPlaylist(playlist);

        play(0);
        // With the repeat mode not yet set, the end of track 0 moves on to track 1.
        finishTrack();
        assertEquals("Track 1", title());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // setRepeatMode stores the mode in the playlist itself.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // With ALL_TRACKS, the end of the last track wraps to track 0.
        finishTrack();
        assertEquals("Track 0", title());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events();
        finishTrack();
        assertEquals("Track 0", title());
        // ONE_TRACK replays the same track through the full prepare sequence, not just a seek back
        // to the start.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0",
                "STATE_CHANGED Playing"), events());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the last track is played so its end has nowhere to go.
        play(1);
        events();
        finishTrack();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // Ending the list clears the current item, and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopDropsTheTrackAndTheNotification() {
        service.setPlaylist(playlist(SCREEN, "file", "/music/a.mp3"));
        play(0);
        events();

        send(command(service.getStopAction()));

        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        assertFalse(service.hasTrack());
        // After a stop the position reads 0, the duration -1, and the player is released to null.
        assertEquals(0, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertNull(service.player);
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        // Stop ends foreground mode and stops the service as well as playback.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void remoteTrackPlaysItsDownloadedCopyElseStreams() throws Exception {
        String saved = "http://music.example/saved.mp3";
        String other = "http://music.example/other.mp3";
        File copy = new File(context.getFilesDir(), "saved.mp3");
        Files.write(copy.toPath(), new byte[]{1, 2, 3});
        // A cache map registered under the name the service reads; setting the path and the flag
        // mark the first URL as having a local copy.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.setPath(saved, copy.getAbsolutePath());
        cache.setFlag(saved, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        // The registry is static, so the finally block removes the map to keep it from leaking
        // into later tests.
        try {
            service.setPlaylist(playlist(SCREEN, "remote", saved, other));
            play(0);
            // The cached track plays from its local file, so it does not count as streaming.
            assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), shadowOf(service.player).getDataSource());
            assertFalse(service.isStreaming());

            send(command(service.getNextAction()));
            // A track with no cached copy is played from its URL and counts as streaming.
            assertEquals(DataSource.toDataSource(other), shadowOf(service.player).getDataSource());
            assertTrue(service.isStreaming());
            assertTrue(service.isPlaying());
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void streamThatFailsToPrepareStopsThenReportsTheError() {
        String url = "http://radio.example/stream";
        // Makes preparing this URL fail with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Connection refused"));
        service.setPlaylist(playlist(SCREEN, "live", url));

        play(0);

        String message = context.getString(R.string.unable_to_play_track, "Track 0");
        // The Stopped state is broadcast before the error message.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0",
                "STATE_CHANGED Stopped", "ERROR " + message), events());
        assertTrue(service.isStopped());
    }

    @Test
    public void failingStreamIsReconnectedBeforeTheError() {
        // This stream never prepares by itself; the test reports its failures.
        String url = "http://radio.example/live";
        // A duration of -1 marks it as a live stream, which getDuration reports as -1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(-1, -1));
        service.setPlaylist(playlist(SCREEN, "live", url));
        play(0);
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());

        // Trace: each of the first three IO errors raises retryCount to 1, 2, then 3 and puts the
        // player back into Preparing, with no error broadcast.
        for (int retry = 1; retry <= 3; retry++) {
            shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            assertEquals(retry, service.retryCount);
            assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the retry events, so only the result of the next failure is checked.
        events();
        // A fourth error, after three retries, stops playback and reports the error.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("STATE_CHANGED Stopped",
                "ERROR " + context.getString(R.string.unable_to_play_track, "Track 0")), events());
    }

    @Test
    public void playForAnUnknownPlaylistLoadsItThenPlays() throws Exception {
        // As the download PendingIntent of a screen asks for it, with the screen's manager.
        String id = SCREEN + ".Download";
        // The playlist is saved to this file so that the manager has something to load.
        String file = "AudioServiceTest_playlist.json";
        new Playlist.PlaylistLoader(playlist(id, "file", "/music/x.mp3", "/music/y.mp3")).save(context, file);
        // The intent names a playlist the service does not know yet, the manager prefix that the
        // service needs to hear back from the manager, and a PendingIntent that starts the
        // manager's load.
        Intent intent = command(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1581217216_31c66f1e44_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1,
                        Audioplayer_1581217216_31c66f1e44_PlaylistManager.createLoadIntent(context, file), 0));
        // A different playlist is current, so the id in the intent is unknown to the service.
        service.setPlaylist(playlist(SCREEN, "file", "/music/a.mp3"));

        send(intent);

        // The service fires the load PendingIntent, which starts the manager service.
        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(Audioplayer_1581217216_31c66f1e44_PlaylistManager.class.getName(), load.getComponent().getClassName());
        assertTrue(service.isStopped());
        // The service stays stopped but alive while it waits for the load.
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The manager loads on its worker thread.
        Audioplayer_1581217216_31c66f1e44_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1581217216_31c66f1e44_PlaylistManager.class).create().get();
        // The manager's handler runs on its own thread, and join waits for it before idle delivers
        // the result to the main looper.
        Thread worker = new Thread(() -> manager.onHandleIntent(load));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        Playlist loaded = service.getPlaylist();
        assertEquals(id, loaded.id);
        // The loaded list is also kept in AudioService's registry of known playlists.
        assertSame(AudioService.getKnownPlaylist(id), loaded);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", title());

        // A second request for the now known list plays at once.
        service.setPlaylist(null);
        // The same intent, now for index 0, finds the playlist in the registry, so no load is
        // started.
        send(intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertNull(shadowOf(context).getNextStartedService());
        assertEquals("Track 0", title());
    }

    @Test
    public void playlistThatCannotBeLoadedIsGivenUp() {
        String id = SCREEN + ".Missing";
        // A load intent for a file that does not exist.
        Intent load = Audioplayer_1581217216_31c66f1e44_PlaylistManager.createLoadIntent(context, "missing.json");
        send(command(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1581217216_31c66f1e44_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 2, load, 0)));
        // The service waits for the load instead of stopping itself.
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The manager finds no file and broadcasts PLAYLIST_NOT_LOADED.
        Robolectric.buildService(Audioplayer_1581217216_31c66f1e44_PlaylistManager.class).create().get()
                .onHandleIntent(shadowOf(context).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the manager reports that the playlist was not loaded, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A playlist with that id arriving later, after the service gave up, does not start
        // playback or become current.
        AudioService.onPlaylistLoaded(playlist(id, "file", "/music/x.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
    }
}
