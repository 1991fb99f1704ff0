/*
 * Names the medical_record table and its columns for SQL built elsewhere; _ID comes from
 * BaseColumns. Unlike meter profiles, which use a separate demo table, these records carry an
 * isdemo column.
 */
package com.velveria.tdlink.po.db.schema;

import android.provider.BaseColumns;

public final class MedicalRecordTable implements BaseColumns {

	public static final String TABLE_NAME               = "medical_record";

	public static final String METER_PROFILE_ID         = "meter_profile_id";
	public static final String ISDEMO         = "isdemo";
	public static final String M_TYPE                   = "m_type";
	public static final String M_DATETIME               = "m_datetime";
	
	/**
	 * Five numbered value columns with no type-specific names.
	 */
	public static final String VALUE_1                  = "value_1";
	public static final String VALUE_2                  = "value_2";
	public static final String VALUE_3                  = "value_3";
	public static final String VALUE_4                  = "value_4";
	public static final String VALUE_5                  = "value_5";
	
	public static final String REC_STATUS               = "rec_status";
	public static final String MEASURE_SLOT             = "measure_slot";
	public static final String DATA_SYS_ID              = "data_sys_id";
	public static final String RAW_DATA                 = "raw_data";
	
    /**
     * Sorts by descending _ID, so rows with higher ids come first.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " DESC ";
	
    /**
     * The private constructor means the class only holds constants and is never instantiated.
     */
    private MedicalRecordTable() {
	}
	
}
