/*
 * Stand-in for the meter library: an SpO2 and pulse reading of a pulse oximeter.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;
import java.util.Locale;

public class SpO2Record extends AbstractRecord {

	private final Date mMeasureTime;
	private final int mSpO2;
	private final int mPulse;

	/** The payload is the measure time in seconds, the SpO2 and the pulse. */
	public SpO2Record(Date measureTime, int spO2, int pulse) {
		super(String.format(Locale.US, "%010X%02X%02X", measureTime.getTime() / 1000, spO2, pulse));
		mMeasureTime = measureTime;
		mSpO2 = spO2;
		mPulse = pulse;
	}

	public Date getMeasureTime() {
		return mMeasureTime;
	}

	public int getSpO2() {
		return mSpO2;
	}

	public int getPulse() {
		return mPulse;
	}
}
