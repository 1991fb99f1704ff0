package com.velveria.tdlink.po.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's preferences, all kept in the default preferences file.
 */
public class SharePreferencesUtils {

	private static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return the stored value, read with the type of defaultValue (Boolean, String, Integer, Long
	 *         or Float); defaultValue when the key is not stored or the type is none of these
	 */
	public static Object getValueFromSharedPreferences(Context context, String key, Object defaultValue) {
		SharedPreferences sp = getSharedPreferences(context);
		// The stored value must have the type of defaultValue, otherwise SharedPreferences throws
		// ClassCastException.
		if (defaultValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof String) {
			return sp.getString(key, (String) defaultValue);
		} else if (defaultValue instanceof Integer) {
			return sp.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Long) {
			return sp.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Float) {
			return sp.getFloat(key, (Float) defaultValue);
		}
		// A null defaultValue reads nothing and returns null.
		return defaultValue;
	}

	/**
	 * Stores value by its type (Boolean, String, Integer, Long or Float); any other value, null
	 * included, is not stored.
	 */
	public static void setValueToSharedPreferences(Context context, String key, Object value) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		// A null value matches no branch, so the key keeps whatever value it had.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		}
		// commit writes synchronously on the calling thread, and runs even when nothing was put.
		editor.commit();
	}

	/**
	 * @return true when a value is stored under key
	 */
	public static boolean checkSharedPreferencesKey(Context context, String key) {
		return getSharedPreferences(context).contains(key);
	}
}
