/*
 * Runs the app's main screen: it hosts a data page and an upload page picked from the action bar
 * list, keeps a bound link to MonitorMeterConnectionService, and keeps Bluetooth on so that
 * service can listen for meters. onCreate copies settings into preferences, starts the service and
 * shows the data page. onStart binds and handles navigation, and onResume starts a background
 * thread that checks the adapter once a second and posts to a main-thread handler, which either
 * asks the user to enable Bluetooth or switches the service into listen mode. Intent extras from
 * ImportActivity and UploadActivity, plus static flags shared with them and MeasurementService,
 * decide whether to restart a measurement, rebuild the data page or reopen the upload screen.
 * onStop unbinds and stops the thread, and onDestroy stops the service.
 */
package com.velveria.tdlink.po;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.tdlink.po.constant.TDLinkEnum;
import com.velveria.tdlink.po.fragment.DataFragment2;
import com.velveria.tdlink.po.fragment.ManualImportDialogFragment;
import com.velveria.tdlink.po.fragment.UploadServiceFragment;
import com.velveria.tdlink.po.interfaces.CustomAlertOnClickListener;
import com.velveria.tdlink.po.interfaces.OnMeasurementListener;
import com.velveria.tdlink.po.service.DataService;
import com.velveria.tdlink.po.service.SettingService;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.GuiUtils;
import com.velveria.tdlink.po.util.InternetUtils;
import com.velveria.tdlink.po.util.ServiceUtils;
import com.velveria.tdlink.po.util.SharePreferencesUtils;
import com.velveria.tdlink.po.view.ListViewDialog;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The Class MainActivity for do the following function:
 * 1.Enable bluetooth and switch to listen mode
 * 2.Communicate with MonitorMeterConnectionService.
 */
