package com.velveria.tdlink.po.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch of the upload settings (auto upload).
 */
public class Switch extends android.widget.Switch {

	/**
	 * Only the constructor that layout inflation uses is provided.
	 */
	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
