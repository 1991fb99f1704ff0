/*
 * Callback for scroll position changes, passing the new and previous x/y offsets.
 */
package com.velveria.tdlink.po.interfaces;

import android.view.View;

public interface ScrollViewListener {

	void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);
	
}
