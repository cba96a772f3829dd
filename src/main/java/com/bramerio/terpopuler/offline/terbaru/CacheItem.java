package com.bramerio.terpopuler.offline.terbaru;

/**
 * One entry of an AudioCacheMap. The map owns its items and changes them under its lock; the
 * activities only read the fields.
 */
public class CacheItem {
    /**
     * The names are broadcast in the STATUS extra and stored in the cache file, so they must not
     * change.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    String uri;
    /** The absolute path of the downloaded file, or null before one is assigned. */
    String filePath;
    CacheState state = CacheState.NONE;
    /** True while a downloaded file is present. */
    boolean pinned;
    /** A saved playback position. */
    int size;

    CacheItem(String uri) {
        this.uri = uri;
    }

    CacheItem(CacheItem other) {
        uri = other.uri;
        filePath = other.filePath;
        state = other.state;
        pinned = other.pinned;
        size = other.size;
    }

    /** A new item that matches no uri, with state NONE. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
