/*
 * Stand-in for the meter library: what BaseBleUtils reports about the devices an LE scan finds.
 */
package com.velveria.pclinklibrary.interfaces;

import android.bluetooth.BluetoothDevice;

public interface BleUtilsListener {

	/** A device that is not paired was seen by the scan (again). */
	void onScanned(BluetoothDevice device, int rssi);

	/** A scanned device was not seen for 3 seconds. */
	void onLost(BluetoothDevice device);
}
