package com.bramerio.terpopuler.offline.terbaru;

import android.webkit.URLUtil;

import com.bramerio.terpopuler.offline.terbaru.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A least-recently-used map from uri to CacheItem. The service's main thread and the loader,
 * saver and updater worker threads all use it, so every access holds its lock. The status
 * listener is called after the lock is released; the eviction listener runs inside it.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * No Context reaches the map, so AudioCacheService sets the download folder in onCreate.
     */
    private static volatile File baseDirectory;

    interface CacheMapListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    volatile CacheMapListener cacheMapListener;
    volatile CacheStatusCallback cacheStatusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheMapListener cacheMapListener) {
        this.cacheMapListener = cacheMapListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * An evicted item's downloaded file would be orphaned, so it is deleted with the entry.
     */
    private void evict(CacheItem item) {
        if (item.pinned && item.filePath != null && item.filePath.length() > 0) {
            File file = new File(item.filePath);
            boolean success = file.delete() || !file.exists();
            CacheMapListener listener = cacheMapListener;
            if (listener != null) {
                listener.onFileDeleted(item.uri, item.filePath, success);
            }
        }
    }

    static void setBaseDirectory(File directory) {
        baseDirectory = directory;
    }

    String getDirectory() {
        return baseDirectory.getAbsolutePath();
    }

    /** Must be called with the lock held. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    void setState(String uri, CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        notifyState(uri, state);
    }

    void setSizeAndState(String uri, int size, CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.size = size;
            item.state = state;
        }
        notifyState(uri, state);
    }

    private void notifyState(String uri, CacheState state) {
        CacheStatusCallback listener = cacheStatusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    synchronized void setFlag(String uri, boolean flag) {
        item(uri).pinned = flag;
    }

    synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).filePath = path;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    synchronized CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    /** A copy, so a reader on another thread sees consistent fields. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The uri whose item is stored at the given path, or "" when none is.
     */
    synchronized String getUri(String path) {
        for (CacheItem item : items.values()) {
            if (item.filePath != null && item.filePath.equals(path)) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * A known uri gives its item's path. Anything else is taken as a stored path: an absolute one
     * is returned as it is, and a relative one is resolved in the download folder.
     */
    synchronized String getPath(String uriOrPath) {
        CacheItem item = items.get(uriOrPath);
        if (item != null) {
            return item.filePath;
        }
        File file = new File(uriOrPath);
        return file.isAbsolute() ? uriOrPath : new File(getDirectory(), uriOrPath).getAbsolutePath();
    }

    /**
     * A new path in the download folder, named after the uri's file name and used by no file and
     * no other item.
     */
    synchronized String createPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathTaken(uri, file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), stem + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String uri, String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath) && !uri.equals(item.uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds copies of the other map's items whose uris this map lacks. Items already here win.
     */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copies = other.snapshot();
        synchronized (this) {
            for (CacheItem item : copies) {
                if (!items.containsKey(item.uri)) {
                    items.put(item.uri, item);
                }
            }
        }
    }

    /** Copies of the items, least recently used first. */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    /**
     * The cache file format: {version: 1, items: [{uri, filePath, state, pinned, size}]}, least
     * recently used first so a reload keeps the order.
     */
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : snapshot()) {
            JSONObject object = new JSONObject();
            object.put("uri", item.uri);
            object.put("filePath", item.filePath);
            object.put("state", item.state.name());
            object.put("pinned", item.pinned);
            object.put("size", item.size);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("items", array);
        return root.toString();
    }

    /**
     * A download that was running when the file was saved did not finish in this process, so it
     * is read back as QUEUED.
     */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("uri"));
            item.filePath = object.optString("filePath", null);
            try {
                item.state = CacheState.valueOf(object.getString("state"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown state in " + object);
            }
            if (item.state == CacheState.DOWNLOADING) {
                item.state = CacheState.QUEUED;
            }
            item.pinned = object.optBoolean("pinned");
            item.size = object.optInt("size");
            map.items.put(item.uri, item);
        }
        return map;
    }
}
