/*
 * Drives BLE pairing end to end under Robolectric: each test gets a fresh AppHost, since JUnit
 * builds a new instance per test method, then starts MainActivity, opens the pair dialog and feeds
 * it scan results through the adapter's LE scan callback. Picks are checked in the
 * BLE_PAIRED_METER_ADDR_n and NAME_n preference slots, and the monitor service's connection by
 * switching simulated meters on against it.
 */
package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.sim.SimulatedMeter;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 5: the pair button's BLE scan dialog saves a meter that the listening connection then
 * answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePairingTest {
	private static final String ADDRESS_A = "00:11:22:33:44:66";
	private static final String ADDRESS_B = "00:11:22:33:44:77";
	private static final String ADDRESS_C = "00:11:22:33:44:88";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final AppHost mHost = new AppHost();

	@Test
	public void pickedMeterIsSavedAndAnsweredByListening() throws Exception {
		// The BLE feature and permission must be set before startMain, as the pair button's
		// enabled state is read from the started activity.
		bleDevice();
		SimulatedMeter meter = mHost.pairMeter(ADDRESS_A, "Oximeter A", "8255", true);
		MainActivity main = mHost.startMain();
		// the service sets up its connection on its own thread
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				AndroidBluetoothConnection connection = mHost.mMonitorService.getMeterConnection();
				return connection != null && connection.getState() == 1;
			}
		});
		AndroidBluetoothConnection connection = mHost.mMonitorService.getMeterConnection();
		// Before the pick no slot holds this address, so the connection does not answer the meter.
		assertFalse("an unpaired meter is not answered", meter.switchOn(connection));
		meter.switchOff();

		ListView list = openPairDialog(main);
		// The headphones are scanned but do not appear; rows read "name/address".
		scan("AA:BB:CC:DD:EE:FF", "Headphones");
		scan(ADDRESS_A, "Oximeter A");
		assertEquals(Arrays.asList("Oximeter A/" + ADDRESS_A), rows(list));
		// Picking row 0 closes the dialog and fills slot 0 with the meter's address and name.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(ADDRESS_A, preference("BLE_PAIRED_METER_ADDR_0"));
		assertEquals("Oximeter A", preference("BLE_PAIRED_METER_NAME_0"));

		// switched off before the app took it up, the meter is still answered when on again
		assertTrue(meter.switchOn(connection));
		meter.switchOff();
		shadowOf(Looper.getMainLooper()).idle();
		// The private helper thread field is read by reflection; null means the failed attempt was
		// released.
		final Field helper = MonitorMeterConnectionService.class.getDeclaredField("mV4BringThread");
		helper.setAccessible(true);
		// the failed attempt ends and is released before the meter is on again
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				try {
					return helper.get(mHost.mMonitorService) == null;
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		});
		assertTrue(meter.switchOn(connection));
		// Switching the saved meter on makes the service start ImportActivity with its address and
		// BLE mode.
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(mApp).peekNextStartedActivity() != null;
			}
		});
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(ADDRESS_A, started.getStringExtra("METER_MAC_ADDRESS"));
		assertTrue(started.getBooleanExtra("BLE_MODE", false));
	}

	@Test
	public void savedMeterStaysFirstLostMeterLeavesAndNextPickTakesNextSlot() {
		bleDevice();
		mHost.pairMeter(ADDRESS_A, "Oximeter A", "8255", true);
		SimulatedMeter meterB = mHost.pairMeter(ADDRESS_B, "Oximeter B", "8255", true);
		mHost.pairMeter(ADDRESS_C, "Oximeter C", "8255", true);
		// Meter A is put in slot 0 before start, so it is already saved when the dialog opens.
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "BLE_PAIRED_METER_ADDR_0", ADDRESS_A);
		SharePreferencesUtils.setValueToSharedPreferences(mApp, "BLE_PAIRED_METER_NAME_0", "Oximeter A");
		MainActivity main = mHost.startMain();

		final ListView list = openPairDialog(main);
		scan(ADDRESS_A, "Oximeter A");
		scan(ADDRESS_B, "Oximeter B");
		scan(ADDRESS_C, "Oximeter C");
		assertEquals(Arrays.asList("Oximeter A/" + ADDRESS_A, "Oximeter B/" + ADDRESS_B, "Oximeter C/" + ADDRESS_C),
				rows(list));
		// Tapping a saved meter leaves the dialog open and saves nothing.
		list.performItemClick(null, 0, 0);
		assertTrue("a saved meter cannot be picked again", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// B keeps answering the scan, C is not seen for 3 s
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				scan(ADDRESS_B, "Oximeter B");
				return list.getCount() < 3;
			}
		});
		assertEquals(Arrays.asList("Oximeter A/" + ADDRESS_A, "Oximeter B/" + ADDRESS_B), rows(list));

		// The next pick takes slot 1 and leaves slot 0 as it was.
		list.performItemClick(null, 1, 1);
		assertEquals(ADDRESS_B, preference("BLE_PAIRED_METER_ADDR_1"));
		assertEquals(ADDRESS_A, preference("BLE_PAIRED_METER_ADDR_0"));
		assertTrue(meterB.switchOn(mHost.mMonitorService.getMeterConnection()));
	}

	@Test
	public void pairButtonNeedsBleFeature() {
		// Bluetooth is on but the BLE feature is not set, which alone must disable the pair
		// button.
		mHost.bluetoothOn();
		MainActivity main = mHost.startMain();
		assertFalse(main.findViewById(R.id.ib_pair_meter).isEnabled());
	}

	/** Bluetooth on, the BLE feature, the location permission granted. */
	private void bleDevice() {
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		mHost.bluetoothOn();
	}

	private static ListView openPairDialog(MainActivity main) {
		View pair = main.findViewById(R.id.ib_pair_meter);
		assertTrue(pair.isEnabled());
		// The looper is idled so the dialog shown by the click is the latest one.
		pair.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return findList(dialog.getWindow().getDecorView());
	}

	private static void scan(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Reports the device to the single LE scan callback registered with the adapter, with
		// signal -60 and an empty scan record, then idles so list updates posted to the main
		// thread run.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(list.getItemAtPosition(i).toString());
		}
		return rows;
	}

	private String preference(String key) {
		// A missing key reads as "", so an empty slot compares unequal to any address.
		return SharePreferencesUtils.getValueFromSharedPreferences(mApp, key, "").toString();
	}

	/**
	 * Depth-first in child order; returns the first ListView found, or null if the tree has none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = findList(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}
}
