/*
 * Shows SpO2 readings as a large value with its date and time and a vertical bar, next to a
 * horizontally scrolling trend chart whose separate x-axis strip scrolls with it. The first layout
 * pass that gives the chart a width measures the y-axis label positions and hands them to the
 * chart. That pass also has the chart load its data, fills the x-axis, shows the newest record and
 * asks for runtime permissions. startMeasurement binds MeasurementService; once it connects, a
 * receiver listens for the service's broadcasts, and postOnReceive draws new readings, unbinds
 * when the session ends or maps meter error codes to an alert dialog. The static
 * MeasurementService.sBound flag and the static mFragment reference are shared by the service
 * connection, the receiver and the dialog.
 */
package com.velveria.tdlink.po.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.po.ImportMeterRecordService;
import com.velveria.tdlink.po.MainActivity;
import com.velveria.tdlink.po.MeasurementService;
import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.constant.TDLinkConst;
import com.velveria.tdlink.po.interfaces.OnImportListener;
import com.velveria.tdlink.po.interfaces.OnMeasurementListener;
import com.velveria.tdlink.po.interfaces.ScrollViewListener;
import com.velveria.tdlink.po.service.DataService;
import com.velveria.tdlink.po.util.DateUtils;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.GuiUtils;
import com.velveria.tdlink.po.util.SharePreferencesUtils;
import com.velveria.tdlink.po.view.HScrollView;
import com.velveria.tdlink.po.view.ListViewDialog;
import com.velveria.tdlink.po.view.MeterPreferenceDialog;
import com.velveria.tdlink.po.view.TMChart;
import com.velveria.tdlink.po.view.TMChartXAxis;
import com.velveria.tdlink.po.vo.SPO2TrendChartVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataFragment2 extends Fragment implements ScrollViewListener {
	public static final String TAG = "DataFragment";

	/**
	 * Broadcast actions that registerMeasurementReceiver subscribes to and postOnReceive
	 * dispatches on; each broadcast carries its text in the "MEASUREMENT_MESSAGE" extra.
	 */
	public static final String INTENT_READY_START_MEASUREMENT = "com.velveria.tdlink.po.READY_START_MEASUREMENT";
	public static final String INTENT_UNKNOWN_EXCEPTION = "com.velveria.tdlink.po.UNKNOWN_EXCEPTION";
	public static final String INTENT_EXCEED_RETRY_TIMES = "com.velveria.tdlink.po.EXCEED_RETRY_TIMES";
	public static final String INTENT_MEASURING = "com.velveria.tdlink.po.MEASURING";
	public static final String INTENT_MEASURING_SECOND = "com.velveria.tdlink.po.MEASURING_SECOND";
	public static final String INTENT_COMMUICATION_TIMEOUT = "com.velveria.tdlink.po.COMMUICATION_TIMEOUT";
	public static final String INTENT_MEASUREMENT_SUCCESSFUL = "com.velveria.tdlink.po.MEASUREMENT_SUCCESSFUL";
	public static final String INTENT_FINISH_MEASUREMENT = "com.velveria.tdlink.po.FINISH_MEASUREMENT";
	
	public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.velveria.tdlink.po.BT_NOT_ENABLED_EXCEPTION";
	public static final String INTENT_NOT_SUPPORT_METER = "com.velveria.tdlink.po.NOT_SUPPORT_METER";
	public static final String INTENT_TURN_OFF_METER = "com.velveria.tdlink.po.TURN_OFF_METER";
	
	// UI
	private ListViewDialog listviewDialog;
	private MeterPreferenceDialog meterDialog;
	private TextView mDate, mTime;
	private TextView mValue, mUnit;
	private Button mImport;
	private TMChart mTmChart;
	private TMChartXAxis mTmChartXAxis;
	/**
	 * Six y-axis labels from the lowest value (mTm0) to the highest (mTm50); their bottoms fix the
	 * chart's horizontal grid lines.
	 */
	private TextView mTm50, mTm40, mTm30, mTm20, mTm10, mTm0; // y assixs
	private ImageView mUnitArrow, mBar;
	private ImageButton mPairMeter;
	private RelativeLayout mRoot;
	

	//variable
	private boolean canScrollChanged;
	/**
	 * y assixs including temperatures and unit
	 */
	private List<Float> yAxisList;
	private HScrollView mTmScrollView, mTmXAxisScrollView;
	/**
	 * Set in onCreate to the latest instance; MeasurementReceiver and AlertDialogFragment reach
	 * the fragment only through this field, so they always act on the most recently created one.
	 */
	private static DataFragment2 mFragment;
	/**
	 * Container of the y-axis labels; its top is used to move label coordinates into the chart's
	 * and the bar's frame.
	 */
	private LinearLayout mLLTm;
	
	// Context
	private MainActivity mActivity;
	private OnMeasurementListener mCallBack; // for MeasurementService
	
	// parameters for measurement
	private MeasurementService mMeasurementService;
	private AndroidBluetoothConnection mMeterConnection;
	private String mMeterMACAddress;
	/**
	 * When true and a MAC address is set, the import button stops the measurement instead of
	 * opening the import list.
	 */
	private boolean mStartByListenMode;
	/**
	 * Chart records read back from mTmChart after it loads its data; init shows the first entry.
	 */
	private List<SPO2TrendChartVO> mRecords;

	private BroadcastReceiver mMeasurementReceiver;
	private BroadcastReceiver mImportReceiver; // receive broadcast from
												// ImportMeterRecordService
	private ImportMeterRecordService mImportMeterRecordService;
	private DataService mDataService;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	/**
	 * While a BLE measurement runs, the import button stays disabled until the session finishes or
	 * the meter turns off.
	 */
	private boolean mBLEMode;

	/**
	 * Use {@link DataFragment2#mGlobalLayoutListener} to avoid the problem  which height/width of views cannot be obtain in {@link DataFragment2#onCreateView(LayoutInflater, ViewGroup, Bundle)}
	 */
	ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public void onGlobalLayout() {
			// Layout can run before findViews or before the chart is measured; in both cases
			// nothing happens and the listener stays registered for the next pass.
			if (mTmChart == null) { // most views on data fragment can not be
									// accessed
			} else if (mTmChart.getWidth() > 0) { // get the width/height of
													// views on data fragment
													// now.

				// set axis height of trend chart
				yAxisList = new ArrayList<Float>();
				// Label bottoms are relative to mLLTm, so adding the gap between the tops of mLLTm
				// and the scroll view gives positions in the chart's vertical frame.
				int offset = mLLTm.getTop() - mTmScrollView.getTop();
				// Entry 0 is the bottom of the lowest label, and each later entry is one label
				// spacing higher, with the spacing taken from the 0 and 10 labels. Example: mTm0
				// bottom 300, mTm10 bottom 250 and offset 20 give 320, 270, 220, 170, 120, 70.
				yAxisList.add((float) mTm0.getBottom() + offset);
				yAxisList.add(yAxisList.get(0) - (mTm0.getBottom() - mTm10.getBottom()));
				yAxisList.add(yAxisList.get(1) - (mTm0.getBottom() - mTm10.getBottom()));
				yAxisList.add(yAxisList.get(2) - (mTm0.getBottom() - mTm10.getBottom()));
				yAxisList.add(yAxisList.get(3) - (mTm0.getBottom() - mTm10.getBottom()));
				yAxisList.add(yAxisList.get(4) - (mTm0.getBottom() - mTm10.getBottom()));
				
				// get data from database an put into TMChart
				mTmChart.setWidthInOnePage(mTmScrollView.getWidth() - mTmChart.getPaddingRight());
				mTmChart.setAxisList(yAxisList);
				mTmChart.setMeasureData();
				// Records are read back only after setMeasureData has filled them.
				mRecords = mTmChart.getMeasureData();
				
				// put records into TMChartXAxis for drawing dates, line and circles
				mTmChartXAxis.setWidthInOnePage(mTmScrollView.getWidth() - mTmChart.getPaddingRight());
				// The x-axis receives the chart's own lists so its dates, line and circles match
				// the points drawn above it.
				mTmChartXAxis.setMeasureRecords(mRecords, mTmChart.getMeasureRecords(), mTmChart.getDates(), mTmChart.getMeasurePoints(), mTmChart.getIsImportedRecords());
				
				// initialize UI
				init();

				// notify this listener is not required any more
				ViewTreeObserver obs = mRoot.getViewTreeObserver();
				// Removing the listener makes this setup run once; otherwise every later layout
				// pass would reload the chart and reset the display.
				obs.removeGlobalOnLayoutListener(mGlobalLayoutListener);

				// get permission since Android 6.0
				MainActivity activity = (MainActivity) getActivity();
				// needRequestPermission 0 means not yet checked; the result is stored as 1
				// (missing, request issued) or 2 (granted), so later layout passes or fragments
				// don't ask again.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && 
						activity.needRequestPermission == 0)
				{					
					activity.needRequestPermission = !activity.checkPermissions() ? 1 : 2;
					if (activity.needRequestPermission == 1)
						activity.requestPermissions();
				}
			}
		}
	};
	
	/**
	 * Use to sync scrolling of two x-axis views
	 */
	@Override
	public void onScrollChanged(View view, int x, int y, int oldx, int oldy) 
	{
		// canScrollChanged is false by default and during the programmatic scroll in
		// smoothScrollTrendChart, so syncing only starts after that first scroll and the two views
		// don't echo each other's moves.
		if (canScrollChanged)
		{
			// Whichever view the user scrolls, the other is smoothly moved to the same x.
			if (view.getId() == mTmXAxisScrollView.getId())
				mTmScrollView.smoothScrollTo(x, y);
			else if (view.getId() == mTmScrollView.getId())
				mTmXAxisScrollView.smoothScrollTo(x, y);
		}
	}
	
	/**
	 * Click on the unit does nothing
	 */
	View.OnClickListener mTMOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
		}
	};

	/**
	 * The argument bundle is empty; it is attached so the fragment can be recreated by the
	 * framework.
	 */
	public static DataFragment2 newInstance() {
		DataFragment2 f = new DataFragment2();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must be both an OnMeasurementListener and a MainActivity; measurement
			// events and activity state go through these two references.
			mCallBack = (OnMeasurementListener) activity;
			mActivity = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + OnMeasurementListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setInstance reads mActivity, so it depends on onAttach having run first, which the
		// fragment lifecycle guarantees.
		setInstance();
		mFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Views must be found before setListeners attaches listeners to them.
		View view = inflater.inflate(R.layout.data2, container, false);
		findViews(view);
		setListeners();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		initLabels();
		// Scrolls to the newest data each time the fragment becomes visible.
		smoothScrollTrendChart();
		
		// Pairing needs Bluetooth LE, so the button is disabled on devices without that feature.
		if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			mPairMeter.setEnabled(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Open dialogs are closed when the fragment stops; the alert tag matches the one used by
		// showAlertDialog.
		if (listviewDialog != null)
			listviewDialog.dismiss();
		// dismiss the alert dialog fragment which may be displayed by this fragment
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * Start to measure and start service 
	 */
	public void startMeasurement(String macAddress, boolean startByListenMode, boolean BLEMode) 
	{
		// Parameters are stored in fields because they are only pushed to the service later, in
		// onServiceConnected.
		mMeterConnection = mCallBack.getMeterConnection();
		mMeterMACAddress = macAddress;
		mStartByListenMode = startByListenMode;
		mBLEMode = BLEMode;

		// Import is disabled for a BLE session and re-enabled when it ends.
		mImport.setEnabled(!mBLEMode);
		
		// If the service's last state is already finished or meter-off, this call ends the
		// session: it unbinds and reports finished instead of starting. Otherwise binding needs
		// both a connection and a non-empty MAC address.
		if (MeasurementService.sLastState == MeasurementService.MESSAGE_STATE_FINISH_MEASUREMENT
				|| MeasurementService.sLastState == MeasurementService.MESSAGE_STATE_TURN_OFF_METER) {
			if (mBLEMode) mImport.setEnabled(true);
			unbindService(mActivity);
			mCallBack.onMeasurementFinished();
		}
		
		else if (mMeterConnection != null && !TextUtils.isEmpty(mMeterMACAddress)) bindService(); // start service
	}

	/**
	 * <ol>
	 * <li>bind {@link MeasurementService}</li>
	 * <ol>
	 * <br/>
	 * <b>Note:</b>
	 * <p>
	 * {@link #startMeasurement(String, boolean, boolean)} is called if this
	 * method is being called in a right way.<br/>
	 * </p>
	 */
	private void bindService() 
	{
		// If the service is already bound nothing happens, so parameters from this call do not
		// reach the running service.
		if (!MeasurementService.sBound)
		{
			// Binding uses the application context with BIND_AUTO_CREATE, so the service is
			// created if needed and the binding is not tied to the activity instance.
			Intent intent = new Intent(mActivity, MeasurementService.class);
			// start "MeasurementService" first.
			mActivity.getApplicationContext().bindService(intent, mMeasurementServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Set ServiceConnection for {@link MeasurementService}
	 */
	private ServiceConnection mMeasurementServiceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// The binder is the service's local binder, which returns the service object directly.
			MeasurementService.MeasurementBinder binder = (MeasurementService.MeasurementBinder) service;
			mMeasurementService = binder.getService();
			MeasurementService.sBound = true;
			// The receiver is registered before the measurement starts so no early broadcast is
			// missed.
			registerMeasurementReceiver();
			if (MeasurementService.sBound) 
			{
				// The service keeps this connection for later use.
				mMeasurementService.setMeasurementServiceConnection(this); // keep
																			// ServiceConnection
																			// for
																			// later
																			// use
				mMeasurementService.setMeterConnection(mMeterConnection);
				mMeasurementService.setMeterMACAddress(mMeterMACAddress);
				mMeasurementService.setStartByListenMode(mStartByListenMode);
				mMeasurementService.setBLEMode(mBLEMode); // 判斷是否為BLE

				// Starts only after every parameter has been set on the service.
				mMeasurementService.startMeasurement();
				// disable widgets when starting measurement
				mCallBack.onMeasurementStarted();

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// Called when the service is lost unexpectedly; clears the shared flags and stops
			// listening for its broadcasts.
			MeasurementService.sBound = false;
			MainActivity.sStartMeasurement = false;
			unregisterMeasurementReceiver(mActivity);
			
		}
	};

	/**
	 * Each call creates a new receiver; unregisterMeasurementReceiver clears the field so the next
	 * registration starts fresh.
	 */
	private void registerMeasurementReceiver() 
	{
		mMeasurementReceiver = new MeasurementReceiver();
		IntentFilter filter = new IntentFilter();

		filter.addAction(INTENT_READY_START_MEASUREMENT);
		filter.addAction(INTENT_UNKNOWN_EXCEPTION);
		filter.addAction(INTENT_EXCEED_RETRY_TIMES);

		filter.addAction(INTENT_MEASURING);
		filter.addAction(INTENT_MEASURING_SECOND);
		filter.addAction(INTENT_MEASUREMENT_SUCCESSFUL);
		filter.addAction(INTENT_COMMUICATION_TIMEOUT);
		filter.addAction(INTENT_FINISH_MEASUREMENT);

		filter.addAction(INTENT_BT_NOT_ENABLED_EXCEPTION);
		filter.addAction(INTENT_NOT_SUPPORT_METER);
		filter.addAction(INTENT_TURN_OFF_METER);

		// Registered on the activity, so unregistering must use the same activity context, which
		// is why mActivity is passed to the unregister calls.
		mActivity.registerReceiver(mMeasurementReceiver, filter);
		
	}

	/**
	 * send a alert dialog if any error occurs.
	 * 
	 * @param message
	 *            error message
	 */
	private void showAlertDialog(String message) {
		// Widgets are locked before the dialog appears; the dialog's OK button calls
		// onMeasurementFinished.
		mCallBack.onShowAlertDialog(); // lock all widgets in activity

		DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);
		alertDialogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * inner class for receiving broadcast from {@link MeasurementService} and
	 * then updating UI
	 * 
	 */
	public class MeasurementReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try {
				// Goes through the static mFragment, and any exception, such as a missing extras
				// bundle or a non-numeric message, is swallowed so the broadcast is dropped.
				mFragment.postOnReceive(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * whenever broadcasting is occurred to update UI
	 * 
	 * @param intent
	 *            flag for identifying broadcasting
	 */
	private void postOnReceive(Intent intent) {

		String action = intent.getAction();
		// getExtras must not be null here; otherwise the exception is caught and ignored in
		// MeasurementReceiver.
		String message = intent.getExtras().getString("MEASUREMENT_MESSAGE");


		boolean showAlertDialog = false;
		// Broadcasts that arrive while the activity is not resumed are ignored entirely, including
		// finish and meter-off.
		if (MainActivity.sOnResume) {
			// These actions change nothing on screen.
			if (action.equals(DataFragment2.INTENT_EXCEED_RETRY_TIMES) ||
					action.equals(DataFragment2.INTENT_COMMUICATION_TIMEOUT) ||
					action.equals(DataFragment2.INTENT_UNKNOWN_EXCEPTION) ||
					action.equals(DataFragment2.INTENT_BT_NOT_ENABLED_EXCEPTION) ||
					action.equals(DataFragment2.INTENT_NOT_SUPPORT_METER) ||
					action.equals(DataFragment2.INTENT_MEASUREMENT_SUCCESSFUL) ||
					action.equals(DataFragment2.INTENT_READY_START_MEASUREMENT))
			{
				/* If action is one of the following actions,
				 * then will not be done anything.
				 */
			}
			else if (action.equals(DataFragment2.INTENT_MEASURING))
			{
				// The reading is the text before the first ':'; "0" means no reading. Example:
				// "97:..." plots 97 at the current time.
				String[] strs = message.split(":");
				if (!strs[0].equals("0"))
				{
					int value = Integer.valueOf(strs[0]);
					Date date = Calendar.getInstance().getTime();
					Locale locale = mActivity.getResources().getConfiguration().locale;
					
					// The chart is updated first so the x-axis is rebuilt from the chart's updated
					// lists.
					mTmChart.updateMeasureRecord(value, date);
					mTmChartXAxis.setMeasureRecords(mRecords, mTmChart.getMeasureRecords(), mTmChart.getDates(), mTmChart.getMeasurePoints(), mTmChart.getIsImportedRecords());
					if (MainActivity.sOnResume) {
						updatePO(value, date);
						smoothScrollTrendChart();
					}
				}
			}
			else if (action.equals(DataFragment2.INTENT_FINISH_MEASUREMENT))
			{
				// Unbinding first also removes the receiver, so no later broadcast of this session
				// is handled.
				unbindService(mActivity);
				
				if (mBLEMode) mImport.setEnabled(true);
				// Shows "--" as the value unless it already shows the no-value text.
				if (!mValue.getText().toString().equals(mActivity.getResources().getString(R.string.no_value)))
					mValue.setText("--");
				mCallBack.onMeasurementFinished();
			}
			else if (action.equals(DataFragment2.INTENT_TURN_OFF_METER))
			{
				unbindService(mActivity);
				// The message is an error number: -1 means the meter was turned off normally, and
				// the listed codes map to specific texts. Any other code shows the unknown-error
				// text; a non-numeric message throws and is swallowed by the receiver.
				int err_no = Integer.valueOf(message);
				if (err_no == -1) // turn off meter
				{
					if (mBLEMode) mImport.setEnabled(true);
					if (!mValue.getText().toString().equals(mActivity.getResources().getString(R.string.no_value))) 
						mValue.setText(R.string.no_value);
					mCallBack.onMeasurementFinished();
				}
				else
				{
					// The dialog is only flagged here and shown after the whole dispatch, with the
					// message replaced by the mapped text.
					showAlertDialog = true;
					switch (err_no)
					{
					case 1:
						message = getString(R.string.over_error);
						break;
					case 4:
						message = getString(R.string.measure_error);
						break;
					case 10:
						message = getString(R.string.rom_not_resp_error);
						break;
					case 11:
						message = getString(R.string.low_battery_error);
						break;
					case 14:
						message = getString(R.string.data_not_correct_error);
						break;
					default:
						message = getString(R.string.unknow_error);
						break;
					}
				}
			}
		}
		// "ShowAlertDialog" must be put at the end of this function!
		if (showAlertDialog) 
			showAlertDialog(message);
	}

	/**
	 * inner class for creating alert dialog
	 */
	public static class AlertDialogFragment extends DialogFragment 
	{
		/**
		 * Host callback used by the OK button to end the measurement.
		 */
		OnMeasurementListener mCallBack;
		private String mMessage;

		static AlertDialogFragment newInstance(String message) 
		{
			AlertDialogFragment f = new AlertDialogFragment();

			Bundle args = new Bundle();
			args.putString("MESSAGE", message);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onAttach(Activity activity) 
		{
			super.onAttach(activity);
			try 
			{
				mCallBack = (OnMeasurementListener) activity;
			} catch (ClassCastException e) 
			{
				throw new ClassCastException(activity.toString() + " must implement " + OnImportListener.class.getName());
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			// The message comes from the arguments, so it survives recreation of the dialog.
			mMessage = getArguments().getString("MESSAGE");
			// Back and outside taps cannot dismiss it; only OK closes it, and OK calls
			// onMeasurementFinished.
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			// Builds on the static fragment's activity rather than this dialog's own host.
			AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.mActivity);
			builder.setTitle(R.string.error)
					.setMessage(mMessage)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mCallBack.onMeasurementFinished();
				}
			}).setCancelable(false);
			return builder.create();
		}
	}

	/**
	 * unbind {@link MeasurementService}
	 * 
	 * @param context
	 *            the UI context of target activity (<b>make sure not to use
	 *            other context which may cause problem</b>)
	 */
	private void unbindService(Context context) 
	{
		// The receiver is removed even when the service is not bound.
		unregisterMeasurementReceiver(context);
		// mMeasurementService is set only in onServiceConnected, so this also skips unbinding when
		// a bind was requested but never connected.
		if (MeasurementService.sBound && mMeasurementService != null) 
		{
			mActivity.getApplicationContext().unbindService(mMeasurementServiceConnection);
			MeasurementService.sBound = false;
		}

	}

	/**
	 * unregister {@link MeasurementReceiver} to avoid receiving broadcasting
	 * from {@link MeasurementService}
	 * 
	 * @param context
	 *            the UI context of target activity (<b>make sure not to use
	 *            other context which may cause problem</b>)
	 */
	private void unregisterMeasurementReceiver(Context context) 
	{
		// Resetting the field to null makes repeated calls harmless; unregistering the same
		// receiver twice would throw IllegalArgumentException.
		if (mMeasurementReceiver != null) 
		{
			context.unregisterReceiver(mMeasurementReceiver);
			mMeasurementReceiver = null;
		}
	}

	/**
	 * Must run before setListeners and before any code that reads these fields.
	 */
	private void findViews(View view) {
		mRoot = (RelativeLayout) view.findViewById(R.id.root);
		mValue = (TextView) view.findViewById(R.id.tv_value);
		mDate = (TextView) view.findViewById(R.id.tv_date);
		mTime = (TextView) view.findViewById(R.id.tv_time);

		mUnit = (TextView) view.findViewById(R.id.tv_unit);
		mTm50 = (TextView) view.findViewById(R.id.tv_temp_50);
		mTm40 = (TextView) view.findViewById(R.id.tv_temp_40);
		mTm30 = (TextView) view.findViewById(R.id.tv_temp_30);
		mTm20 = (TextView) view.findViewById(R.id.tv_temp_20);
		mTm10 = (TextView) view.findViewById(R.id.tv_temp_10);
		mTm0 = (TextView) view.findViewById(R.id.tv_temp_0);

		mUnitArrow = (ImageView) view.findViewById(R.id.img_unit_arrow);
		mBar = (ImageView) view.findViewById(R.id.img_bar);

		mPairMeter = (ImageButton) view.findViewById(R.id.ib_pair_meter);
		mImport = (Button) view.findViewById(R.id.ib_import);

		mTmChart = (TMChart) view.findViewById(R.id.temperatureChart);
		mTmChartXAxis = (TMChartXAxis) view.findViewById(R.id.tmchart_xaxis);
		mTmScrollView = (HScrollView) view.findViewById(R.id.hsv_tm);
		mTmXAxisScrollView = (HScrollView) view.findViewById(R.id.hsv_tm_xaxis);
		mLLTm = (LinearLayout) view.findViewById(R.id.ll_tm);
	}
	
	/**
	 * Set the unit and the y-axis labels
	 */
	private void initLabels() {
		// Labels come from TDLinkConst.SPO2, index 0 on the lowest label; updatePO uses the same
		// array to scale the bar.
		mUnit.setText("%");
		String[] yAxis = TDLinkConst.SPO2;
		mTm0.setText(yAxis[0]);
		mTm10.setText(yAxis[1]);
		mTm20.setText(yAxis[2]);
		mTm30.setText(yAxis[3]);
		mTm40.setText(yAxis[4]);
		mTm50.setText(yAxis[5]);

	}
	
	/**
	 * Open the database and create the data service
	 */
	@SuppressLint("NewApi")
	private void setInstance() {
		// The DEMO_MODE preference defaults to false and is passed to the data service.
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "DEMO_MODE", false).toString());

		mDbHelper = DbHelper.getDbHelper(mActivity);
		// The database is opened here and handed to the data service.
		mDb = mDbHelper.openDb();
		mDataService = DataService.newInstance(mDb, isDemo);
	}

	private void setListeners() {
		// This listener removes itself after its first pass that finds a measured chart.
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		mTmScrollView.setScrollViewListener(this);
		mTmXAxisScrollView.setScrollViewListener(this);
		mUnit.setOnClickListener(mTMOnClickListener);
		mUnitArrow.setOnClickListener(mTMOnClickListener);
		mPairMeter.setOnClickListener(mPairMeterOnClickListener);
		mImport.setOnClickListener(mImportOnClickListener);
	}

	/**
	 * To set bluetooth address of device which is going to paired
	 */
	View.OnClickListener mPairMeterOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new pairing dialog is created on each click.
			meterDialog = MeterPreferenceDialog.newInstance();
			meterDialog.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
		}
	};

	/**
	 * To import PO records
	 */
	View.OnClickListener mImportOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// During a listen-mode session with a known MAC address, the click stops the
			// measurement. Otherwise it pauses listen mode, resets the import service state and
			// opens the record list.
			if (!TextUtils.isEmpty(mMeterMACAddress) && mStartByListenMode) 
				MeasurementService.turnOffMeasurement(1);
			
			else {
				mActivity.pauseListenMode();

				ImportMeterRecordService.sLastState = 0;

				listviewDialog = new ListViewDialog(mActivity);
				listviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				listviewDialog.show();
			}
		}
	};
	
	/**
	 * Scroll the trend chart and its x-axis to the most-right position
	 */
	private void smoothScrollTrendChart() {
		// The 500 ms delay gives the chart time to lay out. Both views scroll to chart width minus
		// visible width, the right edge: a 2000 px chart in an 800 px view gives 1200.
		mTmScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				canScrollChanged = false;
				int xPoint = mTmChart.getWidth() - mTmScrollView.getWidth();
				mTmScrollView.scrollTo(xPoint, 0);
				mTmXAxisScrollView.scrollTo(xPoint, 0);
				canScrollChanged = true;
			}
		}, 500);
	}

	/**
	 * Initialize UI.
	 */
	private void init() {
		try {
			Locale locale = this.getResources().getConfiguration().locale;
			// Shows the first chart record, or today's date and time with the no-value text and a
			// zero-height bar when there are no records; any exception leaves the screen as it is.
			if (mRecords != null && mRecords.size() > 0) {
				SPO2TrendChartVO vo = mRecords.get(0);
				updatePO(vo.getSPO2RecordVO().getSpO2(), vo.getSPO2RecordVO().getMeasureDate());
			} else {
				Calendar cal = Calendar.getInstance();
				mDate.setText(DateUtils.getDateString(mActivity, locale, cal.getTime(), false, false));
				mTime.setText(DateUtils.getTimeString(mActivity, cal.getTime()));
				mValue.setText(R.string.no_value);
				mBar.getLayoutParams().height = 0;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Update UI
	 */
	private void updatePO(int po, Date measureDate) {
		mValue.setText(String.valueOf(po));
		Locale locale = this.getResources().getConfiguration().locale;
		mDate.setText(DateUtils.getDateString(mActivity, locale, measureDate, false, false));
		mTime.setText(DateUtils.getTimeString(mActivity, measureDate));
		mUnit.setVisibility(View.VISIBLE);

		// bar's range is from top of TM0 label to po view
		float offset = mBar.getBottom() - (mLLTm.getTop() + mTm0.getBottom());
		float step = (yAxisList.get(0) - yAxisList.get(1)) / (Float.valueOf(TDLinkConst.SPO2[1]) - Float.valueOf(TDLinkConst.SPO2[0]));
		float y = offset + step * (po - Float.valueOf(TDLinkConst.SPO2[0]));
		// must not be negative
		if (y < 0)
			y = 0;
		// The cast drops the fraction, so 265.7 becomes 265.
		mBar.getLayoutParams().height = (int) y;
	}

	/**
	 * convert a value of the given unit to pixel
	 * 
	 * @param value
	 * @param typedValue
	 *            unit of the value
	 */
	private float convertTypeValueToPixel(float value, int typedValue) {
		// applyDimension scales by the display metrics for the given unit, for example 10 dip on a
		// density-2 screen gives 20 px.
		Resources r = this.getResources();
		float px = TypedValue.applyDimension(typedValue, value, r.getDisplayMetrics());
		return px;
	}

}
