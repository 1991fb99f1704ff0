/*
 * Names the setting table and its columns; _ID comes from BaseColumns.
 */
package com.velveria.tdlink.po.db.schema;

import android.provider.BaseColumns;

public final class SettingTable implements BaseColumns {

	public static final String TABLE_NAME               = "setting";

	public static final String CONF_NAME                = "conf_name";
	/**
	 * Holds the type code (0 int, 1 string, 2 float, 3 bytes) that decides which of the four value
	 * columns below SettingDao.updateSetting writes.
	 */
	public static final String CONF_VALUE_TYPE          = "conf_value_type";
	public static final String CONF_BYTE_VALUE          = "conf_byte_value";
	public static final String CONF_FT_VALUE            = "conf_ft_value";
	public static final String CONF_INT_VALUE           = "conf_int_value";
	public static final String CONF_STR_VALUE           = "conf_str_value";
	
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
	
    private SettingTable() {
	}
	
}
