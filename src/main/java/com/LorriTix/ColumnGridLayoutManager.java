package com.LorriTix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Holds the preferred count; the computed counts go to GridLayoutManager alone, so each
     * computation starts from the preferred count.
     */
    protected int spanCount;
    /**
     * Starts empty so computeSpanCount returns the preferred count until a view is attached, and
     * holds the view weakly after that.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Overrides the setSpanCount to preserve the value of the preferred number of columns.
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    // We override the following two methods in order to register and unregister our views.
    // We do this so that we know if our views are "attached" to the window or not. If so, we
    // can recalculate the columns.
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        // Recalculate the span count now that a view is attached.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    // Compute the number of columns whose width comes closest to the target column width
    // derived from the screen width and the preferred column count.
    protected final int computeSpanCount(int preferredColumnCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return preferredColumnCount;
        // If we attempt to compute the span count without the measurements being set, then we will
        // get incorrect values. We set a listener which re-computes the span count after measurement
        // has been done.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return preferredColumnCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int minColumns = preferredColumnCount;
            int widthInDp = DisplayUtils.getScreenWidthDp(context);
            int availableWidth = recyclerView.getWidth();
            // Grid space is 1/n of the screen width, in pixels as the column widths below.
            int targetGridSpaceWidth = (int) (widthInDp * context.getResources().getDisplayMetrics().density) / minColumns;
            int minPixelDiff = Integer.MAX_VALUE;
            int previousPixelDiff = Integer.MAX_VALUE;
            int columnsWithMinDiff = minColumns;
            // Search for the number of columns that minimizes the diff between what's achievable
            // and what's targeted.
            for (int columns = minColumns; columns < minColumns + 9; columns++) {
                int pixelWidth = availableWidth / columns;
                int pixelDiff = Math.abs(pixelWidth - targetGridSpaceWidth);
                if (pixelDiff < minPixelDiff) {
                    minPixelDiff = pixelDiff;
                    columnsWithMinDiff = columns;
                }
                else if (pixelDiff > previousPixelDiff) {
                    // The diff started to grow again, so the best count was already found.
                    break;
                }
                previousPixelDiff = pixelDiff;
            }
            return columnsWithMinDiff;
        }
        return preferredColumnCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Old method is deprecated but ok pre JB.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
