/*
 * Imports blood-oxygen records from a Bluetooth meter inside a bound Android service. A client
 * binds, uses the setters to pass the meter connection, MAC address and mode flags, then calls
 * startImport. ImportThread then connects over classic Bluetooth or BLE, detects the meter and
 * sets its clock. It reads stored records from index 0 until it meets the one saved as the marker
 * on the last successful import, and hands the SpO2 records to ImportService. Each stage posts a
 * state code to ImportHandler, which updates one notification, sends a broadcast, may start an
 * upload, and unbinds the service after FINISH_IMPORT. Progress and the running state live in
 * static fields shared with other classes.
 */
package com.velveria.tdlink.po;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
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
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;
import com.velveria.tdlink.po.constant.TDLinkEnum;
import com.velveria.tdlink.po.exception.BluetoothNotEnabledException;
import com.velveria.tdlink.po.exception.ConnectedDeviceNotCorrectException;
import com.velveria.tdlink.po.exception.NeedSelectMeterException;
import com.velveria.tdlink.po.exception.NoPairMeterException;
import com.velveria.tdlink.po.model.MeterProfile;
import com.velveria.tdlink.po.service.ImportService;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportMeterRecordService extends Service {

	/**
	 * Extra set to true on the MainActivity intent built for the notification.
	 */
	public final static String START_BY_IMPORT_SERVICE = "START_BY_IMPORT_SERVICE";
	/**
	 * Extra on the same intent that carries the msg.what of the message that produced the
	 * notification.
	 */
	public final static String STATE = "STATE";
	/**
	 * Bundle key for the "spo2:pulse" text of the record being imported in an IMPORTING message.
	 */
	public final static String IMPORTING_RECORDS = "IMPORTING_RECORDS";
	/**
	 * Broadcast extra holding the notification text current when the broadcast was sent.
	 */
	public final static String IMPORT_MESSAGE = "IMPORT_MESSAGE";
	public final static String IMPORT_MESSAGE2 = "IMPORT_MESSAGE2";
	/**
	 * Bundle key for how many SpO2 records have been collected so far in this import.
	 */
	public final static String IMPORT_RECORDS = "IMPORT_RECORDS";
	/**
	 * State codes used as msg.what; code 0 goes to ServiceHandler and the rest go to
	 * ImportHandler.
	 */
	public static final int MESSAGE_BIND_SERVICE = 0;
	public static final int MESSAGE_STATE_READY_START_IMPORT = 1;
	public static final int MESSAGE_STATE_NEED_TO_PAIR_DEVICE = 2;
	public static final int MESSAGE_STATE_UNKNOWN_EXCEPTION = 3;
	public static final int MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT = 4;
	public static final int MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT = 5;
	public static final int MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;
	public static final int MESSAGE_STATE_EXCEED_RETRY_TIMES = 7;
	public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 8;
	public static final int MESSAGE_STATE_CONNECTING_METER = 9;
	public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 10;
	public static final int MESSAGE_STATE_IMPORTING = 11;
	public static final int MESSAGE_STATE_IMPORT_SUCCESSFUL = 12;
	public static final int MESSAGE_STATE_NO_RECORD_TO_IMPORT = 13;
	public static final int MESSAGE_STATE_COMMUICATION_TIMEOUT = 14;
	public static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 15;
	public static final int MESSAGE_STATE_FINISH_IMPORT = 16;
	public static final int MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION = 17;
	/**
	 * Sent instead of FINISH_IMPORT when turnOffFlag is nonzero; sendBroadcast has no case for it,
	 * so that broadcast goes out with no action.
	 */
	public static final int MESSAGE_STATE_TURN_OFF_METER = 18;
	private static final String TAG = "ImportMeterRecordService";
	/**
	 * msg.what of the last message ImportHandler handled, paired with sLastMessage, the
	 * notification text chosen for it.
	 */
	public static int sLastState = 0;
	public static String sLastMessage = "";
	/**
	 * Becomes true once a notification is shown while MainActivity is not resumed, and stays true
	 * until FINISH_IMPORT unbinds the service.
	 */
	public static boolean isShowNotify = false;
	public static boolean sBound = false;
	/**
	 * Guards startImport; the import thread clears it at the very end of its finally block.
	 */
	public static boolean sImportThreadStarted = false;
	/**
	 * Used both to look up the paired device and as the key of the stored meter profile.
	 */
	private String mMeterMACAddress;
	private final IBinder mBinder = new ImportBinder();
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private ImportHandler mImportHandler;
	private static ImportThread sImportThread;
	/**
	 * Passed to unbindService when FINISH_IMPORT is handled.
	 */
	private ServiceConnection mImportMeterRecordServiceConnection;
	private AbstractMeter mMeter;
	/**
	 * When null, the import thread does nothing except clear sImportThreadStarted.
	 */
	private AndroidBluetoothConnection mMeterConnection;
	private BluetoothAdapter mLocalBluetoothAdapter;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private ImportService mImportService;
	/**
	 * With this true and mBLEMode false, run treats the meter as already connected and skips
	 * connecting.
	 */
	private boolean mStartByListenMode;
	private boolean mBLEMode;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Last notification text; FINISH_IMPORT and TURN_OFF_METER reuse it, and each broadcast
	 * carries it.
	 */
	private String mNotificationContent;
	private String mNotificationContent2;

	@Override
	public IBinder onBind(Intent intent) {
		// Posts to the background ServiceHandler, which only logs the bind.
		Message msg = mServiceHandler.obtainMessage();
		msg.what = MESSAGE_BIND_SERVICE;
		mServiceHandler.sendMessage(msg);
		return mBinder;
	}

	/**
	 * Lets a client in the same process reach the service to call its setters and startImport.
	 */
	public class ImportBinder extends Binder {
		public ImportMeterRecordService getService() {
			return ImportMeterRecordService.this;
		}
	}

	@Override
	public void onCreate() {
		// Background thread that carries the service handler's looper.
		HandlerThread thread = new HandlerThread(
				"ImportMeterRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Opens the database and builds ImportService; it must run before any import, since the
		// import thread uses mImportService.
		setInstance();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper, this);
		mLocalBluetoothAdapter = BluetoothUtil.getBluetoothAdapter();
		// A Handler built without a Looper uses the current thread's one; onCreate runs on the
		// main thread, so import states are handled there, not on the import thread.
		mImportHandler = new ImportHandler(this);
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		writeLog("unbind import service");
		// stopImportThread only drops the static reference; a thread already running continues to
		// its finally block.
		stopImportThread();
		writeLog("import service done");
		return super.onUnbind(intent);
	}

	public void setImportMeterRecordServiceConnection(
			ServiceConnection importMeterRecordServiceConnection) {
		this.mImportMeterRecordServiceConnection = importMeterRecordServiceConnection;
	}

	/**
	 * All five setters must be called before startImport, because run reads these fields when it
	 * starts.
	 */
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

	/**
	 * Start import thread
	 */
	public void startImport() {
		// Only one import thread may run at a time; the static flag is set here, before the thread
		// starts, so a second call in quick succession finds it set.
		if (!sImportThreadStarted) {
			sImportThreadStarted = true;
			if (sImportThread != null) {
				sImportThread = null;
			}
			sImportThread = new ImportThread();
			sImportThread.start();
			writeLog("start import thread");
		}
	}

	/**
	 * turnOffFlag is handed to the import thread; 2 makes the finally block disconnect and
	 * relisten, any nonzero value ends with TURN_OFF_METER instead of FINISH_IMPORT.
	 */
	public static void turnOffMeter(int turnOffFlag) {
		// Forwards only while a thread exists and is flagged as running.
		if (sImportThread != null && sImportThreadStarted)
			sImportThread.turnOffMeter(turnOffFlag);
	}

	/**
	 * Performs one whole import per run: connect, detect, read, store, then disconnect or relisten
	 * as turnOffFlag says, reporting each step to mImportHandler.
	 */
	private class ImportThread extends Thread {
		/**
		 * 0 means a normal end; 2 is also set by the retry and timeout catch blocks so the finally
		 * block disconnects and relistens.
		 */
		private int turnOffFlag = 0;
		private Map<String, String> biologicalClockTimeMap = new HashMap<String, String>();
		/**
		 * Project code of the detected meter, set before the "82" check.
		 */
		private String mProjCode;
		/** Set once IMPORT_SUCCESSFUL or NO_RECORD_TO_IMPORT is sent. */
		private boolean mImportDone;

		/**
		 * Runs on the thread that calls startImport, so the five time preferences are read before
		 * the new thread starts; String.valueOf turns each stored value into text.
		 */
		public ImportThread() {
			biologicalClockTimeMap.put(
					"GET_UP_TIME",
					String.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(
									getApplicationContext(),
									"GET_UP_TIME", "07:00")));
			biologicalClockTimeMap.put(
					"BREAKFAST_TIME",
					String.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(
									getApplicationContext(),
									"BREAKFAST_TIME", "08:00")));
			biologicalClockTimeMap.put(
					"LUNCH_TIME",
					String.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(
									getApplicationContext(),
									"LUNCH_TIME", "12:00")));
			biologicalClockTimeMap.put(
					"DINNER_TIME",
					String.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(
									getApplicationContext(),
									"DINNER_TIME", "18:00")));
			biologicalClockTimeMap.put(
					"SLEEP_TIME",
					String.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(
									getApplicationContext(),
									"SLEEP_TIME", "23:00")));
		}

		/**
		 * For a four-character project code starting with "4", the count is derived from storage
		 * number and newest index. For example, storage 10 and newest 9 give 10, storage 10 and
		 * newest 5 give 9, and storage 0 gives 0. A difference of zero or less, and every other
		 * project code, returns the storage number unchanged.
		 */
		private int getTotalRecord(
				StorageNumberAndNewestIndexRecord storageNumberAndNewestRecord,
				String projectCode) {
			if (projectCode.length() == 4
					&& projectCode.startsWith("4")) {
				if (storageNumberAndNewestRecord.getStorageNumber() == 0) {
					return 0;
				} else if (storageNumberAndNewestRecord.getStorageNumber()
						- storageNumberAndNewestRecord.getNewestIndex() == 1) {
					return storageNumberAndNewestRecord.getStorageNumber();
				} else if (storageNumberAndNewestRecord.getStorageNumber()
						- storageNumberAndNewestRecord.getNewestIndex() > 1) {
					return storageNumberAndNewestRecord.getStorageNumber() - 1;
				}
			}

			return storageNumberAndNewestRecord.getStorageNumber();
		}

		/**
		 * The flag is stored only while a connection exists and is read only in the finally block,
		 * so a call made after that block has run has no effect.
		 */
		public void turnOffMeter(int turnOffFlag) {
			if (mMeterConnection != null) {
				this.turnOffFlag = turnOffFlag;
			}
		}

		public void run() {
			Looper.prepare();
			// DEMO_MODE is read again on each import; the value goes to importMedicalRecords and
			// into the meter profile.
			boolean isDemo = Boolean
					.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(
									getApplicationContext(),
									"DEMO_MODE",
									false).toString()).booleanValue();

			if (mMeterConnection != null) {
				try {
					// A null adapter is not treated as disabled; only an adapter that exists and
					// is off throws.
					if (mLocalBluetoothAdapter != null && !mLocalBluetoothAdapter.isEnabled()) {
						throw new BluetoothNotEnabledException();		
					}
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_READY_START_IMPORT);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTING_METER);
					
					// connect bluetooth unless the connection state is already 4 or 3 (connected)
					boolean needToConnectMeter = ( (!mStartByListenMode || mBLEMode)
							&& (mMeterConnection.getState() != 4) && (mMeterConnection
							.getState() != 3));
					// Example: listen mode on with BLE off gives false and skips connecting;
					// listen mode off with state 2 gives true.
					if (needToConnectMeter) {
						if (!TextUtils.isEmpty(mMeterMACAddress)) {
							BluetoothDevice device = BluetoothUtil.getPairedDevice(mMeterMACAddress);
							if (mBLEMode) {
								mMeterConnection.LeConnect(getApplicationContext(), device);
							} else {
								mMeterConnection.connect(device);
							}
							// Busy-polls getState with no sleep; after 10000 ms it throws
							// CommunicationTimeoutException, whose catch sets turnOffFlag to 2 so
							// the finally block disconnects and relistens.
							long startConnectTime = System.currentTimeMillis();
							do {
								// wait until connected or timed out
								if (mMeterConnection.getState() == 3) {
									if (mBLEMode) {
										mMeterConnection.LeConnected(device);
									}
									break;
								}

								long conntectTime = System.currentTimeMillis();
								if ((conntectTime - startConnectTime) > 10000) {
									throw new CommunicationTimeoutException();
								}
								
							} while (true);
						} else {
							// A null or empty MAC ends the import with
							// NEED_TO_SELECT_ONE_METER_TO_IMPORT.
							throw new NeedSelectMeterException();
						}
					} 

					// detect connected meter
					mMeter = MeterManager.detectConnectedMeter(mMeterConnection);
					if (mMeter == null) {
						throw new NotSupportMeterException();
					} else {
						// only meters whose project code starts with 82 are supported
						String projectCode = mMeter.getDeviceModel().getProjectCode();
						mProjCode = projectCode;
						// A code such as "8201" passes; any code not starting with "82" is
						// reported as NOT_SUPPORT_METER.
						if (!projectCode.startsWith("82")) {
							throw new NotSupportMeterException();
						}

						// Stays null when the meter reports no records, which leads to
						// NO_RECORD_TO_IMPORT below.
						List<AbstractRecord> medicalRecords = null;
						// Sent before the clock is set, so a failure in setSystemClock still
						// follows a success state.
						mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_METER_SUCCESS);
						// set time
						mMeter.setSystemClock(new Date());

						int totalRecord = 0;
						// The count is taken straight from the storage number for the current
						// user.
						totalRecord = mMeter.getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User.CurrentUser)
								.getStorageNumber();

						if (totalRecord > 0) {
							boolean isFirstTimeImport = false;
							String deviceType = projectCode;
							String deviceId = mMeter
									.getSerialNumberRecord().getSerialNumber();
							int meterProfileCount = 0;
							String lastImportRawDataFromMeter = null;
							meterProfileCount = mImportService
									.findMeterProfileCount(mMeterMACAddress);
							// On a first import a profile is inserted and isFirstTimeImport makes
							// every record count as new, with no marker comparison.
							if (meterProfileCount == 0) {
								isFirstTimeImport = true;
								// 1st time to import
								mImportService.insertMeterProfile(
										mMeterMACAddress, deviceType, deviceId);
							}

							// Fetched after the possible insert so it reflects the row just
							// created.
							MeterProfile meterProfile = mImportService
									.findImportMeterProfile(mMeterMACAddress);

							medicalRecords = new ArrayList<AbstractRecord>();
							boolean isNeedToImport;
							for (int i = 0; i < totalRecord; i++) {
								AbstractRecord meterRecord= mMeter.getStorageDataRecord(i);
								// The raw data of record 0 becomes the new marker, but it is saved
								// only if importMedicalRecords reports success.
								if (i == 0) {
									lastImportRawDataFromMeter = meterRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString();
								}
								isNeedToImport = true;
								// Example: records A, B and C at indexes 0 to 2 with marker B; A
								// is imported, and the loop breaks at index 1, so B and C are
								// skipped. A profile whose marker is null imports everything.
								if (!isFirstTimeImport) {
									if (meterProfile != null
											&& meterProfile.getLastImport() == null) {
										isNeedToImport = true;
									} else {
										String lastImportRawData = new String(
												meterProfile.getLastImport());
										// stop at the record imported last time
										if (lastImportRawData
												.equals(meterRecord.trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString())) {
											isNeedToImport = false;
											break;
										} else {
											isNeedToImport = true;
										}
									}
								}

								if (isNeedToImport) {
									// Only SpO2Record instances are collected, but an IMPORTING
									// message is sent for every record that needs import; for
									// other types the count stays the same and the text is empty.
									if (meterRecord instanceof SpO2Record) {
										medicalRecords.add(meterRecord);
									}

									Message msg = mImportHandler.obtainMessage(MESSAGE_STATE_IMPORTING);
									Bundle bundle = new Bundle();
									bundle.putInt(IMPORT_RECORDS, medicalRecords.size());
									String importingRecords = "";
									if (meterRecord instanceof SpO2Record) {
										importingRecords = String.format("%d:%d", ((SpO2Record)meterRecord).getSpO2(),((SpO2Record)meterRecord).getPulse());
									}
									bundle.putString(IMPORTING_RECORDS,	importingRecords);
									msg.setData(bundle);  
									mImportHandler.sendMessage(msg);
									// Pauses half a second per imported record, so 20 records take
									// at least 10 s; an interrupt here lands in the generic catch
									// as UNKNOWN_EXCEPTION.
									Thread.sleep(500);
								}
							}

							if (medicalRecords != null
									&& medicalRecords.size() > 0) {
								if (meterProfile == null) {
									meterProfile = mImportService
											.findImportMeterProfile(mMeterMACAddress);
								}

								// Only ImportSuccess saves the new marker; any other status keeps
								// the old one, so the next run reads the same records again.
								TDLinkEnum.ImportStatus importStatus = mImportService
										.importMedicalRecords(medicalRecords,
												meterProfile, isDemo);
								if (importStatus
										.equals(TDLinkEnum.ImportStatus.ImportSuccess)) {
									meterProfile
											.setLastImport(lastImportRawDataFromMeter
													.getBytes());
									meterProfile.setIsDemo(isDemo ? 1 : 0);

									mImportService
											.updateMeterProfile(meterProfile);
								}
							}
						}

						// The message depends only on whether any SpO2 records were collected, not
						// on importStatus.
						if (medicalRecords!= null && medicalRecords.size() > 0) {
							mImportHandler.sendEmptyMessage(MESSAGE_STATE_IMPORT_SUCCESSFUL);
						} else {
							mImportHandler.sendEmptyMessage(MESSAGE_STATE_NO_RECORD_TO_IMPORT);
						}
						// Lets the finally block send FINISH_IMPORT only after a run that got this
						// far.
						mImportDone = true;
					}
				} catch (NoPairMeterException npme) {
					Log.e(TAG, "NoPairMeterException", npme);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_NEED_TO_PAIR_DEVICE);
				} catch (NeedSelectMeterException nsme) {
					Log.e(TAG, "NeedSelectMeterException", nsme);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
				} catch (ConnectedDeviceNotCorrectException cdnce) {
					Log.e(TAG, "ConnectedDeviceNotCorrectException", cdnce);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT);
				} catch (AndroidDeviceBluetoothUtilException mde) {
					Log.e(TAG, "AndroidDeviceBluetoothUtilException", mde);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
				} catch (ExceedRetryTimesException ere) {
					Log.e(TAG, "ExceedRetryTimesException", ere);
					// Forces 2 even over a value set by turnOffMeter, whereas the timeout catch
					// below sets 2 only when the flag is still 0.
					turnOffFlag = 2;
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_EXCEED_RETRY_TIMES);
				} catch (NotSupportMeterException nsme) {
					Log.e(TAG, "NotSupportMeterException", nsme);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
				} catch (CommunicationTimeoutException cte) {
					Log.e(TAG, "CommunicationTimeoutException", cte);
					if (turnOffFlag == 0) {
						turnOffFlag = 2;
					}
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_COMMUICATION_TIMEOUT);
				} catch (NotSupportBluetoothException e) {
					Log.e(TAG, "NotSupportBluetoothException", e);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
				} catch (MeterCmdWrongException mcwe) {
					Log.e(TAG, "MeterCmdWrongException", mcwe);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
				} catch (BluetoothNotEnabledException e) {
                    Log.e(TAG, "BluetoothNotEnabledException", e);
                    mImportHandler.sendEmptyMessage(MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION);
                }catch (Exception e) {
					Log.e(TAG, "unknown exception", e);
					mImportHandler.sendEmptyMessage(MESSAGE_STATE_UNKNOWN_EXCEPTION);
				} finally {
					// Disconnect and relisten happen only while the adapter is on; a disabled
					// adapter skips both.
					if (mMeterConnection != null && mLocalBluetoothAdapter != null && mLocalBluetoothAdapter.isEnabled()) {
						// For classic mode, BLE is also disconnected when the device supports BLE,
						// so neither link stays open.
						if (turnOffFlag == 2) {
							if (mBLEMode) {
								mMeterConnection.LeDisconnect();
							} else {
								mMeterConnection.disconnect();
								if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
									mMeterConnection.LeDisconnect();
								}
							}
						}

						// state 0: no connection left, go back to listening
						if (mMeterConnection.getState() == 0
								&& turnOffFlag == 2) {
							if (mBLEMode) {
								mMeterConnection.LeListen();
							} else {
								// keep to resume thread(listen thread)
								mMeterConnection.listen();
								if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
									mMeterConnection.LeListen();
								}
							}
						}
					}

					// wait a moment to finish thread gracefully.
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						// do not handle it
					}

					mMeter = null;
					// Any nonzero flag sends TURN_OFF_METER, and unBindService acts only on
					// FINISH_IMPORT, so the service stays bound in that case.
					if (turnOffFlag != 0) {
						mImportHandler.sendEmptyMessage(MESSAGE_STATE_TURN_OFF_METER);
					} else {
						// Only an import that ended with the success or no-record message
						// finishes.
						if (mImportDone) {
							mImportHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_IMPORT);
						}
					}
					// Cleared after all end messages are queued, so startImport cannot start a new
					// thread until this point.
					sImportThreadStarted = false;
				}
			} else {
				sImportThreadStarted = false;
			}
			// The looper only handles what is already queued, then the thread ends.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}

	/**
	 * Handles messages on the looper of the thread that built it. For every message it updates the
	 * notification, sends a broadcast, and then checks whether to unbind, in that order.
	 */
	static class ImportHandler extends Handler {
		UploadRecordService mUploadRecordService;

		/**
		 * On connect it sets the upload flags, gives the upload service this connection so it can
		 * unbind itself, and starts the upload.
		 */
		private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className,
					IBinder service) {
				UploadRecordService.UploadBinder binder = (UploadRecordService.UploadBinder) service;
				mUploadRecordService = binder.getService();
				UploadRecordService.sBound = true;
				UploadRecordService.sAutoUpload = true;
				if (UploadRecordService.sBound) {
					mUploadRecordService.setUploadRecordServiceConnection(this);
					mUploadRecordService.startUpload();
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				UploadRecordService.sBound = false;
				UploadActivity.sStartUpload = false;
				UploadRecordService.sAutoUpload = false;
			}
		};

		/**
		 * Weak, so the handler does not keep the service alive; messages that arrive after the
		 * service is gone are dropped.
		 */
		private final WeakReference<ImportMeterRecordService> mService;

		public ImportHandler(ImportMeterRecordService service) {
			mService = new WeakReference<ImportMeterRecordService>(service);
			ImportMeterRecordService.isShowNotify = false;
		}


		@Override
		public void handleMessage(final Message msg) {
			if (msg != null && mService != null) {
				ImportMeterRecordService service = mService.get();
				if (service != null) {
					// Must run before sendBroadcast, because it stores the text for this message
					// in mNotificationContent, which the broadcast then carries.
					showNotification(msg, service);
					sendBroadcast(msg, service);
					unBindService(msg, service);
				}
			}
		}

		/**
		 * Maps each state code to an action named "com.velveria.tdlink.po." plus the state name;
		 * codes with no case leave the intent without an action.
		 */
		private void sendBroadcast(final Message msg,
				ImportMeterRecordService service) {
			Intent i = new Intent();
			String importMessage = service.mNotificationContent;
			String importMessage2 = service.mNotificationContent2;
			switch (msg.what) {
			case MESSAGE_STATE_READY_START_IMPORT:
				i.setAction("com.velveria.tdlink.po.READY_START_IMPORT");
				break;
			case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
				i.setAction("com.velveria.tdlink.po.NEED_TO_PAIR_DEVICE");
				break;
			case MESSAGE_STATE_UNKNOWN_EXCEPTION:
				i.setAction("com.velveria.tdlink.po.UNKNOWN_EXCEPTION");
				break;
			case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
				i.setAction("com.velveria.tdlink.po.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
				i.setAction("com.velveria.tdlink.po.CONNECTED_METER_NOT_CORRECT");
				break;
			case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
				i.setAction("com.velveria.tdlink.po.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
				break;
			case MESSAGE_STATE_EXCEED_RETRY_TIMES:
				i.setAction("com.velveria.tdlink.po.EXCEED_RETRY_TIMES");
				break;
			case MESSAGE_STATE_NOT_SUPPORT_METER:
				i.setAction("com.velveria.tdlink.po.NOT_SUPPORT_METER");
				break;
			case MESSAGE_STATE_CONNECTING_METER:
				i.setAction("com.velveria.tdlink.po.CONNECTING_METER");
				break;
			case MESSAGE_STATE_CONNECT_METER_SUCCESS:
				i.setAction("com.velveria.tdlink.po.CONNECT_METER_SUCCESS");
				break;
			case MESSAGE_STATE_IMPORTING:
				i.setAction("com.velveria.tdlink.po.IMPORTING");
				break;
			case MESSAGE_STATE_IMPORT_SUCCESSFUL:
				i.setAction("com.velveria.tdlink.po.IMPORT_SUCCESSFUL");
				break;
			case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
				i.setAction("com.velveria.tdlink.po.NO_RECORD_TO_IMPORT");
				break;
			case MESSAGE_STATE_COMMUICATION_TIMEOUT:
				i.setAction("com.velveria.tdlink.po.COMMUICATION_TIMEOUT");
				break;
			case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
				i.setAction("com.velveria.tdlink.po.NOT_SUPPORT_BLUETOOTH");
				break;
			case MESSAGE_STATE_FINISH_IMPORT:
				i.setAction("com.velveria.tdlink.po.FINISH_IMPORT");
				break;
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
			    i.setAction("com.velveria.tdlink.po.BT_NOT_ENABLED_EXCEPTION");
			    break;
			default:
				break;
			}
			i.putExtra(IMPORT_MESSAGE, importMessage);
			i.putExtra(IMPORT_MESSAGE2, importMessage2);
			service.getApplicationContext().sendBroadcast(i);
		}

		/**
		 * Several error codes share one text. IMPORTING builds a plural text from the count, and
		 * FINISH_IMPORT and TURN_OFF_METER repeat the previous text; for example, after
		 * NO_RECORD_TO_IMPORT the finish notification shows the no-record text again.
		 */
		private void showNotification(final Message msg,
				ImportMeterRecordService service) {
			String importTitle  = service.getString(R.string.title_import);
			String importContent = "";
			switch (msg.what) {
			case MESSAGE_STATE_READY_START_IMPORT:
				importContent  = service.getString(R.string.import_process_ready_to_import);
				break;
			case MESSAGE_STATE_NEED_TO_PAIR_DEVICE:
            case MESSAGE_STATE_NEED_TO_SELECT_ONE_METER_TO_IMPORT:
            case MESSAGE_STATE_CONNECTED_METER_NOT_CORRECT:
            case MESSAGE_STATE_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
                importContent = service.getString(R.string.bluetooth_need_to_pair);
                break;

            case MESSAGE_STATE_UNKNOWN_EXCEPTION:
            case MESSAGE_STATE_EXCEED_RETRY_TIMES:
            case MESSAGE_STATE_COMMUICATION_TIMEOUT:
			case MESSAGE_STATE_BT_NOT_ENABLED_EXCEPTION:
			    importContent  = service.getString(R.string.import_failed_confirm_bluetooth_turned_on);
			    break;
            case MESSAGE_STATE_NOT_SUPPORT_METER:
				importContent  = service.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library);
				break;
			case MESSAGE_STATE_CONNECTING_METER:
				importContent  = service.getString(R.string.import_process_connecting_meter);
				break;
			case MESSAGE_STATE_IMPORTING:
				int importSize = msg.getData().getInt(IMPORT_RECORDS);
				importContent = service.getResources().getQuantityString(R.plurals.importing, importSize, importSize);
				service.mNotificationContent2 = msg.getData().getString(IMPORTING_RECORDS);
				break;
			case MESSAGE_STATE_IMPORT_SUCCESSFUL:
				// Auto upload starts from the notification step, once for each IMPORT_SUCCESSFUL
				// message, and only when the AUTO_UPLOAD preference is true.
				importContent  = service.getString(R.string.import_successful);
				// Auto upload is triggered from the notification step, once per IMPORT_SUCCESSFUL
				// message, and only when the AUTO_UPLOAD preference is true.
				if (getAutoUploadSW(service)) {
					// auto upload the import the records
					startUpload();
				}
				break;
			case MESSAGE_STATE_NO_RECORD_TO_IMPORT:
				importContent  = service.getString(R.string.import_successful_no_record_to_import);
				break;
			case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
				importContent  = service.getString(R.string.android_device_not_support_bluetooth);
				break;
			case MESSAGE_STATE_FINISH_IMPORT:
			case MESSAGE_STATE_TURN_OFF_METER:
				importContent  = service.mNotificationContent;
				break;
			default:
				break;
			}
			
			// A notification is shown while MainActivity is not resumed. Once one has been shown,
			// updates keep showing even after the activity resumes, until the flag is reset on
			// unbind.
			if ( !MainActivity.sOnResume ) {
				if (!ImportMeterRecordService.isShowNotify) {
					ImportMeterRecordService.isShowNotify = true;
				}
				service.showNotification(importTitle, importContent, msg);
			} else  {
				if (ImportMeterRecordService.isShowNotify) {
					service.showNotification(importTitle, importContent, msg);
				}
			}
			// Saved for reuse by FINISH_IMPORT or TURN_OFF_METER and for the broadcast extras.
			service.mNotificationContent = importContent;
			ImportMeterRecordService.sLastState = msg.what;
			ImportMeterRecordService.sLastMessage = importContent;
		}


		/**
		 * Only FINISH_IMPORT unbinds, and only while sBound is true and a connection was set; the
		 * unbind resets isShowNotify as well.
		 */
		private void unBindService(final Message msg,
				ImportMeterRecordService service) {
			// finish import
			if (msg.what == MESSAGE_STATE_FINISH_IMPORT) {
				if (sBound && service.mImportMeterRecordServiceConnection != null) {
					service.getApplicationContext().unbindService(service.mImportMeterRecordServiceConnection);
					sBound = false;
					ImportMeterRecordService.isShowNotify = false;
				}
			}
		}

		/**
		 * When the last upload finished, its static state is reset and the service unbound so the
		 * bind below connects again. An upload that is still bound and not finished gets no new
		 * bind.
		 */
		private void startUpload() {
			// restart an upload that has already finished
			if (UploadRecordService.sLastState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD) {
				UploadRecordService.sLastState = 0;
				UploadRecordService.sLastMessage = "";
				unbindUploadService();
			}
			bindUploadService();

		}

		/**
		 * BIND_AUTO_CREATE creates the upload service if needed; the upload itself starts in
		 * onServiceConnected.
		 */
		private void bindUploadService() {
			if (!UploadRecordService.sBound) {
				ImportMeterRecordService service = mService
						.get();
				Intent intent = new Intent(service, UploadRecordService.class);

				service.getApplicationContext().bindService(intent, mUploadRecordServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		private void unbindUploadService() {
			if (UploadRecordService.sBound && mUploadRecordService != null) {
				mUploadRecordService.getApplicationContext()
						.unbindService(mUploadRecordServiceConnection);
				UploadRecordService.sBound = false;
				UploadRecordService.sAutoUpload = false;
			}
		}

		/**
		 * Reads AUTO_UPLOAD through toString, so any stored value other than "true" (ignoring
		 * case) gives false.
		 */
		private Boolean getAutoUploadSW(ImportMeterRecordService service) {
			return Boolean
					.valueOf(SharePreferencesUtils
							.getValueFromSharedPreferences(
									service.getApplicationContext(),
									"AUTO_UPLOAD",
									false).toString());

		}
	}

	/**
	 * Runs on the background HandlerThread from onCreate and only logs the bind message.
	 */
	private static final class ServiceHandler extends Handler {
		private final WeakReference<ImportMeterRecordService> mService;

		public ServiceHandler(Looper looper, ImportMeterRecordService service) {
			super(looper);
			mService = new WeakReference<ImportMeterRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			ImportMeterRecordService service = mService.get();
			if (service != null) {
				switch (msg.what) {
				case MESSAGE_BIND_SERVICE:
					Log.i(TAG, "bind import service");
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * DEMO_MODE is read once here for ImportService, while the import thread reads it again on
	 * each run.
	 */
	private void setInstance() {
		boolean isDemo = Boolean
				.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
						getApplicationContext(),
						"DEMO_MODE", false)
						.toString()).booleanValue();
		mDbHelper = DbHelper.getDbHelper(getApplicationContext());
		mDb = mDbHelper.openDb();
		mImportService = new ImportService(mDb, isDemo, getApplicationContext());
	}

	/**
	 * The fixed id makes each call replace the previous notification. FLAG_UPDATE_CURRENT with
	 * request code 0 makes the pending intent carry the latest STATE. Every state except
	 * FINISH_IMPORT shows an indeterminate progress bar.
	 */
	private void showNotification(String contentTitle, String contentText, Message msg) {
		int id = 1387;
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
		mBuilder.setAutoCancel(true);

		// Creates an Intent for the Activity
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra(START_BY_IMPORT_SERVICE, true);
		resultIntent.putExtra(STATE, msg.what);
		// Creates the PendingIntent
		// The stack builder object will contain an artificial back stack for
		// the started Activity. This ensures that navigating backward from the
		// Activity leads out of application to the Home screen.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MainActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setContentTitle(contentTitle);
		mBuilder.setContentText(contentText);
		if (msg.what != MESSAGE_STATE_FINISH_IMPORT) {
			mBuilder.setProgress(0, 0, true);
		}
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, mBuilder.build());
	}

	/**
	 * Only clears the reference; it neither interrupts the thread nor resets sImportThreadStarted.
	 */
	private void stopImportThread() {
		if (sImportThread != null) {
			sImportThread = null;
			writeLog("stop import thread");
		}
	}

	private void writeLog(String message) {
	}

}
