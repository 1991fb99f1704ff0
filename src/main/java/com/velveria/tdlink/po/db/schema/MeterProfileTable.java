/*
 * Names the two meter profile tables and their columns; _ID comes from BaseColumns.
 */
package com.velveria.tdlink.po.db.schema;

import android.provider.BaseColumns;

public final class MeterProfileTable implements BaseColumns {
	
	public static final String TABLE_NAME               = "meter_profile"; 
	/**
	 * Both tables use the same column names, and MeterProfileDao chooses between them with its
	 * isDemo flag.
	 */
	public static final String DEMO_TABLE_NAME        = "demo_meter_profile";
	public static final String DEVICE_ID                = "device_id";
	public static final String DEVICE_MAC               = "device_mac";
	public static final String DEVICE_TYPE              = "device_type";
	public static final String LAST_IMPORT              = "last_import";

	public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

	private MeterProfileTable() {
	}
	
}
