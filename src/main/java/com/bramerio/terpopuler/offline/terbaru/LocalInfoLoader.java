/*
 * Reads the title, artist, album and year tags of one local path or http(s) URL on the AsyncTask
 * worker and hands them to the listener on the main thread. A runtime failure while opening or
 * reading gives the shared empty result, and the retriever is released either way.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a file's or an http URL's tags.
 */
class LocalInfoLoader extends InfoLoadTask<String> {

    LocalInfoLoader(LoadListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... paths) {
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote URLs go through the overload that takes request headers, here an empty map.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return LoadResult.empty();
        } finally {
            release(retriever);
        }
    }

    static LoadResult readTags(MediaMetadataRetriever retriever) {
        LoadResult result = new LoadResult();
        result.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (result.year == null) {
            // Files without a year tag may carry a date such as "20190612T000000.000Z".
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Keeps the first four characters, so "20190612T000000.000Z" becomes "2019"; a null
            // date or one of four characters or fewer is kept as it is.
            result.year = date != null && date.length() > 4 ? date.substring(0, 4) : date;
        }
        return result;
    }

    /**
     * Release errors are swallowed so they cannot replace the result of doInBackground.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
