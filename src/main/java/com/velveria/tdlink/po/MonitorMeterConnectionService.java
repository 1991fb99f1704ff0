/*
 * Keeps a Bluetooth meter listener running in the background while MainActivity is resumed, and
 * opens ImportActivity when a meter connects. onStartCommand posts a start message to a background
 * HandlerThread, whose handler creates the shared AndroidBluetoothConnection once, loads paired
 * addresses from shared preferences and starts listening. Bluetooth-state and screen broadcasts
 * pause or restart that listening. Connection messages from the library arrive on
 * MeterConnectionHandler, which either launches ImportActivity directly or starts a helper thread
 * for an LE connection. The result of that LE attempt comes back through the LE listener and
 * v4BringHandler.
 */
package com.velveria.tdlink.po;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MonitorMeterConnectionService extends Service {
	private static final String TAG ="MonitorMeterConnectionService";
	/**
	 * Message codes sent to v4BringHandler: 2 when a named LE device notifies, 3 when the LE
	 * attempt disconnects or finds no connected device.
	 */
	private static final int MESSAGE_STATE_DEVICE_NORMAL = 2;
	private static final int MESSAGE_STATE_FAIL = 3;
	public static final int MESSAGE_START_MONITOR = 0;
	private Looper mServiceLooper;
	/**
	 * Set to false when BluetoothUtil throws NotSupportBluetoothException in onCreate. The setup,
	 * listen and pause methods check it first, and onDestroy uses it to tell whether the receivers
	 * were registered.
	 */
	private boolean mSupportBT;
	private ServiceHandler mServiceHandler;
	private MeterConnectionHandler mMeterConnectionHandler;
	/**
	 * Null until setupAndroidBluetoothConnection succeeds; shared by the handlers, both receivers,
	 * the helper thread and the LE listener, and never reset in this class.
	 */
	private AndroidBluetoothConnection mMeterConnection;
	private BluetoothAdapter mLocalBluetoothAdapter;
	private BroadcastReceiver mBluetoothStateReceiver;
	private BroadcastReceiver mScreenStateReceiver;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Non-null from startV4BringThread until v4BringHandler handles its first message, which
	 * limits LE connect attempts to one at a time.
	 */
	private v4BringThread mV4BringThread;
	private v4BringHandler mV4BringHandler;
	
	/**
	 * Runs on the background HandlerThread and holds the service weakly, so queued messages do not
	 * keep a destroyed service reachable.
	 */
	private  final static class ServiceHandler extends Handler  {

		private final WeakReference<MonitorMeterConnectionService> mService;
		 
		 public ServiceHandler(Looper looper, MonitorMeterConnectionService service) {
		   super(looper);
		   mService = new WeakReference<MonitorMeterConnectionService>(service);
		 } 
		
		 @Override
		 public void handleMessage(Message msg){
			 MonitorMeterConnectionService service = mService.get();
			  if (service != null) {
				  switch (msg.what) {
				  case MESSAGE_START_MONITOR:
						// A start request that arrives while MainActivity is not resumed is
						// dropped; the Bluetooth-on and screen-on receivers retry under the same
						// condition.
						if (MainActivity.sOnResume) {
							service.setupAndroidBluetoothConnection();
							service.switchToListenMode();
						}
						break;
				  }
			  }
		  } 
	}
	
	
	/**
	 * No looper is passed, so it binds to the looper of the thread that ran onCreate. Only what 1
	 * is acted on, with the new connection state in arg1.
	 */
	private static class MeterConnectionHandler extends Handler{
		private final WeakReference<MonitorMeterConnectionService> mService;
		 
		 public MeterConnectionHandler(MonitorMeterConnectionService service) {
		   mService = new WeakReference<MonitorMeterConnectionService>(service);
		 } 
			@Override
			public void handleMessage(Message msg){
				MonitorMeterConnectionService service = mService.get();
				if (service != null){
					
					switch (msg.what){
					
					// connection state changed, new state in arg1
					case 1:

						Log.i(TAG, 
								"MESSAGE_STATE_CHANGE: " + msg.arg1);
						switch (msg.arg1) {
						// arg1 4 and 5 both open ImportActivity in classic mode, and only 5 sets
						// the stack-failure flag; 6 starts the LE helper thread instead.
						case 4:
							service.writeLog( "get connection by listen mode");
							service.bringAppToForeground(false);
							break;
						case 5:
							service.writeLog( "get bluetooth stack null exception");
							service.bringAppToForeground(true);
							break;
						case 6:
							service.bringAppToForegroundV4(false);
							break;
						}
							break;
					}
				}
			}

	} 
	
	public AndroidBluetoothConnection getMeterConnection(){
		return mMeterConnection;
	}

	/**
	 * Returned from onBind so that clients in the same process can reach this service instance
	 * directly.
	 */
	public class LocalBinder extends Binder {
		MonitorMeterConnectionService getService() {
            // Return this instance so clients can call public methods
            return MonitorMeterConnectionService.this;
        }
    }


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate(){
		// The looper and handlers are created before the adapter lookup, so onStartCommand still
		// has a handler when Bluetooth is unsupported; receivers are registered only if the lookup
		// succeeds.
		try{
			HandlerThread thread = new HandlerThread("ServiceStartArguments",
					Process.THREAD_PRIORITY_BACKGROUND);
		    thread.start();
		    
		    mServiceLooper = thread.getLooper();
		    mServiceHandler = new ServiceHandler(mServiceLooper, this);
		    mMeterConnectionHandler = new MeterConnectionHandler(this);
		    mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
			mSupportBT = true;
		    
		    mBluetoothStateReceiver = new BluetoothStateReceiver();
		    IntentFilter filter = new IntentFilter();
		    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		    registerReceiver(mBluetoothStateReceiver, filter);
		    
		    mScreenStateReceiver = new ScreenStateReceiver();
		    IntentFilter filter2 = new IntentFilter();
		    filter2.addAction(Intent.ACTION_SCREEN_ON);
		    filter2.addAction(Intent.ACTION_SCREEN_OFF);
		    registerReceiver(mScreenStateReceiver, filter2);
		} catch (NotSupportBluetoothException e){
			mSupportBT = false;
			writeLog("not support bt");
		}
	}
	
	@Override
	public void onDestroy(){
		writeLog("service done");
		// Quitting the looper stops the background thread and discards any start messages still
		// queued.
		mServiceLooper.quit();
		// onCreate registered both receivers only when Bluetooth is supported.
		if (mSupportBT) {
			unregisterReceiver(mBluetoothStateReceiver);
			unregisterReceiver(mScreenStateReceiver);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		writeLog("service starting");
		// The start work is posted to the background thread; startId goes in arg1 but
		// ServiceHandler does not read it, and START_STICKY asks the system to recreate the
		// service after it is killed.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.what = MESSAGE_START_MONITOR;
		mServiceHandler.sendMessage(msg);

		return START_STICKY;
	}
	
	/**
	 * Stops classic listening, plus LE listening on LE-capable devices, only while the connection
	 * is in state 1. The STATE_TURNING_OFF check lets the Bluetooth-off broadcast still pause
	 * while isEnabled already reports false.
	 */
	public void pauseListenMode(){
		if (mSupportBT && mMeterConnection != null)
			if (mLocalBluetoothAdapter.isEnabled()
					|| mLocalBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)
				if (mMeterConnection.getState() == 1){
					mMeterConnection.disconnect();
					if (getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE)) {
						mMeterConnection.LeDisconnect();
					}
					writeLog( "pause listen mode");
				}
	}
	
	/**
	 * Unlike pauseListenMode, this ignores the connection state and the turning-off case, and
	 * disconnects whenever the adapter is enabled.
	 */
	public void forcePauseListenMode(){
		if (mSupportBT && mMeterConnection != null)
			if (mLocalBluetoothAdapter.isEnabled()){
					mMeterConnection.disconnect();
					if (getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE)) {
						mMeterConnection.LeDisconnect();
					}
					writeLog( "pause listen mode");
				}
	}
	
	/**
	 * Synchronized because it is called from the background handler and from the receivers on the
	 * main thread. Once mMeterConnection is assigned, later calls do nothing; if creation throws,
	 * the field stays null and a later call tries again.
	 */
	public synchronized void setupAndroidBluetoothConnection(){
		Log.i(TAG, "setupAndroidBluetoothConnection()");
		if (mSupportBT && mMeterConnection == null){
			try{
				mMeterConnection = ConnectionManager.createAndroidBluetoothConnection(mMeterConnectionHandler);
				mMeterConnection.canScanV3KNV(false);
				mMeterConnection.setLeConnectedListener(mLeConnectedListener);
				updatePairedList();
			}catch (Exception e){
				
			}
		}
	}
	
	/**
	 * Reads keys BLE_PAIRED_METER_ADDR_0 to _9 in order and stops at the first missing key or
	 * empty value. For example, if keys 0 and 1 are set, 2 is missing and 3 is set, the result has
	 * two entries with addrCount 2, and key 3 is never read. mMeterConnection must already be
	 * non-null.
	 */
	public void updatePairedList(){
		Map<String, String> addrs = new HashMap<String, String>();
		String addr;
		int addrCount = 0;
		for(int i = 0; i < 10; i++){
			addr = "BLE_PAIRED_METER_ADDR_" + String.valueOf(i);
			if (SharePreferencesUtils.checkSharedPreferencesKey(
							getApplicationContext(), 
							addr)){
				addr = 
						SharePreferencesUtils.getValueFromSharedPreferences(
								getApplicationContext(), 
								addr, 
								"").toString();
				if (TextUtils.isEmpty(addr)){
					break;
				}else{
					addrs.put("BLE_PAIRED_METER_ADDR_" + String.valueOf(i), addr);
					addrCount++;
				}
			}else{
				break;
			}
		}
		
		mMeterConnection.updatePairedList(addrs, addrCount);
	}
	
	/**
	 * Starts listening only when the adapter is enabled and the connection is in state 0, so a
	 * call made in any other state does nothing; LE listening is added on LE-capable devices.
	 */
	public void switchToListenMode(){
		if (mSupportBT && mMeterConnection != null)
			if (mLocalBluetoothAdapter.isEnabled())
				if (mMeterConnection.getState() == 0){
					mMeterConnection.listen();
					if (getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE)) {
						mMeterConnection.LeListen();
					}
					writeLog( "start monitor and listen bt connection");
				}
	}
	
	// bring activity to front
		private void bringAppToForeground(boolean bluetoothStackFail){
			
			// Clears ImportMeterRecordService's static last state and message before launching.
			ImportMeterRecordService.sLastState = 0;
			ImportMeterRecordService.sLastMessage = "";
			
			 // Opens ImportActivity in a new task in classic mode, marked as a listen-mode start
			 // and carrying the connected device's address.
			 Intent i = new Intent(this, ImportActivity.class )
			 .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			 | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			 i.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
			 i.putExtra("START_IMPORT_BY_LISTEN_MODE", true);
			 i.putExtra("BLE_MODE", false);
			 i.putExtra("IS_MEASURING", true);
			 i.putExtra("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
			 
			 
			 startActivity(i);
		}
		
		private void bringAppToForegroundV4(boolean bluetoothStackFail){
			startV4BringThread();
		} 
			
		/**
		 * The handler is created on the calling thread, which is MeterConnectionHandler's looper,
		 * so LE results are handled there. When v4BringHandler handles a message it clears both
		 * fields, which allows the next attempt.
		 */
		private void startV4BringThread(){
			if (mV4BringThread == null){
				mV4BringThread = new v4BringThread();
				mV4BringHandler = new v4BringHandler(this);
				mV4BringThread.start();
			}
		}
		
		/**
		 * Looks up the paired device by the connected address and starts an LE connection to it;
		 * success is reported later by the LE listener, not by this thread.
		 */
		private class v4BringThread extends Thread {
			public void run() {
				// The thread has its own looper, presumably so the LE connect call has a looper to
				// work with; it handles what is already queued, then the thread ends.
				Looper.prepare();
				
				String devName = null;
				if (mMeterConnection != null){
					devName = mMeterConnection.getConnectedDeviceName();
					if (devName != null){
						BluetoothDevice device = BluetoothUtil.getPairedDevice(mMeterConnection.getConnectedDeviceAddress());
						mMeterConnection.LeConnect(getApplicationContext(), device);
					}	
				}
				// With no connection or no connected device the attempt fails at once.
				if (devName == null && mV4BringHandler != null)
					mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}
		
		/**
		 * Clears the helper fields on every message, so the first result ends the attempt whether
		 * it succeeded or failed. On MESSAGE_STATE_DEVICE_NORMAL it opens ImportActivity in BLE
		 * mode, not marked as a listen-mode start.
		 */
		private class v4BringHandler extends Handler{
			private final WeakReference<MonitorMeterConnectionService> mService;
			 
			 public v4BringHandler(MonitorMeterConnectionService service) {
			   mService = new WeakReference<MonitorMeterConnectionService>(service);
			 } 
			@Override
			public void handleMessage(Message msg){
				mV4BringThread = null;
				mV4BringHandler = null;
				
				if (msg == null)
					return;
				
				if (mService != null){
					MonitorMeterConnectionService service = mService.get();
					if (service != null){
								
						switch (msg.what){
						
								// MESSAGE_STATE_FAIL only resets the fields above.
								case MESSAGE_STATE_DEVICE_NORMAL: 
									 Intent i = new Intent(MonitorMeterConnectionService.this, ImportActivity.class )
									 .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									 | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
									 i.putExtra("METER_MAC_ADDRESS", mMeterConnection.getConnectedDeviceAddress());
									 i.putExtra("START_IMPORT_BY_LISTEN_MODE", false);
									 i.putExtra("BLE_MODE", true);
									 i.putExtra("BLUETOOTH_STACK_FAIL", false);
									 
									 
									 startActivity(i);
								break;
						}
					}
				}
			}

		} 
		
		/**
		 * Off and turning-off states pause listening. The on state sets up the connection if
		 * needed and listens again, but only while MainActivity is resumed; turning-on only sets
		 * the log text.
		 */
		public class BluetoothStateReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
	                final int state = intent.getIntExtra(
	                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	                String result = "";
	                switch (state) {
	                    case BluetoothAdapter.STATE_OFF:
	                    case BluetoothAdapter.STATE_TURNING_OFF:
	                    	result = "Turning Bluetooth off...";
	                    	pauseListenMode();
	                        break;
	                    case BluetoothAdapter.STATE_ON:
	                    	result = "Bluetooth on";
							if (MainActivity.sOnResume){
								setupAndroidBluetoothConnection();
								switchToListenMode();
							}
	                        break;
	                    case BluetoothAdapter.STATE_TURNING_ON:
	                        result = "Turning Bluetooth on...";
	                        break;
	                }
	                writeLog(result);
				}
							
							
			}
					
		}
		
		/**
		 * Screen off pauses listening; screen on sets up and restarts it under the same
		 * MainActivity.sOnResume condition as the start message.
		 */
		public class ScreenStateReceiver extends BroadcastReceiver {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean scrrenOn = false;
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					  pauseListenMode();
					  
					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						scrrenOn = true;
						if (MainActivity.sOnResume){
							setupAndroidBluetoothConnection();
							switchToListenMode();
						}
								
					} 
					if (scrrenOn)
						writeLog( "screen on");
					else
						writeLog( "screen off");
					
			}
		}
		
		
		private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = 
				new AndroidBluetoothConnection.LeConnectedListener() {
			
			@Override
			@SuppressLint("NewApi")
			public void onCharacteristicChanged_Notify(
					BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				// Only a device that reports a name is marked LE-connected and counted as a
				// successful attempt.
				if (gatt != null)
					if (gatt.getDevice() != null)
						if (gatt.getDevice().getName() != null) {
							mMeterConnection.LeConnected(gatt.getDevice());
							// The handler exists only while a helper thread is running.
							if (mV4BringHandler != null)
								mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_DEVICE_NORMAL);
						}
				
			}

			
			
			@Override
			public void onCharacteristicChanged(
					BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				
				if (ImportMeterRecordService.sBound) {
				}
			}
			
			@Override
			@SuppressLint("NewApi")
			public void onConnectionStateChange_Disconnect(BluetoothGatt gatt,
					int status, int newState) {
					// mMeterConnection is non-null here because the listener is registered only
					// after the field is assigned, and the field is never cleared. On disconnect,
					// LE listening is re-armed and any pending attempt is reported as failed.
					mMeterConnection.LeDisconnect();
					mMeterConnection.LeListen();
					if (mV4BringHandler != null)
						mV4BringHandler.sendEmptyMessage(MESSAGE_STATE_FAIL);
			}

	
			@Override
			@SuppressLint("NewApi")
			public void onDescriptorWrite_Complete(BluetoothGatt gatt,
					BluetoothGattDescriptor descriptor, int status) {

			}
	
		};
		
		// Logging is disabled
		private void writeLog(String message){
		}

}
