/*
 * Stand-in for the meter library: a blood pressure reading (no simulated meter makes one).
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.util.Date;
import java.util.Locale;

public class BloodPressureRecord extends AbstractRecord {

	private final Date mMeasureTime;
	private final int mSystolicValue;
	private final int mDiastolicValue;
	private final int mPulseValue;
	private final PCLinkLibraryEnum.IHB mIHB;
	private final boolean mAvg;

	public BloodPressureRecord(Date measureTime, int systolicValue, int diastolicValue, int pulseValue,
			PCLinkLibraryEnum.IHB ihb, boolean avg) {
		super(String.format(Locale.US, "%010X%02X%02X%02X%02X%02X", measureTime.getTime() / 1000,
				systolicValue, diastolicValue, pulseValue, ihb.ordinal(), avg ? 1 : 0));
		mMeasureTime = measureTime;
		mSystolicValue = systolicValue;
		mDiastolicValue = diastolicValue;
		mPulseValue = pulseValue;
		mIHB = ihb;
		mAvg = avg;
	}

	public Date getMeasureTime() {
		return mMeasureTime;
	}

	public int getSystolicValue() {
		return mSystolicValue;
	}

	public int getDiastolicValue() {
		return mDiastolicValue;
	}

	public int getPulseValue() {
		return mPulseValue;
	}

	public PCLinkLibraryEnum.IHB getIHB() {
		return mIHB;
	}

	public boolean isAvg() {
		return mAvg;
	}
}
