/*
 * Tests a playlist's play cursor, its saved form, its playlist-file expansion and its items'
 * parcel form, all under Robolectric. Most tests start from the playlist helper, which builds N
 * asset tracks, and read the display order back through uris. The navigation tests switch
 * repeatMode and shuffleMode on one playlist between steps, so each block starts from where the
 * last one left the cursor. The expansion test serves a playlist from a loopback HTTP server. The
 * builder tests cover the cases where build gives an empty playlist or null.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application; the loader's save and load and the resource-array lookups all
     * need it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes empty title and description arrays, shorter than the file array, so every track gets
     * no given title or description.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "song" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Owner", "Owner/playlist_0");
        return builder.addTracks(files, new String[0], new String[0], types).build();
    }

    /**
     * Reads URIs by index, which is the display order; the shuffle tests compare it before and
     * after shuffling.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) uris.add(playlist.getItem(i).uri);
        return uris;
    }

    @Test
    public void sequentialOrderAtTheEndsOfTheList() {
        Playlist playlist = playlist(3);
        // For a list of three, index 3 is past the end and getItem gives null, and -1 is never a
        // valid index.
        assertNull(playlist.getItem(3));
        assertFalse(playlist.isValidIndex(-1));

        // OFF: a manual step and a track end both stop at the last item; previous stops at the first.
        assertTrue(playlist.next(Playlist.PlaylistTrigger.MANUAL));
        // A fresh playlist's first next lands on index 0, so the cursor starts before the first
        // item.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat OFF at the last index, next returns false for both triggers and leaves the
        // cursor at 2.
        assertFalse(playlist.next(Playlist.PlaylistTrigger.MANUAL));
        assertFalse(playlist.next(Playlist.PlaylistTrigger.TRACK_END));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // Previous at index 0 stays at 0 rather than wrapping to 2.
        playlist.previous();
        assertTrue(playlist.isCurrentIndex(0));

        // ONE_TRACK: a track end repeats; a manual step moves and does not wrap.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a track end returns true but keeps the same index, so the track replays.
        assertTrue(playlist.next(Playlist.PlaylistTrigger.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Under ONE_TRACK a manual next from the last index fails like OFF and does not wrap.
        assertFalse(playlist.next(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: both triggers wrap forwards, and previous wraps backwards.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 2, a track end wraps to 0, and the previous call after it wraps from 0 back
        // to 2.
        assertTrue(playlist.next(Playlist.PlaylistTrigger.TRACK_END));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.PlaylistTrigger.MANUAL));
        // getCurrentItem gives the very instance that getItem holds at the cursor.
        assertSame(playlist.getItem(0), playlist.getCurrentItem());
    }

    @Test
    public void shuffledOrderAtTheEndsOfTheList() {
        Playlist playlist = playlist(8);
        List<String> displayOrder = uris(playlist);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Shuffling leaves the display order untouched; only the order that next and previous
        // follow changes.
        assertEquals(displayOrder, uris(playlist));

        List<Integer> walk = new ArrayList<>();
        while (playlist.next(Playlist.PlaylistTrigger.MANUAL)) walk.add(playlist.getCurrentIndex());
        // Eight distinct indexes before next fails means the shuffled walk visits every track once
        // and stops at its end under OFF.
        assertEquals(8, new HashSet<>(walk).size());
        assertFalse(playlist.next(Playlist.PlaylistTrigger.TRACK_END));
        // Previous retraces the walk from walk[7] down to walk[0], so it follows the shuffled
        // order, not the display order.
        for (int i = 6; i >= 0; i--) {
            playlist.previous();
            assertEquals(walk.get(i).intValue(), playlist.getCurrentIndex());
        }
        // At the first track of the shuffled order, previous stays put under OFF.
        playlist.previous();
        assertEquals(walk.get(0).intValue(), playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from walk[0] wraps to walk[7], and a track end from there
        // wraps back to walk[0].
        playlist.previous();
        assertEquals(walk.get(7).intValue(), playlist.getCurrentIndex());
        playlist.next(Playlist.PlaylistTrigger.TRACK_END);
        assertEquals(walk.get(0).intValue(), playlist.getCurrentIndex());

        // Shuffle off follows the display order again from the current row.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // After shuffle is turned off, next from row 3 goes to display row 4, whatever the
        // shuffled order was.
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.PlaylistTrigger.MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void savedFileLoadsBackWithItsIdentityOrderAndCursor() throws Exception {
        Playlist playlist = playlist(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.genre = "Ambient";
        playlist.getItem(1).artist = "Someone";
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        // Saves shuffle state, repeat mode, cursor, genre and an item's artist, so the round trip
        // can check each of them.
        new Playlist.PlaylistLoader(playlist).save(context, "model_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "model_playlist.json");
        Playlist copy = loader.readPlaylist(context);
        // After load, timestamp lies within 60000 ms of the wall clock.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertTrue(copy.isSamePlaylist(playlist));
        assertTrue(copy.contentEquals(playlist));
        assertTrue(copy.sharesShuffleOrder(playlist));
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals("Ambient", copy.genre);
        assertEquals("Someone", copy.getItem(1).artist);
        // The copy reports Stopped; the original's playback state is never set in this test.
        assertEquals(AudioService.PlaybackState.Stopped, copy.playbackState);
        // One reshuffle of five tracks can repeat the same order, so it retries up to 100 times;
        // the loop proves sharesShuffleOrder can return false.
        for (int i = 0; i < 100 && copy.sharesShuffleOrder(playlist); i++) copy.shuffle();
        assertFalse(copy.sharesShuffleOrder(playlist));

        try {
            // Loading a file that does not exist throws FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void m3uEntriesExpandFromAnAssetAndFromALoopbackUrl() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An extended M3U: the header, an EXTINF line with duration -1 that titles the next URL,
        // then an untitled URL.
        byte[] list = "#EXTM3U\n#EXTINF:-1,Loopback Radio\nhttp://127.0.0.1/live\nhttp://127.0.0.1/untitled.mp3\n".getBytes("UTF-8");
        server.createContext("/list.m3u", exchange -> {
            // The length sent in the headers matches the body exactly, so the reader gets the
            // whole list.
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            // The managers' builders have no Context of their own.
            Playlist playlist = new Playlist.PlaylistBuilder("Owner", "Owner/playlist_1")
                    .addTracks(new String[]{"song1.mp3", "playlist.m3u", url},
                            new String[]{"Morning Tune"}, new String[0], new String[]{"asset", "m3u", "M3U"})
                    .build();
            // Each m3u entry is replaced in place by the entries it lists, two from the asset file
            // and two from the server. The types "m3u" and "M3U" both expand.
            assertEquals(Arrays.asList("song1.mp3", "http://audio.example.com/songs/remote.mp3",
                    "http://radio.example.com:8000/stream", "http://127.0.0.1/live", "http://127.0.0.1/untitled.mp3"),
                    uris(playlist));
            assertEquals(Arrays.asList(AudioItem.Source.ASSET, AudioItem.Source.REMOTE, AudioItem.Source.LIVE,
                    AudioItem.Source.LIVE, AudioItem.Source.REMOTE),
                    Arrays.asList(playlist.getItem(0).source, playlist.getItem(1).source, playlist.getItem(2).source,
                            playlist.getItem(3).source, playlist.getItem(4).source));
            // Titles apply by position, so the one title goes to item 0; with no description
            // given, the item's description is "".
            assertEquals("Morning Tune", playlist.getItem(0).title);
            assertEquals("", playlist.getItem(0).description);
            assertEquals("Example Artist - Remote Song", playlist.getItem(1).title);
            // The EXTINF title names the URL that follows it; the untitled URL keeps whatever
            // title the builder gives it.
            assertEquals("Loopback Radio", playlist.getItem(3).title);
        } finally {
            // Stops the server in finally, with no delay, so a failed assertion still frees the
            // port.
            server.stop(0);
        }
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1580909660_e25816104b_track_types,
                R.array.Audioplayer_1580909660_e25816104b_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1581217216_31c66f1e44_track_types,
                R.array.Audioplayer_1581217216_31c66f1e44_track_files));
    }

    @Test
    public void builderGivesNullWhenCancelledOrWhenNothingExpanded() {
        // A builder made from a context alone is pending, and build gives an empty playlist, not
        // null.
        Playlist.PlaylistBuilder bare = new Playlist.PlaylistBuilder(context);
        assertTrue(bare.isPending());
        assertEquals(0, bare.build().size());

        Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("Owner", "Owner/playlist_2");
        // An m3u entry that cannot be found expands to nothing, and a build with no items gives
        // null.
        assertNull(missing.addTracks(new String[]{"absent.m3u"}, new String[0], new String[0], new String[]{"m3u"}).build());

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(context)
                .fromResources(context, R.array.Audioplayer_1581217216_31c66f1e44_track_files,
                        R.array.Audioplayer_1581217216_31c66f1e44_track_titles,
                        R.array.Audioplayer_1581217216_31c66f1e44_track_descriptions,
                        R.array.Audioplayer_1581217216_31c66f1e44_track_types);
        // fromResources leaves the builder running, and cancelling it makes build return null.
        assertTrue(cancelled.isRunning());
        cancelled.cancel();
        assertNull(cancelled.build());
    }

    @Test
    public void audioItemCrossesAParcel() {
        Playlist playlist = playlist(1);
        AudioItem item = playlist.getItem(0);
        item.title = "Morning Tune";
        item.album = "Album";
        item.year = "2020";
        // Sets description to null so the test checks that null crosses the parcel unchanged,
        // while the unset artist comes back as "".
        item.description = null;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel to its start, because the read begins at the current data position,
        // which is the end after writing.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertNotNull(copy);
        assertTrue(copy.isSameAs(item));
        assertTrue(AudioItem.areSame(copy, item));
        assertEquals(Arrays.asList("song0.mp3", "Morning Tune", null, "Album", "", "2020"),
                Arrays.asList(copy.uri, copy.title, copy.description, copy.album, copy.artist, copy.year));
        assertTrue(copy.isAsset());
        assertFalse(copy.hasPublicUri());
        // indexOf finds the copy at 0 although it is another instance, so it matches by sameness
        // and not by reference.
        assertEquals(0, playlist.indexOf(copy));
        // Two empty items are never the same as each other, yet areSame treats two nulls as the
        // same.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(copy, null));
    }

    @Test
    public void unknownTrackTypeIsRefused() {
        // Parsing ignores case, so "Live" gives LIVE.
        assertEquals(AudioItem.Source.LIVE, AudioItem.Source.parse("Live"));
        for (String type : new String[]{"video", "", null}) {
            try {
                AudioItem.Source.parse(type);
                fail(type);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // The builder refuses an unknown type as soon as addTracks is called, before build.
            new Playlist.PlaylistBuilder("Owner", "Owner/playlist_3")
                    .addTracks(new String[]{"clip.mp4"}, new String[0], new String[0], new String[]{"video"});
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
