/*
 * Stand-in for the meter library: a record read from a meter.
 */
package com.velveria.pclinklibrary.meter.record;

public abstract class AbstractRecord {

	/** The record's payload as the meter sent it, as hex text. */
	private final String mRawRxCmd;

	protected AbstractRecord(String rawRxCmd) {
		mRawRxCmd = rawRxCmd;
	}

	/**
	 * The record's raw payload as text; the same reading gives the same text. The stand-in keeps
	 * only the payload, so there is no bus header or tail left to trim.
	 */
	public String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString() {
		return mRawRxCmd;
	}
}
