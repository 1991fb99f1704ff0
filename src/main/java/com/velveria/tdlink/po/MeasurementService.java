/*
 * Runs pulse-oximeter measurement for bound clients: a background thread connects to a meter over
 * a Bluetooth connection (optionally BLE), checks that the meter model is accepted, then reads one
 * SpO2/pulse record about every five seconds and imports each one through ImportService. The
 * thread reports every status as a Message to MeasurementHandler on the main looper, which updates
 * one notification, broadcasts a matching intent action and unbinds the client when measurement
 * ends. Clients reach the instance through MeasurementBinder and must call the setters before
 * startMeasurement, because run reads those fields. Static fields share the thread reference and
 * the last status across the process.
 */
package com.velveria.tdlink.po;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.po.constant.TDLinkEnum;
import com.velveria.tdlink.po.exception.BluetoothNotEnabledException;
import com.velveria.tdlink.po.exception.NeedSelectMeterException;
import com.velveria.tdlink.po.model.MeterProfile;
import com.velveria.tdlink.po.service.ImportService;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lifecycle: onCreate opens the database, builds ImportService and both handlers; onDestroy drops
 * the thread reference only if that thread is no longer running, then stops the background looper.
 */
public class MeasurementService extends Service {

	private static final String		TAG							= "MeasurementService";

	private DbHelper				mDbHelper;
	private SQLiteDatabase			mDb;

	private final IBinder			mBinder						= new MeasurementBinder();
	/**
	 * Runs on the background HandlerThread created in onCreate; here it only logs bind events.
	 */
	private ServiceHandler			mServiceHandler;
	/**
	 * Built in onCreate with the no-argument Handler constructor, so it is tied to the main
	 * looper; the measurement thread sends every status through it.
	 */
	private MeasurementHandler		mMeasurementHandler;

	private BluetoothAdapter		mLocalBluetoothAdapter;
	/**
	 * If this is still null when the thread runs, all connection and import work is skipped, and
	 * turnOffMeasurement has no effect.
	 */
	private AndroidBluetoothConnection	mMeterConnection;
	/**
	 * Required in BLE mode, where an empty value ends the run through the generic exception path;
	 * it is also the key used to look up the meter profile.
	 */
	private String				mMeterMACAddress;
	private boolean				mStartByListenMode;
	/**
	 * Chooses the LE connect loop at start and the LE disconnect/listen calls when the connection
	 * is reset.
	 */
	private boolean				mBLEMode;
	private AbstractMeter			mMeter;

	private NotificationCompat.Builder	mBuilder;
	/**
	 * Last text shown in the notification; FINISH_MEASUREMENT reuses it, and every broadcast
	 * carries it as MEASUREMENT_MESSAGE.
	 */
	private String				mNotificationContent;
	private ServiceConnection		mMeasurementServiceConnection;

	private ImportService			mImportService;
	/**
	 * unBindService unbinds only while this is true and then clears it, so a second finishing
	 * message does not unbind again.
	 */
	public static boolean			sBound;

	/**
	 * Static, so one measurement thread is shared by every instance; it stays non-null after the
	 * thread ends until onDestroy clears it.
	 */
	private static MeasurementThread	sMeasurementThread;

	public static final String		STATE						= "STATE";
	/**
	 * The handler overwrites these two after each notification with the latest message code and
	 * its text.
	 */
	public static int				sLastState					= 0;
	public static String			sLastMessage					= "";
	/**
	 * Reset to -1 at the start of each run and sent as text ("-1") in the MEASUREMENT_ERROR extra,
	 * which the TURN_OFF_METER notification shows.
	 */
	public static int				errNo						= -1;
	public static final String		START_BY_MEASUREMENT_SERVICE	= "START_BY_MEASUREMENT_SERVICE";
	public static final String		MEASUREMENT_MESSAGE			= "MEASUREMENT_MESSAGE";
	public static final String		MEASUREMENT_RECORDS			= "MEASUREMENT_RECORDS";
	public static final String		MEASUREMENT_SECOND			= "MEASUREMENT_SECOND";
	public static final String		MEASUREMENT_ERROR			= "MEASUREMENT_ERROR";

