package com.bramerio.terpopuler.offline.terbaru;

/**
 * Caching has no settings in this app, so every policy question is answered yes.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Downloads and deletions may run. */
    public static boolean isAllowed() {
        return true;
    }

    /** A downloaded file may stay flagged as present. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Items left QUEUED are queued for download again. */
    public static boolean isPrecachingEnabled() {
        return true;
    }
}
