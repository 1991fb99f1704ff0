/*
 * Upload progress callback with start, finish and alert-dialog hooks, and no connection getter.
 */
package com.velveria.tdlink.po.interfaces;

public abstract interface OnUploadListener {
	
	public void onUploadStarted();
	
	public void onUploadFinished();
	
	public void onShowAlertDialog();
	
}
