/*
 * Scroll changes are handled by the base class first, then passed with the view itself to the one
 * listener last given to setScrollViewListener, if there is one.
 */
package com.velveria.tdlink.po.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.velveria.tdlink.po.interfaces.ScrollViewListener;

/**
 * A HorizontalScrollView that reports its scroll changes to a {@link ScrollViewListener}.
 */
public class HScrollView extends HorizontalScrollView {
	private ScrollViewListener mScrollViewListener;

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		mScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, or after null was passed, scrolling still works and nothing is
		// reported.
		if (mScrollViewListener != null)
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	}
}
