package com.velveria.tdlink.po.widget.wheel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velveria.tdlink.po.widget.wheel.WheelAdapter;

/**
 * Wheel adapter whose items are inflated from a layout, with the item text put into one of its
 * text views.
 */
public abstract class AbstractWheelTextAdapter implements WheelAdapter {
	private LayoutInflater mInflater;
	private int mItemResourceId;
	private int mItemTextResourceId;

	/**
	 * @param context the context
	 * @param itemResource the item layout
	 * @param itemTextResource the id of the text view in the item layout
	 */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		mInflater = LayoutInflater.from(context);
		mItemResourceId = itemResource;
		mItemTextResourceId = itemTextResource;
	}

	/**
	 * Sets the id of the text view in the item layout that shows the item text
	 */
	public void setItemTextResource(int itemTextResourceId) {
		// Items already built keep their text. Only getItem calls made after this use the new id.
		mItemTextResourceId = itemTextResourceId;
	}

	/**
	 * Returns the text of the item at index
	 */
	protected abstract CharSequence getItemText(int index);

	/**
	 * Returns the view of the item at index, inflated when convertView is null
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(mItemResourceId, parent, false);
		// The item layout must contain a TextView with this id. Otherwise the cast fails or
		// setText throws.
		TextView textView = (TextView) convertView.findViewById(mItemTextResourceId);
		textView.setText(getItemText(index));
		return convertView;
	}

	@Override
	public String getItem(int index) {
		return getItemText(index).toString();
	}

	@Override
	public int getMaximumLength() {
		return -1;
	}
}
