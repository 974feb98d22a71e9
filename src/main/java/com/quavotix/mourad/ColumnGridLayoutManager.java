/*
 * Picks a grid column count to suit the RecyclerView's current width. On attach it holds the view
 * weakly and recomputes the span count; if the view has no width yet, a one-shot layout listener
 * reruns the computation after layout. In portrait the count chosen makes each column closest to
 * the screen width divided by the current count; otherwise the count is kept. Every span change
 * passes through setSpanCount, which records it in columnCount.
 */
package com.quavotix.mourad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that computes the column count based on the RecyclerView's width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected int columnCount;

	// Weak reference to the attached RecyclerView
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	/**
	 * Runs after the next layout pass, unregisters itself so it fires once, then applies a span
	 * count computed with the now-known width.
	 */
	protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public GridLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from JELLY_BEAN, so older releases use the
			// deprecated name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			else {
				//noinspection deprecation
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
				computeSpanCount(columnCount));
		}
	}


	// ===========================================
	// Constructors
	// ===========================================

	public ColumnGridLayoutManager(Context context, int firstSpanCount) {
		super(context, firstSpanCount);
	}


	// ===========================================
	// Methods
	// ===========================================

	protected final int computeSpanCount(int defaultSpanCount) {
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return defaultSpanCount;
		}
		// A zero width means the view is not laid out yet, so the default is returned until the
		// listener retries.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new GridLayoutListener(recyclerView));
			return defaultSpanCount;
		}

		Context c = recyclerView.getContext();
		if (ScreenUtils.isPortrait(c)) {

			// Calculate best span count so that columns are closest to the default column width
			int width = recyclerView.getWidth();
			int columnWidthPix = ScreenUtils.getScreenWidth(c) / defaultSpanCount;
			int bestCount = defaultSpanCount;
			int bestDist = Integer.MAX_VALUE;
			int prevDist = Integer.MAX_VALUE;
			// Tries counts from 1 up to defaultSpanCount + 8, so a view narrower than the screen
			// can get fewer columns.
			for (int i = 1 - defaultSpanCount; i < 9; i++) {
				// Example: a 1080 px screen and default 3 give a 360 px target; a 720 px view
				// scores 360 for count 1, 0 for count 2, 120 for count 3, so the loop stops and
				// returns 2.
				int dist = Math.abs((width / (defaultSpanCount + i)) - columnWidthPix);
				if (dist < bestDist) {
					bestCount = defaultSpanCount + i;
					bestDist = dist;
					prevDist = dist;
				} else if (dist > prevDist) {
					break;
				}
			}
			return bestCount;
		}
		else {
			return defaultSpanCount;
		}

	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// The reference must be set before computeSpanCount, which returns the default while no
		// view is held.
		recyclerRef = new WeakReference<>(view);
		setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		// Storing the count here makes later computations start from the last applied count rather
		// than the constructor argument.
		super.setSpanCount(spanCount);
		columnCount = spanCount;
	}

}
