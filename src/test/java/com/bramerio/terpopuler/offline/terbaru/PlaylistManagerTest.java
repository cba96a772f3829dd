/*
 * Runs one set of cases against six playlist manager IntentServices. Each parameter, M1 to M6, is
 * bound in the constructor to its class, action prefix, status reader and static playlist
 * accessors, and to the screen whose arrays it expands. A case builds LOAD, EXPAND, SAVE or CANCEL
 * intents from the prefix, calls onHandleIntent by reflection on the test thread, and idles the
 * main looper so local broadcasts arrive. It then checks the broadcast suffixes, the manager's
 * status, its playlist and AudioService's known playlist for the test's id. Files are written with
 * Playlist.PlaylistLoader into the app's files dir.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The six managers are separate code with one contract, so each runs every case here. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each extra key is this prefix plus a name such as FILENAME, STATUS or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.bramerio.terpopuler.offline.terbaru.PlaylistManager.extra.";
    /**
     * Tests reach this name through getFileStreamPath, so it lives in the app's files dir.
     */
    private static final String FILE = "manager_playlist.json";

    /**
     * {0} labels each run with its manager name, such as M3.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (String name : new String[]{"M1", "M2", "M3", "M4", "M5", "M6"}) managers.add(new Object[]{name});
        return managers;
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final Class<? extends IntentService> type;
    private final String prefix;
    /**
     * Reads the manager's last status: M1 and M6 expose it as getStatus, the rest as readStatus.
     */
    private final Function<ContextWrapper, PlaylistStatus> status;
    /**
     * Static accessors for the manager's playlist, called shared in M4 and loaded in M6.
     */
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    /** The screen whose arrays the manager expands; M4 to M6 have no screen and take F2's, which hold an m3u. */
    private final String screen;
    /**
     * The four uris expected after expansion, in array order, for the chosen screen.
     */
    private final List<String> expandedUris;

    /**
     * nanoTime gives each test its own id, so a playlist AudioService kept from an earlier case is
     * never taken for this one's.
     */
    private final String id = "Owner" + System.nanoTime();
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService service;

    public PlaylistManagerTest(String name) {
        switch (name) {
            case "M1":
                type = Audioplayer_1580905923_5563faf148_PlaylistManager.class;
                prefix = Audioplayer_1580905923_5563faf148_PlaylistManager.getActionPrefix();
                status = Audioplayer_1580905923_5563faf148_PlaylistManager::getStatus;
                setPlaylist = Audioplayer_1580905923_5563faf148_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audioplayer_1580905923_5563faf148_PlaylistManager::getCurrentPlaylist;
                screen = "Audioplayer_1580905923_5563faf148";
                break;
            case "M2":
                type = Audioplayer_1580909660_e25816104b_PlaylistManager.class;
                prefix = Audioplayer_1580909660_e25816104b_PlaylistManager.getActionPrefix();
                status = Audioplayer_1580909660_e25816104b_PlaylistManager::readStatus;
                setPlaylist = Audioplayer_1580909660_e25816104b_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audioplayer_1580909660_e25816104b_PlaylistManager::getCurrentPlaylist;
                screen = "Audioplayer_1580909660_e25816104b";
                break;
            case "M3":
                type = Audioplayer_1581217216_31c66f1e44_PlaylistManager.class;
                prefix = Audioplayer_1581217216_31c66f1e44_PlaylistManager.getActionPrefix();
                status = Audioplayer_1581217216_31c66f1e44_PlaylistManager::readStatus;
                setPlaylist = Audioplayer_1581217216_31c66f1e44_PlaylistManager::setCurrentPlaylist;
                getPlaylist = Audioplayer_1581217216_31c66f1e44_PlaylistManager::getCurrentPlaylist;
                screen = "Audioplayer_1581217216_31c66f1e44";
                break;
            case "M4":
                type = Audioplayer_1580907295_37f8e388cc_PlaylistManager.class;
                prefix = Audioplayer_1580907295_37f8e388cc_PlaylistManager.getActionPrefix();
                status = Audioplayer_1580907295_37f8e388cc_PlaylistManager::readStatus;
                setPlaylist = Audioplayer_1580907295_37f8e388cc_PlaylistManager::setSharedPlaylist;
                getPlaylist = Audioplayer_1580907295_37f8e388cc_PlaylistManager::getSharedPlaylist;
                screen = "Audioplayer_1580909660_e25816104b";
                break;
            case "M5":
                type = AudioplayerPlaylistManager.class;
                prefix = AudioplayerPlaylistManager.getActionPrefix();
                status = AudioplayerPlaylistManager::readStatus;
                setPlaylist = AudioplayerPlaylistManager::setCurrentPlaylist;
                getPlaylist = AudioplayerPlaylistManager::getCurrentPlaylist;
                screen = "Audioplayer_1580909660_e25816104b";
                break;
            default:
                type = PlaylistManager.class;
                prefix = PlaylistManager.getActionPrefix();
                status = PlaylistManager::getStatus;
                setPlaylist = PlaylistManager::setLoadedPlaylist;
                getPlaylist = PlaylistManager::getLoadedPlaylist;
                screen = "Audioplayer_1580909660_e25816104b";
                break;
        }
        switch (screen) {
            case "Audioplayer_1580905923_5563faf148":
                expandedUris = Arrays.asList("song2.mp3", "song3.mp3", "http://audio.example.com/songs/night.mp3",
                        "http://radio.example.com:8000/live");
                break;
            case "Audioplayer_1581217216_31c66f1e44":
                expandedUris = Arrays.asList("song1.mp3", "song2.mp3", "http://audio.example.com/songs/evening.mp3",
                        "http://radio.example.com:8000/stream");
                break;
            default:
                expandedUris = Arrays.asList("song3.mp3", "song1.mp3", "http://audio.example.com/songs/remote.mp3",
                        "http://radio.example.com:8000/stream");
                break;
        }
    }

    @Before
    public void setUp() {
        // The managers' playlist is static, so clearing it keeps an earlier case's playlist out of
        // this one.
        setPlaylist.accept(null);
        IntentFilter filter = new IntentFilter();
        // The five broadcasts a manager sends, each as prefix, then "broadcast.", then the name.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is only created; its handler is called by hand, so no intent runs unless a
        // case starts one.
        service = Robolectric.buildService(type).create().get();
    }

    /**
     * Looks up an array such as Audioplayer_1581217216_31c66f1e44_track_files by name;
     * getIdentifier returns 0 when no such resource exists.
     */
    private int array(String kind) {
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    /**
     * A null filename adds no FILENAME extra at all, which is how the unnamed-file case is built.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, context, type);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * IntentService declares onHandleIntent protected, so reflection calls it directly on the
     * calling thread; its broadcasts stay queued on the main looper until it is idled.
     */
    private void handleWithoutIdle(Intent intent) throws Exception {
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Runs the intent as the worker thread would, then lets LocalBroadcastManager deliver. */
    private void handle(Intent intent) throws Exception {
        handleWithoutIdle(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts received since the last call, by the last part of their action. */
    private List<String> received() {
        List<String> actions = new ArrayList<>();
        // Cuts prefix plus "broadcast." so that, for example, a PLAYLIST_LOADED action compares as
        // that bare word.
        for (Intent intent : broadcasts) actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
        return actions;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Expects exactly one broadcast of the given kind whose STATUS extra names the status, checks
     * that the manager's own status agrees, then clears the list for the next step.
     */
    private void expectNotLoaded(PlaylistStatus expected) {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals(expected.name(), last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, status.apply(context));
        broadcasts.clear();
    }

    private void expectError(PlaylistStatus expected) {
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals(expected.name(), last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, status.apply(context));
        broadcasts.clear();
    }

    /**
     * Builds the screen's playlist from its four arrays under this test's id and writes it with
     * PlaylistLoader, returning the in-memory copy to compare against.
     */
    private Playlist save(String filename) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context)
                .fromResources(context, array("files"), array("titles"), array("descriptions"), array("types"));
        builder.id = id;
        builder.name = screen + "/playlist_0";
        Playlist playlist = builder.build();
        new Playlist.PlaylistLoader(playlist).save(context, filename);
        return playlist;
    }

    @Test
    public void loadsAFreshFile() throws Exception {
        // A just-saved file loads as FRESH, the loaded copy matches by identity and content, and
        // AudioService holds that very object under the id.
        Playlist saved = save(FILE);
        handle(intent("LOAD", FILE));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        assertEquals(id, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.apply(context));
        Playlist loaded = getPlaylist.get();
        assertTrue(loaded.isSamePlaylist(saved) && loaded.contentEquals(saved));
        assertSame(loaded, AudioService.getKnownPlaylist(id));
    }

    @Test
    public void refusesAStaleFileUnlessTheMaxAgeIsZero() throws Exception {
        save(FILE);
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // savedAt moves back two days, 2 × 86400000 ms, which the load with no max-age extra
        // refuses as STALE.
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));

        handle(intent("LOAD", FILE));
        expectNotLoaded(PlaylistStatus.STALE);
        // A stale file leaves no playlist in either the manager or AudioService.
        assertNull(getPlaylist.get());
        assertNull(AudioService.getKnownPlaylist(id));

        // A max age of 0, as createLoadIntent sends, turns the check off.
        handle(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
    }

    @Test
    public void reportsMissingCorruptAndUnnamedFiles() throws Exception {
        handle(intent("LOAD", "absent.json"));
        expectNotLoaded(PlaylistStatus.NOT_FOUND);

        // Truncated JSON cannot parse, which gives ERROR_LOADING but still through a NOT_LOADED
        // broadcast.
        Files.write(context.getFileStreamPath(FILE).toPath(), "{\"version\": 1, \"items\": [".getBytes("UTF-8"));
        handle(intent("LOAD", FILE));
        expectNotLoaded(PlaylistStatus.ERROR_LOADING);

        // Without a filename, the same ERROR_LOADING status arrives as ERROR instead, and no
        // playlist is set.
        handle(intent("LOAD", null));
        expectError(PlaylistStatus.ERROR_LOADING);
        assertNull(getPlaylist.get());
    }

    /** Gives the manager an empty list to expand, as the screens do before EXPAND. */
    private Playlist setBase() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        builder.name = screen + "/playlist_0";
        // The genre lets the test check that expansion keeps the base playlist's own fields.
        builder.genre = "Ambient";
        Playlist base = builder.build();
        setPlaylist.accept(base);
        return base;
    }

    /**
     * EXPAND carries the screen's four array ids and asks the manager to save to FILE once it is
     * done.
     */
    private Intent expand() {
        return intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsFromResourceArraysAndSavesAfter() throws Exception {
        Playlist base = setBase();
        // base is first made known to AudioService, so the check below shows that expanding
        // removes it from the known playlists.
        AudioService.onPlaylistLoaded(base);

        handle(expand());

        // Expanding with a save gives exactly two broadcasts: EXPANDED with the id, then SAVED
        // with the filename.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(context));
        Playlist expanded = getPlaylist.get();
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) uris.add(expanded.getItem(i).uri);
        // The expanded list keeps base's identity and genre and holds the screen's four uris in
        // array order.
        assertEquals(expandedUris, uris);
        assertTrue(expanded.isSamePlaylist(base));
        assertEquals("Ambient", expanded.genre);
        assertNull(AudioService.getKnownPlaylist(id));

        // Loading the saved file back gives the same content, which shows that the save wrote the
        // expanded items.
        broadcasts.clear();
        handle(intent("LOAD", FILE));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        assertTrue(getPlaylist.get().contentEquals(expanded));
    }

    @Test
    public void cancelBeforeAnExpandIsReportedOnce() throws Exception {
        Playlist base = setBase();
        // The CANCEL is sent through onStartCommand before any expand, and the broadcasts it leads
        // to are dropped.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.clear();

        // The following EXPAND reports CANCELLED_EXPANDING once, keeps base as the playlist and
        // writes no file.
        handle(expand());

        expectError(PlaylistStatus.CANCELLED_EXPANDING);
        assertSame(base, getPlaylist.get());
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void hasNothingToExpandOrSaveWithoutAPlaylist() throws Exception {
        // With no playlist set, EXPAND and SAVE each fail with their own status, and no file is
        // written.
        handle(intent("EXPAND", FILE));
        expectError(PlaylistStatus.ERROR_EXPANDING);

        handle(intent("SAVE", FILE));
        expectError(PlaylistStatus.ERROR_SAVING);
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        save("source.json");
        byte[] data = Files.readAllBytes(context.getFileStreamPath("source.json").toPath());
        File fifo = context.getFileStreamPath(FILE);
        // mkfifo turns FILE into a named pipe, so opening it to read blocks until a writer opens
        // it; exit code 0 confirms the pipe was made.
        assertEquals(0, Runtime.getRuntime().exec(new String[]{"mkfifo", fifo.getPath()}).waitFor());

        // The load blocks opening the pipe until the test writes to it, after the cancel.
        Thread worker = new Thread(() -> {
            try {
                handleWithoutIdle(intent("LOAD", FILE));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        Playlist.PlaylistLoader loader = null;
        // Polls up to 1000 times at 10 ms, about 10 s, until the manager's loader field holds a
        // running loader, so the cancel lands during the load.
        for (int i = 0; i < 1000 && (loader == null || !loader.isRunning()); i++) {
            Thread.sleep(10);
            loader = loaderOf(service);
        }
        assertTrue(loader.isRunning());
        // The cancel goes in while the loader is blocked, and writing the saved bytes then
        // unblocks the load so it can finish after the cancel.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write(data);
        }
        // join waits at most 10 s so a stuck worker cannot hang the run, and the idle then
        // delivers the worker's broadcasts.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        // Although the data was complete, the cancelled load reports CANCELLED_LOADING and leaves
        // no playlist anywhere.
        expectError(PlaylistStatus.CANCELLED_LOADING);
        assertNull(getPlaylist.get());
        assertNull(AudioService.getKnownPlaylist(id));
    }

    /**
     * Reads the first field of type PlaylistLoader that the manager's own class declares, so no
     * field name is needed; fails when the class declares none.
     */
    private static Playlist.PlaylistLoader loaderOf(IntentService service) throws Exception {
        for (Field field : service.getClass().getDeclaredFields()) {
            if (field.getType() == Playlist.PlaylistLoader.class) {
                field.setAccessible(true);
                return (Playlist.PlaylistLoader) field.get(service);
            }
        }
        throw new AssertionError("No loader field");
    }
}
