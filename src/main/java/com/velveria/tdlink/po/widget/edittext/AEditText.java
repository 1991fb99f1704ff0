package com.velveria.tdlink.po.widget.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its {@link AEditTextListener} when the back key closes the soft keyboard.
 */
public class AEditText extends EditText {
	private AEditTextListener mOnImeBack;

	public AEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEditTextImeBackListener(AEditTextListener listener) {
		mOnImeBack = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP calls the listener, so one back press reports once rather than for both
		// down and up.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null)
			mOnImeBack.onImeBack(this, getText().toString());
		// The event still reaches the superclass, so the keyboard closes as usual. The listener
		// never consumes it.
		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Called with the field and its text when the back key closes the soft keyboard.
	 */
	public interface AEditTextListener {
		void onImeBack(AEditText ctrl, String text);
	}
}
