/*
 * Drives AudioCacheService under Robolectric through downloading, cancelling, deleting, evicting,
 * saving and loading cached audio, checking the item states, files and local broadcasts that
 * result. setUp clears the static cache registry, makes AsyncTask work run inline, registers one
 * receiver for the cache actions, and builds a service that has selected CACHE_FILE and run its
 * first load. Work that the service hands off as started intents is pulled out with take and run
 * synchronously with run, so each test decides when FileDownloader, AudioCacheLoader,
 * AudioCacheUpdater or AudioCacheSaver executes. The receiver fills the broadcasts list, and
 * actions, statuses and last read it back.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerio.terpopuler.offline.terbaru.CacheItem.CacheState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.bramerio.terpopuler.offline.terbaru.TestDownloadServer.CLIP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix shared by the service's broadcast actions and extra keys; the helpers prepend or
     * strip it so tests can compare short names such as "DOWNLOADED" or "extra.FILE".
     */
    private static final String P = "com.bramerio.terpopuler.offline.terbaru.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * A second cache file name, used as the old file that mergeAndDelete folds into CACHE_FILE, so
     * setUp clears its registry entry too.
     */
    private static final String PLAYER_CACHE_FILE = "Audioplayer_1580905923_5563faf148_cache.dat";

    private TestDownloadServer server;
    private String base;
    /**
     * Every local broadcast the receiver has seen, in arrival order; setUp empties it after the
     * first load, so a test sees only its own events.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Intents already drained from the shadow's started-service queue but not yet taken;
     * findStarted keeps them here because getNextStartedService removes each intent as it returns
     * it.
     */
    private final List<Intent> started = new ArrayList<>();
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A local HTTP server that serves the clips; base is its root URL, and the test paths are
        // built on it.
        server = new TestDownloadServer();
        base = server.base;
        app = RuntimeEnvironment.getApplication();

        // The registry of maps is static and outlives a test.
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService.putCache(PLAYER_CACHE_FILE, null);
        // The name that recordsDownloadForCacheFileNoLongerCurrent switches the service to while a
        // download is in flight.
        AudioCacheService.putCache("other_cache.dat", null);
        // Deletions run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Each action is listed by its full name. CATEGORY_DEFAULT is added because an intent that
        // carries a category matches a filter only when the filter lists that category too.
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR",
                "LOADED", "SAVED")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The cancel report has its own action name, not built from the cache prefix, so it is
        // added separately; cancelsQueuedDownload counts it.
        filter.addAction(FileDownloader.ACTION_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // create runs onCreate only; the service gets no start command here, and tests call its
        // methods directly, as a bound screen would.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // As the screens do once bound: select the shared cache, whose file does not exist yet.
        service.selectCache(CACHE_FILE);
        // selectCache starts an AudioCacheLoader intent; running it now finishes the initial load
        // before any test begins.
        run(AudioCacheLoader.class, take(AudioCacheLoader.class));
        // Drops the broadcasts from that initial load, so statuses and actions report only what
        // the test itself causes.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a singleton that outlives a test, and so would these receivers.
        controller.destroy();
        // Unregistering is needed because each test registers a new receiver object on the same
        // manager.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /** Removes and returns the first intent started for the class, as the system would deliver it. */
    private Intent take(Class<?> serviceClass) {
        Intent intent = findStarted(serviceClass);
        assertNotNull("no intent started for " + serviceClass.getSimpleName(), intent);
        // The intent leaves the pending list, so a second take for the same class returns the next
        // intent that was started.
        started.remove(intent);
        return intent;
    }

    private Intent findStarted(Class<?> serviceClass) {
        Intent intent;
        // The shadow hands out each started intent once, so the loop moves all of them into
        // started before searching.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Intent each : started) {
            // Matches on the component class name and returns the earliest match in start order,
            // leaving it in the list; findStarted alone never consumes an intent.
            if (each.getComponent().getClassName().equals(serviceClass.getName())) return each;
        }
        return null;
    }

    /** Runs one intent through a fresh IntentService on this thread, then delivers its broadcasts. */
    private void run(Class<? extends IntentService> serviceClass, Intent intent) throws Exception {
        // Each call builds a new IntentService instance with the intent, so no state carries over
        // between runs.
        IntentService intentService = Robolectric.buildService(serviceClass, intent).create().get();
        // onHandleIntent is protected, so reflection calls it directly on the test thread,
        // skipping the service's worker thread and its queue.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(intentService, intent);
        // Broadcasts from the handler are posted to the main looper and reach the receiver only
        // when it is idled.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper between checks so that work posted
        // from another thread runs; the final assert fails the test if time ran out first.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Only the cache prefix is stripped, so an action without that prefix stays whole in the
        // list.
        for (Intent intent : broadcasts) actions.add(intent.getAction().replace(P + "AudioCache.broadcast.", ""));
        return actions;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only STATUS_CHANGE broadcasts about this uri, in order; a plain download gives
            // QUEUED, DOWNLOADING, DOWNLOADED.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private Intent last(String action) {
        // The latest matching broadcast wins, so after several loads it is the most recent one;
        // the assert fails when none arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) found = intent;
        }
        assertNotNull(action, found);
        return found;
    }

    private void assertDownloadNotificationGone() {
        // Checks both that foreground mode ended and that the download notification was removed
        // from the manager.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    /**
     * Requests the clip and runs the one FileDownloader intent it starts, so the file is on disk
     * on return; any AudioCacheUpdater or AudioCacheSaver intents that follow are left pending.
     */
    private String downloadClip(boolean autoplay, PendingIntent autoplayIntent) throws Exception {
        String uri = base + "/clip.mp3";
        assertTrue(service.download(uri, false, autoplay, autoplayIntent));
        run(FileDownloader.class, take(FileDownloader.class));
        return uri;
    }

    private int sentCount(String action) {
        int count = 0;
        // Counts system broadcasts, not local ones, which is where an autoplay PendingIntent made
        // with getBroadcast is sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void downloadsTrackIntoCache() throws Exception {
        String uri = base + "/clip.mp3";
        assertTrue(service.download(uri, false, false, null));
        // The item is QUEUED as soon as download returns, before any downloader has run.
        assertEquals(CacheState.QUEUED, service.getItem(uri).state);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        Intent request = take(FileDownloader.class);
        // The request asks the downloader to send an audio Accept header.
        assertEquals("audio/*", request.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER));
        run(FileDownloader.class, request);

        // The exact order matters: a repeated or missing status fails here.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(actions().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // A download requested through the service leaves the item pinned.
        assertTrue(item.pinned);
        assertEquals(item.filePath, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The file lands in the app's external "audio" directory and holds the served bytes
        // unchanged.
        File file = new File(service.getItemPath(uri));
        assertEquals(app.getExternalFilesDir("audio"), file.getParentFile());
        assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
        assertDownloadNotificationGone();

        // Another track with the same file name gets a file of its own.
        assertFalse(file.getPath().equals(AudioCacheService.getCache(CACHE_FILE).createPath(base + "/x/clip.mp3")));
    }

    @Test
    public void sendsAutoplayIntentWhenDownloadCompletes() throws Exception {
        // A broadcast PendingIntent stands in for the screen's play request, so sentCount can see
        // whether it was sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        String uri = downloadClip(true, play);

        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        // The autoplay intent is sent once after the download finishes.
        assertEquals(1, sentCount("test.PLAY"));
    }

    @Test
    public void recordsDownloadForCacheFileNoLongerCurrent() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        String uri = base + "/clip.mp3";
        assertTrue(service.download(uri, false, true, play));
        Intent request = take(FileDownloader.class);
        // The switch happens after the request is queued but before the downloader runs, so the
        // finished download belongs to a cache that is no longer current.
        service.selectCache("other_cache.dat");
        run(FileDownloader.class, request);

        // The updater records the download in the file it was requested for.
        run(AudioCacheUpdater.class, take(AudioCacheUpdater.class));
        assertEquals(1, sentCount("test.PLAY"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The map now current does not hold the item; the record went to the file the download was
        // requested for.
        assertFalse(service.hasItem(uri));
        // The JSON is read from disk, since CACHE_FILE is not the current cache at this point.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(CACHE_FILE).toPath()), "UTF-8"));
        JSONObject item = saved.getJSONArray("items").getJSONObject(0);
        assertEquals(uri, item.getString("uri"));
        assertEquals("DOWNLOADED", item.getString("state"));
        // The saved record keeps the item pinned and points at a file that exists.
        assertTrue(item.getBoolean("pinned"));
        assertTrue(new File(item.getString("filePath")).exists());
        assertDownloadNotificationGone();
    }

    @Test
    public void cancelsQueuedDownload() throws Exception {
        // The server holds back this body until release is counted down, which keeps the download
        // running while the cancel arrives.
        String uri = base + "/big.mp3";
        assertTrue(service.download(uri, false, false, null));
        Intent request = take(FileDownloader.class);
        // Cancelling starts a second FileDownloader intent with the cancel action, rather than
        // calling the downloader directly.
        service.cancelDownload(uri);
        Intent cancel = take(FileDownloader.class);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());

        // The request goes through startCommand, not run, so the downloader handles it on its own
        // thread while the test goes on.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        downloader.startCommand(0, 1);
        waitUntil(() -> service.getItem(uri).state == CacheState.DOWNLOADING);
        // The system hands the cancel to the downloader while it runs the request.
        downloader.withIntent(cancel).startCommand(0, 2);
        // Lets the server send the body only after the cancel has been delivered.
        server.release.countDown();
        idle();

        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        // The item must never have reported DOWNLOADED, even though the server went on to send the
        // body.
        assertFalse(statuses(uri).contains("DOWNLOADED"));
        assertDownloadNotificationGone();
        // Once the transfer has stopped, the cancel has still been reported once.
        Thread.sleep(500);
        idle();
        // The half-second wait gives the stopped transfer time to report; a second cancel report
        // would make the count 2.
        assertEquals(1, Collections.frequency(actions(), FileDownloader.ACTION_CANCELLED));
        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        String path = service.getItemPath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its ".part" temporary file is left behind.
        assertFalse(new File(path + ".part").exists());
        downloader.destroy();
    }

    @Test
    public void evictionDeletesFileOfOldestItem() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map with room for 2 items, whose listener records each deletion as uri and success
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File dir = app.getExternalFilesDir("audio");
        // Trace: "a" and "b" are added, with "a" touched after each; adding "c" makes 3 items,
        // over the limit of 2, and "b", the least recently used, is evicted and its file deleted.
        for (String name : Arrays.asList("a", "b", "c")) {
            File file = new File(dir, name + ".mp3");
            Files.write(file.toPath(), CLIP);
            map.setPath(name, file.getPath());
            map.setFlag(name, true);
            // Using "a" again makes "b" the least recently used.
            map.getItem("a");
        }

        // Only one eviction happened, and its file deletion succeeded.
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(map.hasItem("b"));
        assertFalse(new File(dir, "b.mp3").exists());
        assertTrue(new File(dir, "a.mp3").exists());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = downloadClip(false, null);
        String path = service.getItemPath(uri);
        assertTrue(new File(path).exists());
        broadcasts.clear();

        // The deletion runs inline through the overridden executor; idle delivers its result on
        // the main looper.
        assertTrue(service.deleteItem(uri));
        idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
        // After deletion the item stays in the map as READY instead of being removed.
        assertEquals(CacheState.READY, service.getItem(uri).state);
        Intent deleted = last("DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void deleteFinishingAfterTheServiceStopsStillUnpinsTheItem() throws Exception {
        String uri = downloadClip(false, null);
        String path = service.getItemPath(uri);

        assertTrue(service.deleteItem(uri));
        // The service is destroyed before the deletion's result is delivered, so the result
        // arrives with no live service.
        controller.destroy();
        idle();

        assertFalse(new File(path).exists());
        // The map in the static registry still records the item as no longer downloaded.
        assertFalse(AudioCacheService.getCache(CACHE_FILE).isDownloaded(uri));
    }

    @Test
    public void cachedItemIsNotDownloadedAgainAndLeavesNoNotification() throws Exception {
        String uri = downloadClip(false, null);

        // Asking again for a cached track succeeds without starting another download.
        assertTrue(service.download(uri, false, false, null));

        assertEquals(CacheState.READY, service.getItem(uri).state);
        // findStarted is used instead of take because the expected result is that nothing was
        // started.
        assertNull(findStarted(FileDownloader.class));
        assertDownloadNotificationGone();
    }

    @Test
    public void savesCacheAndLoadsItBackMergingPlayerFile() throws Exception {
        String uri = downloadClip(false, null);
        String path = service.getItemPath(uri);
        // Finishing the last download saves the cache.
        run(AudioCacheSaver.class, take(AudioCacheSaver.class));
        // The SAVED broadcast names the file that was written.
        assertEquals(CACHE_FILE, last("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());
        // Destroying the service and clearing the registry below imitate a new process that must
        // read everything back from disk.
        controller.destroy();

        // A new process: no registered map, a fresh service, and an old per-player file.
        AudioCacheService.putCache(CACHE_FILE, null);
        String other = base + "/other.mp3";
        // A per-player file with one item in state DOWNLOADING and size 1234, written directly as
        // JSON.
        Files.write(app.getFileStreamPath(PLAYER_CACHE_FILE).toPath(), ("{\"version\":1,\"items\":[{\"uri\":\"" + other
                + "\",\"state\":\"DOWNLOADING\",\"pinned\":false,\"size\":1234}]}").getBytes("UTF-8"));
        broadcasts.clear();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.selectCache(CACHE_FILE);
        // mergeAndDelete is called before the first load runs, so take returns the selectCache
        // load first and the merge load second.
        service.mergeAndDelete(PLAYER_CACHE_FILE);
        run(AudioCacheLoader.class, take(AudioCacheLoader.class));

        assertEquals(CACHE_FILE, last("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The loaded item keeps its state, pin and file path from the saved cache.
        assertEquals(path, item.filePath);

        Intent merge = take(AudioCacheLoader.class);
        assertTrue(merge.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        run(AudioCacheLoader.class, merge);

        assertEquals(PLAYER_CACHE_FILE, last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.hasItem(uri));
        // The item saved as DOWNLOADING comes back as QUEUED, with its size kept.
        assertEquals(CacheState.QUEUED, service.getItem(other).state);
        assertEquals(1234, service.getItem(other).size);
        assertTrue(AudioCacheService.getCache(CACHE_FILE).hasItem(other));
        assertTrue(AudioCacheService.getCache(CACHE_FILE).hasItem(uri));
        // After the merge the per-player file is gone from both the registry and the disk, and its
        // items live in CACHE_FILE.
        assertNull(AudioCacheService.getCache(PLAYER_CACHE_FILE));
        assertFalse(app.getFileStreamPath(PLAYER_CACHE_FILE).exists());
        // The merged file is not asked for again.
        service.mergeAndDelete(PLAYER_CACHE_FILE);
        // Asking to merge the already merged file starts no loader.
        assertNull(findStarted(AudioCacheLoader.class));
    }

    @Test
    public void refusedMimeTypeLeavesItemInError() throws Exception {
        // The server answers this path with an HTML body, which the audio Accept rule refuses.
        String uri = base + "/portal";
        assertTrue(service.download(uri, false, false, null));
        run(FileDownloader.class, take(FileDownloader.class));

        assertEquals(CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        // The ERROR broadcast carries the refused MIME type in its FILE extra.
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertDownloadNotificationGone();
    }
}
