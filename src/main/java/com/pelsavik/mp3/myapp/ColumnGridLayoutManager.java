/*
 * A grid layout manager that, on large screens, chooses the column count whose column width comes
 * closest to the screen width divided by the requested minimum. The count is computed when it is
 * attached to a RecyclerView. If the view has no width yet, a SpanUpdateListener waits for the
 * first global layout and recomputes then. On other screens the minimum is used unchanged.
 */
package com.pelsavik.mp3.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached RecyclerView alive; cleared again on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;
    /**
     * The listener waiting for the first layout; it holds the view, so detach removes it.
     */
    protected SpanUpdateListener spanUpdateListener;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Tries counts from minSpanCount up to minSpanCount + 8 and stops once the difference starts
     * growing. For example, with a view width of 1200, a screen width of 1200 and a minimum of 3,
     * the target is 400. Three columns give 400 (difference 0); four give 300 (difference 100),
     * which is larger than before, so the loop stops and 3 is returned.
     */
    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return minSpanCount;
        } else if (recycler.getWidth() == 0) {
            ViewTreeObserver vto = recycler.getViewTreeObserver();
            spanUpdateListener = new SpanUpdateListener(recycler);
            // The width is only known after layout, so the count is recomputed from the listener;
            // until then the minimum is used.
            vto.addOnGlobalLayoutListener(spanUpdateListener);
            return minSpanCount;
        } else {
            Context context = recycler.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                int width = recycler.getWidth();
                int targetWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;
                int spanCount = minSpanCount;
                // The first candidate always wins.
                int minDiff = Integer.MAX_VALUE;
                int prevSpanDiff = Integer.MAX_VALUE;
                int curSpanDiff;
                for (int i = 0; i < 9; ++i) {
                    int curSpanCount = minSpanCount + i;
                    int childWidth = width / curSpanCount;
                    curSpanDiff = Math.abs(childWidth - targetWidth);
                    if (curSpanDiff < minDiff) {
                        minDiff = curSpanDiff;
                        spanCount = curSpanCount;
                    } else if (curSpanDiff > prevSpanDiff) {
                        break;
                    }

                    prevSpanDiff = curSpanDiff;
                }

                return spanCount;
            } else {
                return minSpanCount;
            }
        }
    }

    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        // The last stored count is used as the minimum for the new computation.
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Removes a listener that may still be waiting, so the tree observer does not keep this
        // view through it.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(spanUpdateListener);
        spanUpdateListener = null;
        this.recyclerRef = new WeakReference<>(null);
    }

    /**
     * Keeps a copy so onAttachedToWindow and the listener can pass the current count back into
     * computeSpanCount as the minimum.
     */
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {


        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView v) {
            recyclerView = v;
        }

        /**
         * Removes itself first so it runs only once; removeOnGlobalLayoutListener exists only from
         * Jelly Bean, so older versions use the older method.
         */
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            int newSpanCount = computeSpanCount(spanCount);
            ((GridLayoutManager) layoutManager).setSpanCount(newSpanCount);
        }
    }
}
