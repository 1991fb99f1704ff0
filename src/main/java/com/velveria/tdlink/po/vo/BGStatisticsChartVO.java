package com.velveria.tdlink.po.vo;

/**
 * Blood glucose statistics of one slot: readings below, within and above the target range, their
 * total and the average value.
 */
public class BGStatisticsChartVO {

	/** readings below the target low */
	private int mLowCount;

	/** readings within the target range */
	private int mNormalCount;

	/** readings above the target high */
	private int mHighCount;

	/** all counted readings */
	private int mTotalCount;

	/** average glucose value */
	private double mAvg;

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
	 * The total is set on its own. Nothing here checks that it equals low + normal + high, so
	 * callers set all four.
	 */
	public void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
	}

	public void setAvg(double avg) {
		mAvg = avg;
	}
}
