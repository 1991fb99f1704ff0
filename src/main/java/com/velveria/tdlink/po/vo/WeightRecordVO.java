package com.velveria.tdlink.po.vo;

/**
 * One body weight measurement with the BMI worked out for it.
 */
public class WeightRecordVO extends MedicalRecordVO {

	/** weight value */
	private double mWeight;

	/** body mass index */
	private double mBMI;

	public void setWeight(double weight) {
		mWeight = weight;
	}

	/**
	 * The BMI is set separately. It is never computed from the weight here.
	 */
	public void setBMI(double bmi) {
		mBMI = bmi;
	}
}
