package com.velveria.tdlink.po.constant;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;

public class TDLinkConst {

	/** y-axis labels of the SpO2 chart (%), bottom to top, evenly spaced */
	public static final String[] SPO2 = new String[]{"75", "80", "85", "90", "95", "100"};

	/*
	 * Demo data, repeated on a 30-day cycle. Each kind is a set of parallel arrays: index i is one
	 * record on cycle day DAYS[i] (1..30, ascending) at TIMES[i] ("HH:mm:ss").
	 */

	// blood glucose (mg/dL)
	public static final int[] DEMO_BG_DAYS = new int[]{1, 1, 4, 4, 8, 11, 11, 15, 18, 18, 22, 25, 25, 29};
	/**
	 * Each array of this kind must keep the length of DEMO_BG_DAYS, 14, because index i of the
	 * days, times, values and slots is the same record.
	 */
	public static final String[] DEMO_BG_TIMES = new String[]{
			"07:30:00", "09:45:00", "07:15:00", "20:10:00", "13:00:00", "07:40:00", "19:30:00",
			"12:20:00", "07:05:00", "09:30:00", "16:45:00", "07:20:00", "20:00:00", "11:50:00"};
	public static final int[] DEMO_BG_VALUES = new int[]{95, 142, 88, 210, 102, 76, 165, 118, 92, 230, 110, 84, 150, 99};
	public static final BloodGlucoseType[] DEMO_BG_SLOTS = new BloodGlucoseType[]{
			BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.AC, BloodGlucoseType.PC,
			BloodGlucoseType.General, BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General,
			BloodGlucoseType.AC, BloodGlucoseType.PC, BloodGlucoseType.General, BloodGlucoseType.AC,
			BloodGlucoseType.PC, BloodGlucoseType.General};

	// blood pressure (mmHg) and pulse (bpm)
	public static final int[] DEMO_BP_DAYS = new int[]{2, 6, 9, 13, 16, 20, 23, 27, 30};
	/**
	 * The times, systolic, diastolic and pulse arrays each keep 9 entries, one per DEMO_BP_DAYS
	 * day, in the same order.
	 */
	public static final String[] DEMO_BP_TIMES = new String[]{
			"08:00:00", "21:15:00", "08:10:00", "18:30:00", "07:55:00", "21:00:00", "08:20:00",
			"19:10:00", "08:05:00"};
	public static final int[] DEMO_BP_SYS_VALUES = new int[]{118, 125, 132, 121, 140, 115, 128, 136, 122};
	public static final int[] DEMO_BP_DIA_VALUES = new int[]{76, 82, 85, 78, 92, 74, 80, 88, 79};
	public static final int[] DEMO_BP_PULSE_VALUES = new int[]{72, 68, 75, 70, 80, 66, 73, 77, 71};

	// body weight (kg)
	public static final int[] DEMO_WEIGHT_DAYS = new int[]{3, 10, 17, 24, 30};
	/**
	 * One time and one value per DEMO_WEIGHT_DAYS entry, 5 each; the values keep one decimal.
	 */
	public static final String[] DEMO_WEIGHT_TIMES = new String[]{"07:00:00", "07:10:00", "06:55:00", "07:05:00", "07:00:00"};
	public static final float[] DEMO_WEIGHT_VALUES = new float[]{71.5f, 71.2f, 70.8f, 71.0f, 70.6f};
}
