/*
 * Checks that with auto upload switched on, an import from a paired simulated meter holding two
 * stored readings ends with both on a local TeleHealthServer, no record left not uploaded, and a
 * success notification instead of UploadActivity. The app is pointed at the server through
 * preferences, the switch is set and saved on the upload settings page, and the test then waits on
 * the app's own threads with AppHost.idleUntil.
 */
package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velveria.pclinklibrary.sim.SimulatedMeter;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import telehealth.TeleHealthServer;

/**
 * Job 8: with auto upload switched on, a manual import uploads the new records in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void importUploadsNewRecordsWhenAutoUploadIsOn() throws Exception {
		AppHost host = new AppHost();
		host.bluetoothOn();
		SimulatedMeter meter = host.pairMeter(AppHost.METER_ADDRESS, AppHost.METER_NAME, "8255", false);
		meter.addStoredReading(new Date(1700000000000L), 97, 70);
		meter.addStoredReading(new Date(1700000600000L), 96, 71);
		meter.switchOn();
		// The serial matches the one pairMeter gives the meter: "SN" plus "00:11:22:33:44:55"
		// without colons is "SN001122334455".
		final TeleHealthServer server = new TeleHealthServer(0, null, "SN001122334455");
		server.start();
		try {
			// Both preferences are written before MainActivity starts, so the custom URL is in
			// place for any upload the import triggers.
			SharePreferencesUtils.setValueToSharedPreferences(mApp, "TELEHEALTH_URL", server.getUrl());
			SharePreferencesUtils.setValueToSharedPreferences(mApp, "IS_CUSTOM_TELEHEALTH_URL", true);
			MainActivity main = host.startMain();

			// auto upload switched on in the upload settings and saved on Back
			View page = UploadSettingsTest.openUploadPage(main);
			// The click turns the switch on; Back then asks whether to save, and the positive
			// button confirms it before the looper runs the posted work.
			page.findViewById(R.id.auto_upload).performClick();
			main.onBackPressed();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			main.findViewById(R.id.ib_import).performClick();
			// The import runs off the main thread, so the test waits until an activity start is
			// queued; launchStarted then fails unless it is ImportActivity.
			AppHost.idleUntil(new AppHost.Condition() {
				@Override
				public boolean holds() {
					return shadowOf(mApp).peekNextStartedActivity() != null;
				}
			});
			host.launchStarted(ImportActivity.class);

			final MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(mApp).openDb());
			// Success needs all three at once: the server got both readings, the database has no
			// record left to upload, and the upload service reports it finished.
			AppHost.idleUntil(new AppHost.Condition() {
				@Override
				public boolean holds() {
					return server.getRecords().size() == 2 && dao.findNotUploadedMedicalRecord(false).isEmpty()
							&& UploadRecordService.sLastState == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD;
				}
			});
			// The first received record carries the SpO2 of the first stored reading, 97.
			assertEquals(97, server.getRecords().get(0).getInt("value1"));
			// in the background: a notification says so, no screen is opened
			boolean notified = false;
			NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification notification : shadowOf(nm).getAllNotifications()) {
				notified |= mApp.getString(R.string.upload_message_upload_successful)
						.equals(shadowOf(notification).getContentText());
			}
			assertTrue(notified);
			// Every queued activity start is drained; any UploadActivity among them means the
			// upload was not done in the background.
			Intent started;
			while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
				assertNotEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
			}
		} finally {
			// In finally so the server stops even when an assertion fails.
			server.stop();
		}
	}
}
