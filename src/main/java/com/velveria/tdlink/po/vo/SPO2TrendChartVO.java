package com.velveria.tdlink.po.vo;

/**
 * One point of the SpO2 trend chart.
 */
public class SPO2TrendChartVO {

	/** the record drawn at this point */
	private SPO2RecordVO mSPO2RecordVO;

	/**
	 * This is null until set. The point holds the record's reference.
	 */
	public SPO2RecordVO getSPO2RecordVO() {
		return mSPO2RecordVO;
	}

	public void setSPO2RecordVO(SPO2RecordVO spo2RecordVO) {
		mSPO2RecordVO = spo2RecordVO;
	}
}
