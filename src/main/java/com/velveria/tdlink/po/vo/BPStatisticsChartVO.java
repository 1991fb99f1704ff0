package com.velveria.tdlink.po.vo;

/**
 * Blood pressure statistics: readings below, within and above the target range, their total and
 * the average systolic, diastolic and pulse values.
 */
public class BPStatisticsChartVO {

	/** readings below the target low */
	private int mLowCount;

	/** readings within the target range */
	private int mNormalCount;

	/** readings at or above the target high */
	private int mHighCount;

	/** all counted readings */
	private int mTotalCount;

	/** average systolic value */
	private double mAvgSystolic;

	/** average diastolic value */
	private double mAvgDiastolic;

	/** average pulse value */
	private double mAvgPulse;

	/**
	 * The counts are plain ints with no bounds check, so a negative count is stored as given.
	 */
	public int getLowCount() {
		return mLowCount;
	}

	public void setLowCount(int lowCount) {
		mLowCount = lowCount;
	}

	public int getNormalCount() {
		return mNormalCount;
	}

	public void setNormalCount(int normalCount) {
		mNormalCount = normalCount;
	}

	public int getHighCount() {
		return mHighCount;
	}

	public void setHighCount(int highCount) {
		mHighCount = highCount;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	/**
	 * The total is set separately from the three counts and is never derived from them.
	 */
	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}

	public void setAvgSystolic(double avgSystolic) {
		mAvgSystolic = avgSystolic;
	}

	public void setAvgDiastolic(double avgDiastolic) {
		mAvgDiastolic = avgDiastolic;
	}

	public void setAvgPulse(double avgPulse) {
		mAvgPulse = avgPulse;
	}
}
