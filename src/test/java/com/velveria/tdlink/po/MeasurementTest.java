/*
 * Checks live measurement on MainActivity after a listen-mode import. Every reading the meter then
 * sends should be shown, charted once and stored once until the meter is switched off. Pressing
 * Import during such a measurement should end it instead of starting a manual import.
 * measureAfterListenImport drives each lifecycle step by hand. MainActivity is set up and waits
 * until its monitor connection reaches state 1, then the meter connects over that connection.
 * ImportActivity is run until it finishes, and the intent it sends back is delivered to the
 * stopped MainActivity before it restarts. The live readings are fed in between, so the tests only
 * wait for the screen to show them.
 */
package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.pclinklibrary.sim.SimulatedMeter;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.model.MedicalRecord;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.view.TMChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Job 4: back from a listen-mode import, MainActivity measures live readings from the meter.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private AppHost mHost;
	private SimulatedMeter mMeter;

	@Test
	public void measurementStoresAndShowsEachReadingUntilMeterIsSwitchedOff() {
		// One reading (96) is imported, then 97 and 98 arrive live.
		MainActivity main = measureAfterListenImport(97, 98);
		showsUntil(main, "97");
		showsUntil(main, "98");

		mMeter.switchOff();
		// After the meter goes off the value view shows "--", while the chart keeps the readings
		// it drew.
		showsUntil(main, "--");
		TMChart chart = (TMChart) main.findViewById(R.id.temperatureChart);
		int last = chart.getMeasureRecords().size() - 1;
		assertEquals(98, (int) chart.getMeasureRecords().get(last));
		// 96 from the import, then 97 and 98 live; a measurement started twice would list a live
		// value twice.
		assertEquals("measurement started once: each reading charted once", Arrays.asList(96, 97, 98),
				chart.getMeasureRecords());
		// getIsImportedRecords runs parallel to getMeasureRecords, index for index.
		assertFalse("the last chart point is the live reading", chart.getIsImportedRecords().get(last));
		List<Integer> stored = new ArrayList<Integer>();
		for (MedicalRecord record : new MedicalRecordDao(DbHelper.getDbHelper(mApp).openDb())
				.findMedicalRecordByMeasureType(String.valueOf(MeasurementType.SpO2.getValue()), false)) {
			stored.add((int) record.getValue1());
		}
		// The query returns newest first, so the live 98 and 97 come before the imported 96.
		assertEquals("each live reading stored once, after the imported one", Arrays.asList(98, 97, 96), stored);
	}

	@Test
	public void importButtonEndsListenModeMeasurement() {
		final MainActivity main = measureAfterListenImport(97);
		showsUntil(main, "97");

		main.findViewById(R.id.ib_import).performClick();
		final String noValue = main.getString(R.string.no_value);
		// Waits for whichever comes first, the value reset or a started activity, so the next
		// lines can tell which one the click caused.
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return value(main).equals(noValue) || shadowOf(mApp).peekNextStartedActivity() != null;
			}
		});
		assertNull("Import started a manual import instead of ending the measurement",
				shadowOf(mApp).peekNextStartedActivity());
		assertEquals(noValue, value(main));
	}

	/**
	 * Bluetooth on, one paired classic meter with one stored reading (96) and the given live
	 * readings; MainActivity listens, the meter connects by itself, the import runs, and its end
	 * brings MainActivity back with the extras ImportActivity.onImportFinished puts.
	 */
	private MainActivity measureAfterListenImport(int... liveSpO2) {
		mHost = new AppHost();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		mHost.bluetoothOn();
		mMeter = mHost.pairMeter(AppHost.METER_ADDRESS, AppHost.METER_NAME, "8255", false);
		// The one stored reading (96, 70) is an hour old, so it is older than every live reading
		// fed later.
		mMeter.addStoredReading(new Date(System.currentTimeMillis() - 3600000L), 96, 70);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The started services are delivered first, because the wait below reads the connection
		// from mHost.mMonitorService.
		mHost.deliverStartedServices();
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				AndroidBluetoothConnection connection = mHost.mMonitorService.getMeterConnection();
				// State 1 is the state the listening tests wait for before a meter connects.
				return connection != null && connection.getState() == 1;
			}
		});
		// Switched on over the app's own listening connection, the meter connects by itself, which
		// starts the import screen.
		mMeter.switchOn(mHost.mMonitorService.getMeterConnection());
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(mApp).peekNextStartedActivity() != null;
			}
		});
		// Taken off the queue so the next getNextStartedActivity returns the intent that sends the
		// user back to MainActivity.
		Intent toImport = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), toImport.getComponent().getClassName());
		// MainActivity is paused and stopped, as when the import screen comes in front of it.
		main.pause().stop();
		final ActivityController<ImportActivity> importScreen = Robolectric.buildActivity(ImportActivity.class, toImport)
				.setup();
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return importScreen.get().isFinishing();
			}
		});
		Intent back = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		for (int spO2 : liveSpO2) {
			mMeter.feedLiveReading(spO2, 70);
		}
		// The import screen pauses before MainActivity resumes and is stopped and destroyed only
		// afterwards, following the order of a real switch between the two.
		importScreen.pause();
		// a stopped singleTask activity gets the new intent before it restarts
		main.newIntent(back).restart().resume();
		importScreen.stop().destroy();
		return main.get();
	}

	private static String value(MainActivity main) {
		return ((TextView) main.findViewById(R.id.tv_value)).getText().toString();
	}

	private static void showsUntil(final MainActivity main, final String text) {
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				// Polls the value view until it shows exactly the given text; any other value
				// keeps the wait going.
				return value(main).equals(text);
			}
		});
	}
}
