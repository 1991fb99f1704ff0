/*
 * Reads and writes the setting table, where each row is a named configuration value and its type
 * code says which of the int, float, string or byte columns holds it. findAllSetting loads every
 * row with all value columns, and insertSettingRecords adds a batch. updateSetting rewrites only
 * the column that matches each setting's type, keyed by its name. Both writes run the whole list
 * inside one transaction on the database handle inherited from the base class.
 */
package com.velveria.tdlink.po.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.po.db.schema.SettingTable;
import com.velveria.tdlink.po.model.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingDao extends AbstractDao {

	public SettingDao(SQLiteDatabase db) {
		super(db, SettingTable.TABLE_NAME);
	}
	
	/**
	 * Builds one Setting per row with every value column filled, whatever its type code says; no
	 * ORDER BY is given, so the list follows the order the database returns.
	 */
	public List<Setting> findAllSetting() {
		List<String> columns = new ArrayList<String>();
		columns.add(SettingTable.CONF_NAME);
		columns.add(SettingTable.CONF_VALUE_TYPE);
		columns.add(SettingTable.CONF_BYTE_VALUE);
		columns.add(SettingTable.CONF_FT_VALUE);
		columns.add(SettingTable.CONF_INT_VALUE);
		columns.add(SettingTable.CONF_STR_VALUE);
		String sqlFields = super.convertColumns(columns);
		
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + sqlFields);
		sql.append(" FROM " + SettingTable.TABLE_NAME);
		sql.append(" WHERE 1 = 1 ");
		
		// No filter is appended, so null is passed in place of bind arguments.
		Cursor cursor = super.findByRawQuery(sql.toString(), null);

		List<Setting> settingList = new ArrayList<Setting>();
		
		while (cursor.moveToNext()) {
			Setting setting = new Setting();
			setting.setConfName(cursor.getString(cursor.getColumnIndexOrThrow(SettingTable.CONF_NAME)));
			setting.setConfValueType(cursor.getInt(cursor.getColumnIndexOrThrow(SettingTable.CONF_VALUE_TYPE)));
			setting.setConfByteValue(cursor.getBlob(cursor.getColumnIndexOrThrow(SettingTable.CONF_BYTE_VALUE)));
			setting.setConfIntValue(cursor.getInt(cursor.getColumnIndexOrThrow(SettingTable.CONF_INT_VALUE)));
			setting.setConfFtValue(cursor.getFloat(cursor.getColumnIndexOrThrow(SettingTable.CONF_FT_VALUE)));
			setting.setConfStrValue(cursor.getString(cursor.getColumnIndexOrThrow(SettingTable.CONF_STR_VALUE)));

			settingList.add(setting);
		}
		
        cursor.close();
		
		return settingList;
	}
	
	public void insertSettingRecords(List<Setting> setttingList) {
        try {
	        // One transaction covers the batch: either every setting is inserted or, if any insert
	        // throws, none is kept.
	        mDb.beginTransaction();
	        
	        for (Setting setting: setttingList) {
	        	Map<String, Object> fieldDataMap = new HashMap<String, Object>();
	        	fieldDataMap.put(SettingTable.CONF_BYTE_VALUE, setting.getConfByteValue());
	        	fieldDataMap.put(SettingTable.CONF_FT_VALUE, setting.getConfFtValue());
	        	fieldDataMap.put(SettingTable.CONF_INT_VALUE, setting.getConfIntValue());
	        	fieldDataMap.put(SettingTable.CONF_NAME, setting.getConfName());
	        	fieldDataMap.put(SettingTable.CONF_STR_VALUE, setting.getConfStrValue());
	        	fieldDataMap.put(SettingTable.CONF_VALUE_TYPE, setting.getConfValueType());
	        	
	        	super.insert(fieldDataMap);
	        }
	        
	        // Marking success before endTransaction is what commits; reaching the finally block
	        // without it rolls the batch back.
	        mDb.setTransactionSuccessful();
        }
        finally {
	        mDb.endTransaction();
        }
	}
	
	public void updateSetting(List<Setting> setttingList) {
        try {
	        // Same all-or-nothing transaction as insertSettingRecords.
	        mDb.beginTransaction();
	        
	        for (Setting setting: setttingList) {
	        	// Each map holds only the column for the setting's type. For example, type 2
	        	// writes conf_ft_value alone and leaves the other value columns untouched, and a
	        	// type outside 0 to 3 leaves the map empty.
	        	Map<String, Object> fieldDataMap = new HashMap<String, Object>();
	        	
	        	// value type codes: 0 = int, 1 = string, 2 = float, 3 = bytes
	        	switch (setting.getConfValueType()) {
	        	case 0:
	        		fieldDataMap.put(SettingTable.CONF_INT_VALUE, setting.getConfIntValue());
	        		break;
	        		
	        	case 2:
        			fieldDataMap.put(SettingTable.CONF_FT_VALUE, setting.getConfFtValue());
	        		break;
	        		
	        	case 1:
        			fieldDataMap.put(SettingTable.CONF_STR_VALUE, setting.getConfStrValue());
	        		break;
	        		
	        	case 3:
        			fieldDataMap.put(SettingTable.CONF_BYTE_VALUE, setting.getConfByteValue());
	        		break;
	        	}
				
	        	Map<String, String> whereConditionMap = new HashMap<String, String>();
	        	// Rows are matched by conf_name rather than _ID, so the name acts as the key for
	        	// updates.
	        	whereConditionMap.put(SettingTable.CONF_NAME, setting.getConfName());
	        	
	        	super.update(fieldDataMap, whereConditionMap);
	        }
	        
	        mDb.setTransactionSuccessful();
        }
        finally {
	        mDb.endTransaction();
        }
	}
}
