/*
 * Single-method callback that hands over a BluetoothDevice when a search entry is clicked.
 */
package com.velveria.tdlink.po.interfaces;

import android.bluetooth.BluetoothDevice;

public abstract interface OnSearchBLEClickListener {
	public void OnSearchBLEClicked(BluetoothDevice device);
}
