/*
 * Names the tele_health_system_url table and its columns, which TeleHealthSystemURLDao reads; _ID
 * comes from BaseColumns.
 */
package com.velveria.tdlink.po.db.schema;

import android.provider.BaseColumns;

public final class TeleHealthSystemUrlTable implements BaseColumns {

	public static final String TABLE_NAME             = "tele_health_system_url";
	
	public static final String SITE_NAME            = "site_name";
	public static final String URL            = "url";
	/**
	 * Stored as an integer that the DAO reads as true only when it equals 1.
	 */
	public static final String ENCRYPTION            = "encryption";
	public static final String ENCRYPTION_KEY            = "encryption_key";

    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
	
    private TeleHealthSystemUrlTable() {
	}
	
}
