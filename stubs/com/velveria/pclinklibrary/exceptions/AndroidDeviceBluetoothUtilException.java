/*
 * Stand-in for the meter library: AndroidDeviceBluetoothUtilException. Unchecked, as the app's catch blocks need.
 */
package com.velveria.pclinklibrary.exceptions;

public class AndroidDeviceBluetoothUtilException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AndroidDeviceBluetoothUtilException() {
		super("The Bluetooth device is not paired with the Android phone.");
	}
}
