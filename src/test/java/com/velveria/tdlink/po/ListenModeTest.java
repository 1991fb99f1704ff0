package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.sim.SimulatedMeter;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.util.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * Job 3: while the data screen is resumed the app listens, and a meter that connects by itself is
 * imported over that connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenModeTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private AppHost mHost;
	private SimulatedMeter mMeter;

	@Test
	public void meterConnectingByItselfIsImported() {
		AndroidBluetoothConnection connection = startListening(2);

		assertTrue(mMeter.switchOn(connection));
		Intent intent = awaitStarted(ImportActivity.class);
		assertTrue(intent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
		assertEquals(AppHost.METER_ADDRESS, intent.getStringExtra("METER_MAC_ADDRESS"));
		mHost.launchStarted(ImportActivity.class);

		assertTrue(awaitStarted(MainActivity.class).getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false));
		// Both stored readings are imported over the connection the meter opened.
		assertEquals(2, storedSpO2Count());
		// Also waits for the import thread to end before the test leaves, because the static flag
		// is shared.
		awaitImportEnd(2);
	}

	@Test
	public void dataScreenOpenedDuringImportBringsImportScreenBack() {
		// four readings keep the import running (500 ms each) while the data screen opens
		AndroidBluetoothConnection connection = startListening(4);
		mMeter.switchOn(connection);
		awaitStarted(ImportActivity.class);
		mHost.launchStarted(ImportActivity.class);
		// Waits until the import has really started, so the data screen opens during it and not
		// before.
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return ImportActivity.sStartImport;
			}
		});

		// the user opens the app again while the readings are read
		mHost.startMain();
		// Reopening the data screen sends the user back to ImportActivity with the same meter and
		// listen-mode extras.
		Intent intent = awaitStarted(ImportActivity.class);
		assertEquals(AppHost.METER_ADDRESS, intent.getStringExtra("METER_MAC_ADDRESS"));
		assertTrue(intent.getBooleanExtra("START_IMPORT_BY_LISTEN_MODE", false));
		awaitImportEnd(4);
	}

	@Test
	public void listeningPausesWhileScreenOrBluetoothIsOff() {
		AndroidBluetoothConnection connection = startListening(0);

		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// 1 is the listening state startListening waits for, and 0 is the paused one.
		awaitState(connection, 0);
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		awaitState(connection, 1);

		// TURNING_OFF alone already pauses listening, before the adapter reports off.
		mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		awaitState(connection, 0);
		// The adapter is set off before STATE_OFF is sent, and on before STATE_ON, so each
		// broadcast agrees with the adapter.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		mHost.bluetoothOn();
		mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		awaitState(connection, 1);
	}

	/**
	 * Starts the app with Bluetooth on and a paired classic meter (switched off) holding the given
	 * number of readings; returns the connection once it listens.
	 */
	private AndroidBluetoothConnection startListening(int readings) {
		mHost = new AppHost();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		mHost.bluetoothOn();
		mMeter = mHost.pairMeter(AppHost.METER_ADDRESS, AppHost.METER_NAME, "8255", false);
		long now = System.currentTimeMillis();
		// Oldest first: reading i is i minutes old with SpO2 90 + i. For 2 readings that is 92 two
		// minutes ago, then 91 one minute ago.
		for (int i = readings; i > 0; i--) {
			mMeter.addStoredReading(new Date(now - i * 60000L), 90 + i, 70);
		}
		mHost.startMain();
		// The connection may still be null right after startMain, so wait for it before reading
		// it.
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return mHost.mMonitorService.getMeterConnection() != null;
			}
		});
		AndroidBluetoothConnection connection = mHost.mMonitorService.getMeterConnection();
		awaitState(connection, 1);
		return connection;
	}

	private static void awaitState(final AndroidBluetoothConnection connection, final int state) {
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return connection.getState() == state;
			}
		});
	}

	private int storedSpO2Count() {
		return new MedicalRecordDao(DbHelper.getDbHelper(mApp).openDb())
				.findMedicalRecordByMTypeAndStartDateAndEndDate("16", "", "", false).size();
	}

	/**
	 * Runs the app until the import stored its records and its thread ended: no import thread of
	 * a test may outlive it, the app's static state is shared.
	 */
	private void awaitImportEnd(final int stored) {
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return storedSpO2Count() == stored && !ImportMeterRecordService.sImportThreadStarted;
			}
		});
	}

	private Intent awaitStarted(final Class<?> activityClass) {
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				Intent intent = shadowOf(mApp).peekNextStartedActivity();
				return intent != null && intent.getComponent().getClassName().equals(activityClass.getName());
			}
		});
		return shadowOf(mApp).peekNextStartedActivity();
	}
}
