/*
 * Stand-in for the meter library: the Bluetooth connection to a meter, classic (listen, connect,
 * disconnect) or LE (LeListen, LeConnect, LeConnected, LeDisconnect). The meter on the other end
 * is a SimulatedMeter. getState(): 0 none, 1 listening, 3 connected. Events go to the handler as
 * what 1 with arg1 4 (a meter connected to the listening connection) or 6 (LE listening found a
 * meter of the paired list).
 */
package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.sim.SimulatedMeter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AndroidBluetoothConnection {
	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int STATE_NONE = 0;
	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTED = 3;
	/** arg1 of MESSAGE_STATE_CHANGE: a meter connected to the listening connection */
	private static final int STATE_CONNECTED_BY_LISTEN = 4;
	/** arg1 of MESSAGE_STATE_CHANGE: LE listening found a meter of the paired list */
	private static final int STATE_LE_PAIRED_METER_FOUND = 6;
	/** the characteristic a meter notifies on once its LE link is up */
	private static final UUID METER_NOTIFY_UUID = UUID.nameUUIDFromBytes("meter notify".getBytes());

	private final Handler mHandler;
	private LeConnectedListener mLeConnectedListener;
	private List<String> mLePairedAddresses = new ArrayList<String>();
	private boolean mListening;
	private boolean mLeListening;
	/** the meter connected, or (mConnected false) found by LE listening */
	private SimulatedMeter mMeter;
	private boolean mConnected;
	/** the GATT of an LE connection; null for a classic one */
	private BluetoothGatt mGatt;
	/** LeConnected was told about the LE connection, so meter commands can go over it */
	private boolean mLeConnected;

	/**
	 * Callbacks of an LE connection.
	 */
	public interface LeConnectedListener {
		/** The meter notified on its new LE connection: the link is up. */
		void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		/** The LE connection failed or dropped. */
		void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState);

		void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
	}

	public AndroidBluetoothConnection(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		if (mConnected) {
			return STATE_CONNECTED;
		}
		return (mListening || mLeListening) ? STATE_LISTEN : STATE_NONE;
	}

	/** Address of the meter connected (or found by LE listening), or null. */
	public synchronized String getConnectedDeviceAddress() {
		return mMeter != null ? mMeter.getAddress() : null;
	}

	/** Name of the meter connected (or found by LE listening), or null. */
	public synchronized String getConnectedDeviceName() {
		return mMeter != null ? mMeter.getName() : null;
	}

	/** Lets LE listening look for one more meter series; no simulated meter is of it. */
	public void canScanV3KNV(boolean canScan) {
	}

	public synchronized void setLeConnectedListener(LeConnectedListener leConnectedListener) {
		mLeConnectedListener = leConnectedListener;
	}

	/** The addresses LE listening answers (the map's values; count is their number). */
	public synchronized void updatePairedList(Map<String, String> addrs, int count) {
		mLePairedAddresses = new ArrayList<String>(addrs.values());
	}

	/** Waits for a classic meter to connect. */
	public synchronized void listen() {
		mListening = true;
	}

	/** Looks for the LE meters of the paired list. */
	public synchronized void LeListen() {
		mLeListening = true;
	}

	/**
	 * Connects to the classic meter; CommunicationTimeoutException when no meter answers at its
	 * address, AndroidDeviceBluetoothUtilException without a (paired) device.
	 */
	public void connect(BluetoothDevice device) {
		if (device == null) {
			throw new AndroidDeviceBluetoothUtilException();
		}
		SimulatedMeter meter = SimulatedMeter.connect(device.getAddress(), this);
		if (meter == null) {
			throw new CommunicationTimeoutException();
		}
		synchronized (this) {
			mMeter = meter;
			mConnected = true;
			mListening = false;
		}
	}

	/** Ends the classic connection and classic listening. */
	public synchronized void disconnect() {
		mListening = false;
		if (mConnected && mGatt == null) {
			mConnected = false;
			mMeter = null;
		}
	}

	/**
	 * Connects over GATT to the LE meter. The listener hears onCharacteristicChanged_Notify when
	 * the meter answers, onConnectionStateChange_Disconnect when none does. Nothing happens when
	 * the device is already connected.
	 */
	public void LeConnect(Context context, BluetoothDevice device) {
		if (device == null) {
			throw new AndroidDeviceBluetoothUtilException();
		}
		synchronized (this) {
			if (mGatt != null && mGatt.getDevice().getAddress().equals(device.getAddress())) {
				return;
			}
		}
		SimulatedMeter meter = SimulatedMeter.connect(device.getAddress(), this);
		BluetoothGatt gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
		});
		LeConnectedListener listener;
		synchronized (this) {
			listener = mLeConnectedListener;
			if (meter != null) {
				mMeter = meter;
				mConnected = true;
				mLeListening = false;
				mGatt = gatt;
				mLeConnected = false;
			}
		}
		if (meter == null) {
			gatt.close();
			if (listener != null) {
				listener.onConnectionStateChange_Disconnect(gatt, BluetoothGatt.GATT_FAILURE,
						BluetoothProfile.STATE_DISCONNECTED);
			}
		} else if (listener != null) {
			listener.onCharacteristicChanged_Notify(gatt, new BluetoothGattCharacteristic(METER_NOTIFY_UUID,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
		}
	}

	/** Told that the LE connection to the device is up; meter commands then go over it. */
	public synchronized void LeConnected(BluetoothDevice device) {
		if (mGatt != null && mGatt.getDevice().getAddress().equals(device.getAddress())) {
			mLeConnected = true;
		}
	}

	/** Ends the LE connection (or drops the meter LE listening found) and LE listening. */
	public void LeDisconnect() {
		BluetoothGatt gatt;
		synchronized (this) {
			mLeListening = false;
			gatt = mGatt;
			if (gatt != null || !mConnected) {
				mConnected = false;
				mMeter = null;
				mGatt = null;
				mLeConnected = false;
			}
		}
		if (gatt != null) {
			gatt.close();
		}
	}

	/**
	 * Stand-in side, for MeterManager: the meter connected and ready for commands, or null.
	 */
	public synchronized SimulatedMeter getConnectedMeter() {
		return (mConnected && (mGatt == null || mLeConnected)) ? mMeter : null;
	}

	/**
	 * Stand-in side, called by SimulatedMeter.switchOn: a classic meter connects while this
	 * connection listens (event 4); a BLE meter is found while it LE listens for the meter's
	 * address (event 6). False when the connection did not take the meter.
	 */
	public boolean meterSwitchedOn(SimulatedMeter meter) {
		int event;
		synchronized (this) {
			if (mConnected) {
				return false;
			}
			if (!meter.isBle() && mListening) {
				mMeter = meter;
				mConnected = true;
				mListening = false;
				event = STATE_CONNECTED_BY_LISTEN;
			} else if (meter.isBle() && mLeListening && isLePaired(meter.getAddress())) {
				mMeter = meter;
				event = STATE_LE_PAIRED_METER_FOUND;
			} else {
				return false;
			}
		}
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, event, -1).sendToTarget();
		return true;
	}

	/**
	 * Stand-in side, called by SimulatedMeter.switchOff: the connection to the meter drops (state 0
	 * unless still listening); an LE one tells the listener onConnectionStateChange_Disconnect.
	 */
	public void meterSwitchedOff(SimulatedMeter meter) {
		BluetoothGatt gatt;
		LeConnectedListener listener;
		synchronized (this) {
			if (mMeter != meter) {
				return;
			}
			gatt = mGatt;
			listener = mLeConnectedListener;
			mConnected = false;
			mMeter = null;
			mGatt = null;
			mLeConnected = false;
		}
		if (gatt != null) {
			gatt.close();
			if (listener != null) {
				listener.onConnectionStateChange_Disconnect(gatt, BluetoothGatt.GATT_SUCCESS,
						BluetoothProfile.STATE_DISCONNECTED);
			}
		}
	}

	private boolean isLePaired(String address) {
		for (String pairedAddress : mLePairedAddresses) {
			if (pairedAddress.equalsIgnoreCase(address)) {
				return true;
			}
		}
		return false;
	}
}
