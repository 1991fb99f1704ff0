/*
 * Stores and reads meter profiles in one of two tables, meter_profile or demo_meter_profile,
 * chosen by the isDemo flag given at construction. The lookup and the count each build a raw
 * SELECT with an optional device_mac filter and hand it, with its bind arguments, to the base
 * class. Insert and update pass column-to-value maps instead. An id for updateMeterProfile has to
 * come from a row read back by findMeterProfileByDeviceMac, because insertMeterProfile never sets
 * it.
 */
package com.velveria.tdlink.po.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.tdlink.po.db.schema.MeterProfileTable;
import com.velveria.tdlink.po.model.MeterProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterProfileDao extends AbstractDao {
	/**
	 * Chooses the table for the queries in this class; the constructor gives the base class the
	 * same choice.
	 */
	private boolean isDemo;
	
	public MeterProfileDao(SQLiteDatabase db, boolean isDemo) {
		super(db, isDemo? MeterProfileTable.DEMO_TABLE_NAME: MeterProfileTable.TABLE_NAME);
		
		this.isDemo = isDemo;
	}

	/**
	 * The argument, not the isDemo field, picks the table, so one instance can clear either table.
	 */
	public void deleteAll(boolean isDemo) {
		String tableName = isDemo? MeterProfileTable.DEMO_TABLE_NAME: MeterProfileTable.TABLE_NAME;
		super.deleteAll(tableName);
	}
	
	public MeterProfile findMeterProfileByDeviceMac(String deviceMac) {
		List<String> sqlBindArgs = new ArrayList<String>();
		
		List<String> columns = new ArrayList<String>();
		columns.add(MeterProfileTable._ID);
		columns.add(MeterProfileTable.DEVICE_ID);
		columns.add(MeterProfileTable.DEVICE_MAC);
		columns.add(MeterProfileTable.DEVICE_TYPE);
		columns.add(MeterProfileTable.LAST_IMPORT);
		String sqlFields = super.convertColumns(columns);
		
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + sqlFields);
		sql.append(" FROM " + (isDemo? MeterProfileTable.DEMO_TABLE_NAME: MeterProfileTable.TABLE_NAME));
		// The always-true condition lets the optional filter below start with AND whether or not
		// it is added.
		sql.append(" WHERE 1 = 1 ");
		
		// A null or empty MAC adds no filter, so the query spans the whole table and whichever row
		// comes back first becomes the result.
		if (!TextUtils.isEmpty(deviceMac)) {
			sql.append(" AND " + MeterProfileTable.DEVICE_MAC + " = ? ");
			sqlBindArgs.add(deviceMac);
		}
		
		Cursor cursor = super.findByRawQuery(sql.toString(), sqlBindArgs);
		
		cursor.moveToFirst();
		
		MeterProfile meterProfile = null;
		
		// Only the first matching row is read; with no rows the method returns null.
		if (cursor.getCount() > 0) {
			meterProfile = new MeterProfile();
			meterProfile.setId(cursor.getInt(cursor.getColumnIndexOrThrow(MeterProfileTable._ID)));
			meterProfile.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow(MeterProfileTable.DEVICE_ID)));
			meterProfile.setDeviceMac(cursor.getString(cursor.getColumnIndexOrThrow(MeterProfileTable.DEVICE_MAC)));
			meterProfile.setDeviceType(cursor.getString(cursor.getColumnIndexOrThrow(MeterProfileTable.DEVICE_TYPE)));
			meterProfile.setLastImport(cursor.getBlob(cursor.getColumnIndexOrThrow(MeterProfileTable.LAST_IMPORT)));
		}
		
        cursor.close();
		
		return meterProfile;
	}
	
	public int findMeterProfileCountByDeviceMac(String deviceMac) {
		List<String> sqlBindArgs = new ArrayList<String>();
		
		List<String> columns = new ArrayList<String>();
		// COUNT(*) yields one row even for an empty table, and the alias lets the value be read by
		// name below.
		columns.add(" COUNT(*) AS _count");
		String sqlFields = super.convertColumns(columns);
		
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + sqlFields);
		sql.append(" FROM " + (isDemo? MeterProfileTable.DEMO_TABLE_NAME: MeterProfileTable.TABLE_NAME));
		sql.append(" WHERE 1 = 1 ");
		
		// As in the lookup, a null or empty MAC counts every row of the selected table.
		if (!TextUtils.isEmpty(deviceMac)) {
			sql.append(" AND " + MeterProfileTable.DEVICE_MAC + " = ? ");
			sqlBindArgs.add(deviceMac);
		}
		
		Cursor cursor = super.findByRawQuery(sql.toString(), sqlBindArgs);
		
		cursor.moveToFirst();
		
        int count = 0;
		
		if (cursor.getCount() > 0) {
			count = cursor.getInt(cursor.getColumnIndexOrThrow("_count")); 
		}
		
        cursor.close();
		
		return count;
	}
	
	public void insertMeterProfile(MeterProfile meterProfile) {
		// _ID is left out of the map, so the id of the new row is not written back into
		// meterProfile.
		Map<String, Object> fieldDataMap = new HashMap<String, Object>();		
		fieldDataMap.put(MeterProfileTable.DEVICE_ID, meterProfile.getDeviceId());
		fieldDataMap.put(MeterProfileTable.DEVICE_MAC, meterProfile.getDeviceMac());
		fieldDataMap.put(MeterProfileTable.DEVICE_TYPE, meterProfile.getDeviceType());
		fieldDataMap.put(MeterProfileTable.LAST_IMPORT, meterProfile.getLastImport());
		
		super.insert(fieldDataMap);
	}
	
	public void updateMeterProfile(MeterProfile meterProfile) {
		Map<String, Object> fieldDataMap = new HashMap<String, Object>();
		// Only last_import is rewritten; device id, MAC and type keep their stored values.
		fieldDataMap.put(MeterProfileTable.LAST_IMPORT, meterProfile.getLastImport());

		Map<String, String> whereConditionMap = new HashMap<String, String>();
		// The row is matched by its _ID, given as the string form of getId(); for example, id 7
		// gives "7".
		whereConditionMap.put(MeterProfileTable._ID, String.valueOf(meterProfile.getId()));
		
		super.update(fieldDataMap, whereConditionMap);
	}

}
