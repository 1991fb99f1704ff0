/*
 * Stand-in for the meter library: a blood glucose reading (no simulated meter makes one).
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.Locale;

public class BloodGlucoseRecord extends AbstractRecord {

	private final Date mMeasureTime;
	private final int mGlucoseValue;
	private final PCLinkLibraryEnum.BloodGlucoseType mType;

	public BloodGlucoseRecord(Date measureTime, int glucoseValue, PCLinkLibraryEnum.BloodGlucoseType type) {
		super(String.format(Locale.US, "%010X%04X%02X", measureTime.getTime() / 1000, glucoseValue, type.getValue()));
		mMeasureTime = measureTime;
		mGlucoseValue = glucoseValue;
		mType = type;
	}

	public Date getMeasureTime() {
		return mMeasureTime;
	}

	public int getGlucoseValue() {
		return mGlucoseValue;
	}

	public PCLinkLibraryEnum.BloodGlucoseType getType() {
		return mType;
	}
}
