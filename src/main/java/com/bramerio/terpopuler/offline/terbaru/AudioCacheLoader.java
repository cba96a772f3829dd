/*
 * Loads a saved cache map from a private file named by the FILENAME extra and reports the outcome
 * through a local broadcast. IntentService runs each request on its worker thread, one after
 * another. The result broadcast carries the filename and copies the request's MERGE_AND_DELETE
 * flag unchanged. AudioCacheUpdater also calls read directly.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file on the worker thread and registers the map with AudioCacheService before
 * broadcasting LOADED, because the service only uses registered maps.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.putCache(filename, read(this, filename));
            action = ACTION_LOADED;
        } catch (FileNotFoundException e) {
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // This is false when the request carried no flag.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The file is read through AtomicFile, so an interrupted save falls back to the previous copy.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // readFully loads the whole file into memory. A file that does not exist throws
        // FileNotFoundException, which onHandleIntent turns into FILE_NOT_FOUND.
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        return AudioCacheMap.fromJson(new String(data, "UTF-8"));
    }

    public static final String ACTION_LOADED = "com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_ERROR = "com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.bramerio.terpopuler.offline.terbaru.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.bramerio.terpopuler.offline.terbaru.extra.MERGE_AND_DELETE";
}
