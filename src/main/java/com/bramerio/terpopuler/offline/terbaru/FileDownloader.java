/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING when a transfer starts, PROGRESS from the listener, then
 * DOWNLOADED, ERROR or CANCELLED. Download intents reach onHandleIntent in order, which resolves
 * the target file, holds a Wi-Fi lock and hands the work to FileTransfer with a ProgressListener.
 * Cancel intents act earlier, in onStartCommand on the main thread. A cancel for the running URI
 * sets the volatile flags that the worker and the listener read, while a cancel for another URI
 * waits in queuedCancels until that download's turn. Timestamps on both intents decide whether a
 * cancel is newer than the download it targets.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService works through queued intents on one worker thread, so fromUri and timestamp always
 * describe a single download.
 */
public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast goes through it, so none leaves the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread (onStartCommand, onDestroy) and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    // Set once onStartCommand has broadcast CANCELLED for the running download.
    private volatile boolean cancelReported;
    /**
     * URI and timestamp of the download the worker took last; onStartCommand matches incoming
     * cancels against them. The timestamp is 0 when the request had no such extra.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    // Cancels that came while their download waited in the queue: URI to the cancel's timestamp.
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Replaced for each transfer; the main thread sets its cancelled flag to stop a transfer
     * already under way.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a running transfer stops and onHandleIntent still reports
        // CANCELLED, since cancelReported stays false on this path.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it reaches the queue only through super.
        if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) return;
        fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        // remove, not get, so a waiting cancel is used at most once, whether or not it applies.
        Long cancelTimestamp = fromUri != null ? queuedCancels.remove(fromUri) : null;
        if (cancelTimestamp != null && cancelApplies(cancelTimestamp, timestamp)) {
            sendCancelled(fromUri, intent);
            return;
        }

        String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra means overwrite.
        boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

        // A missing target path yields ERROR with the invalid-parameters text rather than an
        // exception.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Null here means an ERROR has already been sent.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled transfer never broadcasts DOWNLOADED. Only a
        // cancel from onDestroy is still to be reported.
        if (cancelled) {
            if (!cancelReported) sendCancelled(fromUri, intent);

        } else if (file != null) {
            // DOWNLOADED carries the caller's extras plus the final absolute path, which differs
            // from the requested path when that named a directory.
            Intent broadcast = new Intent();
            broadcast.setAction(FileDownloader.ACTION_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent);
            broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Returns the target file, either after a transfer or at once if it exists and overwrite is
     * false. Returns null after an IOException, which it reports as ERROR. An
     * IllegalArgumentException from filename guessing is not caught here.
     */
    private File downloadFile(String sourceUrl, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, final boolean overwrite, Intent intent) {
        File file = null;

        if (sourceUrl != null && path != null) {
            file = new File(path);
            // A directory target gets a file name guessed from the URL, so a URL ending in
            // /song.mp3 saved to dir becomes dir/song.mp3.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(sourceUrl, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }

            // An existing file counts as done: no DOWNLOADING or PROGRESS is sent, and
            // onHandleIntent broadcasts DOWNLOADED for it.
            if ((!overwrite) && file.exists()) {
                return file;
            }

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the one release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquire throws UnsupportedOperationException, the trace is logged and
                        // the download goes on without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException unsupportedException) {
                        unsupportedException.printStackTrace();
                    }
                }

                Intent broadcast = new Intent();
                broadcast.setAction(FileDownloader.ACTION_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcast.putExtras(intent);
                broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, sourceUrl);
                broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);

                // Stored in the field before the transfer starts, so a cancel from the main thread
                // can reach it; the copied request intent puts the caller's extras on each
                // PROGRESS broadcast.
                progressListener = new FileDownloader.ProgressListener(sourceUrl, new Intent(intent));
                FileTransfer.download(sourceUrl, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;

            } catch (IOException e) {
                e.printStackTrace();
                sendError(sourceUrl, e.getMessage(), intent);

            } finally {
                // Checked with isHeld because acquire may have failed.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Receives the FileTransfer callbacks on the worker thread. It records the total size,
     * broadcasts bytes so far against that total, sizes the read buffer, and passes a cancel back
     * through onProgress's return value.
     */
    final class ProgressListener implements FileTransfer.TransferListener {

        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, which gives the 2 MiB buffer.
         */
        private long totalBytes;
        volatile boolean cancelled;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no further PROGRESS is sent, and true is returned from then on.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction(FileDownloader.ACTION_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcast.putExtras(intent);
                broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, bytes);
                broadcast.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // For 100,000,000 bytes, 5% is 5,000,000, which beats 2,097,152. For 10,000,000 bytes,
            // 500,000 loses to the floor, giving 2,097,152.
            return Math.max((int) (0.05d * totalBytes), 2097152);
        }
    }

    /**
     * Runs on the main thread for each start request, before super queues the intent, which lets a
     * cancel act while the worker is busy. Every intent, cancels included, is still passed to
     * super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);

                // A cancel stamped 1200 against a running download stamped 1000 applies, and one
                // stamped 900 does not, so an older cancel cannot stop a newer request for the
                // same URI.
                boolean valid = cancelApplies(timestamp, this.timestamp);
                // A cancel without a URI stops whatever is running, while one with a URI must
                // match the running download and be new enough. An empty URI, or a matching URI
                // whose cancel is too old, takes neither branch and is dropped.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid)) {
                    // Set before cancelled; once the worker sees cancelled it also sees this flag,
                    // so it does not send CANCELLED a second time.
                    cancelReported = true;
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // this.fromUri is the last started download's URI, or null if none has
                    // started.
                    sendCancelled(this.fromUri, intent);

                    // stopSelf ends the service, which runs onDestroy.
                    stopSelf();
                } else if (fromUri.length() > 0 && !fromUri.equals(this.fromUri)) {
                    // Not running yet, so the download is skipped when its turn comes.
                    queuedCancels.put(fromUri, timestamp);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True when either stamp is 0, meaning its extra was absent, or when the cancel is no older
     * than the download request.
     */
    private static boolean cancelApplies(long cancelTimestamp, long downloadTimestamp) {
        return (cancelTimestamp == 0) || (downloadTimestamp == 0) || (cancelTimestamp >= downloadTimestamp);
    }

    /**
     * The message is either an IOException's text or a resource string, sent with the caller's
     * extras and the URI.
     */
    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(FileDownloader.ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent);
        broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * CANCELLED carries no path, only the caller's extras and the URI.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(FileDownloader.ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent);
        broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Actions named broadcast are sent by this service; ACTION_CANCEL is the one it receives as a
     * command.
     */
    public static final String ACTION_DOWNLOADED = "com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCEL = "com.bramerio.terpopuler.offline.terbaru.FileDownloader.action.CANCEL";
    public static final String ACTION_CANCELLED = "com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.ERROR";
    /**
     * The same keys are read from request intents and written into the outgoing broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.bramerio.terpopuler.offline.terbaru.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.bramerio.terpopuler.offline.terbaru.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.bramerio.terpopuler.offline.terbaru.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.bramerio.terpopuler.offline.terbaru.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.bramerio.terpopuler.offline.terbaru.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bramerio.terpopuler.offline.terbaru.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.bramerio.terpopuler.offline.terbaru.extra.OVERWRITE";

}
