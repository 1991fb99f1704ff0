/*
 * Drives a manual import through MainActivity's Import button and ImportActivity against a
 * SimulatedMeter paired through AppHost. It checks the stored records, the last-import marker kept
 * in the meter profile, the alerts for an unsupported or unreachable meter, and the prompts for
 * Bluetooth and for a paired meter. The helpers chain as one path: click Import, wait for the
 * ImportActivity intent, launch it, wait for the MainActivity intent carrying
 * BACK_FROM_IMPORT_ACTIVITY, then wait until ImportMeterRecordService.sImportThreadStarted is
 * false. That last wait is needed because a second import started while the flag is still set
 * would not run. newHost grants the location permission first, so no permission dialog gets in the
 * way of the alerts being awaited.
 */
package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.velveria.pclinklibrary.sim.SimulatedMeter;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.dao.MeterProfileDao;
import com.velveria.tdlink.po.fragment.ImportFragment;
import com.velveria.tdlink.po.model.MedicalRecord;
import com.velveria.tdlink.po.util.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Job 2: manual import from the Import button of the data screen, and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * One hour in milliseconds: 60 * 60 * 1000.
	 */
	private static final long HOUR = 3600000L;
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void importStoresMeterReadingsAndNextImportOnlyNewerOnes() {
		AppHost host = newHost(true);
		SimulatedMeter meter = host.pairMeter(AppHost.METER_ADDRESS, AppHost.METER_NAME, "8255", false);
		long now = System.currentTimeMillis();
		// Two readings, one and two hours old; the newer one (96, 68) must end up first in the
		// stored list and as the marker.
		meter.addStoredReading(new Date(now - 2 * HOUR), 93, 71);
		meter.addStoredReading(new Date(now - HOUR), 96, 68);
		meter.switchOn();
		// an import started before the service has a meter connection does not block later ones
		host.mImportService.startImport();
		// Waits until that early attempt has released the import flag, so the import through the
		// data screen can start.
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return !ImportMeterRecordService.sImportThreadStarted;
			}
		});

		MainActivity main = importFrom(host, host.startMain());
		// Records come back newest first, so index 0 is the reading from one hour ago (96) and
		// index 1 the older one (93).
		List<MedicalRecord> stored = storedSpO2();
		assertEquals(2, stored.size());
		assertEquals(96, (int) stored.get(0).getValue1());
		assertEquals(68, (int) stored.get(0).getValue2());
		assertEquals(93, (int) stored.get(1).getValue1());
		// the marker is the newest reading imported
		assertEquals(stored.get(0).getRawData(), marker());
		assertEquals("96", ((TextView) main.findViewById(R.id.tv_value)).getText().toString());

		// Half an hour old, so newer than the marker. The second import must add only this
		// reading: 2 + 1 = 3 records, where re-reading all three would give 5.
		meter.addStoredReading(new Date(now - HOUR / 2), 98, 66);
		importFrom(host, main);
		stored = storedSpO2();
		assertEquals(3, stored.size());
		assertEquals(98, (int) stored.get(0).getValue1());
		assertEquals(stored.get(0).getRawData(), marker());
	}

	@Test
	public void importScreenReportsUnsupportedAndSilentMeter() {
		AppHost host = newHost(true);
		// Paired under this name and model, the meter is reported by the import screen as not
		// supported, even though it holds a reading.
		SimulatedMeter meter = host.pairMeter(AppHost.METER_ADDRESS, "Oximeter 4130", "4130", false);
		meter.addStoredReading(new Date(), 97, 70);
		meter.switchOn();
		MainActivity main = host.startMain();

		main.findViewById(R.id.ib_import).performClick();
		awaitStarted(ImportActivity.class.getName());
		host.launchStarted(ImportActivity.class);
		assertEquals(mApp.getString(R.string.import_failed_the_meter_is_not_support_in_tdlink_library), awaitAlertMessage());
		boolean unsupported = false;
		// Scans every broadcast sent so far, since other intents may be sent around the
		// not-supported one.
		for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
			unsupported |= ImportFragment.INTENT_NOT_SUPPORT_METER.equals(sent.getAction());
		}
		assertTrue("receivers are told the meter is not supported", unsupported);
		main = okAndBackToMain(host);

		// switched off, the meter answers no connect
		meter.switchOff();
		main.findViewById(R.id.ib_import).performClick();
		awaitStarted(ImportActivity.class.getName());
		host.launchStarted(ImportActivity.class);
		assertEquals(mApp.getString(R.string.import_failed_confirm_bluetooth_turned_on), awaitAlertMessage());
		okAndBackToMain(host);
		// Neither the unsupported run nor the failed connect stored anything, though the meter
		// held a reading.
		assertEquals(0, storedSpO2().size());
	}

	@Test
	public void importAsksForBluetoothThenForAPairedMeter() {
		// Bluetooth stays off, so MainActivity asks to enable it at start.
		AppHost host = newHost(false);
		MainActivity main = host.startMain();
		// the user declines the request made at start
		Intent request = awaitStarted(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// awaitStarted only peeks, so the request is taken off the queue here; otherwise the next
		// wait would return this same intent at once.
		shadowOf(mApp).getNextStartedActivity();
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);

		// Import with Bluetooth off asks again and imports nothing
		main.findViewById(R.id.ib_import).performClick();
		request = awaitStarted(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		shadowOf(mApp).getNextStartedActivity();
		// The adapter is switched on before the OK result arrives, so the app sees Bluetooth
		// enabled when it handles the answer.
		host.bluetoothOn();
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		// Granting Bluetooth does not by itself continue into an import: no activity is started.
		assertNull(shadowOf(mApp).peekNextStartedActivity());

		// no device paired, then only a device that is no meter
		String noMeter = mApp.getString(R.string.confirm_pairing_and_selected_list);
		main.findViewById(R.id.ib_import).performClick();
		assertEquals(noMeter, awaitAlertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:EE");
		shadowOf(headset).setName("Headset");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
		main.findViewById(R.id.ib_import).performClick();
		assertEquals(noMeter, awaitAlertMessage());
		assertNull(shadowOf(mApp).peekNextStartedActivity());

		// the one meter among the headset and a device with no name yet is taken at once
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The final bonded set joins the meter with the headset and a device given no name, to
		// show both are skipped while the meter is chosen without a list.
		host.pairMeter(AppHost.METER_ADDRESS, AppHost.METER_NAME, "8255", false);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		bonded.add(headset);
		bonded.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:AA:BB:CC:DD:FF"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
		main.findViewById(R.id.ib_import).performClick();
		// The chosen meter's address reaches the import screen in the METER_MAC_ADDRESS extra.
		assertEquals(AppHost.METER_ADDRESS, awaitStarted(ImportActivity.class.getName()).getStringExtra("METER_MAC_ADDRESS"));
	}

	@Test
	public void importScreenOpenedWithoutExtrasShowsItsPage() {
		newHost(true);
		// Built with no intent at all, the import screen must still add its page under the
		// FRAGMENT_IMPORT_DIALOG tag.
		ImportActivity screen = Robolectric.buildActivity(ImportActivity.class).setup().get();
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_IMPORT_DIALOG"));
	}

	private AppHost newHost(boolean bluetoothOn) {
		AppHost host = new AppHost();
		// location granted before, so no permission prompt
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		if (bluetoothOn) {
			host.bluetoothOn();
		}
		return host;
	}

	/**
	 * Clicks Import, lets the import screen run to its end and opens the data screen it returns to.
	 */
	private MainActivity importFrom(AppHost host, MainActivity main) {
		main.findViewById(R.id.ib_import).performClick();
		awaitStarted(ImportActivity.class.getName());
		host.launchStarted(ImportActivity.class);
		return backToMain(host);
	}

	private MainActivity okAndBackToMain(AppHost host) {
		// Confirming the alert lets the import screen finish and send the user back to the data
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return backToMain(host);
	}

	private MainActivity backToMain(AppHost host) {
		// Only the return from the import screen carries this extra as true; a plain start of
		// MainActivity would fail here.
		assertTrue(awaitStarted(MainActivity.class.getName()).getBooleanExtra("BACK_FROM_IMPORT_ACTIVITY", false));
		MainActivity main = host.launchStarted(MainActivity.class);
		// the import thread ends a moment after its last message; a new import waits for that
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return !ImportMeterRecordService.sImportThreadStarted;
			}
		});
		return main;
	}

	/**
	 * Runs the app until it starts an activity of the given class or action; returns its intent.
	 */
	private Intent awaitStarted(final String classOrAction) {
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				Intent intent = shadowOf(mApp).peekNextStartedActivity();
				// && binds tighter than ||, so the component check is one alternative. The null
				// check is needed because action intents such as ACTION_REQUEST_ENABLE carry no
				// component.
				return intent != null && (classOrAction.equals(intent.getAction())
						|| intent.getComponent() != null && classOrAction.equals(intent.getComponent().getClassName()));
			}
		});
		return shadowOf(mApp).peekNextStartedActivity();
	}

	private List<MedicalRecord> storedSpO2() {
		// Type "16" with empty start and end dates; the tests rely on the result being newest
		// first.
		return new MedicalRecordDao(DbHelper.getDbHelper(mApp).openDb())
				.findMedicalRecordByMTypeAndStartDateAndEndDate("16", "", "", false);
	}

	private String marker() {
		// The marker is stored as bytes and turned into a String with the platform charset, so it
		// can be compared with the newest record's raw data.
		return new String(new MeterProfileDao(DbHelper.getDbHelper(mApp).openDb(), false)
				.findMeterProfileByDeviceMac(AppHost.METER_ADDRESS).getLastImport());
	}

	private static String awaitAlertMessage() {
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is itself an AlertDialog; skipping it keeps the wait from
				// returning the progress shown during the import instead of the alert that
				// follows.
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
