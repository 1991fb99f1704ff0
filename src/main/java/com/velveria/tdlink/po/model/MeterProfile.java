package com.velveria.tdlink.po.model;

/**
 * One meter known to the app, keyed by mId, with the checksum of its last import.
 */
public class MeterProfile {

	/** meter name */
	private String mDeviceId;

	/** device mac */
	private String mDeviceMac;

	/** device type */
	private String mDeviceType;

	/** record primary key */
	private int mId;

	/** meter's last import checksum */
	private byte[] mLastImport;

	/** is this meter is created by demo mode? */
	private int mIsDemo;

	/**
	 * get meter name
	 * @return meter name
	 */
	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * get device mac
	 * @return device mac
	 */
	public String getDeviceMac() {
		return mDeviceMac;
	}

	/**
	 * get device type
	 * @return device type
	 */
	public String getDeviceType() {
		return mDeviceType;
	}

	/**
	 * get record primary key
	 * @return record primary key
	 */
	public int getId() {
		return mId;
	}

	/**
	 * get meter's last import checksum
	 * @return meter's last import checksum
	 */
	public byte[] getLastImport() {
		// Returns the stored array itself, so changes by the caller alter this profile.
		return mLastImport;
	}

	/**
	 * get this meter is created by demo mode
	 * @return is demo
	 */
	public int getIsDemo() {
		return mIsDemo;
	}

	/**
	 * set meter name
	 * @param deviceId
	 */
	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	/**
	 * set device mac
	 * @param deviceMac
	 */
	public void setDeviceMac(String deviceMac) {
		mDeviceMac = deviceMac;
	}

	/**
	 * set device type
	 * @param deviceType
	 */
	public void setDeviceType(String deviceType) {
		mDeviceType = deviceType;
	}

	/**
	 * set record primary key
	 * @param _id
	 */
	public void setId(int _id) {
		mId = _id;
	}

	/**
	 * set meter's last import checksum
	 * @param lastImport
	 */
	public void setLastImport(byte[] lastImport) {
		// Keeps the caller's array without copying it.
		mLastImport = lastImport;
	}
	
	/**
	 * set this meter is created by demo mode
	 * @param isDemo
	 */
	public void setIsDemo(int isDemo) {
		mIsDemo = isDemo;
	}

}
