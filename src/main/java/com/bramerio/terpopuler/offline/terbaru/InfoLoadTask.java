package com.bramerio.terpopuler.offline.terbaru;

import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread. A cancelled task delivers nothing.
 */
abstract class InfoLoadTask<P> extends AsyncTask<P, Void, LoadResult> {

    private final LoadListener listener;

    InfoLoadTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onInfoLoaded(result);
    }
}
