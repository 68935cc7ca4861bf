/*
 * Grid layout manager that, in landscape, raises the span count so each column stays close to the
 * width it would have in portrait. On attach it computes the count at once, or, if the
 * RecyclerView has no width yet, registers a one-shot global layout listener that applies it
 * later. The RecyclerView is held weakly and dropped on detach.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly so the manager does not keep a detached view alive. While empty,
     * computeColumnCount returns the count it is given.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    /**
     * The count given at construction: the portrait count that each landscape count starts from.
     */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.baseSpanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself on the first layout, so it runs only once per
            // registration.
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Computed from baseSpanCount rather than the current count, so repeated layouts do
            // not build on earlier results.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeColumnCount(baseSpanCount));
        }
    }

    /**
     * Example: portrait width 1080 with 3 columns gives a desired width of 360. In landscape at
     * 1920, 3 columns differ by 280, 4 by 120, 5 by 24 and 6 by 40; the first rise stops the loop
     * and 5 is returned. Equal differences continue the loop without changing the count.
     */
    protected final int computeColumnCount(int initialCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialCount;
        }
        // A width of 0 means the view is not laid out yet, so the listener recomputes after layout
        // and the given count is used until then.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return initialCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLandscape(context)) {
            // try up to 9 extra columns, keeping the count whose column width is closest to the reference width
            int i = 0;
            int previousColumnWidthDiff = Integer.MAX_VALUE;
            int columnCount = initialCount;
            // Integer division, so initialCount must be positive.
            int desiredColumnWidth = ScreenUtils.getPortraitWidth(context) / initialCount;
            int recyclerViewRemainingWidth = recyclerView.getWidth();
            while (true) {
                if (i >= 9) {
                    break;
                }
                int newColumnCount = initialCount + i;
                int newColumnWidthDiff = Math.abs(recyclerViewRemainingWidth / newColumnCount - desiredColumnWidth);
                if (newColumnWidthDiff < previousColumnWidthDiff) {
                    columnCount = newColumnCount;
                    previousColumnWidthDiff = newColumnWidthDiff;
                } else if (newColumnWidthDiff > previousColumnWidthDiff) {
                    break;
                }
                i = i + 1;
            }
            return columnCount;
        } else {
            return initialCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeColumnCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the local spanCount equal to the manager's.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
