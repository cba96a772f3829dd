package com.bramerio.terpopuler.offline.terbaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file. The intent carries only the name, so
 * AudioCacheService registers the map before starting this service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once. It leaves it when
     * the queue is done and the service stops.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = ACTION_ERROR;
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = ACTION_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A snapshot of the map is written through AtomicFile, so a failed write leaves the old file.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        byte[] data = cache.toJson().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
        file.finishWrite(out);
    }

    /**
     * The saver and the updater share this notification. Its channel is created by
     * AudioCacheService, which starts them both.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public static final String ACTION_SAVED = "com.bramerio.terpopuler.offline.terbaru.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.bramerio.terpopuler.offline.terbaru.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.bramerio.terpopuler.offline.terbaru.extra.FILENAME";
}
