package com.bramerio.terpopuler.offline.terbaru;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This GridLayoutManager changes its span count so that columns come as close as possible to
 * ThemeUtils' target width for the RecyclerView's actual width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	protected int spanCount;
	// The count given to the constructor, from which every calculation starts.
	private final int defaultSpanCount;
	
	
	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		
	    private RecyclerView recyclerView;

	    public SpanCountLayoutListener(final RecyclerView recyclerView) 
	    {
	        this.recyclerView = recyclerView;
	    }
		

	    @SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
	    public final void onGlobalLayout()
	    {
	        // The listener removes itself first, so the recalculation runs only once per
	        // registration.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	        	recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        else // new in API 16 
	        	recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(defaultSpanCount));
	    }

	    
	}
	

	
	public ColumnGridLayoutManager(final Context context, int spanCount) 
	{
		super(context, spanCount);
		defaultSpanCount = spanCount;
	}
	
	
	/**
	 * The search starts at defaultSpanCount and only tries larger counts, so the result is never
	 * below it. defaultSpanCount must be positive, or the division below fails.
	 */
	protected final int calculateSpanCount(final int defaultSpanCount)
	{
		final RecyclerView recyclerView = recyclerViewRef.get();
		
		if (recyclerView == null)
			return defaultSpanCount;
		
		if (recyclerView.getWidth() == 0)
		{ 
			// the view has no width before it has been laid out,
			// so the calculation is repeated once the global layout is done
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
			return defaultSpanCount;
		}
		
		final Context context = recyclerView.getContext();

		if (ThemeUtils.isColumnAdjustmentEnabled(context) == false)
			return defaultSpanCount;

		
		final int widthOfRecyclerView = recyclerView.getWidth();
		// Example: target 1080 with default 3 gives 360. A 1440-wide view then gives deltas of 120
		// for 3 spans and 0 for 4. At 5 spans the delta of 72 rises, so the loop stops and 4 is
		// chosen.
		final int desiredWidth = ThemeUtils.getTargetWidth(context) / defaultSpanCount;
		final int spanCountsToTry = 9; // starting at defaultSpanCount
		int minDelta = Integer.MAX_VALUE;
		int bestSpanCount = defaultSpanCount;
		int previousDelta = Integer.MAX_VALUE;
		
		// calculate the best number of columns for this configuration and spanCount range 
		
		for (int x = 0; x < spanCountsToTry; x++)
		{
			final int thisSpanCount = defaultSpanCount + x;
			
			final int delta = Math.abs(widthOfRecyclerView / thisSpanCount - desiredWidth);
			
			// The strict comparison keeps the smaller span count when two deltas tie.
			if (delta < minDelta)
			{
				minDelta = delta;
				bestSpanCount = thisSpanCount;
			}
			else if (delta > previousDelta)
				break;
			previousDelta = delta;

		}
		return bestSpanCount;
	}

	
	
	@Override
	public void onAttachedToWindow(final RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);		
		// The weak reference keeps the manager from holding a detached RecyclerView alive.
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(calculateSpanCount(defaultSpanCount));
	}
	
	@Override
	public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler)
	{
	    super.onDetachedFromWindow(view, recycler);
	    // After detach, calculateSpanCount returns the default unchanged.
	    recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// The last span count is recorded; calculations start from defaultSpanCount instead, so
		// the count can shrink again.
		this.spanCount = spanCount;
	}
	
}
