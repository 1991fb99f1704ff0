/*
 * Callback for a live measurement that supplies the meter connection and receives start, finish
 * and alert signals.
 */
package com.velveria.tdlink.po.interfaces;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public abstract interface OnMeasurementListener {
	
	public AndroidBluetoothConnection getMeterConnection();
	
	public void onMeasurementStarted();
	
	public void onMeasurementFinished();
	
	public void onShowAlertDialog();
	
}
