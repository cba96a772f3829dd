/*
 * Drives the Audioplayer_1581217216_31c66f1e44 screen under Robolectric through the screen, host
 * and controller it gets from ScreenTest, and compares what the views show with what service()
 * reports. The tests cover the track list, the playback buttons, the options menu (shuffle,
 * repeat, share, stop), and the info dialog opened with select(row, 6). They also cover the
 * ringtone and cache items of a row's context menu. Info-dialog cases seed
 * ShadowMediaMetadataRetriever or a local HTTP station before selecting, and cache cases read the
 * FileDownloader intents that collect in host.downloads.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1581217216_31c66f1e44Test extends ScreenTest<Audioplayer_1581217216_31c66f1e44> {

    /**
     * Hands the activity class to ScreenTest, from which the screen, host and controller used
     * below come.
     */
    public Audioplayer_1581217216_31c66f1e44Test() {
        super(Audioplayer_1581217216_31c66f1e44.class);
    }

    @Test
    public void listShowsTheArrayTracks() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The four rows match the four entries of this screen's track arrays, and row 2 is the
        // third of them, the remote evening.mp3 item.
        assertEquals(4, recycler.getAdapter().getItemCount());
        TextView title = (TextView) host.row(screen, 2).findViewById(R.id.row_title);
        assertEquals("Evening Song", title.getText().toString());
    }

    @Test
    public void tapPlaysPauseResumesAndElapsedTimeBlinks() {
        // Tapping row 1 both starts the service and puts that row's title on screen, and the
        // controls swap so only pause shows.
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Afternoon Tune", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));

        pauseAndSeeBlink();

        // Play after a pause must bring back Playing with the same now-playing text, so pausing
        // has to keep the loaded track.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Afternoon Tune", service().getNowPlayingText());
    }

    @Test
    public void nextPreviousAndSeekBar() {
        // From row 0, next shows row 1's title and prev returns to row 0, so each steps one place
        // in list order here.
        host.tapRow(screen, 0);
        click(R.id.next);
        assertEquals("Afternoon Tune", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tune", text(R.id.track_title));

        // 61000 ms is one minute and one second, which is why the elapsed label must read 1:01.
        dragSeekBar(61000, "1:01");
    }

    @Test
    public void shuffleAndRepeatKeptAcrossRestart() {
        // Both modes are set before any track plays, then pause, stop and destroy end the
        // activity, so only state kept outside it can carry them to the new launch.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        // Both controller and screen are replaced so the helpers after this act on the relaunched
        // instance.
        controller = host.launch(Audioplayer_1581217216_31c66f1e44.class, null);
        screen = controller.get();
        // A row is tapped first so the service holds this screen's playlist, on which the restored
        // modes are checked.
        host.tapRow(screen, 0);
        Playlist playlist = service().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // Turning both modes off afterwards checks that the menu also reaches the live playlist in
        // the service.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, service().getPlaylist().repeatMode);
    }

    @Test
    public void gotoCurrentTrackStopAndShare() {
        gotoCurrentTrack(2);
        host.tapRow(screen, 0);
        // While row 0 plays, share starts an ACTION_SEND whose text is listening_to filled with
        // that track's title.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Morning Tune"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Stop empties the service, with hasTrack false, and brings back the play button, which
        // sets up the nothing-loaded share below.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertFalse(service().hasTrack());
        assertTrue(visible(R.id.play));

        // With nothing loaded, the list's current track, an asset, is shared by its title.
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Morning Tune"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Robolectric prepares a managed dialog only when it creates it, so each test shows one.
    @Test
    public void trackInfoShowsFileTags() throws Exception {
        // item(2) is the remote row, and its uri with empty headers is the key under which the
        // retriever finds the seeded tags, so it must match how the screen opens that source.
        AudioItem remote = item(2);
        DataSource source = DataSource.toDataSource(remote.uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Example Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        select(2, 6);
        finishLoading();
        AlertDialog dialog = infoDialog();
        // Title and description come from the list entry, while artist and year come only from the
        // seeded tags; a plain file keeps the shoutcast section GONE.
        assertEquals("Evening Song", text(dialog, R.id.title_text));
        assertEquals("Example Artist", text(dialog, R.id.artist_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals("A downloadable song", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoShowsAssetTags() throws Exception {
        // Each asset sits at its own offset in the package, which names it to the retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The offset and length of song2.mp3 must be those the screen passes, so that the
        // transform yields the same name and the seeded album is found.
        android.content.res.AssetFileDescriptor asset = host.app.getAssets().openFd("song2.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Clips");
        select(1, 6);
        finishLoading();
        AlertDialog dialog = infoDialog();
        assertEquals("Afternoon Tune", text(dialog, R.id.title_text));
        assertEquals("Placeholder Clips", text(dialog, R.id.album_text));
        // With no artist seeded, the artist row is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoShowsStationInfo() throws Exception {
        HttpServer server = startStation();
        try {
            // The port comes from the started server, so row 3's stream uri points at that local
            // station.
            item(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            select(3, 6);
            finishLoading();
            AlertDialog dialog = infoDialog();
            String title = text(dialog, R.id.title_text);
            // Only the two ends of the title are fixed, the station name first and the current
            // song last, so the text between them may vary.
            assertTrue(title, title.startsWith("Example Radio") && title.endsWith("Band - Song, Live"));
            String station = text(dialog, R.id.shoutcast_text);
            // The listener counts 12 and 9 and the bitrate 128 are formatted through the app's own
            // strings, so the check follows any change in their wording.
            assertTrue(station, station.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
            assertTrue(station, station.contains(screen.getString(R.string.metadata_bitrate, 128)));
        } finally {
            // The server is stopped with no delay inside finally, so a failed assertion does not
            // leave it bound.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoForFailingStationShowsTheTrackAlone() throws Exception {
        // Port 9 on the loopback is expected to refuse the connection, so the dialog falls back to
        // the list title and hides the station section.
        item(3).uri = "http://127.0.0.1:9/stream";
        select(3, 6);
        finishLoading();
        AlertDialog dialog = infoDialog();
        assertEquals("Example Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsFirst() {
        // With write-settings denied, menu item 1 on row 0 first asks for confirmation, and
        // confirming opens ACTION_MANAGE_WRITE_SETTINGS for this package while the default
        // ringtone stays unset.
        allowTones();
        setCanWriteSettings(false);
        select(0, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.bramerio.terpopuler.offline.terbaru", settings.getDataString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // Once writing is allowed, the same item sets the default ringtone without the dialog.
        setCanWriteSettings(true);
        select(0, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void contextMenuCacheItemsReachTheCacheService() throws Exception {
        // The remote row 2 offers group ids 11, 12 and 14, while the stream row 3 never offers 12.
        List<Integer> remote = groups(contextMenu(2));
        assertTrue(remote.toString(), remote.contains(11) && remote.contains(12) && remote.contains(14));
        assertFalse(groups(contextMenu(3)).contains(12));

        // The local server gives downloadMarksTheRow a real file to fetch, and it is stopped in
        // finally whatever the outcome.
        TestDownloadServer server = new TestDownloadServer();
        try {
            item(2).uri = server.base + "/clip.mp3";
            downloadMarksTheRow(2);
        } finally {
            server.stop();
        }

        // Item 12 queues the uri in the audio_cache.dat cache and sends the second FileDownloader
        // intent, index 1, after the one from the download above.
        select(2, 12);
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheService.getCache("audio_cache.dat").getState(item(2).uri));
        assertEquals(item(2).uri, host.downloads.get(1).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Once the uri is queued, the menu for that row offers 13.
        assertTrue(groups(contextMenu(2)).contains(13));

        // Item 13 sends ACTION_CANCEL for the same uri as the third recorded intent, index 2.
        select(2, 13);
        Intent cancel = host.downloads.get(2);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(item(2).uri, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));

        // On the playing row 0 the menu shows 16 and 17 but not 14, and choosing 16 pauses
        // playback.
        host.tapRow(screen, 0);
        List<Integer> playing = groups(contextMenu(0));
        assertTrue(playing.toString(), playing.contains(16) && playing.contains(17) && !playing.contains(14));
        select(0, 16);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndLeavingEarlyUnbinds() {
        autoPlayTrackPlaysOnlyOnLaunch(1, "Afternoon Tune", 0, "Morning Tune");
        leavingBeforeTheServicesConnectUnbinds();
    }

    @Test
    public void rotationKeepsPlaybackAndTheOpenInfoDialog() throws Exception {
        rotateWithInfoDialogOpen(1, "Afternoon Tune");
    }
}
