/*
 * Unchecked exception signalling that Bluetooth is turned off; it carries only a fixed message.
 */
package com.velveria.tdlink.po.exception;

public class BluetoothNotEnabledException extends RuntimeException {

	private static final long serialVersionUID = 6451619776280639013L;

	public BluetoothNotEnabledException() {
		super("Bluetooth was not enalbed.");
	}

}
