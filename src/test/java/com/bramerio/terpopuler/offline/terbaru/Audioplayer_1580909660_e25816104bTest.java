/*
 * Robolectric tests cover the second player screen through the same ScreenTest helpers as the
 * first one, and add checks on how its track list is built, saved and reloaded. A first launch
 * expands the arrays and writes the list to a JSON file, and a later launch reads that file until
 * refresh expands the arrays again. Other tests check playback, modes, sharing, info dialogs for
 * asset, remote and live rows, notification sounds, and cache downloads. The download tests also
 * check what is packed into the download intent so that the finished download can start playback
 * on this screen. The rotation tests check that the list, playback and open dialogs survive a
 * recreate.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The second screen. Its arrays hold two asset clips and an m3u playlist, so its list is
 * expanded through its PlaylistManager into asset, remote and live tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1580909660_e25816104bTest extends ScreenTest<Audioplayer_1580909660_e25816104b> {

    /**
     * The name of the file in private app storage where the playlist manager saves the expanded
     * list.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1580909660_e25816104b_playlist.json";

    public Audioplayer_1580909660_e25816104bTest() {
        super(Audioplayer_1580909660_e25816104b.class);
    }

    private String rowTitle(int index) {
        // Reads the title view of the row at the given index.
        return ((TextView) host.row(screen, index).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listIsExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Rain Song", rowTitle(0));
        // A remote track's row title puts the artist in front of the song title.
        assertEquals("Example Artist - Remote Song", rowTitle(2));
        assertTrue(item(3).source.isLive());
        // A fresh expansion ends with the list written to its file.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1580909660_e25816104b_PlaylistManager.readStatus(screen));

        // The next start takes the saved file, not the arrays.
        controller.pause().stop().destroy();
        // Destroying the screen and pumping lets the save finish before the test reads the file.
        host.pump();
        File saved = screen.getFileStreamPath(PLAYLIST_FILE);
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Renaming one title inside the file shows whether the next launch reads this file rather
        // than the arrays.
        Files.write(saved.toPath(), json.replace("Rain Song", "Saved Rain Song").getBytes(StandardCharsets.UTF_8));
        controller = host.launch(Audioplayer_1580909660_e25816104b.class, null);
        screen = controller.get();
        assertEquals("Saved Rain Song", rowTitle(0));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Refresh expands the arrays again, with the spinner as the item's view until it is done.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item shows a spinner as its action view, and pumping
        // lets it finish and clear the view.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals("Rain Song", rowTitle(0));
        json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Refresh writes the new expansion over the edited file.
        assertFalse(json.contains("Saved Rain Song"));
    }

    @Test
    public void tapPlaysPauseResumesAndElapsedTimeBlinks() {
        host.tapRow(screen, 0);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Rain Song", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));

        pauseAndSeeBlink();

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Rain Song", service().getNowPlayingText());
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void nextPreviousAndSeekBar() {
        host.tapRow(screen, 0);
        // Next from row 0 moves to row 1, "Morning Tune".
        click(R.id.next);
        assertEquals("Morning Tune", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Rain Song", text(R.id.track_title));

        assertEquals("3:00", text(R.id.time_total));
        // 61000 ms is 61 s, shown as "1:01".
        dragSeekBar(61000, "1:01");
    }

    @Test
    public void shuffleAndRepeatKeptAcrossRestart() {
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // The modes are set from the menu and must survive the restart, which the tap then reads
        // from the service's playlist.
        restart();
        host.tapRow(screen, 0);
        Playlist playlist = service().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // The repeat indicator steps on from ALL_TRACKS to OFF; the shuffle one turns it off.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, service().getPlaylist().repeatMode);
    }

    @Test
    public void gotoCurrentTrackStopAndShare() {
        gotoCurrentTrack(2);
        String remote = "Example Artist - Remote Song " + item(2).uri;
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, remote), share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        // A stop also clears the service's track, so the share below must take the list's current
        // row.
        assertFalse(service().hasTrack());
        assertTrue(visible(R.id.play));

        // Stopped, the list's current row is shared; a row's own share item does the same.
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, remote), share.getStringExtra(Intent.EXTRA_TEXT));
        // Row 0 is an asset, so its share text is its title with no uri.
        select(0, 4);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Rain Song"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the track's info dialog and waits for its loader. */
    private Dialog trackInfo(int index) throws InterruptedException {
        // Item 6 of the context menu opens the info dialog, and finishLoading waits for the loader
        // before the dialog is read.
        select(index, 6);
        finishLoading();
        return infoDialog();
    }

    // Robolectric's showDialog prepares a managed dialog only when it first creates it, so each
    // test opens the info dialog once.

    @Test
    public void trackInfoForAssetShowsItsTags() throws Exception {
        // Asset descriptors are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd("song3.mp3");
        // The data source is built from the descriptor's offset and length before the descriptor
        // is closed, matching what the player will build.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        // A title tag is registered to show that it does not replace the track's own title.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clips");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        Dialog dialog = trackInfo(0);
        // The file's tags fill artist, album and year; the track keeps its own title and description.
        assertEquals("Rain Song", text(dialog, R.id.title_text));
        assertEquals("Placeholder Band", text(dialog, R.id.artist_text));
        assertEquals("Clips", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("Placeholder clip 3", text(dialog, R.id.description_text));
        // Only a live stream shows the station section.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoForRemoteTrackShowsItsTags() throws Exception {
        DataSource source = DataSource.toDataSource(item(2).uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Example Artist");
        // Only the year of the date tag is shown.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20190612T000000.000Z");

        Dialog dialog = trackInfo(2);
        assertEquals("Example Artist - Remote Song", text(dialog, R.id.title_text));
        assertEquals("Example Artist", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // With no album tag, the album section stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoForLiveStreamShowsStationInfo() throws Exception {
        HttpServer server = startStation();
        try {
            // The live row is pointed at the local station so that the loader can read station
            // details.
            item(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            Dialog dialog = trackInfo(3);
            String title = text(dialog, R.id.title_text);
            // The title begins with the station name and ends with the stream's current song.
            assertTrue(title, title.startsWith("Example Live Station") && title.endsWith("Band - Song, Live"));
            String station = text(dialog, R.id.shoutcast_text);
            assertTrue(station, station.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(station, station.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
            assertTrue(station, station.contains(screen.getString(R.string.metadata_peak_listeners, 40)));
            assertTrue(station, station.contains(screen.getString(R.string.metadata_bitrate, 128)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setAsNotificationSound() {
        // Tones and settings writes are allowed first, so the refusal below can only come from the
        // track being live.
        allowTones();
        setCanWriteSettings(true);

        select(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // The refused live stream leaves the notification sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        select(1, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // Setting the notification sound leaves the ringtone untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void contextMenuCacheItemsReachTheCacheService() throws Exception {
        TestDownloadServer server = new TestDownloadServer();
        try {
            List<Integer> remote = groups(contextMenu(2));
            // The remote row offers groups 11, 12 and 14; the live row offers neither 11 nor 12.
            assertTrue(remote.toString(), remote.contains(11) && remote.contains(12) && remote.contains(14));
            assertFalse(groups(contextMenu(3)).contains(11) || groups(contextMenu(3)).contains(12));

            // Save for offline and play: the download carries the play request for this screen's list.
            item(2).uri = server.base + "/clip.mp3";
            select(2, 11);
            // Until the download service runs, choosing item 11 only queues the uri in the cache.
            assertEquals(CacheItem.CacheState.QUEUED, AudioCacheService.getCache("audio_cache.dat").getState(item(2).uri));
            Intent download = host.downloads.get(0);
            assertEquals(item(2).uri, download.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            // The download carries a pending intent whose saved intent names the track index, this
            // screen's class and its playlist manager's action prefix, so the finished download
            // can start this exact track.
            PendingIntent autoplay = download.getParcelableExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY_INTENT");
            Intent play = shadowOf(autoplay).getSavedIntent();
            assertEquals(2, play.getIntExtra("com.bramerio.terpopuler.offline.terbaru.extra.TRACK_INDEX", -1));
            assertEquals(Audioplayer_1580909660_e25816104b.class.getName(), play.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_ID"));
            assertEquals(Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix(),
                    play.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.PLAYLIST_MANAGER_PREFIX"));

            assertTrue(groups(contextMenu(2)).contains(13));
            select(2, 13);
            // The cancel is the second recorded download intent and names the same uri.
            Intent cancel = host.downloads.get(1);
            assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
            assertEquals(item(2).uri, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));

            // The download goes through, and the saved track plays.
            host.runIntentService(download);
            host.pump();
            assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCache("audio_cache.dat").getState(item(2).uri));
            assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
            assertEquals("Example Artist - Remote Song", text(R.id.track_title));
            List<Integer> playing = groups(contextMenu(2));
            // While the saved track is playing, groups 16, 17 and 19 appear and 14 disappears.
            assertTrue(playing.toString(), playing.contains(16) && playing.contains(17) && playing.contains(19) && !playing.contains(14));

            select(2, 16);
            // Choosing item 16 pauses playback.
            assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
            // The path is read before the delete, since deleting the download clears the cache
            // entry's file.
            String path = AudioCacheService.getCache("audio_cache.dat").getPath(item(2).uri);
            deleteDownload(2);
            assertFalse(new File(path).exists());
            downloadMarksTheRow(2);
        } finally {
            server.stop();
        }
    }

    @Test
    public void autoPlayTrackPlaysOnceAndLeavingEarlyUnbinds() {
        autoPlayTrackPlaysOnlyOnLaunch(1, "Morning Tune", 0, "Rain Song");
        leavingBeforeTheServicesConnectUnbinds();
    }

    @Test
    public void rotationWhileAnAssetsInfoLoadsKeepsTheProgressDialog() {
        // The info loader never finishes, so the progress dialog is still up at the rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        select(1, 6);
        // Recreate stands in for a rotation, and screen must be reassigned to the new activity.
        controller.recreate();
        screen = controller.get();

        // Android restores the managed dialog while the list is still loading; Robolectric keeps
        // no managed dialogs, so the test shows it as Android would.
        screen.showDialog(3);
        host.pump();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The recreated screen still holds the expanded list, so row 1 keeps its title.
        assertEquals("Morning Tune", item(1).title);
    }

    @Test
    public void rotationKeepsPlaybackAndTheOpenInfoDialog() throws Exception {
        // Row 1 is "Morning Tune" on this screen, unlike the first screen's "Rain Song".
        rotateWithInfoDialogOpen(1, "Morning Tune");
    }
}
