package com.calvira.djsiulakimilakuoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that dynamically changes the span count to achieve a specified thumbnail
 * size.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * This holds the default span count that the adaptive count is computed from, not necessarily
	 * the count currently applied to the grid.
	 */
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			View v = recyclerView;
			
			// Before Jelly Bean only the deprecated removal method exists. The listener removes
			// itself so it runs once per zero-width attach.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			// Applied through super, so the default span count stays as it was requested.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	protected final int computeSpanCount(int defaultSpanCount) {
		RecyclerView gridFilesRecyclerView = recyclerRef.get();
		
		int newSpanCount = defaultSpanCount;
		
		// if there's no view, just return the default
		if (null == gridFilesRecyclerView) {
			return newSpanCount;
		}
		
		// if the view width is 0, add a SpanCountListener that will
		// compute the correct span count when the view is laid out
		int gridFilesRecyclerViewWidth = gridFilesRecyclerView.getWidth();
		
		// A width of 0 means the view has not been laid out yet, so the default is used now and
		// recomputed on the next global layout.
		if (gridFilesRecyclerViewWidth == 0) {
			gridFilesRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(gridFilesRecyclerView));
			return newSpanCount;
		}
		
		Context context = gridFilesRecyclerView.getContext();
		
		// if we're supposed to make the grid a specific width, compute a new span count
		if (AppSettings.isColumnWidthFixed(context)) {
			int count = defaultSpanCount;
			int maxSpanCount = count + 9;
			int bestDelta = Integer.MAX_VALUE;
			int previousDelta = Integer.MAX_VALUE;
			
			int width = gridFilesRecyclerView.getWidth();
			// The target is the column width the reference grid would give at the default count,
			// for example 1080 / 3 = 360 px.
			int target = AppSettings.getReferenceGridWidth(context) / count;
			
			// starting from the default span count, find the
			// span count that creates the boxes closest to the target width
			for (int i = 0; i < maxSpanCount - count; i++) {
				int newWidth = width / (count + i);
				int delta = Math.abs(newWidth - target);
				
				if (delta < bestDelta) {
					bestDelta = delta;
					newSpanCount = count + i;
				}
				else if (delta > previousDelta) {
					// if the delta's starting to increase, don't
					// bother trying any further span counts
					break;
				}
				
				previousDelta = delta;
			}
		}
		
		return newSpanCount;
	}

    /**
     * Saves a reference to the parent RecyclerView so we can read its width and context.
     *
     * @param view the containing RecyclerView
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }


    /**
     * Removes the reference to the parent RecyclerView.
     *
     * @param view the containing RecyclerView
     * @param recycler the Recyclers of ViewHolders it contains
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Tracks the default span count.
     *
     * @param spanCount the default span count
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count is recorded after the super call, so computeSpanCount always works from the
        // last explicitly requested value.
        this.spanCount = spanCount;
    }
}
