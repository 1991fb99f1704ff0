package com.velveria.tdlink.po.model;

/**
 * One stored measurement. The generic value fields carry different meanings per measurement type,
 * so readers must check the type first.
 */
public class MedicalRecord {

	/** measurement datetime */
	private long mMeasureDateTime;

	/** measurement data */
	private String mRawData;

	/** measurement data parsed string field 1 - such as dataSysId */
	private String mDataSysId;

	/** measurement data parsed double field 1 - such as bg result, systolic value */
	private double mValue1;

	/** measurement data parsed double field 2 - such as diastolic value */
	private double mValue2;

	/** measurement data parsed double field 3 - such as pulse value */
	private double mValue3;

	/** measurement data parsed double field 4 - such as bg slot */
	private double mValue4;

	/** measurement data parsed double field 5 */
	private double mValue5;

	/** medical record primary key */
	private int mId;

	/** measurement type - bg/bp/weight */
	private int mMeasurementType;

	/** measurement slot for bg */
	private int mMeasureSlot;

	/** initial profile foreign key */
	private int mMeterProfileId;

	/** medical record status */
	private int mRecStatus;

	/** is this medical record imported from demo mode? */
	private int mIsDemo;
	
	/**
	 * Stored as an int flag rather than a boolean, like mIsDemo.
	 */
	private int mIsMorning;

	/** 
	 * get medical record primary key
	 * @return medical record primary key
	 */
	public int getId() {
		return mId;
	}

	/**
	 * get measurement datetime
	 * @return measurement datetime
	 */
	public long getMeasureDateTime() {
		return mMeasureDateTime;
	}

	/**
	 * get measurement type - bg/bp/weight
	 * @return measurement type
	 */
	public int getMeasurementType() {
		return mMeasurementType;
	}

	/**
	 * get measurement slot for bg
	 * @return measurement slot
	 */
	public int getMeasureSlot() {
		return mMeasureSlot;
	}

	/**
	 * get initial profile foreign key
	 * @return initial profile foreign key
	 */
	public int getMeterProfileId() {
		return mMeterProfileId;
	}

	/**
	 * get measurement data
	 * @return measurement data
	 */
	public String getRawData() {
		return mRawData;
	}

	/**
	 * get medical record status
	 * @return medical record status
	 */
	public int getRecStatus() {
		return mRecStatus;
	}

	/**
	 * get this medical record is imported from demo mode
	 * @return is demo
	 */
	public int getIsDemo() {
		return mIsDemo;
	}
	
	/**
	 * get this medical record is imported from morning or not
	 * @return is morning
	 */
	public int getIsMorning() {
		return mIsMorning;
	}

	/**
	 * set medical record primary key
	 * @param _id
	 */
	public void setId(int _id) {
		mId = _id;
	}

	/**
	 * set measurement datetime
	 * @param measureDateTime
	 */
	public void setMeasureDateTime(long measureDateTime) {
		mMeasureDateTime = measureDateTime;
	}

	/**
	 * set measurement type - bg/bp/weight
	 * @param measurementType
	 */
	public void setMeasurementType(int measurementType) {
		mMeasurementType = measurementType;
	}

	/**
	 * set measurement slot for bg
	 * @param measureSlot
	 */
	public void setMeasureSlot(int measureSlot) {
		mMeasureSlot = measureSlot;
	}

	/**
	 * set initial profile foreign key
	 * @param meterProfileId
	 */
	public void setMeterProfileId(int meterProfileId) {
		mMeterProfileId = meterProfileId;
	}

	/**
	 * set measurement data
	 * @param rawData
	 */
	public void setRawData(String rawData) {
		mRawData = rawData;
	}

	/**
	 * set medical record status
	 * @param recStatus
	 */
	public void setRecStatus(int recStatus) {
		mRecStatus = recStatus;
	}

	/**
	 * @return the mDataSysId
	 */
	public String getDataSysId() {
		return mDataSysId;
	}

	/**
	 * @return the mValue1
	 */
	public double getValue1() {
		// For type 1 this is the glucose result, for type 2 systolic, for type 8 weight.
		return mValue1;
	}

	/**
	 * @return the mValue2
	 */
	public double getValue2() {
		// Read as diastolic only for type 2 records.
		return mValue2;
	}

	/**
	 * @return the mValue3
	 */
	public double getValue3() {
		// Read as pulse for type 2 and as BMI for type 8.
		return mValue3;
	}

	/**
	 * @return the mValue4
	 */
	public double getValue4() {
		// For type 1 this holds the glucose slot; it is cast to int before mapping, so a
		// fractional part is dropped.
		return mValue4;
	}

	/**
	 * @return the mValue5
	 */
	public double getValue5() {
		// Not read by any conversion in DataService.
		return mValue5;
	}

	/**
	 * @param dataSysId the mDataSysId to set
	 */
	public void setDataSysId(String dataSysId) {
		mDataSysId = dataSysId;
	}

	/**
	 * @param value1 the mValue1 to set
	 */
	public void setValue1(double value1) {
		mValue1 = value1;
	}

	/**
	 * @param value2 the mValue2 to set
	 */
	public void setValue2(double value2) {
		mValue2 = value2;
	}

	/**
	 * @param value3 the mValue3 to set
	 */
	public void setValue3(double value3) {
		mValue3 = value3;
	}

	/**
	 * @param value4 the mValue4 to set
	 */
	public void setValue4(double value4) {
		mValue4 = value4;
	}

	/**
	 * @param value5 the mValue5 to set
	 */
	public void setValue5(double value5) {
		mValue5 = value5;
	}

	/**
	 * @param isDemo the mIsDemo to set
	 */
	public void setIsDemo(int isDemo) {
		mIsDemo = isDemo;
	}
	
	/**
	 * set this medical record is imported from morning
	 * @param isMorning
	 */
	public void setIsMorning(int isMorning) {
		mIsMorning = isMorning;
	}

}
