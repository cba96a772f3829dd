package com.bramerio.terpopuler.offline.terbaru;

/**
 * A marker for objects that load cache entries. AudioCacheService implements it; it has no
 * methods.
 */
public interface CacheLoader {
}
