/*
 * Stand-in for the meter library: how many readings a meter holds and where its newest one is.
 */
package com.velveria.pclinklibrary.meter.record;

public class StorageNumberAndNewestIndexRecord {

	private final int mStorageNumber;
	private final int mNewestIndex;

	public StorageNumberAndNewestIndexRecord(int storageNumber, int newestIndex) {
		mStorageNumber = storageNumber;
		mNewestIndex = newestIndex;
	}

	public int getStorageNumber() {
		return mStorageNumber;
	}

	/** Memory slot of the newest reading, counted from the oldest one. */
	public int getNewestIndex() {
		return mNewestIndex;
	}
}
