/*
 * A RecyclerView that gives up its adapter each time it is detached from its window, so the
 * adapter is not kept by a view that is off screen.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null unhooks the adapter, and true makes RecyclerView remove and recycle the
        // views it had made; after reattaching, the list shows nothing until an adapter is set
        // again.
        swapAdapter(null, true);
    }

}
