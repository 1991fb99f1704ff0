/*
 * Uploads stored records on a worker thread and turns each reported stage into a notification, a
 * broadcast and, at the end, an unbind. onCreate opens the database, builds the TeleHealthService
 * on it, starts a background HandlerThread and creates UploadHandler on the main looper, since
 * onCreate runs on the main thread. A bound client gets the service through UploadBinder, passes
 * in its ServiceConnection and calls startUpload. UploadThread checks connectivity and parameters,
 * hands the upload and mUploadHandler to TeleHealthService, and maps each exception to a state
 * code. Its finally block always sends MESSAGE_STATE_FINISH_UPLOAD, which unbinds the stored
 * connection and resets the static flags.
 */
package com.velveria.tdlink.po;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.velveria.tdlink.po.constant.TDLinkEnum;
import com.velveria.tdlink.po.exception.NoInternetException;
import com.velveria.tdlink.po.exception.UploadException;
import com.velveria.tdlink.po.exception.UploadParamsException;
import com.velveria.tdlink.po.service.TeleHealthService;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.InternetUtils;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;

/**
 * This service is used to upload records to the TeleHealth system.
 * 
 */
public class UploadRecordService extends Service {
	private static final String TAG = "UploadRecordService";
	/**
	 * State codes used as Message.what. UploadHandler turns codes 1 to 11 into notification text
	 * and broadcast actions. MESSAGE_BIND_SERVICE goes only to ServiceHandler, which just logs it.
	 */
	public static final int MESSAGE_BIND_SERVICE = 0;
	public static final int MESSAGE_STATE_UPLOADING = 1;
	public static final int MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE = 2;
	public static final int MESSAGE_STATE_UPLOAD_DONE = 3;
	public static final int MESSAGE_STATE_UPLOAD_FAIL = 4;
	public static final int MESSAGE_STATE_NO_RECORD_TO_UPLOAD = 5;
	public static final int MESSAGE_STATE_NO_INTERNET = 6;
	public static final int MESSAGE_STATE_UPLOAD_PARAMS_ERROR = 7;
	public static final int MESSAGE_STATE_UPLOAD_EXCEPTION = 8;
	public static final int MESSAGE_STATE_KEEP_SCREEN_ON = 9;
	public static final int MESSAGE_STATE_FINISH_UPLOAD = 10;
	public static final int MESSAGE_STATE_CONNECT_FAIL = 11;
	/**
	 * Keys for intent extras: UPLOAD_MESSAGE labels the broadcast text, and STATE and
	 * START_BY_UPLOAD_SERVICE go on the intent that opens UploadActivity from the notification.
	 */
	public static final String UPLOAD_MESSAGE = "UPLOAD_MESSAGE";
	public static final String STATE = "STATE";
	public static final String START_BY_UPLOAD_SERVICE = "START_BY_UPLOAD_SERVICE";
	/**
	 * In this class sBound is only ever cleared, after the stored connection is unbound on
	 * MESSAGE_STATE_FINISH_UPLOAD.
	 */
	public static boolean sBound = false;
	/**
	 * Set true when a run begins and false in its finally block. startUpload and stopUploadThread
	 * both check it, so a running upload is neither restarted nor dropped.
	 */
	public static boolean sUploadThreadStarted = false;
	/**
	 * While true, state changes produce notifications but no broadcasts; it is reset to false when
	 * the upload finishes.
	 */
	public static boolean sAutoUpload = false;
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private UploadHandler mUploadHandler;
	private TeleHealthService mTeleHealthService;
	private final IBinder mBinder = new UploadBinder();
	private UploadThread mUploadThread;
	private NotificationCompat.Builder mBuilder;
	private ServiceConnection mUploadRecordServiceConnection;
	/**
	 * Holds the text last computed by UploadHandler.showNotification. KEEP_SCREEN_ON and
	 * FINISH_UPLOAD reuse it, and it is the broadcast's UPLOAD_MESSAGE extra.
	 */
	private String mNotificationContent;
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	/**
	 * Rewritten on every UploadHandler message, so they always hold the latest state code and its
	 * text.
	 */
	public static int sLastState = 0;
	public static String sLastMessage = "";

