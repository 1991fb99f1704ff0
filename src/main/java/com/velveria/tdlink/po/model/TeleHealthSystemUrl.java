/*
 * Plain holder for one tele-health endpoint row: its URL, site name, primary key and encryption
 * settings. The key array and the boolean flag are stored separately, so nothing here ties a
 * non-null key to isEncryption returning true.
 */
package com.velveria.tdlink.po.model;

public class TeleHealthSystemUrl {

	/** tele-health system url - target */
	private String mUrl;

	/** tele-health system site name */
	private String mSiteName;

    /** record primary key */
    private int mId;

    /** encryption key */
    private byte[] mEncryptionKey;
    
    /**
     * Defaults to false until setEncryption is called.
     */
    private boolean mEncryption;

	/**
	 * Returns the stored array itself, so changes made through the returned reference show up in
	 * this object.
	 */
	public byte[] getEncryptionKey() {
		return mEncryptionKey;
	}
	public int getId() {
		return mId;
	}
	public String getSiteName() {
		return mSiteName;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setEncryptionKey(byte[] encryptionKey) {
		mEncryptionKey = encryptionKey;
	}
	public void setId(int _id) {
		this.mId = _id;
	}
	public void setSiteName(String siteName) {
		this.mSiteName = siteName;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
	public boolean isEncryption() {
		return mEncryption;
	}
	public void setEncryption(boolean encryption) {
		this.mEncryption = encryption;
	}
}
