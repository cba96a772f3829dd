/*
 * Checks two pieces of the list UI under Robolectric. DetachingRecyclerView must drop its adapter
 * when it is removed from its parent. ColumnGridLayoutManager must reset its span count from the
 * measured width on the global layout, and only then. Each test gives a bare Activity a
 * FrameLayout root, so attaching and detaching happen through addView and removeView.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsAdapterWhenDetached() {
        // setupActivity returns an activity already taken through its lifecycle, so views added to
        // its content are attached to a window.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter has three plain TextView rows and binds nothing, since only the adapter
        // reference is checked.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Attaching keeps the adapter, which shows that only the detach clears it.
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());

        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }

    @Test
    public void columnGridFitsSpanCountToMeasuredWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView recycler = new RecyclerView(activity);
        // 3 is the span count the manager holds until a real width is known.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);

        // Before layout the width is 0, so the default stays until the global layout.
        root.addView(recycler, new FrameLayout.LayoutParams(0, 0));
        assertEquals(3, manager.getSpanCount());

        // At density 1 the target is 1080 px, 360 a column; 1440 px fits four.
        int width = Math.round(1440 * activity.getResources().getDisplayMetrics().density);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, width, 800);
        // No frame is drawn in the test, so the global layout the manager listens for is
        // dispatched by hand after the explicit measure and layout.
        recycler.getViewTreeObserver().dispatchOnGlobalLayout();

        assertEquals(4, manager.getSpanCount());

        // Attached again at the same width, it fits the same count rather than one more.
        root.removeView(recycler);
        root.addView(recycler);
        assertEquals(4, manager.getSpanCount());
    }
}
