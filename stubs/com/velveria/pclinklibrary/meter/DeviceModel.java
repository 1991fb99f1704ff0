/*
 * Stand-in for the meter library: the model a meter reports.
 */
package com.velveria.pclinklibrary.meter;

public class DeviceModel {

	private final String mProjectCode;

	public DeviceModel(String projectCode) {
		mProjectCode = projectCode;
	}

	public String getProjectCode() {
		return mProjectCode;
	}
}
