/*
 * Robolectric tests drive one player screen through its ScreenTest base, which supplies the
 * launched screen, its controller and host, and helpers for clicks, menus, context-menu
 * selections, dialogs and the bound AudioService. Each test acts on the UI and then checks the
 * outcome in the views, in the service's playback state and playlist modes, and in side effects
 * such as toasts, started intents, system sound settings and the audio cache. Rows are addressed
 * by index: row 0 is a packaged asset, row 2 a remote track and row 3 a live stream. Some tests
 * point the uris of rows 2 and 3 at local HTTP servers, which must be stopped in a finally block.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1580905923_5563faf148Test extends ScreenTest<Audioplayer_1580905923_5563faf148> {

    public Audioplayer_1580905923_5563faf148Test() {
        super(Audioplayer_1580905923_5563faf148.class);
    }

    @Test
    public void listShowsTheArrayTracks() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The array holds four tracks, and the adapter shows every one of them.
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Night Song", ((TextView) host.row(screen, 2).findViewById(R.id.row_title)).getText().toString());
        // With nothing playing yet, the title view shows the no_track string instead of a track
        // name.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tapPlaysPauseBlinksAndPlayResumes() {
        // Tapping row 1 both starts playback and fills the title and total time, so the pause
        // button replaces the play button.
        host.tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Rain Song", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));

        pauseAndSeeBlink();

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Rain Song", service().getNowPlayingText());
        assertTrue(visible(R.id.time_current));
    }

    @Test
    public void nextPreviousAndSeeking() {
        // Before anything plays, next and previous move the list's own cursor.
        click(R.id.next);
        // Two steps of the cursor land on the same track that tapping row 1 plays.
        click(R.id.next);
        click(R.id.play);
        assertEquals("Rain Song", text(R.id.track_title));

        // Once a track is playing, next and previous move playback itself, which the title view
        // follows.
        click(R.id.next);
        assertEquals("Night Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Rain Song", text(R.id.track_title));

        // 75000 ms is 75 s, or one minute and fifteen seconds, shown as "1:15".
        dragSeekBar(75000, "1:15");
    }

    @Test
    public void shuffleAndRepeatKeptAcrossRestart() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The repeat indicator steps through its modes, and two steps from the start reach repeat
        // all.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        restart();
        // The modes are read from the service's playlist after a tap starts a track, so they must
        // have outlived the restart.
        host.tapRow(screen, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);

        // The options menu sets each mode directly, with no cycling.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    @Test
    public void gotoCurrentTrackStopAndShare() {
        gotoCurrentTrack(2);
        // Row 0 is a packaged track, so its share text is its title alone.
        host.tapRow(screen, 0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Afternoon Tune"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Stopping resets the elapsed time to "0:00" and brings back the play button.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));

        // A remote track's share text carries its uri.
        select(2, 4);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Night Song " + item(2).uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The text of a section of the info dialog, or null while the section is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden section returns null, so assertNull checks that it is hidden rather than blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTagsBesideTheTracksOwnTitleAndDescription() throws Exception {
        // The shadow retriever answers only for a data source equal to one that was registered,
        // here the remote uri with an empty header map.
        String remote = item(2).uri;
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Example Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_DATE, "20190612T000000.000Z");
        select(2, 6);
        finishLoading();
        AlertDialog dialog = infoDialog();
        // The loader shows a progress dialog first, so it is the first dialog shown and the info
        // dialog follows it.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // The title comes from the track, not from the "Tag Title" tag.
        assertEquals("Night Song", shown(dialog, R.id.title_text));
        assertEquals("Example Album", shown(dialog, R.id.album_text));
        assertEquals("2019", shown(dialog, R.id.year_text));
        // There is no artist tag and the track is not live, so both of these sections stay hidden.
        assertNull(shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("A downloadable song", shown(dialog, R.id.description_text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
        host.pump();

        // An asset is read through its descriptor, which its offset in the package names.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is opened only to build the same data source the player will build, and
        // is closed once the metadata is registered.
        AssetFileDescriptor asset = host.app.getAssets().openFd("song2.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Clips");
        asset.close();
        select(0, 6);
        finishLoading();
        dialog = infoDialog();
        assertEquals("Afternoon Tune", shown(dialog, R.id.title_text));
        assertEquals("Placeholder Clips", shown(dialog, R.id.album_text));
        assertEquals("Placeholder clip 2", shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStation() throws Exception {
        HttpServer server = startStation();
        try {
            // The row's uri is pointed at the local station, so the info loader queries it over
            // HTTP.
            item(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            select(3, 6);
            finishLoading();
            AlertDialog dialog = infoDialog();
            String title = shown(dialog, R.id.title_text);
            // The title joins the station name and the stream's current song.
            assertTrue(title, title.startsWith("Example Live") && title.endsWith("Band - Song, Live"));
            String station = shown(dialog, R.id.shoutcast_text);
            assertTrue(station, station.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(station, station.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
            assertTrue(station, station.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void setAsAlarmAsksForStorageFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write access denied, choosing the alarm item asks for the permission and sets
        // nothing.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric only records permission requests, so the grant is delivered to the screen by
        // hand with the same request code.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // A live stream is refused.
        select(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSavesPlaysAndDeletesADownload() throws Exception {
        TestDownloadServer server = new TestDownloadServer();
        try {
            // The remote row is served by the local download server so that the download can
            // finish.
            item(2).uri = server.base + "/clip.mp3";
            // Only the remote row offers group 11; the live row at index 3 does not.
            assertTrue(groups(contextMenu(2)).contains(11));
            assertFalse(groups(contextMenu(3)).contains(11));

            downloadMarksTheRow(2);

            select(2, 11);
            // The second recorded download intent is the one queued by select(2, 11) and is run
            // here.
            host.runIntentService(host.downloads.get(1));
            host.pump();
            assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
            assertEquals("Night Song", text(R.id.track_title));
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // The cache maps the track's uri to the path of the downloaded file.
            File file = new File(cache.getItem(item(2).uri).filePath);
            assertTrue(file.exists());

            List<Integer> groups = groups(contextMenu(2));
            // Once the download is cached and playing, groups 19 and 16 appear and 12 disappears.
            assertTrue(groups.toString(), groups.contains(19) && groups.contains(16) && !groups.contains(12));
            select(2, 17);
            assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
            deleteDownload(2);
            assertFalse(file.exists());
            // Deleting the file brings back group 12 for the row.
            assertTrue(groups(contextMenu(2)).contains(12));

            // A download can be cancelled while it waits.
            select(2, 12);
            assertEquals(CacheItem.CacheState.QUEUED, cache.getState(item(2).uri));
            select(2, 13);
            // The cancel is sent as the latest download intent.
            assertEquals(FileDownloader.ACTION_CANCEL, host.downloads.get(host.downloads.size() - 1).getAction());
        } finally {
            server.stop();
        }
    }

    @Test
    public void restartUnpinsADownloadWhoseFileIsGone() throws Exception {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String uri = item(2).uri;
        // The entry claims a downloaded, flagged file at a path that does not exist.
        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
        cache.setPath(uri, new File(host.app.getFilesDir(), "gone.mp3").getPath());
        cache.setFlag(uri, true);
        assertTrue(groups(contextMenu(2)).contains(19));

        // The restart is the point where the screen checks its cache entries against the files on
        // disk.
        controller.pause().stop().restart().resume();
        // The check runs off the main thread, so the test polls up to 200 times at 10 ms, about 2
        // s, and pumps the main looper each round.
        for (int i = 0; i < 200 && cache.getItem(uri).pinned; i++) {
            Thread.sleep(10);
            host.pump();
        }
        List<Integer> groups = groups(contextMenu(2));
        // Once unpinned, the row offers group 12 again and no longer offers 19.
        assertTrue(groups.toString(), groups.contains(12) && !groups.contains(19));
    }

    @Test
    public void autoPlayTrackPlaysOnceAndLeavingEarlyUnbinds() {
        autoPlayTrackPlaysOnlyOnLaunch(1, "Rain Song", 0, "Afternoon Tune");
        leavingBeforeTheServicesConnectUnbinds();
    }

    @Test
    public void rotationKeepsPlaybackAndTheOpenInfoDialog() throws Exception {
        rotateWithInfoDialogOpen(1, "Rain Song");
    }
}