public class MainActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener,
		ManualImportDialogFragment.OnManualImportClickListener, OnMeasurementListener {
	/**
	 * Tag used for this activity's Log calls.
	 */
	private static final String TAG = "MainActivity2";

	/**
	 * Handler message asking that the system enable-Bluetooth dialog be shown; the polling thread
	 * sends it while the adapter is off.
	 */
	public static final int MESSAGE_ENABLE_BT_REQUEST = 1;

	/**
	 * Handler message sent by the polling thread once the adapter is on after having been seen
	 * off, so listen mode is started again.
	 */
	public static final int MESSAGE_ENABLE_BT_MANUAL = 2;

	/**
	 * Request code for the enable-Bluetooth dialog; onActivityResult matches on it.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Request code for the location permission; it arrives through onRequestPermissionsResult, not
	 * onActivityResult, so sharing the value 1 with REQUEST_ENABLE_BT causes no clash.
	 */
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	public static boolean sStartImport;

	/**
	 * Set by onMeasurementStarted and cleared by onMeasurementFinished; being static, it can be
	 * read without a reference to this activity.
	 */
	public static boolean sStartMeasurement;

	private static final UUID METER_UUID2 = UUID
			.fromString("00001524-1212-efde-1523-785feabcd123");

	/**
	 * When true, the polling thread may ask to enable Bluetooth even if mEnabledBtRequest is
	 * false, and an accepted request does not restart listen mode here; onActivityResult clears it
	 * in both outcomes.
	 */
	public static boolean sCallFromManualImportEnabledBtRequest;

	/**
	 * True from onResume until onStop; both the polling loop and the MESSAGE_ENABLE_BT_MANUAL case
	 * read it to stop acting once the activity is no longer resumed.
	 */
	public static boolean sOnResume;

	/**
	 * Built in setInstance over mDb, using the demo flag from preferences.
	 */
	private DataService mDataService;

	/**
	 * Stays false when getting the adapter throws in onCreate; the polling loop then never runs,
	 * which matters because the handler is not created in that case.
	 */
	private boolean mSupportBT = false;

	/**
	 * Adapter that the polling thread checks with isEnabled.
	 */
	private BluetoothAdapter mLocalBluetoothAdapter;

	/**
	 * On connect, it stores the service and, if ImportActivity reports an import in progress, goes
	 * straight to ImportActivity with the meter address the service is connected to, marked as
	 * started by listen mode.
	 */
	private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
			mMonitorMeterConnectionService = binder.getService();
			mBound = true;
			if (ImportActivity.sStartImport) {
				goToImportActivity(
						mMonitorMeterConnectionService
								.getMeterConnection()
								.getConnectedDeviceAddress(), true,
						mBLEMode);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mMonitorMeterConnectionService = null;
			mBound = false;
		}
	};

	/**
	 * Set as soon as the bind is requested, not when the service connects, so it can be true while
	 * mMonitorMeterConnectionService is still null; the helpers below check both.
	 */
	private boolean mBound = false;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	public MonitorMeterConnectionService mMonitorMeterConnectionService;

	/**
	 * Created in onCreate on the main thread, so messages from the polling thread are handled on
	 * the UI thread.
	 */
	private BluetoothEnabledHander mBluetoothEnabledHandler;

	/**
	 * Null when no polling thread is running; onResume starts one only in that case.
	 */
	private EnabledBluetoothThread mEnabledBluetoothThread;

	/**
	 * Labels from R.array.action_list; onNavigationItemSelected treats position 1 as the upload
	 * page and any other position as the data page.
	 */
	private String[] mNavigationItems;

	private String mMACAddress;

	/**
	 * Tag of the page last placed in R.id.fragment_content, or "DataFragment" once the back stack
	 * empties; changeToListNavigationMode treats null as the data page.
	 */
	private String currentFragemntTag;

	/**
	 * onResume sets it to the opposite of mRequestCancel, so a refused request is not asked again
	 * on the next resume, only after initEnableBTFlags resets the flags in onStart or onStop.
	 */
	private boolean mEnabledBtRequest;

	/**
	 * True while the system enable dialog is on screen, so the once-a-second loop does not launch
	 * it twice; cleared in onActivityResult.
	 */
	public boolean shownEnableBTRequest;

	/**
	 * Read from START_IMPORT_BY_LISTEN_MODE in startMeasurementProcess and passed to
	 * DataFragment2.startMeasurement.
	 */
	private boolean mStartByListenMode;

	/**
	 * Read from BLE_MODE in startMeasurementProcess; passed to startMeasurement and to
	 * goToImportActivity from onServiceConnected.
	 */
	private boolean mBLEMode;

	/**
	 * Set when the user declines the enable dialog; cleared when the user accepts or when the
	 * flags are reset.
	 */
	private boolean mRequestCancel;

	/**
	 * Set by the polling thread while the adapter is off and cleared only by initEnableBTFlags, so
	 * while the adapter is on the thread sends MESSAGE_ENABLE_BT_MANUAL on every pass until then.
	 */
	private boolean mSwitchToListenMode;

	/**
	 * Dismissed in onStop when showing.
	 */
	private ListViewDialog listviewDialog;

	/**
	 * Database opened in setInstance and handed to DataService.
	 */
	private SQLiteDatabase mDb;

	private DbHelper mDbHelper;

	public int needRequestPermission;

	/**
	 * Non-null while the explanation dialog from requestPermissions is up, so repeated calls do
	 * not stack dialogs; cleared when the user confirms.
	 */
	public Dialog permissionDialog;

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. mBound is set before the callback
	 * so unbindService can release a pending bind.
	 */
	private void bindService() {
		Intent intent = new Intent(this, MonitorMeterConnectionService.class);
		bindService(intent, mMonitorMeterConnectionServiceConnection,
				Context.BIND_AUTO_CREATE);
		mBound = true;
	}

	/**
	 * Unbinds whenever a bind was requested, also before the connection callback has delivered
	 * the service.
	 */
	private void unbindService() {
		if (mBound) {
			unbindService(mMonitorMeterConnectionServiceConnection);
			mBound = false;
		}
	}

	/**
	 * Settings are copied to preferences before the service starts. If getting the adapter throws
	 * NotSupportBluetoothException, the rest of the try block is skipped, so no handler,
	 * navigation or data page is set up, and only the not-supported alert is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			setInstance();
			UpdatePreferece();
			ServiceUtils.startService(this,
					MonitorMeterConnectionService.class);
			mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
			mSupportBT = true;
			mBluetoothEnabledHandler = new BluetoothEnabledHander(this);
			mNavigationItems = getResources().getStringArray(R.array.action_list);
			final ActionBar actionBar = getSupportActionBar();
			ArrayAdapter<String> navigationAdapter = new ArrayAdapter<String>(
					actionBar.getThemedContext(), android.R.layout.simple_spinner_dropdown_item, mNavigationItems);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			// Choices in the action bar list are delivered to onNavigationItemSelected.
			actionBar.setListNavigationCallbacks(navigationAdapter, this);
			// Popping the upload page off the back stack brings the data page back.
			getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
						currentFragemntTag = "DataFragment";
						actionBar.setSelectedNavigationItem(0);
					}
				}
			});
			mMACAddress = "";
			mStartByListenMode = false;
			mBLEMode = false;

			Fragment newFragment = DataFragment2.newInstance();
			// The first tag is DataFragment
			String tag = "DataFragment";
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// A recreated activity gets its fragments back from the saved state.
			if (savedInstanceState == null) {
				ft.add(R.id.fragment_content, newFragment, tag);
			}
			ft.commit();

		} catch (NotSupportBluetoothException notSupportBluetoothException) {
			mSupportBT = false;
			final DialogFragment dialogFragment = MainActivity.AlertDialogFragment.newInstance();
			dialogFragment.show(getSupportFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		}
	}

	/**
	 * 檢查權限
	 */
	@TargetApi(23)
	public boolean checkPermissions() {
		// checkSelfPermission exists only from API 23, so callers must check the platform level
		// first. Returns true only when coarse location is granted.
		int result = this.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
		if(result == PackageManager.PERMISSION_GRANTED){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 23以上需要允許使用位置
	 */
	@TargetApi(23)
	public void requestPermissions() {
		// Shows an explanation first; the system permission request is made only after the user
		// confirms it.
		if (permissionDialog == null) {
			permissionDialog = GuiUtils.showConfirmDialog(this, false, getString(R.string.confirm),
					getString(R.string.error_location_not_supported), new CustomAlertOnClickListener() {
						@Override
						public void onClick(Dialog dialog, View view) {
							if (dialog != null) {
								dialog.dismiss();
								permissionDialog = null;
								// The result comes back to onRequestPermissionsResult with
								// PERMISSION_REQUEST_COARSE_LOCATION.
								requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
							}
						}
					});
		}
	}

	/**
	 * When the permission is granted, needRequestPermission moves from 1 to 2 only. When it is
	 * refused, or the request is cancelled with empty results, the user is shown an explanation and
	 * the activity finishes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "coarse location permission granted");
					if(needRequestPermission == 1){
						needRequestPermission = 2;
					}
				} else {
					GuiUtils.showConfirmDialog(this, false, getString(R.string.confirm),
							getString(R.string.error_location_not_supported2), new CustomAlertOnClickListener() {
								@Override
								public void onClick(Dialog dialog, View view) {
									if (dialog != null) {
										dialog.dismiss();
										finish();
									}
								}
							});
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that onStart and onResume read the extras of the newest
		// launch, such as BACK_FROM_IMPORT_ACTIVITY.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The bind comes first so mBound is already set when navigation or resume code checks it.
		// The flags are reset so each visible session may ask for Bluetooth again.
		bindService();
		initEnableBTFlags();
		// Back from ImportActivity, onResume navigates once and then clears the extra.
		if (!getIntent().getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false)) {
			navigationOrRefrash();
		}
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		sOnResume = true;
		if (!mRequestCancel) {
			mEnabledBtRequest = true;
		} else {
			mEnabledBtRequest = false;
		}

		if (mEnabledBluetoothThread == null) {
			mEnabledBluetoothThread = new EnabledBluetoothThread();
			mEnabledBluetoothThread.start();
		}
		final boolean isBackFromImportActiviy = getIntent()
				.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
		if (isBackFromImportActiviy) {
			navigationOrRefrash();
			// Cleared so a later resume with the same intent does not navigate again.
			getIntent().putExtra("BACK_FROM_IMPORT_ACTIVITY", false);
		}
		final boolean isMeasuring = getIntent().getBooleanExtra("IS_MEASURING",
				false);
		if (!isMeasuring) {
			if (!isBackFromImportActiviy) {
				setupAndroidBluetoothConnection();
				switchToListenMode();
			}
		} else {
			getIntent().putExtra("IS_MEASURING", false);
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Makes the polling loop condition fail, and the handler ignores MESSAGE_ENABLE_BT_MANUAL
		// from now on.
		sOnResume = false;
		GuiUtils.dismissDialogFragment(getSupportFragmentManager(),
				"FRAGMENT_MANUAL_IMPORT_DIALOG");
		GuiUtils.dismissDialogFragment(getSupportFragmentManager(),
				"FRAGMENT_ALERT_DIALOG");
		// Unbinds, resets the flags, and then interrupts the polling thread, which also wakes it
		// from its sleep.
		unbindService();
		initEnableBTFlags();
		stopEnableBluetoothThread();
		clearKeepScreenOnFlag();

		if (listviewDialog != null && listviewDialog.isShowing()) {
			listviewDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Listen mode is paused only if a service reference is still held, and then the service is
		// stopped.
		if (mMonitorMeterConnectionService != null) {
			mMonitorMeterConnectionService.pauseListenMode();
		}
		ServiceUtils.stopService(this, MonitorMeterConnectionService.class);
	}

	@Override
	public void onBackPressed() {
		// The cast holds because changeFragment is only given the "UploadServiceFragment" tag or
		// "DataFragment" in this class.
		if (changeToListNavigationMode()) {
			// The upload page asks to save its changed settings before it leaves.
			((UploadServiceFragment) getSupportFragmentManager().findFragmentByTag(currentFragemntTag)).onBackPressed(null);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Log.i(TAG, "mac:"
				+ "Selected: "
				+ mNavigationItems[itemPosition]
				+ "\nitem pos: "
				+ itemPosition
				+ "\nitem id: "
				+ itemId);
		if (itemPosition == 1) {
			if (!changeToListNavigationMode()) {
				changeFragment(UploadServiceFragment.newInstance(), "UploadServiceFragment", null, true);
			}
		} else if (changeToListNavigationMode()) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void OnManualImportClicked(String macAddress) {
		// Requires only a requested bind, because goToImportActivity does not use the service; the
		// import is marked as not started by listen mode.
		if (mBound) {
			goToImportActivity(macAddress, false, false);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If accepted, it clears the refusal and restarts the connection and listen mode, unless
		// the request came from manual import. If refused, it stops further asks until the flags
		// are reset.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			shownEnableBTRequest = false;
			if (resultCode == RESULT_OK) {
				mRequestCancel = false;
				if (!sCallFromManualImportEnabledBtRequest) {
					setupAndroidBluetoothConnection();
					switchToListenMode();
				} else {
					sCallFromManualImportEnabledBtRequest = false;
				}
			} else {
				Log.d(TAG, "BT not enabled");
				mRequestCancel = true;
				mEnabledBtRequest = false;
				sCallFromManualImportEnabledBtRequest = false;
			}
			break;
		default:
			break;
		}
	}

	private void setInstance() {
		// The stored value is turned into a string and parsed, so anything other than "true" in
		// any case gives false.
		final boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(this,
						"DEMO_MODE",
						false).toString());
		mDbHelper = DbHelper.getDbHelper(this);
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(this.mDb, isDemo);
	}

	private void initEnableBTFlags() {
		mEnabledBtRequest = true;
		sCallFromManualImportEnabledBtRequest = false;
		shownEnableBTRequest = false;
		mSwitchToListenMode = false;
		mRequestCancel = false;
	}

	/**
	 * Loads the settings from the database into shared preferences through SettingService, using
	 * its own database handle.
	 */
	private void UpdatePreferece() {
		DbHelper dbHelper = DbHelper.getDbHelper(this);
		SQLiteDatabase db = dbHelper.openDb();
		final boolean isDemo = Boolean.valueOf(SharePreferencesUtils
				.getValueFromSharedPreferences(this,
						"DEMO_MODE",
						false).toString());
		SettingService settingService = SettingService.newInstance(db,
				isDemo);
		settingService.updateSettingConfigToPreference(this);
	}

	private void setupAndroidBluetoothConnection() {
		// Both checks are needed because mBound becomes true before the service connects.
		if (mBound && mMonitorMeterConnectionService != null) {
			mMonitorMeterConnectionService.setupAndroidBluetoothConnection();
		}
	}

	private void stopEnableBluetoothThread() {
		// The interrupt ends the loop through InterruptedException; clearing the field lets the
		// next onResume start a fresh thread.
		if (mEnabledBluetoothThread != null) {
			mEnabledBluetoothThread.interrupt();
			mEnabledBluetoothThread = null;
		}
	}

	private void switchToListenMode() {
		if (mBound && mMonitorMeterConnectionService != null) {
			mMonitorMeterConnectionService.switchToListenMode();
		}
	}

	public void pauseListenMode() {
		if (mBound && mMonitorMeterConnectionService != null) {
			mMonitorMeterConnectionService.pauseListenMode();
		}
	}

	/**
	 * Back from import: it restarts the measurement unless the import ended with the meter turned
	 * off, and any exception is swallowed. Otherwise, when no import is running, it rebuilds the
	 * data page if returning from upload, or reopens UploadActivity if an upload is still in
	 * progress. BACK_FROM_UPLOAD_ACTIVITY is not cleared here.
	 */
	public void navigationOrRefrash() {
		final boolean isBackFromImportActiviy = getIntent()
				.getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false);
		final boolean isBackFromUploadActiviy = getIntent()
				.getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false);
		// The stored state is read and then reset to 0, so it applies only to the first call after
		// returning. TURN_OFF_METER suppresses restarting the measurement.
		int lastState = getIntent().getIntExtra("IMPORT_LAST_STATE", 0);
		getIntent().putExtra("IMPORT_LAST_STATE", 0);
		if (isBackFromImportActiviy) {
			if (lastState != ImportMeterRecordService.MESSAGE_STATE_TURN_OFF_METER) {
				try {
					startMeasurementProcess();
				} catch (Exception e) {

				}
			}
		} else {
			if (!ImportActivity.sStartImport) {
				if (isBackFromUploadActiviy) {
					refreshToDataPage();
				} else {
					if (UploadActivity.sStartUpload) {
						goToUploadActivity();
					}
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void changeFragment(Fragment frag, String tag, Bundle args,
			boolean addBackStack) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (currentFragemntTag != null) {
			Fragment prevFrag = getSupportFragmentManager().findFragmentByTag(
					currentFragemntTag);
			if (prevFrag != null) {
				ft.remove(prevFrag);
			}
		}
		ft.replace(R.id.fragment_content, frag, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		if (addBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
		currentFragemntTag = tag;
	}

	@SuppressWarnings("unused")
	private boolean changeToListNavigationMode() {
		if (currentFragemntTag != null
				&& !currentFragemntTag.equals("DataFragment")) {
			return true;
		} else {
			return false;
		}
	}

	private void refreshToDataPage() {
		changeFragment(DataFragment2.newInstance(),
				"DataFragment", null, false);
	}

	/**
	 * Puts the meter address and the listen-mode flag as extras and opens ImportActivity in a new
	 * task or brings it to the front.
	 */
	public void goToImportActivity(String macAddress,
			boolean startByListenMode, boolean BLEMode) {
		final Intent i = new Intent(this, ImportActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		i.putExtra("METER_MAC_ADDRESS", macAddress);
		i.putExtra("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
		startActivity(i);
	}

	private void goToUploadActivity() {
		final Intent i = new Intent(this, UploadActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(i);
	}

	@SuppressWarnings("unused")
	private void showAlertDialogForUpload(final Context context,
			MenuItem item) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.data_upload)
				.setMessage(getString(R.string.upload_confirm))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								TDLinkEnum.UploadParamErrorCode errorCode = TDLinkEnum.UploadParamErrorCode.NoError;
								if (!InternetUtils.isOnLine(context)) {
									errorCode = TDLinkEnum.UploadParamErrorCode.NoInternet;
								} else {
									final String url = SharePreferencesUtils
											.getValueFromSharedPreferences(
													context,
													"TELEHEALTH_URL",
													"").toString();
									if (TextUtils.isEmpty(url)) {
										errorCode = TDLinkEnum.UploadParamErrorCode.UnknownURL;
									} else {
										if (!UploadServiceFragment
												.isValidURL(url)) {
											errorCode = TDLinkEnum.UploadParamErrorCode.InvalidURL;
										}
									}
								}
								String message = "";
								switch (errorCode) {
								case UnknownURL:
									message = getString(R.string.upload_message_url_is_empty);
									break;
								case InvalidURL:
									message = getString(R.string.upload_message_url_error);
									break;
								case NoInternet:
									message = getString(R.string.connet_to_internet);
									break;
								default:
									break;
								}
								if (TextUtils.isEmpty(message)) {
									final Intent i = new Intent(
											MainActivity.this,
											UploadActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
									startActivity(i);
								} else {
									final FragmentManager fm = getSupportFragmentManager();
									final DialogFragment dialogFragment = UploadServiceFragment.AlertDialogFragment
											.newInstance(message);
									String tag = "FRAGMENT_ALERT_DIALOG";
									dialogFragment.show(fm, tag);
									SharePreferencesUtils
											.setValueToSharedPreferences(
													context,
													"LAST_UPLOAD_TIME",
													0L);
								}
							}
						})
				.setNeutralButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

	}

	@Override
	public AndroidBluetoothConnection getMeterConnection() {
		AndroidBluetoothConnection meterConnection = null;
		if (mBound && mMonitorMeterConnectionService != null) {
			meterConnection = mMonitorMeterConnectionService
					.getMeterConnection();
		}
		return meterConnection;
	}

	/**
	 * Clears the static measurement state and the meter extras so a later resume does not reuse
	 * the old meter. For the end states TURN_OFF_METER and FINISH_MEASUREMENT, onResume is called
	 * directly to restart listen mode.
	 */
	@Override
	public void onMeasurementFinished() {
		sStartMeasurement = false;
		final int measurementState = MeasurementService.sLastState;
		// The state is read before it is reset so the check below uses the value from the finished
		// measurement.
		MeasurementService.sLastState = 0;
		MeasurementService.sLastMessage = "";
		cancelNotification();
		if (getIntent().hasExtra("METER_MAC_ADDRESS")) {
			getIntent().putExtra("METER_MAC_ADDRESS", "");
			getIntent().putExtra("START_IMPORT_BY_LISTEN_MODE", false);
			getIntent().putExtra("BLE_MODE", false);
		}
		if (measurementState == MeasurementService.MESSAGE_STATE_TURN_OFF_METER
				|| measurementState == MeasurementService.MESSAGE_STATE_FINISH_MEASUREMENT) {
			ImportMeterRecordService.sLastState = 0;
			// Calls onResume directly, not through the lifecycle, to run the Bluetooth and
			// listen-mode setup again.
			onResume();
		}
	}

	@Override
	public void onMeasurementStarted() {
		sStartMeasurement = true;
	}

	@Override
	public void onShowAlertDialog() {
		// Lets the screen turn off again while an alert waits for the user.
		clearKeepScreenOnFlag();
	}

	private void cancelNotification() {
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with id 1387.
		notificationManager.cancel(1387);
	}

	private void clearKeepScreenOnFlag() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The data page is rebuilt before the measurement starts on the new data page.
	 */
	private void startMeasurementProcess() {
		// Needs a bound service with a meter connection and an existing data page. The intent
		// flags are read before the page is rebuilt.
		if (mBound) {
			final AndroidBluetoothConnection meterConnection = mMonitorMeterConnectionService
					.getMeterConnection();
			if (meterConnection != null) {
				Fragment frag = getSupportFragmentManager().findFragmentByTag(
						"DataFragment");
				if (frag != null) {
					mStartByListenMode = getIntent().getBooleanExtra(
							"START_IMPORT_BY_LISTEN_MODE", false);
					mBLEMode = getIntent().getBooleanExtra("BLE_MODE", false);
					refreshToDataPage();
					// Runs the replace now, so the lookup below finds the new DataFragment2 and
					// not the removed one.
					getSupportFragmentManager().executePendingTransactions();
					frag = getSupportFragmentManager().findFragmentByTag("DataFragment");
					((DataFragment2) frag).startMeasurement(meterConnection
							.getConnectedDeviceAddress(), mStartByListenMode,
							mBLEMode);
				}
			}
		}
	}

	/**
	 * Polls the adapter once a second while the activity is resumed and the device has Bluetooth.
	 * onStop interrupts it, so it exits even when another resume sets sOnResume again within the
	 * second, and clears mEnabledBluetoothThread, so the next onResume starts a fresh thread.
	 */
	private class EnabledBluetoothThread extends Thread {
		@Override
		public void run() {
			try {
				while (sOnResume && mSupportBT) {
					if (!mLocalBluetoothAdapter.isEnabled()) {
						// While the adapter is off, it asks only if asking is allowed and no
						// dialog is up, and it marks that listen mode must be restarted once
						// Bluetooth is back.
						if ((mEnabledBtRequest || sCallFromManualImportEnabledBtRequest)
								&& !shownEnableBTRequest) {
							mBluetoothEnabledHandler
									.sendEmptyMessage(MESSAGE_ENABLE_BT_REQUEST);
						}
						mSwitchToListenMode = true;
					} else {
						if (mSwitchToListenMode) {
							mBluetoothEnabledHandler
									.sendEmptyMessage(MESSAGE_ENABLE_BT_MANUAL);
						}
					}
					// Sets the one-second polling interval; an interrupt during this sleep ends
					// the thread.
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "EnabledBluetoothThread sleep fail");
			}
		}
	}

	/**
	 * Static, holding the activity through a WeakReference, so queued messages do not keep a
	 * finished activity alive; messages are dropped once the activity is collected.
	 */
	private static class BluetoothEnabledHander extends Handler {
		private final WeakReference<MainActivity> mActivity;

		public BluetoothEnabledHander(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final MainActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case MESSAGE_ENABLE_BT_REQUEST:
					// Checked again on the main thread because the thread may post several
					// requests before the flag is set.
					if (!activity.shownEnableBTRequest) {
						Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						activity.startActivityForResult(enableIntent,
								REQUEST_ENABLE_BT);
						activity.shownEnableBTRequest = true;
					}
					break;
				case MESSAGE_ENABLE_BT_MANUAL:
					// Ignored when the activity was stopped after the message was posted.
					if (sOnResume) {
						activity.switchToListenMode();
					}
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Alert shown when the device has no Bluetooth; its OK button only closes it. It is public and
	 * static so the framework can recreate it with its no-argument constructor.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		static AlertDialogFragment newInstance() {
			AlertDialogFragment f = new AlertDialogFragment();
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(R.string.confirm)
					.setMessage(R.string.android_device_not_support_bluetooth)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			return builder.create();
		}
	}
}
