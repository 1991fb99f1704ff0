/*
 * Flat value object for one measurement prepared for upload: the source record id, measure time,
 * type, device identity and five numeric values. The first three values are floats and the last
 * two are ints, narrower than the doubles MedicalRecord holds. Each getter returns its field as it
 * was last set.
 */
package com.velveria.tdlink.po.obj;

public class UploadRecordObj {

    public String getDeviceId() {
		return mDeviceId;
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	public long getMeasureTime() {
		return mMeasureTime;
	}

	public int getMeasureType() {
		return mMeasureType;
	}

	public int getMedicalRecordId() {
		return mMedicalRecordId;
	}

	public float getValue1() {
		return mValue1;
	}

	public float getValue2() {
		return mValue2;
	}

	public float getValue3() {
		return mValue3;
	}

	public int getValue4() {
		return mValue4;
	}

	public int getValue5() {
		return mValue5;
	}

	/**
	 * Id of the medical record this entry was built from.
	 */
	private int mMedicalRecordId;

	private long mMeasureTime;
	
    private int mMeasureType;
    
    private String mDeviceId;
    
    private String mDeviceType; 
	
    private float mValue1;
    
    private float mValue2;
    
    private float mValue3;
    
    private int mValue4;
    
    /**
     * Numeric fields read back as 0 and strings as null until their setters run, so an entry that
     * was only partly filled is indistinguishable from one holding real zeros.
     */
    private int mValue5;

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public void setDeviceType(String deviceType) {
		mDeviceType = deviceType;
	}

	public void setMeasureTime(long measureTime) {
		mMeasureTime = measureTime;
	}

	public void setMeasureType(int measureType) {
		mMeasureType = measureType;
	}

	public void setMedicalRecordId(int medicalRecordId) {
		mMedicalRecordId = medicalRecordId;
	}

	public void setValue1(float value1) {
		mValue1 = value1;
	}

	public void setValue2(float value2) {
		mValue2 = value2;
	}

	public void setValue3(float value3) {
		mValue3 = value3;
	}

	public void setValue4(int value4) {
		mValue4 = value4;
	}

	public void setValue5(int value5) {
		mValue5 = value5;
	}

}
