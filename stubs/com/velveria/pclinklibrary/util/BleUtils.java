/*
 * Stand-in for the meter library: the LE scan that feeds BaseBleUtils.
 */
package com.velveria.pclinklibrary.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

public class BleUtils extends BaseBleUtils {

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			postOnScanResult(device, rssi);
		}
	};

	private final Runnable mStopLeScan = new Runnable() {
		@Override
		public void run() {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	};

	public BleUtils(BluetoothAdapter adapter, BleUtilsListener listener) {
		super(adapter, listener);
	}

	/**
	 * Starts the watcher thread (and its handler, on this thread's looper) unless it runs, and an
	 * LE scan that stops after SCAN_PERIOD.
	 */
	public void startScan() {
		if (mCheckDevThread == null) {
			mCheckDevThread = new checkDevThread();
			mCheckDevHandler = new checkDevHandler();
			mCheckDevThread.start();
		}
		mCheckDevHandler.postDelayed(mStopLeScan, SCAN_PERIOD);
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	/** Stops the LE scan and the watcher thread. */
	public void stopScan() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		if (mCheckDevThread != null) {
			mCheckDevHandler.removeCallbacks(mStopLeScan);
			mCheckDevThread.requestStop();
		}
	}
}
