package com.privatia.dev41191;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that changes its span count based on how close a child view
 * width is to a target width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	/**
	 * Last count given to setSpanCount.
	 */
	protected int spanCount;
	/**
	 * Count given to the constructor; each recalculation starts from it.
	 */
	protected final int minSpanCount;

	public ColumnGridLayoutManager(Context context, int minSpanCount) {
		super(context, minSpanCount);
		this.minSpanCount = minSpanCount;
	}

	protected final int calculateSpanCount(int minSpanCount) {
		RecyclerView recyclerView = this.recyclerViewRef.get();

		if(recyclerView != null) {
			
			// A width of 0 means there has been no layout yet; the listener retries once a width
			// exists.
			if(recyclerView.getWidth() == 0) {
				//View is not laid out yet, add a global layout listener so we have a width.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			}
			else { //View has a width, recalc span count.
				Context context = recyclerView.getContext();
				if(DisplayUtils.isGridResizeEnabled(context)) {
					int width = recyclerView.getWidth();
					// Example: width 1080, grid target 1200, minSpanCount 2 gives target 600. Two
					// spans give 540 (diff 60) and three give 360 (diff 240). The diff grew, so
					// the loop stops at 2.
					int targetWidth = DisplayUtils.getTargetGridWidth(context)/minSpanCount;
					int spanCount = minSpanCount;
					int previousDiff = Integer.MAX_VALUE;
					int minDiff = previousDiff;

					//Increase span count to find optimal number.
					for(int i = 0; i < 9; i++) {
						int possibleSpanCount = minSpanCount + i;
						int possibleChildWidth = width/possibleSpanCount;

						int diff = Math.abs(possibleChildWidth-targetWidth);

						if(diff < minDiff) { //Defaults to minSpanCount, try larger spans as long as difference is getting smaller.
							spanCount = possibleSpanCount;
							minDiff = diff;
						}
						else if(diff > previousDiff) { //This span has bigger difference than last span. Stop here.
							break;
						}
						previousDiff = diff;
					}
					return spanCount;
				}
				else {
					return minSpanCount;
				}
			}
		}

		return minSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);

		setSpanCount(calculateSpanCount(this.minSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// With no view held, calculateSpanCount returns the minimum unchanged.
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			
			View view = this.recyclerView;
			
			// The listener removes itself first so it runs only once. Below API 16 only the
			// deprecated removal method exists.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
			// Recalculates from the outer manager's minimum and applies it to whatever manager the
			// view now holds.
			layoutManager.setSpanCount(calculateSpanCount(minSpanCount));
		}
	}
}
