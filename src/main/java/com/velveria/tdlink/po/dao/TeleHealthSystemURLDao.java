/*
 * Loads every row of tele_health_system_url into TeleHealthSystemUrl objects, each with its id,
 * site name, URL, an encryption flag and a key held as bytes. The single query has no filter and
 * no ORDER BY. The list therefore holds all rows in the order the database returns them, and it is
 * empty when the table is.
 */
package com.velveria.tdlink.po.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveria.tdlink.po.db.schema.TeleHealthSystemUrlTable;
import com.velveria.tdlink.po.model.TeleHealthSystemUrl;

import java.util.ArrayList;
import java.util.List;

public class TeleHealthSystemURLDao extends AbstractDao {

	public TeleHealthSystemURLDao(SQLiteDatabase db) {
		super(db, TeleHealthSystemUrlTable.TABLE_NAME);
	}

	public List<TeleHealthSystemUrl> findTeleHealthInfo() {
		
		List<String> columns = new ArrayList<String>();
		columns.add(TeleHealthSystemUrlTable._ID);
		columns.add(TeleHealthSystemUrlTable.SITE_NAME);
		columns.add(TeleHealthSystemUrlTable.URL);
		columns.add(TeleHealthSystemUrlTable.ENCRYPTION);
		columns.add(TeleHealthSystemUrlTable.ENCRYPTION_KEY);
		String sqlFields = super.convertColumns(columns);
		
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + sqlFields);
		sql.append(" FROM " + TeleHealthSystemUrlTable.TABLE_NAME);
		sql.append(" WHERE 1 = 1 ");
		
		Cursor cursor = super.findByRawQuery(sql.toString(), null);

		List<TeleHealthSystemUrl> teleHealthInfoList = new ArrayList<TeleHealthSystemUrl>();
		
		while (cursor.moveToNext()) {
			
			TeleHealthSystemUrl teleHealthInfo = new TeleHealthSystemUrl();
			teleHealthInfo.setId(cursor.getInt(cursor.getColumnIndexOrThrow(TeleHealthSystemUrlTable._ID)));
			teleHealthInfo.setSiteName(cursor.getString(cursor.getColumnIndexOrThrow(TeleHealthSystemUrlTable.SITE_NAME)));
			teleHealthInfo.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(TeleHealthSystemUrlTable.URL)));
			// The integer column becomes a boolean: only 1 counts as true, so 0, 2 or any other
			// stored value reads as false.
			teleHealthInfo.setEncryption(cursor.getInt(cursor.getColumnIndexOrThrow(TeleHealthSystemUrlTable.ENCRYPTION)) == 1);
			teleHealthInfo.setEncryptionKey(cursor.getBlob(cursor.getColumnIndexOrThrow(TeleHealthSystemUrlTable.ENCRYPTION_KEY)));
			
			teleHealthInfoList.add(teleHealthInfo);
		}
		
        cursor.close();
		
		return teleHealthInfoList;
	}
	
}
