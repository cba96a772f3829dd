/*
 * Handles SET_DOWNLOADED requests: it marks one uri in a named cache file as pinned, stored at the
 * given path and DOWNLOADED, writes the file, and broadcasts SAVED or ERROR with the key. If
 * AudioCacheService has a map registered under that name, that map is used. Otherwise the map is
 * read from disk through AudioCacheLoader.read, and a missing file starts a new, empty map. On
 * success the broadcast also carries the path, the autoplay flag and the autoplay PendingIntent
 * copied from the request.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bramerio.terpopuler.offline.terbaru.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one, and saves
 * that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without sending a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The broadcast starts as ERROR and becomes SAVED only after the write succeeds, so every
        // path through the try sends exactly one of the two.
        Intent broadcast = new Intent(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        try {
            // A map still registered for the file is updated in place, so a later save of that
            // map keeps this download.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet is created from this fresh map by the write
                    // below.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The flag and path are set before the state, because setState notifies the map's
            // status listener; a listener that checks isDownloaded or the path then already sees
            // the finished item.
            cache.setFlag(key, true);
            cache.setPath(key, path);
            cache.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            broadcast.setAction(ACTION_SAVED);
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    public static final String ACTION_SET_DOWNLOADED = "com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_SAVED = "com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bramerio.terpopuler.offline.terbaru.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.bramerio.terpopuler.offline.terbaru.extra.KEY";
    public static final String EXTRA_PATH = "com.bramerio.terpopuler.offline.terbaru.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY_INTENT";
}
