package com.velveria.tdlink.po.vo;

/**
 * One SpO2 measurement: oxygen saturation in percent and pulse in beats per minute.
 */
public class SPO2RecordVO extends MedicalRecordVO {

	/** oxygen saturation (%) */
	private int mSpO2;

	/** pulse (bpm) */
	private int mPulse;

	public int getSpO2() {
		return mSpO2;
	}

	/**
	 * Stored as an int percent. No 0 to 100 check is made here.
	 */
	public void setSpO2(int spO2) {
		mSpO2 = spO2;
	}

	public int getPulse() {
		return mPulse;
	}

	public void setPulse(int pulse) {
		mPulse = pulse;
	}
}
