/*
 * Tracks Bluetooth devices reported by scans, leaving out those added as paired, and tells the
 * listener when one is seen (onScanned) or has gone unseen for 3 seconds (onLost). A subclass
 * feeds scan results into postOnScanResult, which records each device and its last-seen time in
 * mScanDevices. A checkDevThread wakes once a second, marks stale entries and posts MSG_LOST to a
 * checkDevHandler, which removes the entry and calls onLost on the handler's thread. The list is
 * shared by the scan path, the thread and the handler, and the thread's pause lock holds it back
 * while the scan path changes the list. When the thread ends, it posts MSG_STOP so the handler
 * drops both references.
 */
package com.velveria.pclinklibrary.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velveria.pclinklibrary.interfaces.BleUtilsListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BaseBleUtils {
	/**
	 * MSG_LOST carries a stale device's address in its bundle under BUNDLE_DEV_ADDRESS, and
	 * MSG_STOP signals that the check thread has left its loop.
	 */
	private final int MSG_LOST = 0;
	private final int MSG_STOP = 1;
	private final String BUNDLE_DEV_ADDRESS = "BUNDLE_DEV_ADDRESS";

	protected static final long SCAN_PERIOD = 10000;
	
	protected BluetoothAdapter mBluetoothAdapter;
	private List<BluetoothDevice> mPairedDevices;
	/**
	 * Holds devices seen by scanning that are not in mPairedDevices; the scan path updates it, the
	 * check thread marks entries and the handler removes them.
	 */
	private List<scanDevice> mScanDevices;

	
	/**
	 * Neither the handler nor the thread is created here, so a subclass must assign both before
	 * the first scan result, because postOnScanResult and the thread use them without a null
	 * check.
	 */
	protected checkDevHandler mCheckDevHandler;
	private BleUtilsListener mListener;
	protected checkDevThread mCheckDevThread;
	
	public BaseBleUtils(BluetoothAdapter adapter, BleUtilsListener listener) {
		mBluetoothAdapter = adapter;
		mListener = listener;

		mPairedDevices = new ArrayList<BluetoothDevice>();
		mScanDevices = new ArrayList<scanDevice>();
		
	}

	protected void postOnScanResult(final BluetoothDevice device,
                                    final int rssi) {
		if(device != null &&
				!TextUtils.isEmpty(device.getAddress())) {
			
			// Pausing stops the check thread from starting a new pass while the list changes; a
			// pass already running is not waited for.
			mCheckDevThread.onPause();
			
			int idx = indexOfDevices(mPairedDevices, device);
			// A paired device never reaches onScanned.
			if(idx == -1) {
				
				Calendar cal = Calendar.getInstance();
				
				idx = indexOfBluetoothDevices(mScanDevices, device);
				if(idx == -1) {
					scanDevice scanDev = new scanDevice();
					scanDev.device = device;
					scanDev.date = cal.getTime();
					scanDev.processing = false;
					mScanDevices.add(scanDev);
						
					mListener.onScanned(device, rssi);
					
				} else {
					scanDevice scanDev = mScanDevices.get(idx);
					// Refreshing the date restarts the 3-second timeout, and clearing processing
					// cancels a lost report that was sent but not yet handled.
					scanDev.date = cal.getTime();
					scanDev.processing = false;
					mScanDevices.set(idx, scanDev);
					
					mListener.onScanned(device, rssi);
				}
				
				mCheckDevThread.onResume();
			}else {
				// a paired device is no longer tracked as a scanned device
				int scanIdx = indexOfBluetoothDevices(mScanDevices, device);
				if(scanIdx != -1) {
					mScanDevices.remove(scanIdx);
				}
				
				mCheckDevThread.onResume();
			}
		}
	}

	/**
	 * Devices match by address string, so two BluetoothDevice objects with one address count as
	 * the same; returns -1 for an empty list or no match.
	 */
	public int indexOfDevices(final List<BluetoothDevice> list,
                              final BluetoothDevice device) {

		int index = -1;
		for(int i = 0; i < list.size(); i ++) {
			BluetoothDevice dev = list.get(i);
			if(dev.getAddress().equals(device.getAddress())) {
				index = i;
				break;
			}
		}
		
		return index;
	}

	public int indexOfPaired(final List<BluetoothDevice> list,
                             final BluetoothDevice paired) {
		int index = -1;
		for(int i = 0; i < list.size(); i ++) {
			BluetoothDevice p = list.get(i);
			if(p.getAddress().equals(paired.getAddress())) {
				index = i;
				break;
			}
		}
		
		return index;
	}

	private int indexOfBluetoothDevices(final List<scanDevice> list,
                                        final BluetoothDevice device) {

		int index = -1;
		for(int i = 0; i < list.size(); i ++) {
			scanDevice dev = list.get(i);
			if(dev.device.getAddress().equals(device.getAddress())) {
				index = i;
				break;
			}
		}
		
		return index;
	}

	private int indexOfBluetoothDevices(final List<scanDevice> list,
                                        final String address) {

		int index = -1;
		for(int i = 0; i < list.size(); i ++) {
			scanDevice dev = list.get(i);
			if(dev.device.getAddress().equals(address)) {
				index = i;
				break;
			}
		}
		
		return index;
	}


	/**
	 * Gives whole seconds between the two times, truncated and regardless of order: 10,500 and
	 * 13,400 ms give 2900 / 1000 = 2.
	 */
	private long calculateDefferenceInSeconds(final long startMillis,
                                              final long endMillis) {

		return Math.abs(endMillis - startMillis ) / 1000;
	}

	public void addPairedDevice(final BluetoothDevice device) {
		// contains uses BluetoothDevice.equals rather than the address comparison used by the
		// index methods.
		if(!mPairedDevices.contains(device))
			mPairedDevices.add(device);
	}

	public void removePairedDevice(final BluetoothDevice device) {
		if(mPairedDevices.contains(device))
			mPairedDevices.remove(device);		
	}

	public void removeAllPairedDevice() {
		mPairedDevices.clear();
	}

	/**
	 * One tracked device: date is when it was last seen, and processing means a lost message was
	 * sent for it and not yet handled.
	 */
	public class scanDevice {
		public BluetoothDevice device;
		public Date date;
		public boolean processing;
	}
	
	@SuppressLint("HandlerLeak")
	protected class checkDevHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case MSG_LOST:
				
				mCheckDevThread.onPause();
				
				String address = msg.getData()
						.getString(BUNDLE_DEV_ADDRESS);
				if(!TextUtils.isEmpty(address)) {
					int idx = indexOfBluetoothDevices(
							mScanDevices, address);
					// processing is checked again because a scan result arriving after the message
					// was sent resets it to false, and then the device stays listed and onLost is
					// not called.
					if(idx != -1 && idx < mScanDevices.size() && mScanDevices.get(idx).processing) {
						BluetoothDevice device = mScanDevices.get(idx).device;
						mScanDevices.remove(idx);
						
						mListener.onLost(device);
					}
				}
				
				mCheckDevThread.onResume();
				break;
			case MSG_STOP:
				
				// Sent only after the thread's loop has ended; a fresh handler and thread must be
				// assigned before tracking can run again.
				mCheckDevThread = null;
				mCheckDevHandler = null;
				break;
			default:
				break;
			}
		}
	}

	protected class checkDevThread extends Thread {
		private Object mPauseLock = new Object();
		private boolean mPaused;
		private boolean stop;

		public checkDevThread()
		{
		}

		public void onPause() {
			synchronized (mPauseLock) {
				mPaused = true;
			}
		}

		public void onResume() {
			synchronized (mPauseLock) {
				mPaused = false;
	            mPauseLock.notifyAll();
			}
		}

		public void requestStop() {
			// A paused thread is blocked in wait, so it is resumed to let it notice stop and leave
			// the loop.
			stop = true;
			if(mPaused)
				onResume();
		}

		@Override
		public void run()
		{
			super.run();

			// every second, report scanned devices not seen for 3 seconds as lost
			while(!stop) {
				try {
					Thread.sleep(1000);
					synchronized(mPauseLock) {
						// Blocks until onResume clears the flag and calls notifyAll.
						while (mPaused) {
                            mPauseLock.wait();
                        }

						// The body runs once per wake and exits at the break.
						do {
							Calendar currentCal = Calendar.getInstance();
							for(int i = 0; i < mScanDevices.size(); i ++) {
								scanDevice dev = mScanDevices.get(i);
	
								// For example, a device last seen at 10,000 ms checked at 13,200
								// ms gives 3 seconds and is marked, while at 12,900 ms it gives 2
								// and is kept.
								if(calculateDefferenceInSeconds(currentCal.getTimeInMillis(), 
																dev.date.getTime()) >= 3 //3 seconds
										&& !dev.processing) {
	                            	
									// Marking before sending makes later passes skip the device
									// until the handler removes it or a new scan clears the flag,
									// so each absence asks for onLost once.
									dev.processing = true;
									mScanDevices.set(i, dev);
									
									Message msg = new Message();
									msg.what = MSG_LOST;
									Bundle bundle = new Bundle();
									bundle.putString(BUNDLE_DEV_ADDRESS, dev.device.getAddress());
									msg.setData(bundle);
									mCheckDevHandler.sendMessage(msg);
								}
							}
	
							break;
						}while(true);
					}
				} catch (InterruptedException e) {
				}
			}

			Message msg = new Message();
			msg.what = MSG_STOP;
			mCheckDevHandler.sendMessage(msg);
		}
	}
}
