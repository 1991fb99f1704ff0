package com.velveria.tdlink.po.vo;

import java.util.Date;

/**
 * A medical record as the screens see it; the subclasses add the values of one measurement type.
 */
public class MedicalRecordVO {

	/** medical record primary key */
	private int mMedicalRecordId;

	/** measurement date and time */
	private Date mMeasureDate;

	/** medical record status */
	private int mRecStatus;

	/** measurement data sys id */
	private String mDataSysId;

	public int getMedicalRecordId() {
		return mMedicalRecordId;
	}

	public void setMedicalRecordId(int medicalRecordId) {
		mMedicalRecordId = medicalRecordId;
	}

	/**
	 * This returns the stored Date itself. Changing it changes the record.
	 */
	public Date getMeasureDate() {
		return mMeasureDate;
	}

	/**
	 * Only the reference is kept. A caller that later changes the same Date object also changes
	 * this record.
	 */
	public void setMeasureDate(Date measureDate) {
		mMeasureDate = measureDate;
	}

	public int getRecStatus() {
		return mRecStatus;
	}

	public void setRecStatus(int recStatus) {
		mRecStatus = recStatus;
	}

	/**
	 * This is null until setDataSysId is called.
	 */
	public String getDataSysId() {
		return mDataSysId;
	}

	public void setDataSysId(String dataSysId) {
		mDataSysId = dataSysId;
	}
}
