/*
 * A read-only text field that, when tapped, opens a dialog anchored to the bottom of the screen.
 * The dialog holds a wheel picker listing the telehealth site names loaded from the database at
 * construction, followed by a trailing "other" entry. The host registers a ResultListener. Before
 * the picker is built, the listener is asked to push the current value through setValue.
 * Afterwards it receives the chosen name when that name differs from the current value. The
 * dialog, wheel adapter and click listener are created once and reused, and every dismissal also
 * reports onResult(null, null).
 */
package com.velveria.tdlink.po.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.model.TeleHealthSystemUrl;
import com.velveria.tdlink.po.service.SettingService;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.SharePreferencesUtils;
import com.velveria.tdlink.po.widget.edittext.AEditText;
import com.velveria.tdlink.po.widget.wheel.OnWheelClickedListener;
import com.velveria.tdlink.po.widget.wheel.WheelView;
import com.velveria.tdlink.po.widget.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TeleHealthWheelButton extends AEditText {

	private Dialog dialog;	
	private WheelView mPicker;
	private ResultListener mResult;
	private String mOldValue;
	private TeleHealthWheelButton telelhealthWheelBtn;
	private List<TeleHealthSystemUrl> mServiceList;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private SettingService mSettingService;
	
	/**
	 * Clicks at or beyond the item count are ignored. A pick equal to mOldValue closes the dialog
	 * without reporting a value. Because dismissing fires dialogOnDismissListener, a reported
	 * value is always followed by onResult(null, null).
	 */
	private OnWheelClickedListener mPickerOnWheelClickedListener =
			new OnWheelClickedListener() {
				public void onItemClicked(WheelView wheel, int itemIndex) {
					if(itemIndex < wheel.getViewAdapter().getItemsCount()){
						TeleHealthAdapter adapter = (TeleHealthAdapter) wheel.getViewAdapter();
						String currentValue= adapter.getItemText(itemIndex).toString();
						if (!currentValue.equals(mOldValue) && mResult != null) {
							mResult.onResult(telelhealthWheelBtn, currentValue);
						}
						dialog.dismiss();
					}
				}
			};

	/**
	 * Fires on every dismissal, including touches outside the sheet and after a selection, so the
	 * listener must treat a null button and value as "closed".
	 */
	private DialogInterface.OnDismissListener dialogOnDismissListener = 
			new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (mResult != null) {
						mResult.onResult(null, null);
					}
				}
	};
	
	public TeleHealthWheelButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The click listener only opens the sheet for non-focusable views, so these calls are what
		// make a tap open the picker.
		setFocusable(false);
		setFocusableInTouchMode(false);
		
		setOnClickListener(mOnClickListener);
		telelhealthWheelBtn = this;
		setInstance();
	}

	/**
	 * The DEMO_MODE preference, defaulting to false, selects the service mode. The site list is
	 * read once here, so later database changes are not seen by this instance.
	 */
	private void setInstance(){
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(this.getContext(),
						"DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(getContext());
		mDb = mDbHelper.openDb();
		mSettingService = SettingService.newInstance(mDb, isDemo);
		
		mServiceList = mSettingService.findForaCareTeleHealthServiceList(getContext());
	}
	
	public void setOnResultListener(ResultListener listener) {
		mResult = listener;
	}

	public void DismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Must be called with a non-null value before the sheet is built, since initPicker calls
	 * length() on mOldValue.
	 */
	public void setValue(String value) {
		mOldValue = value;

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!v.isFocusable()) {
				showActionSheet(v);
			}
		}
	};

	private void showActionSheet(View v) {

		if (dialog == null) {
			dialog = new Dialog(this.getContext(), R.style.Theme_ActionSheet);
			dialog.setContentView(R.layout.actionsheet_wheel);
			dialog.setOnDismissListener(dialogOnDismissListener);
			dialog.setCanceledOnTouchOutside(true);
		}
	
		// Lets the host call setValue with the current value before initPicker reads mOldValue.
		if (mResult != null) {
			mResult.onUpdateCurrentValue(telelhealthWheelBtn);
		}
		initPicker();
		// The animation is set before show(), while gravity and width are applied to the window
		// after show().
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogGrowBottom;
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	}

	private void initPicker()
	{
		mPicker = (WheelView) dialog.findViewById(R.id.wv);
		TeleHealthAdapter pickerAdapter = (TeleHealthAdapter) mPicker.getViewAdapter();
		// The adapter is built only on the first show, so every later show reuses the same site
		// list.
		if (pickerAdapter == null) {
			List<String> array = new ArrayList<String>();
			for(TeleHealthSystemUrl teleHealthSystemUrl : mServiceList)
			{
				array.add(teleHealthSystemUrl.getSiteName());
			}
			array.add(getContext().getResources().getString(R.string.other));
			pickerAdapter = new TeleHealthAdapter(getContext(), array);
			mPicker.setViewAdapter(pickerAdapter);
			mPicker.setVisibility(3);
		}
		if (pickerAdapter.getItemsCount() > 0) {
			// Defaults to the last item, the "other" entry. For example, with three sites the
			// items are site0, site1, site2 and other, so a value that matches no site
			// case-insensitively selects index 3.
			int findIdx = pickerAdapter.getItemsCount() -1;
			//current value is a string with length
			if(mOldValue.length() > 0)
			{
				for(int i = 0 ; i < mServiceList.size() ; i++)
				{
					TeleHealthSystemUrl teleHealthSystemUrl = mServiceList.get(i);
					if(mOldValue.toLowerCase(Locale.US).equals(teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US)))
					{
						findIdx = i;
						break;
					}
				}
			}
			else
			{
				// An empty value selects the second item; with only one site, index 1 is the
				// "other" entry.
				findIdx = 1;
			}
			mPicker.setCurrentItem(findIdx);
		}
		// The wheel is reused across shows, so the listener is added only once to avoid duplicate
		// callbacks.
		if (mPicker.getClickingListeners().size() <= 0) {
			mPicker.addClickingListener(mPickerOnWheelClickedListener);
		}
		
		
	}

	public interface ResultListener {
		void onUpdateCurrentValue(TeleHealthWheelButton telelhealthWheelBtn);
		void onResult(
				TeleHealthWheelButton telelhealthWheelBtn, 
				String value);
	}
	
	/**
	 * Renders each string into the tv_content view of the item layout.
	 */
	private class TeleHealthAdapter extends AbstractWheelTextAdapter {
		private List<String> mValues;
		public TeleHealthAdapter(Context context, List<String> values) {
			super(context, R.layout.note_wheel_widget_item, 0);
			mValues = values;

			setItemTextResource(R.id.tv_content);
		}
		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			return super.getItem(index, convertView, parent);
		}
		@Override
		public int getItemsCount() {
			return mValues.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mValues.get(index);
		}
	}
}
