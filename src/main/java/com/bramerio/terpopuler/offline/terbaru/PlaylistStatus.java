package com.bramerio.terpopuler.offline.terbaru;

/**
 * The state of a PlaylistManager. The names are stored in preferences and broadcast, and read
 * back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