	@Override
	public IBinder onBind(Intent intent) {
		// The bind is recorded on the background looper, which only logs it; the binder is
		// returned straight away.
		Message msg = mServiceHandler.obtainMessage();
		msg.what = MESSAGE_BIND_SERVICE;
		mServiceHandler.sendMessage(msg);
		return mBinder;
	}

	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("UploadRecordServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// Runs before the handlers are built so that mTeleHealthService exists before any upload
		// thread reads it.
		setInstance();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper, this);
		mUploadHandler = new UploadHandler(this);
	}

	@Override
	public void onDestroy() {
		stopUploadThread();
		// Stops the background looper; stopUploadThread beforehand drops the thread reference only
		// when no run is flagged as active.
		mServiceLooper.quit();
		writeLog("upload service done");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		writeLog("unbind upload service");
		return super.onUnbind(intent);
	}

	/**
	 * Used to save current {@link ServiceConnection} to UploadRecordService
	 * 
	 * @param uploadRecordServiceConnection
	 *            The {@link ServiceConnection} to save
	 */
	public void setUploadRecordServiceConnection(ServiceConnection uploadRecordServiceConnection) {
		mUploadRecordServiceConnection = uploadRecordServiceConnection;
	}

	/**
	 * Starts uploading if no upload thread is running.
	 */
	public void startUpload() {
		// Both checks are needed: the static flag covers a run still in progress, and the field
		// covers a thread started but not yet running. The run clears the field when it ends, so
		// the same instance can upload again.
		if (mUploadThread == null && !sUploadThreadStarted) {
			// The constructor runs on the caller's thread, so the preference and database reads in
			// UploadThread happen before start().
			mUploadThread = new UploadThread();
			mUploadThread.start();
			writeLog("start upload thread");
		}
	}

	private void setInstance() {
		mDbHelper = DbHelper.getDbHelper(getApplicationContext());
		// One database connection is opened here and shared with TeleHealthService for the life of
		// the service.
		mDb = mDbHelper.openDb();
		mTeleHealthService = new TeleHealthService(mDb);
	}

	/**
	 * Show notification in notification area.
	 * 
	 * @param contentTitle
	 *            The title to display
	 * @param contentText
	 *            The notification content.
	 * @param msg
	 *            The Message contains status.
	 */
	private void showNotification(String contentTitle, String contentText, Message msg) {
		// A fixed id makes each call replace the previous notification instead of adding a new
		// one.
		final int id = 78312013;
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_notification_launcher);
		mBuilder.setAutoCancel(true);

		// Tapping the notification opens UploadActivity with the state code in STATE; the parent
		// stack gives it a back path.
		Intent resultIntent = new Intent(this, UploadActivity.class);
		resultIntent.putExtra(START_BY_UPLOAD_SERVICE, true);
		resultIntent.putExtra(STATE, msg.what);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(UploadActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
		// extras replaced by the latest state.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setContentTitle(contentTitle);
		mBuilder.setContentText(contentText);
		// One-record-done shows a determinate bar, for example size 5 and records 2 gives 2 of 5.
		// Finish sets no progress, so its notification has no bar, because the builder is new on
		// each call. Every other state shows an indeterminate bar.
		if (msg.what == MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE) {
			int uploadRecordSize = msg.getData().getInt("UPLOAD_RECORD_SIZE");
			int uploadRecord = msg.getData().getInt("UPLOAD_RECORDS");
			mBuilder.setProgress(uploadRecordSize, uploadRecord, false);
		} else if (msg.what != MESSAGE_STATE_FINISH_UPLOAD) {
			mBuilder.setProgress(0, 0, true);
		}

		// Gets an instance of the NotificationManager service
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, mBuilder.build());
	}

	private void stopUploadThread() {
		// The reference is dropped only when no upload is marked running; a run in progress clears
		// it itself in its finally block.
		if (mUploadThread != null && !sUploadThreadStarted) {
			mUploadThread = null;
			writeLog("stop upload thread");
		}
	}

	/**
	 * Logging hook; currently does nothing.
	 */
	private void writeLog(String msg) {
	}

	/**
	 * true stores 0 in LAST_UPLOAD_TIME, as done on UPLOAD_FAIL; false stores the current time in
	 * milliseconds, as on UPLOAD_DONE or an exception with unknown devices.
	 */
	private void saveUploadTime(boolean clear_flag) {
		if (clear_flag) {
			SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(), "LAST_UPLOAD_TIME", 0L);
		} else {
			Calendar cal = Calendar.getInstance();
			SharePreferencesUtils.setValueToSharedPreferences(getApplicationContext(), "LAST_UPLOAD_TIME",
				cal.getTimeInMillis());
		}

	}

	/**
	 * Used by UploadRecordService to prevent memory leaks
	 */
	private static final class ServiceHandler extends Handler {
		/**
		 * A weak reference lets the service be collected even while messages are still queued;
		 * handleMessage skips the message once it is gone.
		 */
		private final WeakReference<UploadRecordService> mService;

		public ServiceHandler(Looper looper, UploadRecordService service) {
			super(looper);
			mService = new WeakReference<UploadRecordService>(service);
		}

		public void handleMessage(Message msg) {
			UploadRecordService service = mService.get();
			if (service != null) {
				switch (msg.what) {
				case MESSAGE_BIND_SERVICE:
					Log.i(TAG, "bind upload service");
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Binder returned to clients binding with this service.
	 */
	public class UploadBinder extends Binder {
		public UploadRecordService getService() {
			return UploadRecordService.this;
		}
	}

	/**
	 * Used by UploadRecordService to prevent memory leaks
	 */
	private static class UploadHandler extends Handler {
		private final WeakReference<UploadRecordService> mService;

		public UploadHandler(UploadRecordService service) {
			mService = new WeakReference<UploadRecordService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			// Order matters: showNotification updates mNotificationContent, which sendBroadcast
			// then sends, and the unbind runs last.
			if (msg != null && mService != null) {
				UploadRecordService service = mService.get();
				if (service != null) {
					showNotification(msg, service);
					if (!sAutoUpload) {
						sendBroadcast(msg, service);
					}
					unBindService(msg, service);
				}
			}
		}

		/**
		 * Maps a failed upload to a message resource. For example, 200 with the NoMappingAccount
		 * code gives no_mapping_result, 200 with any other code gives url_error, and 500 gives
		 * upload_fail. responseResultCode comes from String.valueOf, so it is never null here.
		 */
		private int defineErrMsgResId(int httpResponseStatusCode, String responseResultCode) {
			int msgResId;
			// UploadStatus 處理
			switch (httpResponseStatusCode) {
			// 200 server 有回
			case HttpURLConnection.HTTP_OK:
				// 沒有mapping account
				if (responseResultCode.equals(TDLinkEnum.UploadStatusEnum.NoMappingAccount.getValue())) {
					msgResId = R.string.upload_message_no_mapping_result;
				} else {
					msgResId = R.string.upload_message_url_error;
				}
				break;
			// 不是 200 或是 server 無回應
			default: {
				msgResId = R.string.upload_message_upload_fail;
				break;
			}
			}

			return msgResId;
		}

		private void sendBroadcast(Message msg, UploadRecordService service) {
			// The intent has no component, only an action; a code outside 1 to 11 leaves the
			// action unset but the broadcast is still sent.
			Intent i = new Intent();
			String uploadMessage = service.mNotificationContent;
			switch (msg.what) {
			case MESSAGE_STATE_UPLOADING:
				i.setAction("com.velveria.tdlink.po.UPLOADING");
				break;
			case MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
				i.setAction("com.velveria.tdlink.po.ONE_RECORD_UPLOAD_DONE");
				break;
			case MESSAGE_STATE_UPLOAD_DONE:
				i.setAction("com.velveria.tdlink.po.UPLOAD_DONE");
				break;
			case MESSAGE_STATE_UPLOAD_FAIL:
				i.setAction("com.velveria.tdlink.po.UPLOAD_FAIL");
				break;
			case MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
				i.setAction("com.velveria.tdlink.po.NO_RECORD_TO_UPLOAD");
				break;
			case MESSAGE_STATE_NO_INTERNET:
				i.setAction("com.velveria.tdlink.po.NO_INTERNET");
				break;
			case MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
				i.setAction("com.velveria.tdlink.po.UPLOAD_PARAMS_ERROR");
				break;
			case MESSAGE_STATE_UPLOAD_EXCEPTION:
				i.setAction("com.velveria.tdlink.po.UPLOAD_EXCEPTION");
				break;
			case MESSAGE_STATE_KEEP_SCREEN_ON:
				i.setAction("com.velveria.tdlink.po.KEEP_SCREEN_ON");
				break;
			case MESSAGE_STATE_FINISH_UPLOAD:
				i.setAction("com.velveria.tdlink.po.FINISH_UPLOAD");
				break;
			case MESSAGE_STATE_CONNECT_FAIL:
				i.setAction("com.velveria.tdlink.po.CONNECT_FAIL");
				break;
			default:
				break;
			}

			i.putExtra("UPLOAD_MESSAGE", uploadMessage);
			service.getApplicationContext().sendBroadcast(i);
		}

		private void showNotification(Message msg, UploadRecordService service) {
			String uploadTitle = service.getString(R.string.data_upload);
			// Stays empty for codes not listed below, such as MESSAGE_BIND_SERVICE.
			String uploadContent = "";

			switch (msg.what) {
			case MESSAGE_STATE_UPLOADING:
				uploadContent = service.getString(R.string.upload_message_uploading);
				break;
			case MESSAGE_STATE_ONE_RECORD_UPLOAD_DONE:
				// The record count picks the plural form and fills its placeholder.
				int uploadRecord = msg.getData().getInt("UPLOAD_RECORDS");
				uploadContent = service.getResources().getQuantityString(
					R.plurals.upload_message_upload_records, uploadRecord, uploadRecord);
				break;
			case MESSAGE_STATE_NO_RECORD_TO_UPLOAD:
				uploadContent = service.getString(R.string.upload_message_no_record_to_upload);
				break;
			case MESSAGE_STATE_NO_INTERNET:
				uploadContent = service.getString(R.string.connet_to_internet);
				break;
			case MESSAGE_STATE_UPLOAD_PARAMS_ERROR:
				uploadContent = service.getString(R.string.upload_message_url_error);
				break;
			case MESSAGE_STATE_UPLOAD_EXCEPTION:
				// Unknown devices with a non-empty mNoMappingAccountDevIds still count as a success for
				// the upload time; msg.obj holds the exception text to show.
				if (service.mTeleHealthService.mNoMappingAccountDevIds != null
						&& service.mTeleHealthService.mNoMappingAccountDevIds.size() > 0) {
					// success + Unknown device
					mService.get().saveUploadTime(false);

					uploadContent = String.valueOf(msg.obj);
				} else {
					// fail
					int httpResponseStatusCode = msg.arg1;
					String responseResultCode = String.valueOf(msg.obj);
					int dialogMessageResId = defineErrMsgResId(httpResponseStatusCode, responseResultCode);

					uploadContent = service.getString(dialogMessageResId);
				}
				break;
			case MESSAGE_STATE_UPLOAD_DONE:
				uploadContent = service.getString(R.string.upload_message_upload_successful);

				mService.get().saveUploadTime(false);

				break;
			case MESSAGE_STATE_UPLOAD_FAIL:
				uploadContent = service.getString(R.string.upload_message_upload_fail);

				mService.get().saveUploadTime(true);

				break;
			case MESSAGE_STATE_KEEP_SCREEN_ON:
			case MESSAGE_STATE_FINISH_UPLOAD:
				// Both reuse the previous text, so the final notification repeats the last result
				// rather than a new message.
				uploadContent = service.mNotificationContent;
				break;
			case MESSAGE_STATE_CONNECT_FAIL:
				uploadContent = service.getString(R.string.upload_message_connection_fail);
				break;
			default:
				break;
			}

			// While UploadActivity is resumed no notification is posted, but the text and state
			// are still recorded below.
			if (!UploadActivity.sOnResume) {
				service.showNotification(uploadTitle, uploadContent, msg);
			}

			service.mNotificationContent = uploadContent;
			sLastState = msg.what;
			sLastMessage = uploadContent;
		}

		private void unBindService(Message msg, UploadRecordService service) {
			/** 完成上傳後，解除綁定 */
			if (msg.what == MESSAGE_STATE_FINISH_UPLOAD) {
				// Unbinding needs the connection given through setUploadRecordServiceConnection;
				// without it sBound stays set.
				if (sBound && service.mUploadRecordServiceConnection != null) {
					service.getApplicationContext().unbindService(service.mUploadRecordServiceConnection);
					sBound = false;
				}
				if (sAutoUpload) {
					sAutoUpload = false;
				}
			}
		}
	}

	/**
	 * An inner Thread used to upload data to TeleHealth System.
	 */
	private class UploadThread extends Thread {
		/**
		 * Parameters read once when the thread is built and passed to TeleHealthService both for
		 * checking and for the upload.
		 */
		private HashMap<String, Object> mTeleHealthUploadParamMap;

		public UploadThread() {
			mTeleHealthUploadParamMap = new HashMap<String, Object>();
			mTeleHealthUploadParamMap.put("TELEHEALTH_URL",
				String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(getApplicationContext(),
					"TELEHEALTH_URL", "")));
			mTeleHealthUploadParamMap.put("GATEWAY_ID", "1122334455667788");
			mTeleHealthUploadParamMap.put("GATEWAY_TYPE", "TDLink");

			mTeleHealthUploadParamMap.put("TELE_HEALTH_SYSTEM_URL", mTeleHealthService.findTeleHealthUrlInfo());

		}

		@Override
		public void run() {
			try {
				// DEMO_MODE defaults to false; the stored value is turned into a string and
				// parsed, so any value other than "true" counts as false.
				boolean isDemo = Boolean.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(
					getApplicationContext(), "DEMO_MODE", false).toString());

				// The flag is raised only when run begins, so startUpload relies on mUploadThread
				// being non-null to block a second start in between.
				sUploadThreadStarted = true;
				// KEEP_SCREEN_ON is the first message of every run, sent before any check can
				// fail.
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_KEEP_SCREEN_ON);
				if (!InternetUtils.isOnLine(getApplicationContext())) {
					throw new NoInternetException();
				}
				// Any code other than NoError aborts the run before the upload, through the
				// UploadParamsException handler below.
				TDLinkEnum.UploadParamErrorCode errorCode = mTeleHealthService.checkUploadParams(mTeleHealthUploadParamMap);
				if (!errorCode.equals(TDLinkEnum.UploadParamErrorCode.NoError)) {
					throw new UploadParamsException(errorCode);
				}
				// TeleHealthService receives mUploadHandler, so the run's results are reported
				// through the same handler as the states sent here.
				mTeleHealthService.uploadMedicalRecordToTelHealthSystem(mTeleHealthUploadParamMap, mUploadHandler,
					isDemo, getApplicationContext());
				if (mTeleHealthService.mNoMappingAccountDevIds != null && mTeleHealthService.mNoMappingAccountDevIds.size() > 0) {
					mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_EXCEPTION);
				}
			} catch (NoInternetException e) {
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_NO_INTERNET);
			} catch (UploadParamsException e) {
				// The error code rides in obj; the notification text for this state is fixed and
				// does not read it.
				mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_PARAMS_ERROR, 0, 0, e.getErrorCode()).sendToTarget();
			} catch (UploadException e) {
				// A non-empty mNoMappingAccountDevIds means some records uploaded and some devices
				// were unknown, so the message carries the exception text instead of the server
				// result code.
				if (mTeleHealthService.mNoMappingAccountDevIds != null && mTeleHealthService.mNoMappingAccountDevIds.size() > 0) {
					mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_EXCEPTION, e.getHttpResponseStatusCode(), 0,
						e.getMessage()).sendToTarget();
				} else {
					mUploadHandler.obtainMessage(MESSAGE_STATE_UPLOAD_EXCEPTION, e.getHttpResponseStatusCode(), 0,
						e.getResponseResultCode()).sendToTarget();
				}

			} catch (IllegalArgumentException e) {
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);
				Log.e(TAG, "connect web stie fail", e);
			} catch (Exception e) {
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_UPLOAD_FAIL);
				Log.e(TAG, "upload fail", e);
			} finally {
				// Runs on every path, so FINISH_UPLOAD is always the thread's last message and
				// triggers the unbind. Clearing both fields lets startUpload start a new run.
				mUploadHandler.sendEmptyMessage(MESSAGE_STATE_FINISH_UPLOAD);
				mUploadThread = null;
				sUploadThreadStarted = false;
			}
		}
	}
}
