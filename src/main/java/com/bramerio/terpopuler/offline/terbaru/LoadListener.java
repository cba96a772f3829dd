package com.bramerio.terpopuler.offline.terbaru;

interface LoadListener {
    /** Called on the main thread. */
    void onInfoLoaded(LoadResult result);
}
