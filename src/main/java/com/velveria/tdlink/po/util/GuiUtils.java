package com.velveria.tdlink.po.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.interfaces.CustomAlertOnClickListener;

public class GuiUtils {

	/**
	 * Dismisses the dialog fragment shown under tag, if any. State loss is allowed because callers
	 * do this in onStop, after the state was saved.
	 */
	public static void dismissDialogFragment(FragmentManager fragmentManager, String tag) {
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		// instanceof is false for null, so a tag with no fragment does nothing.
		if (fragment instanceof DialogFragment) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}
	}

	/**
	 * Shows a dialog with one OK button. The button does not close the dialog by itself: it calls
	 * listener with the dialog and the button, and the listener decides.
	 *
	 * @return the shown dialog
	 */
	public static Dialog showConfirmDialog(Context context, boolean cancelable, String title, String message,
			final CustomAlertOnClickListener listener) {
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setCancelable(cancelable)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.create();
		// getButton returns null until the dialog is shown, so show must come first.
		dialog.show();
		// Replacing the button's own click listener also drops the dialog's automatic dismiss.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(dialog, v);
			}
		});
		return dialog;
	}

	/**
	 * Shows the soft keyboard for view when visibility is View.VISIBLE, hides it otherwise.
	 */
	public static void setKeypadVisibility(Context context, View view, int visibility) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visibility == View.VISIBLE) {
			imm.showSoftInput(view, 0);
		} else {
			// Hiding goes through the view's window token, so the view must be attached.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * @return the width of text drawn with paint
	 */
	public static float calTextWidth(String text, Paint paint) {
		return paint.measureText(text);
	}

	/**
	 * @return the height of a line drawn with paint, from ascent to descent
	 */
	public static float calTextHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so the difference is positive; for example, ascent -30 and descent 8
		// give 38.
		return fm.descent - fm.ascent;
	}
}