	/**
	 * Code 0 goes to ServiceHandler; codes 20 to 30 go to MeasurementHandler.
	 */
	public static final int			MESSAGE_BIND_SERVICE			= 0;
	public static final int			MESSAGE_STATE_READY_START_MEASUREMENT	= 20;
	public static final int			MESSAGE_STATE_UNKNOWN_EXCEPTION		= 21;
	public static final int			MESSAGE_STATE_EXCEED_RETRY_TIMES	= 22;
	public static final int			MESSAGE_STATE_MEASURING			= 23;
	public static final int			MESSAGE_STATE_MEASURING_SECOND		= 24;
	public static final int			MESSAGE_STATE_MEASUREMENT_SUCCESSFUL	= 25;
	public static final int			MESSAGE_STATE_COMMUICATION_TIMEOUT	= 26;
	public static final int			MESSAGE_STATE_FINISH_MEASUREMENT		= 27;
	public static final int			MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION	= 28;
	public static final int			MESSAGE_STATE_NOT_SUPPORT_METER		= 29;
	public static final int			MESSAGE_STATE_TURN_OFF_METER		= 30;

	/**
	 * Set true as the first step of run and false in its finally block, so it is true only while a
	 * measurement is in progress.
	 */
	public static boolean			sMeasurementThreadStarted		= false;

	@Override
	public IBinder onBind(Intent intent) {
		// Notify the service handler that a client has bound
		Message msg = mServiceHandler.obtainMessage();
		// Only logs on the background thread; the returned binder gives the client direct access
		// to this instance.
		msg.what = MESSAGE_BIND_SERVICE;
		mServiceHandler.sendMessage(msg);

		return mBinder;
	}

	@Override
	public void onCreate() {
		// Start up the thread running the service.  Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.  We also make it
		// background priority so CPU-intensive work will not disrupt our UI.
		HandlerThread thread = new HandlerThread("MeasurementServiceArguments", THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Opens the database and builds mImportService; the measurement thread calls that object,
		// so this must finish before startMeasurement.
		setInstance();

		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper, this);

		mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();

		mMeasurementHandler = new MeasurementHandler(this);
	}

	@Override
	public void onDestroy() {

		// The static thread reference is cleared only when that thread is not running; a running
		// thread keeps it and keeps working.
		stopMeasurementThread();
		mServiceLooper.quit();

		writeLog("import service done");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		writeLog("unbind measurement service");
		return super.onUnbind(intent);
	}

	public void setMeasurementServiceConnection(ServiceConnection measurementServiceConnection) {
		mMeasurementServiceConnection = measurementServiceConnection;
	}

	public void setMeterConnection(AndroidBluetoothConnection meterConnection) {
		this.mMeterConnection = meterConnection;
	}

	public void setMeterMACAddress(String meterMACAddress) {
		this.mMeterMACAddress = meterMACAddress;
	}

	public void setStartByListenMode(boolean startByListenMode) {
		this.mStartByListenMode = startByListenMode;
	}

	public void setBLEMode(boolean BLEMode) {
		this.mBLEMode = BLEMode;
	}

	public void startMeasurement() {

		// Once a thread has been created, later calls do nothing until onDestroy clears the
		// reference, even after that thread has finished.
		if (sMeasurementThread == null && !sMeasurementThreadStarted) {
			sMeasurementThread = new MeasurementThread();
			sMeasurementThread.start();
			writeLog("start measurement thread");
		}

	}

	public static void turnOffMeasurement(int turnOffFlag) {
		// Ignored if no thread exists yet or run has not yet set the started flag, so a call made
		// just after startMeasurement can be lost.
		if (sMeasurementThread != null && sMeasurementThreadStarted) {
			sMeasurementThread.turnOffMeasurement(turnOffFlag);
		}
	}

