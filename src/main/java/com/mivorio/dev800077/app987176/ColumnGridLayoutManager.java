package com.mivorio.dev800077.app987176;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Picks the column count from the RecyclerView's width. Each result is stored and becomes the next
 * minimum, so the count never drops across recomputations.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * This is a weak reference so the manager does not keep a detached view alive. It is cleared
	 * on detach.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;
    /** The given column count; the column-width setting divided by it is the ideal column width. */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    /**
     * One-shot listener that retries the span computation once the view has a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, and older releases need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing the listener first keeps it from firing on every later layout pass,
                // including the one setSpanCount triggers.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Now that the width is known, recompute the span count
            GridLayoutManager manager = (GridLayoutManager)recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
	}

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int computeSpanCount(int minSpans) {
		RecyclerView r = recyclerRef.get();
		if (r == null) {
			return minSpans;
		}
		final int spans;
        // The width is unknown until the RecyclerView has been laid out,
        // so recompute after the first layout pass.
        if (r.getWidth() == 0) {
            r.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(r));
            spans = minSpans;
        } else {
            int cols = minSpans;
            Context context = r.getContext();
            if (ThemeUtils.useColumnWidth(context)) {
                int width = r.getWidth();
                // Example: a column width of 600 with 2 given columns gives 300. At width 1080, c = 2,
                // 3, 4 give differences of 240, 60 and 30. At c = 5 the difference is 84, so the
                // loop stops with 4 columns.
                int idealColWidthPixels = ThemeUtils.getColumnWidth(context) / initialSpanCount;
                // Pick the column count whose width is closest to the ideal one,
                // stopping once the difference starts growing again
                int bestDifference = Integer.MAX_VALUE;
                int lastDifference = Integer.MAX_VALUE;
                // It tries at most nine counts, from minSpans to minSpans + 8. minSpans must be at
                // least 1, or the division below fails.
                for (int i = 0; i < 9; i++) {
                    int c = minSpans + i;
                    int difference = Math.abs((width / c) - idealColWidthPixels);
                    if (difference < bestDifference) {
                        cols = c;
                        bestDifference = difference;
                    } else if (difference > lastDifference) {
                        break;
                    }
                    lastDifference = difference;
                }
            }
            spans = cols;
        }
        return spans;
	}
}
