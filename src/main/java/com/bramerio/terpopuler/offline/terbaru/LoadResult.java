package com.bramerio.terpopuler.offline.terbaru;

/**
 * What a track-info lookup found: a SHOUTcast station's status, or a file's tags. empty() is a
 * shared instance that callers compare by reference.
 */
final class LoadResult {

    private static final LoadResult EMPTY = new LoadResult();

    // Station status; online is 1 when the station's source is connected.
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";
    boolean station;

    // File tags, null when absent.
    String title;
    String artist;
    String album;
    String year;
    String description;

    static LoadResult empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    boolean isStation() {
        return station;
    }
}
