/*
 * Stand-in for the meter library: a meter's serial number.
 */
package com.velveria.pclinklibrary.meter.record;

public class SerialNumberRecord {

	private final String mSerialNumber;

	public SerialNumberRecord(String serialNumber) {
		mSerialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}
}
