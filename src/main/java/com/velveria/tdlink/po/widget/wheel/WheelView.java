package com.velveria.tdlink.po.widget.wheel;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velveria.tdlink.po.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of the adapter's items; the current item is highlighted and scrolled into view,
 * a tap on an item is reported to the clicking listeners.
 */
public class WheelView extends ScrollView {
	private static final int CURRENT_ITEM_COLOR = Color.LTGRAY;

	private AbstractWheelTextAdapter mViewAdapter;
	private int mCurrentItem;
	private LinearLayout mItemsLayout;
	private List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		addView(mItemsLayout);
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return mViewAdapter;
	}

	/**
	 * Sets the adapter and builds one view per item
	 */
	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		mViewAdapter = viewAdapter;
		mItemsLayout.removeAllViews();
		for (int i = 0; i < mViewAdapter.getItemsCount(); i++) {
			// The index is copied into a final local so each click listener reports its own
			// position.
			final int index = i;
			// A null convertView makes the adapter inflate a new view for every item, so no view
			// is reused.
			View item = mViewAdapter.getItem(i, null, mItemsLayout);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (OnWheelClickedListener listener : mClickingListeners)
						listener.onItemClicked(WheelView.this, index);
				}
			});
			mItemsLayout.addView(item);
		}
		// This reapplies the current index to the new views. An index past the new item count
		// highlights nothing and scrolls nowhere.
		setCurrentItem(mCurrentItem);
	}

	/**
	 * Marks the item at index as the current one and scrolls it into view
	 */
	public void setCurrentItem(int index) {
		mCurrentItem = index;
		for (int i = 0; i < mItemsLayout.getChildCount(); i++)
			mItemsLayout.getChildAt(i).setBackgroundColor(i == index ? CURRENT_ITEM_COLOR : Color.TRANSPARENT);
		// The scroll is posted because item tops and this view's height are only known after
		// layout.
		post(new Runnable() {
			@Override
			public void run() {
				View item = mItemsLayout.getChildAt(mCurrentItem);
				if (item != null)
					scrollTo(0, item.getTop() - (getHeight() - item.getHeight()) / 2);
			}
		});
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	public List<OnWheelClickedListener> getClickingListeners() {
		return mClickingListeners;
	}
}
