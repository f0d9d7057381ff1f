/*
 * Picks a grid column count for a RecyclerView, widening it on large screens so each column stays
 * close to the width it would have across the full screen at the minimum count. The count is
 * recomputed when the manager is attached to a view. If the view has no width yet, a one-shot
 * layout listener recomputes it once layout has happened.
 */
package com.renverix.Taylor.Swift;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive; it holds null before attach and
     * after detach.
     */
    protected WeakReference<RecyclerView> recyclerRef
            = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value given to setSpanCount and serves as the minimum for the next
     * computation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: a screen width of 1200 and a minimum of 2 give an ideal width of 600. In an
     * 1800-wide view, 2 columns are 900 wide (diff 300) and 3 are 600 (diff 0, the best). 4 are
     * 450 (diff 150), worse than the previous diff, so the search stops and returns 3.
     */
    protected final int computeSpanCount(int minimumSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (null == recyclerView) {
            return minimumSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(recyclerView));

            return minimumSpanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            int viewWidth = recyclerView.getWidth();
            int idealColumnWidth = DisplayUtils.getScreenWidth(context)
                    / minimumSpanCount;
            int maxColumnThreshold = 9;
            int bestColumns = minimumSpanCount;
            int bestColumnWidthDiff = Integer.MAX_VALUE;
            int lastColumnWidthDiff = Integer.MAX_VALUE;
            // At most nine counts are tried, counting up from the minimum.
            for (int i = 0; i < maxColumnThreshold; i++) {
                int columns = minimumSpanCount + i;
                int columnWidth = viewWidth / columns;
                int columnWidthDiff = Math.abs(columnWidth - idealColumnWidth);
                if (columnWidthDiff < bestColumnWidthDiff) {
                    bestColumnWidthDiff = columnWidthDiff;
                    bestColumns = columns;
                } else if (columnWidthDiff > lastColumnWidthDiff) {
                    break;
                }

                lastColumnWidthDiff = columnWidthDiff;
            }

            return bestColumns;
        } else {
            return minimumSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver
            .OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs only once; below Jelly Bean the
                // older method name is used.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}
