/*
 * Stand-in for the meter library: finds the meter on a connection and takes live readings.
 */
package com.velveria.pclinklibrary.meter.util;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.sim.SimulatedMeter;

public class MeterManager {

	/** The meter connected on the connection, or null when there is none. */
	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection) {
		return connection.getConnectedMeter();
	}

	/**
	 * The meter's next live reading; CommunicationTimeoutException when no meter is connected or
	 * none comes.
	 */
	public static SpO2Record getMeasurementCmdForSpO2(AndroidBluetoothConnection connection) {
		SimulatedMeter meter = connection.getConnectedMeter();
		if (meter == null) {
			throw new CommunicationTimeoutException();
		}
		return meter.measureSpO2();
	}
}