	// Handler running on the service's background thread
	private static final class ServiceHandler extends Handler {

		/**
		 * Weak so queued messages do not keep a destroyed service reachable; messages that arrive
		 * after it is collected are dropped.
		 */
		private final WeakReference<MeasurementService>	mService;

		public ServiceHandler(Looper looper, MeasurementService service) {
			super(looper);
			mService = new WeakReference<MeasurementService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			final MeasurementService service = mService.get();

			if (service != null) {
				switch (msg.what) {
				case MESSAGE_BIND_SERVICE:
					Log.i(TAG, "bind import service");
					break;
				}
			}
		}
	}

	private class MeasurementThread extends Thread {

		/**
		 * Volatile because another thread writes it. Any nonzero value stops the read loop. In the
		 * finally block, 2 resets the connection and reports FINISH_MEASUREMENT; any other value
		 * reports TURN_OFF_METER without a reset.
		 */
		private volatile int	turnOffFlag;

		public MeasurementThread() {
			turnOffFlag = 0;
		}

		public void turnOffMeasurement(int turnOffFlag) {
			// The flag is stored only when a connection is set; otherwise the request is dropped.
			if (mMeterConnection != null) {
				this.turnOffFlag = turnOffFlag;
			}
		}

		@Override
		public void run() {
			Looper.prepare();

			sMeasurementThreadStarted = true;
			errNo = -1;

			// With no connection the thread goes straight to quitting its looper and sends no
			// status.
			if (mMeterConnection != null) {
				try {
					// A null adapter skips this check; a disabled adapter throws an exception that
					// only the generic catch handles, so the UI sees UNKNOWN_EXCEPTION, not
					// BT_NOT_ENABLED.
					if ((mLocalBluetoothAdapter != null && !mLocalBluetoothAdapter.isEnabled())) {
						throw new BluetoothNotEnabledException();
					}

					if (mBLEMode) {
						if (TextUtils.isEmpty(mMeterMACAddress)) {
							throw new NeedSelectMeterException();
						}

						BluetoothDevice device = BluetoothUtil.getPairedDevice(mMeterMACAddress);
						mMeterConnection.LeConnect(getApplicationContext(), device);
						long startConnectTime = System.currentTimeMillis();
						// Polls getState without sleeping until it reads 3; if more than 10,000 ms
						// pass first, the timeout path sets the flag to 2 and resets the
						// connection.
						while (true) {
							int state = mMeterConnection.getState();
							// 3: connected
							if (state == 3) {
								mMeterConnection.LeConnected(device);
								break;
							} else {
								long conntectTime = System.currentTimeMillis();
								if ((conntectTime - startConnectTime) > (10 * 1000)) {
									throw new CommunicationTimeoutException();
								}
							}
						}
					}

					// A missing meter and a model whose project code does not start with "82" both
					// end the run as NOT_SUPPORT_METER.
					mMeter = MeterManager.detectConnectedMeter(mMeterConnection);

					if (mMeter != null) {
						if (!mMeter.getDeviceModel().getProjectCode().startsWith("82")) {
							throw new NotSupportMeterException();
						}
					} else {
						throw new NotSupportMeterException();
					}

					// Sets the meter clock to the phone's current time before any reading.
					mMeter.setSystemClock(new Date());

					// The demo setting is read once per run; changing it mid-run affects only
					// later runs.
					boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "DEMO_MODE", false).toString());

					List<AbstractRecord> medicalRecords;

					// One list is reused: it is cleared and refilled with the single new record
					// before each import.
					medicalRecords = new ArrayList<AbstractRecord>();

					MeterProfile meterProfile = mImportService.findImportMeterProfile(mMeterMACAddress);

					// This runs until an exception ends it. Each import call receives only the
					// reading just taken, so every reading is stored once.
					while (true) {
						if (turnOffFlag != 0) {
							throw new CommunicationTimeoutException();
						}

						SpO2Record record = MeterManager.getMeasurementCmdForSpO2(mMeterConnection);

						// The raw data is captured before the import so it can be saved on the
						// profile if the import succeeds.
						String lastImportRawDataFromMeter = record.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString();

						medicalRecords.clear();
						medicalRecords.add(record);

						TDLinkEnum.ImportStatus importStatus = mImportService.importMedicalRecords(medicalRecords, meterProfile, isDemo);

						// On any other import status the profile is not updated, but the reading
						// is still sent to the UI below.
						if (importStatus.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {

							//import success then store the last imported raw data
							meterProfile.setLastImport(lastImportRawDataFromMeter.getBytes());
							meterProfile.setIsDemo((isDemo ? 1 : 0));
							mImportService.updateMeterProfile(meterProfile);
						}
						// send message back to the UI
						Message msg = mMeasurementHandler.obtainMessage(MESSAGE_STATE_MEASURING);
						Bundle bundle = new Bundle();
						// For example, SpO2 98 and pulse 72 give "98:72", which becomes the
						// notification text.
						bundle.putString(MEASUREMENT_RECORDS, String.format("%d:%d", record.getSpO2(), record.getPulse()));
						msg.setData(bundle);
						mMeasurementHandler.sendMessage(msg);

						long startConnectTime = System.currentTimeMillis();
						// Waits about 5,000 ms between readings. Losing the connection (state
						// other than 3) or a turn-off request ends the run at once.
						while (true) {
							int state = mMeterConnection.getState();
							// 3: connected
							if (state != 3) {
								throw new ExceedRetryTimesException();
							}

							if (turnOffFlag != 0) {
								throw new CommunicationTimeoutException();
							}

							long conntectTime = System.currentTimeMillis();
							if ((conntectTime - startConnectTime) > (5 * 1000)) {
								break;
							} else {
								// Yields instead of sleeping, so the wait keeps the thread running
								// on the CPU.
								Thread.yield();
							}
						}
					}
				} catch (NotSupportMeterException nsme) {
					// The flag stays 0 here, so the finally block sends TURN_OFF_METER and does
					// not reset the connection.
					Log.e(TAG, "NotSupportMeterException", nsme);
					mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
				} catch (CommunicationTimeoutException cte) {
					Log.e(TAG, "CommunicationTimeoutException", cte);

					// A timeout caused by the connect loop sets the flag to 2. A timeout raised
					// because a turn-off flag was set keeps the caller's value, which then chooses
					// the final message.
					if (turnOffFlag == 0) {
						turnOffFlag = 2;
					}

					mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
				} catch (ExceedRetryTimesException ende) {
					Log.e(TAG, "ExceedRetryTimesException", ende);
					// A dropped connection always forces a connection reset and
					// FINISH_MEASUREMENT.
					turnOffFlag = 2;
					mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
				} catch (Exception e) {
					// Also catches the Bluetooth-disabled and meter-not-selected exceptions; the
					// flag stays 0, so TURN_OFF_METER follows.
					Log.e(TAG, "unknown exception", e);
					mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
				} finally {
					// Runs on every exit path, so the started flag is always cleared and a later
					// start is possible once onDestroy has dropped the thread reference.
					sMeasurementThreadStarted = false;
					mMeter = null;

					if (2 == 0 && turnOffFlag == 0) {
						mMeasurementHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_MEASUREMENT);
					} else {
						// The connection is reset only when Bluetooth is still on and the flag is
						// 2. Disconnecting and listening again leaves the link ready to accept the
						// meter.
						if (mMeterConnection != null && (mLocalBluetoothAdapter != null && mLocalBluetoothAdapter.isEnabled())) {
							int state = mMeterConnection.getState();
							if (turnOffFlag == 2) {
								if(mBLEMode){
									mMeterConnection.LeDisconnect();
									mMeterConnection.LeListen();	
								}
								else{
									mMeterConnection.disconnect();
									mMeterConnection.listen();
									
									// On devices that support BLE, the LE side is reset as well
									// after a classic reset.
									if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
										mMeterConnection.LeDisconnect();
										mMeterConnection.LeListen();
									}
								}
							}
						}

						Message msg = mMeasurementHandler.obtainMessage(MESSAGE_STATE_TURN_OFF_METER);

						// Both final messages make MeasurementHandler unbind the client; only
						// their text and broadcast action differ.
						if (turnOffFlag == 2) {
							msg = mMeasurementHandler.obtainMessage(MESSAGE_STATE_FINISH_MEASUREMENT);
						}

						Bundle bundle = new Bundle();
						bundle.putString(MEASUREMENT_ERROR, String.format("%d", errNo));
						msg.setData(bundle);

						mMeasurementHandler.sendMessage(msg);
					}
				}
			}

			// The looper only handles what is already queued after the measurement ends, then the
			// thread terminates.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}

	}

	public class MeasurementBinder extends Binder {

		/**
		 * Lets a bound client call the setters and startMeasurement directly on this instance.
		 */
		public MeasurementService getService() {
			return MeasurementService.this;
		}
	}

	/**
	 * Each status is handled in a fixed order: notification first, then broadcast, then unbind.
	 */
	private static class MeasurementHandler extends Handler {

		private final WeakReference<MeasurementService>	mService;

		public MeasurementHandler(MeasurementService service) {
			mService = new WeakReference<MeasurementService>(service);
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg != null && mService != null) {

				final MeasurementService service = mService.get();

				if (service != null) {
					//display status message by notification bar
					showNotification(msg, service);

					//send broadcast message incase import progress is shown in activity
					sendBroadcast(msg, service);

					unBindService(msg, service);
				}
			}
		}

		private void sendBroadcast(Message msg, MeasurementService service) {
			//send broadcast message incase import progress is shown in activity
			Intent i = new Intent();
			// Reads the content that showNotification has just stored, so the broadcast carries
			// the text of this same message.
			String measurementMessage = service.mNotificationContent;
			switch (msg.what) {
			case MESSAGE_STATE_READY_START_MEASUREMENT:
				i.setAction("com.velveria.tdlink.po.READY_START_MEASUREMENT");
				break;
			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
				i.setAction("com.velveria.tdlink.po.EXCEED_RETRY_TIMES");
				break;
			case MESSAGE_STATE_MEASURING:
				i.setAction("com.velveria.tdlink.po.MEASURING");
				break;
			case MESSAGE_STATE_MEASURING_SECOND:
				i.setAction("com.velveria.tdlink.po.MEASURING_SECOND");
				break;
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
				i.setAction("com.velveria.tdlink.po.BT_NOT_ENABLED_EXCEPTION");
				break;
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
				i.setAction("com.velveria.tdlink.po.UNKNOWN_EXCEPTION");
				break;
			case MESSAGE_STATE_TURN_OFF_METER:
				i.setAction("com.velveria.tdlink.po.TURN_OFF_METER");
				break;
			case MESSAGE_STATE_FINISH_MEASUREMENT:
				i.setAction("com.velveria.tdlink.po.FINISH_MEASUREMENT");
				break;
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:
				i.setAction("com.velveria.tdlink.po.COMMUICATION_TIMEOUT");
				break;
			case MESSAGE_STATE_NOT_SUPPORT_METER:
				i.setAction("com.velveria.tdlink.po.NOT_SUPPORT_METER");
				break;
			case MESSAGE_STATE_MEASUREMENT_SUCCESSFUL:
				i.setAction("com.velveria.tdlink.po.MEASUREMENT_SUCCESSFUL");
				break;
			}

			// Every code that is sent gets an action; the extra holds text such as "98:72" or a
			// failure string.
			i.putExtra(MEASUREMENT_MESSAGE, measurementMessage);
			service.getApplicationContext().sendBroadcast(i);
		}

		private void showNotification(Message msg, MeasurementService service) {
			String title = service.getString(R.string.title_import);

			String content = "";

			switch (msg.what) {
			case MESSAGE_STATE_READY_START_MEASUREMENT:
				content = service.getString(R.string.import_process_ready_to_import);
				break;
			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
				content = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			case MESSAGE_STATE_MEASURING:
				// Shows the reading text built by the thread, for example "98:72".
				content = msg.getData().getString(MEASUREMENT_RECORDS);
				break;
			case MESSAGE_STATE_MEASURING_SECOND:
				content = msg.getData().getString(MEASUREMENT_SECOND);
				break;
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
				content = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
				content = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			case MESSAGE_STATE_TURN_OFF_METER:
				// Shows the error number text, which is "-1" unless errNo has been changed
				// elsewhere.
				content = msg.getData().getString(MEASUREMENT_ERROR);
				break;
			case MESSAGE_STATE_FINISH_MEASUREMENT:
				// Keeps the previous text, so a finished run still shows the last reading, for
				// example "98:72".
				content = service.mNotificationContent;
				break;
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:
				content = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			case MESSAGE_STATE_NOT_SUPPORT_METER:
				content = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
				break;
			case MESSAGE_STATE_MEASUREMENT_SUCCESSFUL:
				content = service.getString(R.string.import_successful);
				break;
			}

			service.showNotification(title, content, msg);

			// Stored for the broadcast that follows and for later FINISH_MEASUREMENT messages.
			service.mNotificationContent = content;

			sLastState = msg.what;
			sLastMessage = content;
		}

		private void unBindService(Message msg, MeasurementService service) {
			//unbind service
			if (msg.what == MESSAGE_STATE_FINISH_MEASUREMENT || msg.what == MESSAGE_STATE_TURN_OFF_METER) {
				// Unbinds through the application context using the connection the client
				// supplied; without that connection nothing is unbound.
				if (MeasurementService.sBound) {
					if (service.mMeasurementServiceConnection != null) {
						service.getApplicationContext().unbindService(service.mMeasurementServiceConnection);
						sBound = false;
					}
				}
			}
		}
	}

	private void writeLog(final String message) {
	}

	private void stopMeasurementThread() {
		// A thread that is still running keeps its static reference, so startMeasurement on a new
		// instance will not start a second thread.
		if (sMeasurementThread != null && !sMeasurementThreadStarted) {
			sMeasurementThread = null;
			writeLog("stop import thread");
		}
	}

	private void setInstance() {
		// DbHelper 
		mDbHelper = DbHelper.getDbHelper(getApplicationContext());
		mDb = mDbHelper.openDb();

		// Import Service
		boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(), "DEMO_MODE", false).toString());
		// The demo flag is read here once for ImportService and again at the start of each run for
		// the import calls.
		mImportService = new ImportService(mDb, isDemo, getApplicationContext());
	}

	private Looper	mServiceLooper;

	private void showNotification(String contentTitle, String contentText, Message msg) {

		// A fixed id makes each status replace the previous notification instead of adding a new
		// one.
		final int id = 1387;

		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);

		mBuilder.setAutoCancel(true);

		// Creates an intent for the MainActivity
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra(START_BY_MEASUREMENT_SERVICE, true);
		// The activity receives the message code that produced this notification.
		resultIntent.putExtra(STATE, msg.what);

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// The stack builder object will contain an artificial back stack for the started Activity.
		// This ensures that navigating backward from the Activity leads out of your application to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MainActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras, so tapping opens MainActivity with the latest STATE.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		mBuilder.setContentTitle(contentTitle);
		mBuilder.setContentText(contentText);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// With auto-cancel set, tapping the notification dismisses it.
		notificationManager.notify(id, mBuilder.build());

	}
}
