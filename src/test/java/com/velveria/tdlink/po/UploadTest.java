/*
 * Runs real uploads from the upload page against a local TeleHealthServer whose URL is saved as a
 * custom upload URL. Records come from UploadSettingsTest.storeRecord. The upload helper clicks
 * Upload, launches the started UploadActivity through AppHost and waits for its result alert and
 * for UploadRecordService.sUploadThreadStarted to clear. It then answers the alert and replaces
 * the service with a new one. The tests compare what the server received with the record status
 * and dataSysId stored in the database.
 */
package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.model.MedicalRecord;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import telehealth.TeleHealthServer;

/**
 * Job 7: the Upload button of the upload page sends the records not yet uploaded to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private static final String DEVICE_ID = "SN001122334455";
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void uploadSendsWaitingRecordsAndMarksThem() throws Exception {
		AppHost host = new AppHost();
		host.bluetoothOn();
		// The device id argument gives the server an account for the meter. The error test starts
		// without it and gets the no-mapping result until addAccount.
		TeleHealthServer server = new TeleHealthServer(0, null, DEVICE_ID);
		server.start();
		try {
			pointAt(server.getUrl());
			// The two records are 600000 ms apart. The server receives them in measure-time order,
			// with value1 as the SpO2 and value2 as the pulse.
			UploadSettingsTest.storeRecord(new Date(1700000000000L), 97, 70);
			UploadSettingsTest.storeRecord(new Date(1700000600000L), 95, 72);
			View page = UploadSettingsTest.openUploadPage(host.startMain());

			assertEquals(mApp.getString(R.string.upload_message_upload_successful), upload(host, page));
			List<JSONObject> received = server.getRecords();
			assertEquals(2, received.size());
			assertEquals(DEVICE_ID, received.get(0).getString("deviceId"));
			assertEquals(1700000000000L, received.get(0).getLong("measureTime"));
			assertEquals(97, received.get(0).getInt("value1"));
			assertEquals(72, received.get(1).getInt("value2"));
			// Every uploaded record must now have status 1 and the dataSysId the server got for
			// it. The matching is done by measure time, so no DAO order is relied on.
			for (MedicalRecord record : dao().findMedicalRecordByMeasureType(
					String.valueOf(PCLinkLibraryEnum.MeasurementType.SpO2.getValue()), false)) {
				assertEquals(1, record.getRecStatus());
				JSONObject sent = received.get(record.getMeasureDateTime() == 1700000000000L ? 0 : 1);
				assertEquals(sent.getString("dataSysId"), record.getDataSysId());
			}

			// a second upload finds nothing waiting and sends nothing
			page.findViewById(R.id.btn_upload).performClick();
			assertEquals(mApp.getString(R.string.upload_message_no_record_to_upload), UploadSettingsTest.answerAlert());
			assertEquals(2, server.getRecords().size());

			// the same service uploads again once its last run has ended
			for (int i = 3; i <= 4; i++) {
				// The copy is needed because the anonymous Condition cannot capture the changing
				// loop variable.
				final int count = i;
				UploadSettingsTest.storeRecord(new Date(1700000000000L + i * 600000L), 94, 73);
				host.mUploadService.startUpload();
				AppHost.idleUntil(new AppHost.Condition() {
					@Override
					public boolean holds() {
						return server.getRecords().size() == count && !UploadRecordService.sUploadThreadStarted;
					}
				});
			}
		} finally {
			server.stop();
		}
	}

	/** No account for the meter, a server failure, no server: each has its message; nothing is marked. */
	@Test
	public void uploadErrorsShowTheirMessages() throws Exception {
		AppHost host = new AppHost();
		host.bluetoothOn();
		TeleHealthServer server = new TeleHealthServer(0, null);
		server.start();
		pointAt(server.getUrl());
		UploadSettingsTest.storeRecord(new Date(1700000000000L), 97, 70);
		View page = UploadSettingsTest.openUploadPage(host.startMain());

		assertEquals(mApp.getString(R.string.upload_message_no_mapping_result), upload(host, page));
		// The server also lists a rejected record, with its result field set.
		assertEquals(TeleHealthServer.RESULT_NO_MAPPING_ACCOUNT, server.getRecords().get(0).getString("result"));

		server.addAccount(DEVICE_ID);
		server.setFailStatus(500);
		assertEquals(mApp.getString(R.string.upload_message_upload_fail), upload(host, page));

		server.stop();
		// With the server stopped, the connection itself fails. After all three failures the
		// record is still waiting.
		assertEquals(mApp.getString(R.string.upload_message_connection_fail), upload(host, page));
		assertEquals(1, dao().findNotUploadedMedicalRecord(false).size());
	}

	/**
	 * Stores the URL the way typing it through "Other" does: the URL plus the custom flag set to
	 * true.
	 */
	private void pointAt(String url) {
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", url);
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "IS_CUSTOM_TELEHEALTH_URL", true);
	}

	private MedicalRecordDao dao() {
		return new MedicalRecordDao(DbHelper.getDbHelper(mApp).openDb());
	}

	/**
	 * Clicks Upload, runs UploadActivity until its result alert shows and answers OK, which must go
	 * back to MainActivity; returns the alert's message.
	 */
	private String upload(AppHost host, View page) throws Exception {
		page.findViewById(R.id.btn_upload).performClick();
		// The reset makes sure the earlier alert cannot satisfy the wait below. Only the upload's
		// own result alert can.
		ShadowAlertDialog.reset();
		UploadActivity activity = host.launchStarted(UploadActivity.class);
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && !UploadRecordService.sUploadThreadStarted;
			}
		});
		String message = UploadSettingsTest.answerAlert();
		assertTrue(activity.isFinishing());
		Intent back = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("BACK_FROM_UPLOAD_ACTIVITY", false));
		// The upload unbound the service; the system destroys it and binds a new one next time.
		Field looper = UploadRecordService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		Thread serviceThread = ((Looper) looper.get(host.mUploadService)).getThread();
		host.mUploadService.onDestroy();
		serviceThread.join(5000);
		assertFalse("the service's background thread ends with it", serviceThread.isAlive());
		// The new service instance replaces the old one in AppHost, so the next upload or
		// startUpload uses it.
		host.mUploadService = host.register(UploadRecordService.class);
		return message;
	}
}
