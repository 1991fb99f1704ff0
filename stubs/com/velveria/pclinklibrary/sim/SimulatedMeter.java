/*
 * Stands in for the meter itself: a simulated pulse oximeter, classic Bluetooth or BLE. A run or a
 * test makes one (it is then known by its address), gives it stored readings and live readings
 * and switches it on and off; the meter library stand-in takes every answer from it. The phone's
 * pairing with it is the Bluetooth adapter's (bonded devices), not the meter's.
 */
package com.velveria.pclinklibrary.sim;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.DeviceModel;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimulatedMeter extends AbstractMeter {
	/** the meters made, by upper case address */
	private static final Map<String, SimulatedMeter> sMeters = new HashMap<String, SimulatedMeter>();

	private final String mAddress;
	private final String mName;
	private final String mProjectCode;
	private final String mSerialNumber;
	private final boolean mBle;
	/** stored readings, oldest first */
	private final List<SpO2Record> mStoredRecords = new ArrayList<SpO2Record>();
	/** live readings not yet taken, each {spO2, pulse} */
	private final LinkedList<int[]> mLiveReadings = new LinkedList<int[]>();
	/** meter clock minus phone clock, in ms */
	private long mClockOffset;
	private boolean mOn;
	/** the connection the meter talks to */
	private AndroidBluetoothConnection mConnection;

	/**
	 * A meter, switched off, that replaces any meter made before with the same address. The name
	 * is what BluetoothUtil.checkMeterSeries accepts; the app supports project codes starting with
	 * "82".
	 */
	public SimulatedMeter(String address, String name, String projectCode, String serialNumber, boolean ble) {
		mAddress = address;
		mName = name;
		mProjectCode = projectCode;
		mSerialNumber = serialNumber;
		mBle = ble;
		synchronized (sMeters) {
			sMeters.put(address.toUpperCase(Locale.US), this);
		}
	}

	public String getAddress() {
		return mAddress;
	}

	public String getName() {
		return mName;
	}

	public boolean isBle() {
		return mBle;
	}

	/** Stores a reading in the meter's memory; the last one stored is the newest. */
	public synchronized void addStoredReading(Date measureTime, int spO2, int pulse) {
		mStoredRecords.add(new SpO2Record(measureTime, spO2, pulse));
	}

	/** Queues a live reading; each measurement command takes the next one, timed by the meter clock. */
	public synchronized void feedLiveReading(int spO2, int pulse) {
		mLiveReadings.add(new int[] { spO2, pulse });
	}

	/** The meter clock, as set by setSystemClock (the phone's time before). */
	public synchronized Date getClock() {
		return new Date(System.currentTimeMillis() + mClockOffset);
	}

	/** Switches the meter on: it answers a connect to its address. */
	public synchronized void switchOn() {
		mOn = true;
	}

	/**
	 * Switches the meter on near the connection: a classic meter connects to it while it listens
	 * (event 4 to its handler), a BLE meter is found while it LE listens for this address (event
	 * 6). True when the connection took the meter.
	 */
	public boolean switchOn(AndroidBluetoothConnection near) {
		synchronized (this) {
			mOn = true;
			mConnection = near;
		}
		return near.meterSwitchedOn(this);
	}

	/** Switches the meter off: its connection drops and it answers nothing. */
	public void switchOff() {
		AndroidBluetoothConnection connection;
		synchronized (this) {
			mOn = false;
			connection = mConnection;
			mConnection = null;
		}
		if (connection != null) {
			connection.meterSwitchedOff(this);
		}
	}

	/** Library side: true when a meter made has the name (any letter case). */
	public static boolean isMeterName(String name) {
		synchronized (sMeters) {
			for (SimulatedMeter meter : sMeters.values()) {
				if (meter.mName.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Library side: the switched-on meter at the address (any letter case) takes the connection;
	 * null when no meter is on there.
	 */
	public static SimulatedMeter connect(String address, AndroidBluetoothConnection connection) {
		SimulatedMeter meter;
		synchronized (sMeters) {
			meter = sMeters.get(address.toUpperCase(Locale.US));
		}
		if (meter == null) {
			return null;
		}
		synchronized (meter) {
			if (!meter.mOn) {
				return null;
			}
			meter.mConnection = connection;
		}
		return meter;
	}

	/** Library side: answers the measurement command with the next live reading. */
	public SpO2Record measureSpO2() {
		answer();
		synchronized (this) {
			int[] reading = mLiveReadings.poll();
			if (reading == null) {
				throw new CommunicationTimeoutException();
			}
			return new SpO2Record(getClock(), reading[0], reading[1]);
		}
	}

	@Override
	public DeviceModel getDeviceModel() {
		answer();
		return new DeviceModel(mProjectCode);
	}

	@Override
	public void setSystemClock(Date date) {
		answer();
		synchronized (this) {
			mClockOffset = date.getTime() - System.currentTimeMillis();
		}
	}

	/** The meter holds one user's readings; the newest index counts from the oldest reading. */
	@Override
	public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user) {
		answer();
		synchronized (this) {
			return new StorageNumberAndNewestIndexRecord(mStoredRecords.size(), mStoredRecords.size() - 1);
		}
	}

	@Override
	public SerialNumberRecord getSerialNumberRecord() {
		answer();
		return new SerialNumberRecord(mSerialNumber);
	}

	@Override
	public AbstractRecord getStorageDataRecord(int index) {
		answer();
		synchronized (this) {
			return mStoredRecords.get(mStoredRecords.size() - 1 - index);
		}
	}

	/** CommunicationTimeoutException unless the meter is on and connected to its connection. */
	private void answer() {
		AndroidBluetoothConnection connection;
		synchronized (this) {
			connection = mOn ? mConnection : null;
		}
		if (connection == null || connection.getConnectedMeter() != this) {
			throw new CommunicationTimeoutException();
		}
	}
}
