/*
 * Lets a listener learn the uri of a cache entry and its new state.
 */
package com.bramerio.terpopuler.offline.terbaru;

import com.bramerio.terpopuler.offline.terbaru.CacheItem.CacheState;

public interface CacheStatusCallback {
    void onStatusChanged(String uri, CacheState state);
}
