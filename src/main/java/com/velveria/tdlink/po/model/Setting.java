package com.velveria.tdlink.po.model;

/**
 * One named configuration entry. Only the slot named by mConfValueType is meant to carry the
 * value; the others stay at their defaults.
 */
public class Setting {

	/** config value in byte array property */
	private byte[] mConfByteValue;

	/** config value in float property */
	public float mConfFtValue;

	/** config value in integer property */
	private int mConfIntValue;

	/** config name */
	private String mConfName;

	/** config value in string property */
	private String mConfStrValue;

	/** config value type */
	private int mConfValueType;

	/** primary key */
	private int mId;

	/**
	 * get config value in byte array property
	 * @return config value in byte array property
	 */
	public byte[] getConfByteValue() {
		// Returns the stored array itself, not a copy.
		return mConfByteValue;
	}

	/**
	 * get config value in float property
	 * @return config value in float property
	 */
	public float getConfFtValue() {
		return mConfFtValue;
	}

	/**
	 * get config valuein integer property
	 * @return config value in integer property
	 */
	public int getConfIntValue() {
		return mConfIntValue;
	}

	/**
	 * get config name
	 * @return config name
	 */
	public String getConfName() {
		return mConfName;
	}

	/**
	 * get config value in string property
	 * @return config value in string property
	 */
	public String getConfStrValue() {
		return mConfStrValue;
	}

	/**
	 * get config value type
	 * @return config value type
	 */
	public int getConfValueType() {
		return mConfValueType;
	}

	/**
	 * get primary key
	 * @return primary key
	 */
	public int getId() {
		return mId;
	}

	/**
	 * set config value in byte array property
	 * @param confByteValue
	 */
	public void setConfByteValue(byte[] confByteValue) {
		mConfByteValue = confByteValue;
	}

	/**
	 * set config value in float property
	 * @param confFtValue
	 */
	public void setConfFtValue(float confFtValue) {
		mConfFtValue = confFtValue;
	}

	/**
	 * set config value in integer property
	 * @param confIntValue
	 */
	public void setConfIntValue(int confIntValue) {
		mConfIntValue = confIntValue;
	}

	/**
	 * set config name
	 * @param confName
	 */
	public void setConfName(String confName) {
		mConfName = confName;
	}

	/**
	 * set config value in string property
	 * @param confStrValue
	 */
	public void setConfStrValue(String confStrValue) {
		mConfStrValue = confStrValue;
	}

	/**
	 * set config value type
	 * @param confValueType
	 */
	public void setConfValueType(int confValueType) {
		mConfValueType = confValueType;
	}

	/**
	 * set primary key
	 * @param _id
	 */
	public void setId(int _id) {
		mId = _id;
	}

}
