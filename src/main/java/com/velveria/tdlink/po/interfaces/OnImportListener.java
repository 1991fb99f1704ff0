/*
 * Callback for a meter import that supplies the Bluetooth connection and receives start, finish
 * and alert events.
 */
package com.velveria.tdlink.po.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public abstract interface OnImportListener {
	
	public AndroidBluetoothConnection getMeterConnection();
	
	public void onImportStarted();
	
	public void onImportFinished();
	
	public void onShowAlertDialog();
	
}
