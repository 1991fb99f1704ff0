/*
 * Hosts the import screen for a meter, passing the intent's meter address, listen-mode and
 * BLE-mode values to an ImportFragment. In onStart it binds to MonitorMeterConnectionService, and
 * once connected it asks the fragment to start the import, if the service has a meter connection.
 * The fragment calls back through OnImportListener: onImportStarted sets a static flag, and
 * onImportFinished resets the import service's static state, unbinds and returns to MainActivity
 * with the last import state. The binding is dropped again in onStop, and the static sOnResume
 * exposes whether the screen is in the foreground.
 */
package com.velveria.tdlink.po;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.po.fragment.ImportFragment;
import com.velveria.tdlink.po.interfaces.OnImportListener;

public class ImportActivity extends FragmentActivity implements OnImportListener {

	private static final String TAG = "ImportActivity";
	
	private boolean mBound = false;
	private MonitorMeterConnectionService mMonitorMeterConnectionService;
	/**
	 * On connection, the service is stored and the import is tried at once; on disconnection, the
	 * reference is cleared.
	 */
	private ServiceConnection mMonitorMeterConnectionServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			MonitorMeterConnectionService.LocalBinder binder = (MonitorMeterConnectionService.LocalBinder) service;
			mMonitorMeterConnectionService = binder.getService();
			mBound = true;
			
			startImportProcess();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			mMonitorMeterConnectionService = null;
			mBound = false;
		}
		
	};
	
	/**
	 * Set by onImportStarted and cleared by onImportFinished; static so other classes can read it
	 * without an instance.
	 */
	public static boolean sStartImport;
	
	@Override
	public AndroidBluetoothConnection getMeterConnection() {
		AndroidBluetoothConnection connection = null;
		if(mBound) {
			connection = mMonitorMeterConnectionService.getMeterConnection();
		}
		
		return connection;
	}

	private boolean mStartByListenMode;
	private String mMACAddress;
	private boolean mBLEMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sOnResume = false;
		
		cancelNotification();
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			boolean isStartByImportService = bundle.getBoolean("START_BY_IMPORT_SERVICE", false);
			
			if(isStartByImportService) {
				// A STATE of 0, or a missing one, does nothing here.
				int state = bundle.getInt("STATE", 0); 
				
				switch(state) {
				case 0:
					break;
				// FINISH_IMPORT from the import service means the import is already over, so the
				// screen returns straight to MainActivity.
				case ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT:

					onImportFinished();
					break;
				}
			}
		}

		setContentView(R.layout.fragment_stack);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// After recreation the fragment manager still holds the fragment under this tag, so it is
		// reattached instead of a second one being added.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(
				"FRAGMENT_IMPORT_DIALOG");
		if(frag == null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			
			boolean bluetoothStackFail = getIntent().getBooleanExtra("BLUETOOTH_STACK_FAIL", false);
			mMACAddress = getIntent().getStringExtra("METER_MAC_ADDRESS");
			mStartByListenMode = getIntent().getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false);				
			mBLEMode = getIntent().getBooleanExtra("BLE_MODE", false);

			Fragment f = ImportFragment.newInstance(
					mMACAddress, mStartByListenMode, mBLEMode, bluetoothStackFail);
			
			ft.add(R.id.fragment_stack, f, 
					"FRAGMENT_IMPORT_DIALOG");
			
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.attach(frag);
			ft.commit();			
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onImportFinished() {
		sStartImport = false;

		// The last state is read before the service's statics are reset so it can still be passed
		// to MainActivity.
		int lastState = ImportMeterRecordService.sLastState;
		ImportMeterRecordService.sLastState = 0;
		ImportMeterRecordService.sLastMessage = "";
		
		unbindService();
		
		cancelNotification();
		
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		i.putExtra("BACK_FROM_IMPORT_ACTIVITY", true);
		i.putExtra("IMPORT_LAST_STATE", lastState);
		i.putExtra("START_IMPORT_BY_LISTEN_MODE", mStartByListenMode);
		i.putExtra("BLE_MODE", mBLEMode);
		startActivity(i);
		finish();
	}

	@Override
	public void onImportStarted() {
		sStartImport = true;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onShowAlertDialog() {
		// While an alert is showing, the screen is allowed to turn off.
		clearKeepScreenOnFlag();
	}

	@Override
	public void onStop() {
		super.onStop();
		sOnResume = false;
		clearKeepScreenOnFlag();
		
		// Pairs with the binding made in onStart, so each visible period holds one binding.
		unbindService();
	}
	
	private void bindService() {
		Intent intent = new Intent(this, MonitorMeterConnectionService.class);
		bindService(intent, mMonitorMeterConnectionServiceConnection, Context.BIND_AUTO_CREATE);
		// mBound is set before the connection arrives, so a stop before onServiceConnected runs
		// still unbinds.
		mBound = true;
	}
	
	private void cancelNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(1387);
	}

	private void clearKeepScreenOnFlag() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void startImportProcess() {
		// The import starts only when bound, the service has a meter connection and the fragment
		// exists; otherwise nothing happens and nothing here retries.
		if(mBound) {
			AndroidBluetoothConnection connection = mMonitorMeterConnectionService.getMeterConnection();
			if(connection != null) {
				Fragment frag = getSupportFragmentManager().findFragmentByTag(
						"FRAGMENT_IMPORT_DIALOG");
				if(frag != null) {
					ImportFragment importFragment = (ImportFragment) frag;
					importFragment.startImport(mMACAddress, mStartByListenMode, mBLEMode);
				}
			}
		}
	}
	
	private void unbindService() {
		// The guard keeps onStop after onImportFinished from unbinding twice; Android throws
		// IllegalArgumentException when a connection that isn't bound is unbound.
		if(mBound) {
			unbindService(mMonitorMeterConnectionServiceConnection);
			mBound = false;
		}
	}

	/**
	 * True between onResume and onStop, and reset in onCreate.
	 */
	public static boolean sOnResume;
	
	@Override
	protected void onResume() {
		super.onResume();
		sOnResume = true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Bundle bundle = getIntent().getExtras();
		// The extras are read again on every start, and without extras the activity never binds,
		// so no import is started.
		if(bundle != null) {
			mMACAddress = getIntent().getExtras().getString("METER_MAC_ADDRESS");
			mStartByListenMode =  getIntent().getExtras().getBoolean("START_IMPORT_BY_LISTEN_MODE");	
			mBLEMode =  getIntent().getExtras().getBoolean("BLE_MODE");	
			
			bindService();
		}
	}
}
