/*
 * Gives subclasses insert, update, delete and query helpers for one SQLite table, taking plain
 * maps instead of ContentValues and SQL text. Field maps become ContentValues by checking each
 * value's type, and condition maps become an AND-joined equality WHERE clause with positional
 * arguments. Both results go straight to the matching SQLiteDatabase call.
 */
package com.velveria.tdlink.po.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

public abstract class AbstractDao {
	protected SQLiteDatabase mDb;
	/**
	 * Every helper except deleteAll(String) acts on this table.
	 */
	protected final String mTableName;

	public AbstractDao(SQLiteDatabase db, String tableName) {
		mDb = db;
		mTableName = tableName;
	}

	public void deleteAll() {
		mDb.delete(mTableName, null, null);
	}
	
	/**
	 * Clears whichever table is named, not mTableName.
	 */
	public void deleteAll(String tableName) {
		mDb.delete(tableName, null, null);
	}
	
	private ContentValues convertFieldValueToContentValues(Map<String, Object> fieldValueMap) {
		ContentValues cv = new ContentValues();
		
		for (String key: fieldValueMap.keySet()) {
			Object value = fieldValueMap.get(key);
			// A value whose type matches none of the branches adds nothing to cv, so that column
			// is left out of the insert or update.
			if (value == null) {
				cv.putNull(key);
			} else if (value instanceof Integer) {
				cv.put(key, (Integer) value);
			} else if (value instanceof Long) {
				cv.put(key, (Long) value);
			} else if (value instanceof String) {
				cv.put(key, (String) value);
			} else if (value instanceof Float) {
				cv.put(key, (Float) value);
			} else if (value instanceof byte[]) {
				cv.put(key, (byte[]) value);
			} else if (value instanceof Short) {
				cv.put(key, (Short) value);
			} else if (value instanceof Byte) {
				cv.put(key, (Byte) value);
			} else if (value instanceof Boolean) {
				cv.put(key, (Boolean) value);
			} else if (value instanceof Double) {
				cv.put(key, (Double) value);				
			}
		}
		
		return cv;
	}
	
	private String[] convertToWhereClauseAndWhereArgs(Map<String, String> whereConditionMap, StringBuilder whereClause) {
		// Keys and values are read in the same keySet order, so each placeholder lines up with its
		// argument.
		String[] whereArgs = new String[whereConditionMap.size()];
		int i = 0;
		// The always-true prefix lets every condition start with AND. For example, {id:"5"} gives
		// " 1 = 1  AND id = ? " with args ["5"]. An empty map gives " 1 = 1 ", which matches every
		// row.
		whereClause.append(" 1 = 1 ");
		for (String key: whereConditionMap.keySet()) {
			String value = whereConditionMap.get(key);
			whereClause.append(" AND " + key + " = ? ");
			whereArgs[i] = value;
			i++;
		}
		return whereArgs;		
	}
	
	protected String convertColumns(List<String> columns) {
		String columnList = "";
	
		int i = 0;
		int size = columns.size();

		for (String column: columns) {
			columnList += column;
			// The separator is added only between items, so [a, b, c] gives "a, b, c" and an empty
			// list gives "".
			if (i < size - 1) 
				columnList += ", ";
			i++;
		}
		
		return columnList;		
	}
	
	/**
	 * Delete records
	 * @param whereConditionMap
	 * @return  Affected rows
	 */
	protected int delete(Map<String, String> whereConditionMap) {		
		StringBuilder whereClause = new StringBuilder();
		String[] whereArgs = convertToWhereClauseAndWhereArgs(whereConditionMap, whereClause);
		// An empty map deletes every row, because the clause is only " 1 = 1 ".
		return mDb.delete(mTableName, whereClause.toString(), whereArgs);
	}
	
	/**
	 * Delete records
	 * @param whereClause
	 * @param whereArgs
	 * @return  Affected rows
	 */
	protected int delete(String whereClause, String[] whereArgs) {		
		return mDb.delete(mTableName, whereClause.toString(), whereArgs);
	}
	
	/**
	 * Find records
	 * @param sql
	 * @param selectionArgs
	 * @return  Result cursor
	 */
	protected Cursor findByRawQuery(String sql, List<String> selectionArgs) {
		// A null list passes null arguments, which only works when sql has no ? placeholders.
		return mDb.rawQuery(sql, (selectionArgs == null )?null:(selectionArgs.toArray(new String[0])));
	}
	
	/**
	 * Insert record
	 * @param fieldDataMap
	 * @return  RowId
	 */
	protected long insert(Map<String, Object> fieldDataMap) {
		ContentValues cv = convertFieldValueToContentValues(fieldDataMap);
		// A failed insert throws SQLException instead of returning -1.
		return mDb.insertOrThrow(mTableName, null, cv);		
	}
	
	/**
	 * Update records
	 * @param updatedFieldMap
	 * @param whereConditionMap
	 * @return  Affected rows
	 */
	protected int update(Map<String, Object> updatedFieldMap, Map<String, String> whereConditionMap) {
		ContentValues cv = convertFieldValueToContentValues(updatedFieldMap);
		StringBuilder whereClause = new StringBuilder();
		String[] whereArgs = convertToWhereClauseAndWhereArgs(whereConditionMap, whereClause);
		// An empty whereConditionMap updates every row in the table.
		return mDb.update(mTableName, cv, whereClause.toString(), whereArgs);
	}
}
