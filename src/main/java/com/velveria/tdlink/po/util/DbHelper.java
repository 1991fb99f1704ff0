package com.velveria.tdlink.po.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velveria.tdlink.po.constant.DbConst;
import com.velveria.tdlink.po.db.schema.TeleHealthSystemUrlTable;

/**
 * The app's one database helper. Every screen and service shares the same instance, so they all
 * work on the same connection.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static DbHelper sDbHelper;

	/**
	 * Only the first call builds the helper, on the application context.
	 */
	public static synchronized DbHelper getDbHelper(Context context) {
		// Synchronized so two threads cannot build two helpers over one database file.
		if (sDbHelper == null) {
			// The application context keeps no Activity alive for as long as the helper lives.
			sDbHelper = new DbHelper(context.getApplicationContext());
		}
		return sDbHelper;
	}

	private DbHelper(Context context) {
		super(context, DbConst.DATABASE_NAME, null, DbConst.DATABASE_VERSION);
	}

	/**
	 * @return the writable database, created or upgraded on first use
	 */
	public SQLiteDatabase openDb() {
		return getWritableDatabase();
	}

	/**
	 * Creates the tables, the default settings and one row per telehealth site.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : DbConst.CREATE_TABLES_SQL) {
			db.execSQL(sql);
		}
		// execSQL runs only the first statement of a string, so the default settings are split
		// into their statements.
		for (String sql : DbConst.DEFAULT_SETTING_SQL.split(";")) {
			// Splitting leaves an empty piece after the last ';', which is skipped. No statement
			// may hold a ';' of its own, for example inside a quoted value.
			if (sql.trim().length() > 0) {
				db.execSQL(sql);
			}
		}
		// The site names, URLs, encryption flags and keys are parallel; each must have at least as
		// many entries as the names.
		for (int i = 0; i < DbConst.TELE_HEALTH_SITE_NAMES.length; i++) {
			ContentValues cv = new ContentValues();
			cv.put(TeleHealthSystemUrlTable.SITE_NAME, DbConst.TELE_HEALTH_SITE_NAMES[i]);
			cv.put(TeleHealthSystemUrlTable.URL, DbConst.TELE_HEALTH_URLS[i]);
			cv.put(TeleHealthSystemUrlTable.ENCRYPTION, DbConst.TELE_HEALTH_ENCRYPTIONS[i]);
			cv.put(TeleHealthSystemUrlTable.ENCRYPTION_KEY, DbConst.TELE_HEALTH_ENCRYPTION_KEYS.get(i));
			db.insert(TeleHealthSystemUrlTable.TABLE_NAME, null, cv);
		}
	}

	/**
	 * Version 3 added medical_record.data_sys_id; later versions changed no table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A database from version 1 or 2 gets the column; version 3 and later need nothing.
		if (oldVersion < 3) {
			db.execSQL(DbConst.UPGRADE_V3_SQL_SCRIPTS_STEP_1);
		}
	}
}
