package com.bramerio.terpopuler.offline.terbaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioService extends Service {

    /** The names are broadcast and read back with valueOf, so their case matters. */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /** Playlists the managers have loaded, by id. The managers call in on their worker threads. */
    private static final Map<String, Playlist> knownPlaylists = new ConcurrentHashMap<>();

    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            knownPlaylists.put(playlist.id, playlist);
        }
    }

    /**
     * Receives the list as it was before expansion. Its entry is stale now; the playing list is
     * left alone, because the activities hand the expanded one over themselves.
     */
    static void onPlaylistExpanded(Playlist basePlaylist) {
        if (basePlaylist != null && basePlaylist.id != null) {
            knownPlaylists.remove(basePlaylist.id);
        }
    }

    static Playlist getKnownPlaylist(String id) {
        return id == null ? null : knownPlaylists.get(id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
