/*
 * Stand-in for the meter library: the Android Bluetooth adapter and its paired devices.
 */
package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.pclinklibrary.sim.SimulatedMeter;

import java.util.ArrayList;
import java.util.List;

public class BluetoothUtil {

	/** The device's Bluetooth adapter; NotSupportBluetoothException when it has none. */
	public static BluetoothAdapter getBluetoothAdapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new NotSupportBluetoothException();
		}
		return adapter;
	}

	/** The devices paired (bonded) with the adapter. */
	public static List<BluetoothDevice> getPairedDevices() {
		return new ArrayList<BluetoothDevice>(getBluetoothAdapter().getBondedDevices());
	}

	/** The paired device with the address in any letter case, or null. */
	public static BluetoothDevice getPairedDevice(String address) {
		for (BluetoothDevice device : getPairedDevices()) {
			if (device.getAddress().equalsIgnoreCase(address)) {
				return device;
			}
		}
		return null;
	}

	/** True when the lower case device name is the name of a meter. */
	public static boolean checkMeterSeries(String name) {
		return SimulatedMeter.isMeterName(name);
	}
}
