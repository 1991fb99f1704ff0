/*
 * Stand-in for the meter library: NotSupportBluetoothException. Unchecked, as the app's catch blocks need.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotSupportBluetoothException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotSupportBluetoothException() {
		super("The Android device does not support Bluetooth.");
	}
}
