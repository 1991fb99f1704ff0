/*
 * Holds one blood pressure reading's systolic, diastolic and pulse values as doubles on top of the
 * shared MedicalRecordVO fields, through plain getters and setters with no checks.
 */
package com.velveria.tdlink.po.vo;

/**
 * One blood pressure measurement.
 */
public class BPRecordVO extends MedicalRecordVO {

	/** systolic value */
	private double mSystolic;

	/** diastolic value */
	private double mDiastolic;

	/** pulse value */
	private double mPulse;

	public double getSystolic() {
		return mSystolic;
	}

	public void setSystolic(double systolic) {
		mSystolic = systolic;
	}

	public double getDiastolic() {
		return mDiastolic;
	}

	public void setDiastolic(double diastolic) {
		mDiastolic = diastolic;
	}

	public double getPulse() {
		return mPulse;
	}

	public void setPulse(double pulse) {
		mPulse = pulse;
	}
}
