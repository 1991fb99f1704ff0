/*
 * Lets the user choose where health records are uploaded, either a named telehealth site from a
 * list or a typed custom URL, turn auto-upload on or off, and start an upload. Edits go into a
 * working map whose keys are the preference names TELEHEALTH_URL, IS_CUSTOM_TELEHEALTH_URL and
 * AUTO_UPLOAD, with flags held as "1" or "0". A snapshot of the last saved state sits beside it,
 * and isModify compares the two to decide whether leaving needs a save prompt. onCreate opens the
 * database and services; onCreateView loads the site list, fills the map from shared preferences,
 * then takes the snapshot, in that order. The upload button saves, checks the settings and pending
 * records, then launches the upload screen or shows a message dialog.
 */
package com.velveria.tdlink.po.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velveria.tdlink.po.ImportActivity;
import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.UploadActivity;
import com.velveria.tdlink.po.constant.TDLinkEnum;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.model.TeleHealthSystemUrl;
import com.velveria.tdlink.po.service.SettingService;
import com.velveria.tdlink.po.util.DateUtils;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.GuiUtils;
import com.velveria.tdlink.po.util.InternetUtils;
import com.velveria.tdlink.po.util.SharePreferencesUtils;
import com.velveria.tdlink.po.widget.Switch;
import com.velveria.tdlink.po.widget.actionsheet.TeleHealthWheelButton;
import com.velveria.tdlink.po.widget.edittext.AEditText;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UploadServiceFragment extends Fragment {
	public final static String TAG = "UploadServiceFragment";

	/**
	 * Opened in setInstance during onCreate and shared by the settings service and the record DAO.
	 */
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private MedicalRecordDao mMedicalRecordDao;
	private TextView mUploadStatus;

	private TeleHealthWheelButton mTeleHealth;
	private Switch mUploadSW;
	private Button mBtnUpload;
	/**
	 * Loaded in onCreateView, and must be set before initValue, which walks it to turn the saved
	 * URL into a site name.
	 */
	private List<TeleHealthSystemUrl> mTeleHealthSystemUrls;
	private SettingService mSettingService;

	private boolean mAutoUpload;
	private String mTeleHealthUrl;

	private HashMap<String, String> teleHealthMap;
	/**
	 * Copy of the working map taken by backupData after each load or save; isModify and
	 * updateTimeWhenUrlChanged compare against it.
	 */
	private HashMap<String, String> backupteleHealthMap;
	/**
	 * Set just before the save prompt is shown and cleared by any of its buttons, so
	 * closeAlertDialog dismisses only a prompt that is still open.
	 */
	public boolean mAfterShowAlertDialogFlag;
	private AlertDialog alertDialog;
	private Object paramBackPress;

	public static UploadServiceFragment newInstance() {
		return new UploadServiceFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs here so mSettingService exists before onCreateView asks it for the site list.
		setInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.upload_service, container, false);
		findViews(view);
		setListeners();

		mTeleHealthSystemUrls = mSettingService.findForaCareTeleHealthServiceList(getActivity());
		initValue();
		// Must follow initValue, since the snapshot copies the map that initValue builds.
		backupData();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the fragment becomes visible, so the status text catches up after
		// returning from the upload screen.
		updateLastUploadedTime();
	}

	@Override
	public void onStop() {
		super.onStop();
		mTeleHealth.DismissDialog();
		// The save prompt is closed on stop only when an import has begun, going by the static
		// flag on ImportActivity.
		if (ImportActivity.sStartImport == true) {
			closeAlertDialog();
		}
	}

	public void closeAlertDialog() {
		if (alertDialog != null && mAfterShowAlertDialogFlag == true) {
		    alertDialog.dismiss();
		    mAfterShowAlertDialogFlag = false;
		}
	}

	private void findViews(View view) {
		mTeleHealth = (TeleHealthWheelButton) view.findViewById(R.id.list_telehealth_url);
		mUploadSW = (Switch) view.findViewById(R.id.auto_upload);
		mBtnUpload = (Button) view.findViewById(R.id.btn_upload);
		mUploadStatus = (TextView) view.findViewById(R.id.tv_upload_status);
	}

	private void setInstance() {
		// get isDemo
		boolean isDemo = false;
		// The stored value is turned into a string and parsed, so only text equal to "true",
		// ignoring case, turns demo mode on.
		isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
		mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		mSettingService = SettingService.newInstance(mDb, isDemo);
		mMedicalRecordDao = new MedicalRecordDao(mDb);
	}

	private void setListeners() {
		mTeleHealth.setOnResultListener(mTeleHealthOnResultListener);
		mTeleHealth.setOnEditTextImeBackListener(mTeleHealthAEditTextListener);
		mBtnUpload.setOnClickListener(mBtnUploadOnClickListener);
	}

	/**
	 * Handles a pick from the site wheel. Choosing the "other" entry starts custom URL entry and
	 * keeps the switch disabled until editing ends. Any other pick is shown as typed and looked up
	 * by site name; a match stores that site's URL, and with no match the picked text itself is
	 * stored as the URL.
	 */
	private TeleHealthWheelButton.ResultListener mTeleHealthOnResultListener = new TeleHealthWheelButton.ResultListener() {
			@Override
			public void onResult(TeleHealthWheelButton ctrl, String value) {
				// other option  Dialog
				if (ctrl != null && value != null) {
					if (value.equals(getActivity().getResources().getString(R.string.other))) {
						mUploadSW.setEnabled(false);
						ctrl.setFocusable(true);
                        ctrl.setFocusableInTouchMode(true);
                        
                        if (teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL") == "0") {
                        	ctrl.setText("");
                        } 
                        // After 200 ms, sends a synthetic touch down and up to the control,
                        // following the focus changes made just above.
                        new Handler().postDelayed(new Runnable() {
        					@Override
        					public void run() {
	        					mTeleHealth.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
	        					mTeleHealth.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));	
        					}
                        }, 200);
					} else {
						mTeleHealth.setText(value);
						String teleHealthUrl = value;
						for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls) {
							// Lowercasing with Locale.US keeps the match independent of the device
							// language's case rules.
							teleHealthUrl = teleHealthUrl.toLowerCase(Locale.US);
							if (teleHealthUrl.equals(teleHealthSystemUrl.getSiteName().toLowerCase(Locale.US))) {
								teleHealthUrl = teleHealthSystemUrl.getUrl();
								break;
							}
						}
						teleHealthMap.put("TELEHEALTH_URL", teleHealthUrl);
						teleHealthMap.put("IS_CUSTOM_TELEHEALTH_URL", "0");
						// Auto-upload can be toggled only while a destination is shown.
						mUploadSW.setEnabled(mTeleHealth.getText().length() > 0 ? true : false);
					}
				}
			}

			@Override
			public void onUpdateCurrentValue(TeleHealthWheelButton ctrl) {
				mTeleHealth.setValue(mTeleHealth.getText().toString());
			}
	};

	/**
	 * Ends custom URL editing when the keyboard is dismissed or when called directly. It drops
	 * focus, hides the keypad and stores the typed text as a custom URL. Empty text also forces
	 * auto-upload off in the map and leaves the switch unchecked and disabled.
	 */
	private AEditText.AEditTextListener mTeleHealthAEditTextListener = new AEditText.AEditTextListener() {
		@Override
		public void onImeBack(AEditText ctrl, String text) {
			ctrl.setFocusable(false);
            ctrl.setFocusableInTouchMode(false);
            GuiUtils.setKeypadVisibility(getActivity(), ctrl, View.INVISIBLE);
			String teleHealthUrl = ctrl.getText().toString();
			teleHealthMap.put("TELEHEALTH_URL", teleHealthUrl);
			teleHealthMap.put("IS_CUSTOM_TELEHEALTH_URL", "1"); 
			if (teleHealthUrl.length() > 0) {
				mUploadSW.setEnabled(true);
			} else {
				teleHealthMap.put("AUTO_UPLOAD", "0");
				mUploadSW.setEnabled(true);
				mUploadSW.setChecked(false);
				mUploadSW.setEnabled(false);
			}
		}
	};

	private View.OnClickListener mBtnUploadOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A custom URL still being typed is committed first, so the map holds the text on
			// screen before it is saved.
			if (mTeleHealth.isFocused() == true) {
				mTeleHealthAEditTextListener.onImeBack(mTeleHealth, mTeleHealth.getText().toString());
			}
			// Must run before saveValue, whose backupData replaces the snapshot URL this step
			// compares against.
			updateTimeWhenUrlChanged();

			saveValue();
			// Checks run in order and the first failure wins: no connection, then an empty URL,
			// then no pending records, then a malformed URL. For example, an empty URL while
			// offline reports no connection. Records are only queried once the URL is non-empty.
			TDLinkEnum.UploadParamErrorCode errorCode = TDLinkEnum.UploadParamErrorCode.NoError;
			if (InternetUtils.isOnLine(getActivity()) == false) {
				errorCode = TDLinkEnum.UploadParamErrorCode.NoInternet;
			} else {
				String url = teleHealthMap.get("TELEHEALTH_URL");
				if (TextUtils.isEmpty(url.trim())) {
					errorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
				} else {
					// The demo flag is read again so the pending records come from the current
					// mode.
					boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "DEMO_MODE", false).toString());
					List<Object[]> uploadRecords = mMedicalRecordDao.findNotUploadedMedicalRecord(isDemo);

					if (uploadRecords.size() == 0) {
						errorCode = TDLinkEnum.UploadParamErrorCode.NoUploadRecord;
					} else if (!isValidURL(url)) {
						errorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
					}
				}
			}

			String message = "";
			switch (errorCode) {
				case UnknownURL:
					message = getActivity().getString(R.string.upload_message_url_is_empty);
					break;
				case InvalidURL:
					message = getActivity().getString(R.string.upload_message_url_error);
					break;
				case NoInternet:
					message = getActivity().getString(R.string.connet_to_internet);
					break;
				case NoUploadRecord:
					message = getActivity().getString(R.string.upload_message_no_record_to_upload);
					break;
				default:
					break;
			}

			// An empty message means every check passed, so the upload screen is opened instead of
			// a dialog.
			if (TextUtils.isEmpty(message)) {
				Intent intent = new Intent(getActivity(), UploadActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				getActivity().startActivity(intent);
			} else {
				FragmentManager fm = getFragmentManager();
				DialogFragment dialogFragment = AlertDialogFragment.newInstance(message);
				String tag = "FRAGMENT_ALERT_DIALOG";
				dialogFragment.show(fm, tag);
				// Any failed check clears the last upload time, so the status text shows no
				// uploads the next time onStart runs.
				SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", (long)0);
			}
		}
	};

	/**
	 * Builds the working map from shared preferences, turning the stored booleans into "1" or "0".
	 * A site URL is shown by the name of the list entry whose URL matches it, ignoring case. If no
	 * entry matches, the text stays empty and the switch is disabled. A custom URL is shown as it
	 * is.
	 */
	private void initValue() {
		teleHealthMap = new HashMap<String, String>();
		String teleHealthUrl = SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "TELEHEALTH_URL", "").toString();
		boolean isCustomUrl = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", false).toString());
		boolean autoUpload = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "AUTO_UPLOAD", false).toString());

		teleHealthMap.put("TELEHEALTH_URL", teleHealthUrl);
		teleHealthMap.put("IS_CUSTOM_TELEHEALTH_URL", isCustomUrl ? "1" : "0");
		teleHealthMap.put("AUTO_UPLOAD", autoUpload ? "1" : "0");
		mUploadSW.setChecked(autoUpload);
		
		if (!isCustomUrl) {
			for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls) {
				if (teleHealthUrl.toLowerCase(Locale.US).equals(teleHealthSystemUrl.getUrl().toLowerCase(Locale.US))) {
					mTeleHealth.setText(teleHealthSystemUrl.getSiteName());
					break;
				}
			}
		} else if (!TextUtils.isEmpty(teleHealthUrl)) {
			mTeleHealth.setText(teleHealthUrl);
		}
		mUploadSW.setEnabled(mTeleHealth.getText().length() > 0 ? true : false);
	}

	private void updateLastUploadedTime() {
		// A stored zero means no upload time is recorded, which selects the no-records text below.
		long lastUploadTime =  Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", (long)0).toString());
		Calendar cal = Calendar.getInstance();
		if (lastUploadTime != 0) {
			cal.setTimeInMillis(lastUploadTime);
            mUploadStatus.setText(getActivity().getResources().getString(R.string.last_upload_time) + " " + DateUtils.getDateString(
            								getActivity(), getActivity().getResources().getConfiguration().locale, cal.getTime(), true, false));
        } else {
            mUploadStatus.setText(getActivity().getResources().getString(R.string.no_upload_records));
        }
	}

	/**
	 * The URL is written, and the last upload time reset, only when it differs from the snapshot;
	 * the auto-upload and custom flags are written every time. The snapshot is then refreshed, so
	 * isModify reports no change until the next edit.
	 */
	private void saveValue() {
		if (!teleHealthMap.get("TELEHEALTH_URL").toString().equals(backupteleHealthMap.get("TELEHEALTH_URL").toString())) {
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", (long)0);		
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "TELEHEALTH_URL", teleHealthMap.get("TELEHEALTH_URL").toString());
		}
		teleHealthMap.put("AUTO_UPLOAD", (mUploadSW.isChecked()) ? "1" : "0");
		SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "AUTO_UPLOAD", (teleHealthMap.get("AUTO_UPLOAD") == "1")  ? true : false);
    	SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "IS_CUSTOM_TELEHEALTH_URL", (teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL").toString() == "1")  ? true : false);

        backupData();
	}

	/**
	 * A new map is made each time, so later edits to the working map never reach the snapshot.
	 */
	private void backupData() {
		if (teleHealthMap != null) {
			backupteleHealthMap = new HashMap<String, String>();
			backupteleHealthMap.put("TELEHEALTH_URL", teleHealthMap.get("TELEHEALTH_URL"));
			backupteleHealthMap.put("AUTO_UPLOAD", teleHealthMap.get("AUTO_UPLOAD"));
			backupteleHealthMap.put("IS_CUSTOM_TELEHEALTH_URL", teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL"));
		} else {
			backupteleHealthMap = null;
		}
	}

	/**
	 * If anything changed, asks whether to save before leaving, with yes, no and cancel choices;
	 * otherwise leaves at once.
	 */
	public void onBackPressed(Object param) {
		paramBackPress = param;
		if (isModify() == true) {
			showAlertDialog(getString(R.string.saveandleave), param);
		} else {
			afterShowAlertDialog(R.string.no, param);
		}
	}

	/**
	 * Besides answering, this updates the working map. It commits any focused edit, copies shown
	 * custom text into the URL, and takes the switch state. It then compares with the snapshot:
	 * URL first, then auto-upload, then the custom flag.
	 */
	public boolean isModify() {
		if (mTeleHealth != null) {
			if (mTeleHealth.isFocused() == true) {
				mTeleHealthAEditTextListener.onImeBack(mTeleHealth, mTeleHealth.getText().toString());
			}
		}
		if (teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL") == "1" && teleHealthMap.get("TELEHEALTH_URL").equals(mTeleHealth.getText().toString()) == false) {
			teleHealthMap.put("TELEHEALTH_URL", mTeleHealth.getText().toString());
		}
		teleHealthMap.put("AUTO_UPLOAD", (mUploadSW.isChecked()) ? "1" : "0");

		if (teleHealthMap != null) {
			if (!backupteleHealthMap.get("TELEHEALTH_URL").equals(teleHealthMap.get("TELEHEALTH_URL"))) {
				return true;
			} else {
				teleHealthMap.put("AUTO_UPLOAD", (mUploadSW.isChecked()) ? "1" : "0");
				if (backupteleHealthMap.get("AUTO_UPLOAD") != teleHealthMap.get("AUTO_UPLOAD")) {
					return true;
				} else if (backupteleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL") != teleHealthMap.get("IS_CUSTOM_TELEHEALTH_URL")) {
					return true;
				}
			}
		} else if (backupteleHealthMap != null) {
			return true;
		}

		return false;
	}

	/**
	 * Null or empty input fails before the pattern is tried; otherwise the whole string must match
	 * Android's Patterns.WEB_URL.
	 */
	public static boolean isValidURL(String url) {
		if (url != null && url.length() != 0 && Patterns.WEB_URL.matcher(url).matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds the site name for the URL in the snapshot and clears a non-zero last upload time when
	 * the shown text is not that name, ignoring case. A snapshot URL matching no site, such as a
	 * custom one, therefore always clears it. For example, a snapshot URL belonging to site A
	 * while site B is shown resets the time to zero.
	 */
	private void updateTimeWhenUrlChanged() {
		String lastUploadUrl = backupteleHealthMap.get("TELEHEALTH_URL");
		String selUploadUrl = mTeleHealth.getText().toString();
		long lastUploadTime = 0;
		lastUploadTime = Long.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", (long)0).toString());
		
		String lastUploadSiteName = "";
		for (TeleHealthSystemUrl teleHealthSystemUrl : mTeleHealthSystemUrls) {
			if (lastUploadUrl.equalsIgnoreCase(teleHealthSystemUrl.getUrl())) {
				lastUploadSiteName = teleHealthSystemUrl.getSiteName();
				break;
			}
		}

		if ((lastUploadSiteName.length() == 0 || !lastUploadSiteName.equalsIgnoreCase(selUploadUrl)) && lastUploadTime != 0) {
			lastUploadTime = 0;
			SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "LAST_UPLOAD_TIME", lastUploadTime);
		}
	}

	/**
	 * Yes saves and leaves, no leaves without writing preferences, and cancel stays on the screen;
	 * each clears the open-prompt flag.
	 */
	private void showAlertDialog(String message, final Object param) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.telehealth_service)
				   .setMessage(message)
				   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            	   public void onClick(DialogInterface dialog, int id) {
	            		   saveValue();
	            		   backupData();
	            		   
	            		   afterShowAlertDialog(R.string.yes, param);
	            		   mAfterShowAlertDialogFlag = false; 
	            	   }
           });
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mAfterShowAlertDialogFlag = false;
			}
		});
		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Copies the unsaved working values into the snapshot without writing them to
				// preferences.
				backupData();
				afterShowAlertDialog(R.string.no, param);
				mAfterShowAlertDialogFlag = false;
			}
		});
		mAfterShowAlertDialogFlag = true;
		alertDialog = builder.show();
	}

	/**
	 * Leaves the screen by popping the fragment back stack.
	 */
	private void afterShowAlertDialog(int clickedId, Object param) {
		getFragmentManager().popBackStack();
	}

	/**
	 * Message dialog for failed upload checks. The text travels in the fragment's argument bundle,
	 * which the framework keeps when it recreates the fragment.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		private String mMessage;

		public static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment fragment = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putSerializable("MESSAGE", message);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle args = getArguments();
			mMessage = args.getString("MESSAGE");
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.data_upload)
						.setMessage(mMessage)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				            }
			});
			return builder.create();
		}
	}
}
