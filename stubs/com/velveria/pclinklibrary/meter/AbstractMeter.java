/*
 * Stand-in for the meter library: a meter on a connection, as MeterManager detects it. Each call
 * is a command to the meter; CommunicationTimeoutException when the meter does not answer.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.SerialNumberRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;

import java.util.Date;

public abstract class AbstractMeter {

	public abstract DeviceModel getDeviceModel();

	public abstract void setSystemClock(Date date);

	public abstract StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user);

	public abstract SerialNumberRecord getSerialNumberRecord();

	/** A stored reading; index 0 is the newest one. */
	public abstract AbstractRecord getStorageDataRecord(int index);
}
