/*
 * Runs FileDownloader against a TestDownloadServer on the loopback and records every local
 * broadcast it sends, so tests can assert the exact order of its actions. Simple cases call
 * onHandleIntent on a created service on the test thread, then idle the main looper so
 * LocalBroadcastManager delivers. Cancel cases start the service through a ServiceController, wait
 * for the first progress on /big.mp3, send ACTION_CANCEL as a later start command, then count down
 * server.release. Targets go to a downloads folder in the app cache dir, and tearDown stops the
 * server after each test.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.bramerio.terpopuler.offline.terbaru.TestDownloadServer.CLIP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private TestDownloadServer server;
    private String base;
    /**
     * Filled on the main looper in arrival order; a test clears it itself when it sends a second
     * request.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = new TestDownloadServer();
        base = server.base;
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
        // The folder must exist both as the parent for file targets and as the folder target
        // itself.
        dir.mkdirs();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_ERROR)) {
            filter.addAction(action);
        }
        // Matching needs the filter to hold every category an intent carries, so CATEGORY_DEFAULT
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The source is a path on the local server, and the target may be a file, a folder or null, as
     * the cases need.
     */
    private Intent request(String path, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, base + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        return intent;
    }

    /**
     * The request runs on the test thread; the idle then delivers the broadcasts it queued before
     * any assertion reads them.
     */
    private void download(Intent intent) {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The action names of all broadcasts so far, in order.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void downloadsToFileWithProgressBroadcasts() throws Exception {
        File target = new File(dir, "track.mp3");
        download(request("/clip.mp3", target.getPath()));

        // For CLIP there is exactly one PROGRESS, which reports CLIP.length as both bytes done and
        // total, and no .part file is left next to the target afterwards.
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_DOWNLOADED), actions());
        Intent progress = broadcasts.get(1);
        assertEquals(CLIP.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(CLIP.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertArrayEquals(CLIP, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void downloadsIntoFolderUnderUrlFileName() throws Exception {
        // With a folder as the target, the file takes its name from the URL's last path part, and
        // DOWNLOADED carries the resolved absolute path.
        download(request("/clip.mp3", dir.getPath()));

        File expected = new File(dir, "clip.mp3");
        Intent done = broadcasts.get(broadcasts.size() - 1);
        assertEquals(FileDownloader.ACTION_DOWNLOADED, done.getAction());
        assertEquals(expected.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(CLIP, Files.readAllBytes(expected.toPath()));
    }

    @Test
    public void httpErrorAndRefusedMimeTypeGiveError() {
        File missing = new File(dir, "missing.mp3");
        // A 404 for /nothing-here is named in the error message, and no file is created.
        download(request("/nothing-here", missing.getPath()));
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(FileDownloader.ACTION_ERROR, error.getAction());
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(missing.exists());

        broadcasts.clear();
        File portal = new File(dir, "portal.mp3");
        Intent intent = request("/portal", portal.getPath());
        // The text/html response is refused only after DOWNLOADING was sent, so this failure comes
        // once the transfer has started, and it leaves no file either.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        download(intent);
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_ERROR), actions());
        assertFalse(portal.exists());
    }

    @Test
    public void overwriteFalseKeepsExistingFile() throws Exception {
        File target = new File(dir, "kept.mp3");
        Files.write(target.toPath(), "old".getBytes());
        Intent intent = request("/clip.mp3", target.getPath());
        // With overwrite false and the file present, only DOWNLOADED is sent, with no DOWNLOADING
        // before it, and the old bytes stay.
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        download(intent);

        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADED), actions());
        assertArrayEquals("old".getBytes(), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingParametersGiveError() {
        // A null target and an intent without any extras each give one ERROR, and the first
        // carries the error_invalid_parameters text.
        download(request("/clip.mp3", null));
        // An intent with no extras at all.
        download(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class));

        assertEquals(Arrays.asList(FileDownloader.ACTION_ERROR, FileDownloader.ACTION_ERROR), actions());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    /** Starts the big download and returns once its first progress has come. */
    private ServiceController<FileDownloader> startBigDownload(File target) throws InterruptedException {
        // startCommand goes through onStartCommand, so the download runs on the IntentService
        // worker thread and the test thread stays free to send the cancel.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request("/big.mp3", target.getPath())).create();
        controller.startCommand(0, 1);
        // waitFor idles the main looper while it polls, which is what delivers the worker's
        // broadcasts.
        waitFor(FileDownloader.ACTION_PROGRESS);
        return controller;
    }

    @Test
    public void cancelByUriGivesCancelledAndNoFile() throws Exception {
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/big.mp3");
        cancelRunningDownload(cancel);
    }

    @Test
    public void cancelWithoutExtrasCancelsTheRunningDownload() throws Exception {
        cancelRunningDownload(new Intent(FileDownloader.ACTION_CANCEL));
    }

    private void cancelRunningDownload(Intent cancel) throws Exception {
        File target = new File(dir, "big.mp3");
        ServiceController<FileDownloader> controller = startBigDownload(target);
        // withIntent swaps in the cancel, so this second start command, with id 2, arrives while
        // the first download is still running.
        controller.withIntent(cancel).startCommand(0, 2);
        // Counting down server.release lets the big transfer go on past the point where the server
        // holds it, so the worker can act on the cancel and stop.
        server.release.countDown();
        // The fixed half-second sleep gives the worker time to finish before broadcasts are
        // delivered and the files are checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(actions().contains(FileDownloader.ACTION_CANCELLED));
        assertFalse(actions().contains(FileDownloader.ACTION_DOWNLOADED));
        assertFalse(actions().contains(FileDownloader.ACTION_ERROR));
        // A cancel leaves neither the target nor its .part file.
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void queuedDownloadCancelledByUriIsNotFetched() throws Exception {
        File running = new File(dir, "big.mp3");
        File queued = new File(dir, "clip.mp3");
        ServiceController<FileDownloader> controller = startBigDownload(running);
        // The clip request waits behind the running download in the worker's queue, and the cancel
        // for its uri arrives before it is handled.
        controller.withIntent(request("/clip.mp3", queued.getPath())).startCommand(0, 2);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/clip.mp3");
        controller.withIntent(cancel).startCommand(0, 3);
        server.release.countDown();
        waitFor(FileDownloader.ACTION_CANCELLED);

        // The CANCELLED broadcast names the queued clip, not the running download.
        Intent cancelled = broadcasts.get(actions().indexOf(FileDownloader.ACTION_CANCELLED));
        assertEquals(base + "/clip.mp3", cancelled.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(queued.exists());
        assertEquals(1, Collections.frequency(actions(), FileDownloader.ACTION_DOWNLOADED));
        // The running download is untouched: it sends the only DOWNLOADED and ends with all BIG
        // bytes.
        assertEquals(TestDownloadServer.BIG, running.length());
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time so worker broadcasts
     * arrive, and fails with the action name if it never comes.
     */
    private void waitFor(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!actions().contains(action) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(action, actions().contains(action));
    }
}
