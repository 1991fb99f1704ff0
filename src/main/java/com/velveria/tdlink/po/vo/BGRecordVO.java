package com.velveria.tdlink.po.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;

/**
 * One blood glucose measurement with its slot.
 */
public class BGRecordVO extends MedicalRecordVO {

	/** glucose value */
	private double mGlucose;

	/** measurement slot - General/AC/PC/QC */
	private BloodGlucoseType mSlot;

	/**
	 * The value is kept as given. No unit conversion or range check happens here.
	 */
	public double getGlucose() {
		return mGlucose;
	}

	public void setGlucose(double glucose) {
		mGlucose = glucose;
	}

	public BloodGlucoseType getSlot() {
		return mSlot;
	}

	public void setSlot(BloodGlucoseType slot) {
		mSlot = slot;
	}
}
