package com.velveria.tdlink.po.vo;

/**
 * One temperature measurement.
 */
public class TMRecordVO extends MedicalRecordVO {

	/** temperature value */
	private double mTemperature;

	/**
	 * Stored as given, with no unit or range check.
	 */
	public void setTemperature(double temperature) {
		mTemperature = temperature;
	}
}
