/*
 * Reads and writes rows of the medical_record table using the query, insert, update and delete
 * helpers inherited from AbstractDao. Each query builds its SQL text by hand, adding optional
 * filters as "?" placeholders whose values go into a selectionArgs list in the same order. Every
 * read and both deletes filter on isdemo, so demo and real data never mix in one result. Rows are
 * copied column by column into MedicalRecord objects, or into Object arrays for the upload query,
 * and the cursor is closed before the method returns. The writes insert one record or a batch in a
 * single transaction, update status and value fields by _id, and delete rows by demo flag.
 */
package com.velveria.tdlink.po.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.tdlink.po.model.MedicalRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses the mDb field inherited from AbstractDao directly only for the batch insert transaction;
 * the other methods go through the parent's helpers.
 */
public class MedicalRecordDao extends AbstractDao {

	public MedicalRecordDao(SQLiteDatabase db) {
		// The raw queries below write the table name themselves; this name is what the parent
		// class is given for its insert, update and delete helpers.
		super(db, "medical_record");
	}

	/**
	 * 取得指定測量型態的最新測量記錄
	 * 
	 * @param measureType
	 * @param isDemo
	 * @return
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(
			String measureType, boolean isDemo) {

		// Both dates are null, and TextUtils.isEmpty(null) is true, so no date bounds are added
		// and the result is the newest record of that type at any time.
		return findLastestMedicalRecordByMeasureType(measureType, null, null,
				isDemo);
	}

	/**
	 * 取得指定測量型態和測量區間的最新測量記錄
	 * 
	 * @param measureType
	 * @param measureStartDate
	 * @param measureEndDate
	 * @param isDemo
	 * @return
	 */
	public List<MedicalRecord> findLastestMedicalRecordByMeasureType(
			String measureType, String measureStartDate, String measureEndDate,
			boolean isDemo) {

		// Values are added here in the same order their placeholders are appended to sql; adding a
		// filter in one place but not the other would shift every later argument.
		List<String> selectionArgs = new ArrayList<String>();

		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");

		// The always-true condition lets every filter that follows start with AND, whichever
		// optional filters are actually present.
		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		// The boolean is bound as text "1" or "0", the same values the delete methods use for
		// isdemo.
		selectionArgs.add((isDemo) ? "1" : "0");

		// A null or empty measureType adds no type filter, so records of all types are considered.
		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}

		if (!TextUtils.isEmpty(measureStartDate)) {
			// Both date bounds are inclusive, and either may be given alone to get an open-ended
			// range.
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(measureStartDate);
		}

		if (!TextUtils.isEmpty(measureEndDate)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(measureEndDate);
		}

		// 血糖記錄排除 value_4 為 3 的資料
		if (!TextUtils.isEmpty(measureType)
				&& measureType.equals(String
						.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
			// The exclusion applies only when measureType equals the BG enum value written as
			// decimal text, for example String.valueOf(n) giving "n"; any other spelling of the
			// same type skips this extra filter.
			sql.append(" AND value_4 != 3 ");
		}

		sql.append(" ORDER BY m_datetime DESC ");
		// Sorted by measurement time with LIMIT 1, so the returned list has either zero or one
		// element despite being a List.
		sql.append(" LIMIT 1 ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

		// moveToNext starts before the first row, so an empty result skips the loop and returns an
		// empty list; getColumnIndexOrThrow throws if a name is not among the selected columns, so
		// this mapping must stay in step with setAllMedicalRecordColumns.
		while (cursor.moveToNext()) {

			MedicalRecord medicalRecord = new MedicalRecord();

			medicalRecord.setId(cursor.getInt(cursor
					.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor
					.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor
					.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_5")));
			medicalRecord.setMeasureSlot(cursor.getInt(cursor
					.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor
					.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor
					.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor
					.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setDataSysId(cursor.getString(cursor
					.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setIsDemo(cursor.getInt(cursor
					.getColumnIndexOrThrow("isdemo")));

			medicalRecords.add(medicalRecord);
		}

		// Closed only after every row has been copied into the list, since the records hold no
		// reference to the cursor.
		cursor.close();
		return medicalRecords;
	}

	/**
	 * 取得測量型態的所有測量記錄
	 * 
	 * @param measureType
	 * @param isDemo
	 * @return
	 */
	public List<MedicalRecord> findMedicalRecordByMeasureType(
			String measureType, boolean isDemo) {

		// Unlike the method above, it has no date bounds and no row limit, and it returns every
		// matching record.
		List<String> selectionArgs = new ArrayList<String>();

		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");

		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		selectionArgs.add((isDemo) ? "1" : "0");

		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}

		// 血糖記錄排除 value_4 為 3 的資料
		if (!TextUtils.isEmpty(measureType)
				&& measureType.equals(String
						.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
			sql.append(" AND value_4 != 3 ");
		}

		// Ordered by _id rather than m_datetime, so records appear newest-inserted first, which
		// may differ from measurement-time order.
		sql.append(" ORDER BY _id DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

		while (cursor.moveToNext()) {

			MedicalRecord medicalRecord = new MedicalRecord();

			medicalRecord.setId(cursor.getInt(cursor
					.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor
					.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor
					.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_5")));
			medicalRecord.setMeasureSlot(cursor.getInt(cursor
					.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor
					.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor
					.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor
					.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setDataSysId(cursor.getString(cursor
					.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setIsDemo(cursor.getInt(cursor
					.getColumnIndexOrThrow("isdemo")));

			medicalRecords.add(medicalRecord);
		}

		cursor.close();

		return medicalRecords;
	}

	/**
	 * 依測量記錄id取得測量記錄
	 * 
	 * @param medicalRecordId
	 * @param isDemo
	 * @return
	 */
	public MedicalRecord findMedicalRecordByMedicalRecordId(
			String medicalRecordId, boolean isDemo) {

		// The id arrives as text and is bound as a string argument to match _id.
		List<String> selectionArgs = new ArrayList<String>();

		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");

		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		selectionArgs.add((isDemo) ? "1" : "0");

		// With a null or empty id no _id filter is added, the query has no ORDER BY, and the
		// record returned is whichever row the database yields first for that demo flag.
		if (!TextUtils.isEmpty(medicalRecordId)) {
			sql.append(" AND _id = ? ");
			selectionArgs.add(medicalRecordId);
		}

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		// No matching row gives null.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		// Only the first row is mapped; any further rows in the cursor are ignored.
		MedicalRecord medicalRecord = new MedicalRecord();

		medicalRecord.setId(cursor.getInt(cursor
				.getColumnIndexOrThrow("_id")));
		medicalRecord.setMeasurementType(cursor.getInt(cursor
				.getColumnIndexOrThrow("m_type")));
		medicalRecord.setMeasureDateTime(cursor.getLong(cursor
				.getColumnIndexOrThrow("m_datetime")));
		medicalRecord.setValue1(cursor.getDouble(cursor
				.getColumnIndexOrThrow("value_1")));
		medicalRecord.setValue2(cursor.getDouble(cursor
				.getColumnIndexOrThrow("value_2")));
		medicalRecord.setValue3(cursor.getDouble(cursor
				.getColumnIndexOrThrow("value_3")));
		medicalRecord.setValue4(cursor.getDouble(cursor
				.getColumnIndexOrThrow("value_4")));
		medicalRecord.setValue5(cursor.getDouble(cursor
				.getColumnIndexOrThrow("value_5")));
		medicalRecord.setMeasureSlot(cursor.getInt(cursor
				.getColumnIndexOrThrow("measure_slot")));
		medicalRecord.setMeterProfileId(cursor.getInt(cursor
				.getColumnIndexOrThrow("meter_profile_id")));
		medicalRecord.setRawData(cursor.getString(cursor
				.getColumnIndexOrThrow("raw_data")));
		medicalRecord.setRecStatus(cursor.getInt(cursor
				.getColumnIndexOrThrow("rec_status")));
		medicalRecord.setDataSysId(cursor.getString(cursor
				.getColumnIndexOrThrow("data_sys_id")));
		medicalRecord.setIsDemo(cursor.getInt(cursor
				.getColumnIndexOrThrow("isdemo")));

		cursor.close();
		return medicalRecord;
	}

	/**
	 * 依測量型態和測量期間，取得測量記錄
	 * 
	 * @param measureType
	 * @param measureStartDate
	 * @param measureEndDate
	 * @param isDemo
	 * @return
	 */
	public List<MedicalRecord> findMedicalRecordByMTypeAndStartDateAndEndDate(
			String measureType, String measureStartDate, String measureEndDate,
			boolean isDemo) {

		// It uses the same filters as the dated lookup of the latest record, but it returns all
		// matches ordered by _id descending instead of just one.
		List<String> selectionArgs = new ArrayList<String>();

		List<String> columns = setAllMedicalRecordColumns();
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");

		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		selectionArgs.add((isDemo) ? "1" : "0");

		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}

		if (!TextUtils.isEmpty(measureStartDate)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(measureStartDate);
		}

		if (!TextUtils.isEmpty(measureEndDate)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(measureEndDate);
		}

		// 血糖記錄排除 value_4 為 3 的資料
		if (!TextUtils.isEmpty(measureType)
				&& measureType.equals(String
						.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
			sql.append(" AND value_4 != 3 ");
		}

		sql.append(" ORDER BY _id DESC ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		List<MedicalRecord> medicalRecords = new ArrayList<MedicalRecord>();

		while (cursor.moveToNext()) {

			MedicalRecord medicalRecord = new MedicalRecord();

			medicalRecord.setId(cursor.getInt(cursor
					.getColumnIndexOrThrow("_id")));
			medicalRecord.setMeasurementType(cursor.getInt(cursor
					.getColumnIndexOrThrow("m_type")));
			medicalRecord.setMeasureDateTime(cursor.getLong(cursor
					.getColumnIndexOrThrow("m_datetime")));
			medicalRecord.setValue1(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_1")));
			medicalRecord.setValue2(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_2")));
			medicalRecord.setValue3(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_3")));
			medicalRecord.setValue4(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_4")));
			medicalRecord.setValue5(cursor.getDouble(cursor
					.getColumnIndexOrThrow("value_5")));
			medicalRecord.setMeasureSlot(cursor.getInt(cursor
					.getColumnIndexOrThrow("measure_slot")));
			medicalRecord.setMeterProfileId(cursor.getInt(cursor
					.getColumnIndexOrThrow("meter_profile_id")));
			medicalRecord.setRawData(cursor.getString(cursor
					.getColumnIndexOrThrow("raw_data")));
			medicalRecord.setRecStatus(cursor.getInt(cursor
					.getColumnIndexOrThrow("rec_status")));
			medicalRecord.setDataSysId(cursor.getString(cursor
					.getColumnIndexOrThrow("data_sys_id")));
			medicalRecord.setIsDemo(cursor.getInt(cursor
					.getColumnIndexOrThrow("isdemo")));

			medicalRecords.add(medicalRecord);
		}

		cursor.close();
		return medicalRecords;
	}

	/**
	 * 依測量型態和測量期間，取得測量記錄的數量
	 * 
	 * @param measureType
	 * @param startDate
	 * @param endDate
	 * @param isDemo
	 * @return
	 */
	public int findMedicalRecordCountByMTypeAndStartDateAndEndDate(
			String measureType, String startDate, String endDate, boolean isDemo) {
		List<String> selectionArgs = new ArrayList<String>();

		StringBuilder sql = new StringBuilder();
		// The alias _count is the name read back from the cursor after the query runs.
		sql.append(" SELECT COUNT(*) AS _count");
		sql.append(" FROM medical_record");

		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		selectionArgs.add((isDemo) ? "1" : "0");

		if (!TextUtils.isEmpty(measureType)) {
			sql.append(" AND m_type = ? ");
			selectionArgs.add(measureType);
		}

		if (!TextUtils.isEmpty(startDate)) {
			sql.append(" AND m_datetime >= ? ");
			selectionArgs.add(startDate);
		}

		if (!TextUtils.isEmpty(endDate)) {
			sql.append(" AND m_datetime <= ? ");
			selectionArgs.add(endDate);
		}

		// 血糖記錄排除 value_4 為 3 的資料
		if (!TextUtils.isEmpty(measureType)
				&& measureType.equals(String
						.valueOf(PCLinkLibraryEnum.MeasurementType.BG.getValue()))) {
			sql.append(" AND value_4 != 3 ");
		}

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		// COUNT(*) always produces exactly one row, so moveToFirst succeeds and a query with no
		// matches returns 0.
		cursor.moveToFirst();
		// 取得指定區間內的測量資料筆數
		int totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("_count"));
		cursor.close();
		return totalCount;
	}

	/**
	 * 取得未上傳之資料
	 * 
	 * @param isDemo
	 * @return
	 */
	public List<Object[]> findNotUploadedMedicalRecord(boolean isDemo) {
		// It returns raw Object arrays, not MedicalRecord objects, because it adds device columns
		// taken from the meter profile table.
		List<String> selectionArgs = new ArrayList<String>();

		// The column list is chosen with the same isDemo flag as the join below, so the table
		// prefixes match the joined table.
		List<String> columns = setUploadRecordColumns(isDemo);
		String column = convertColumns(columns);

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT " + column);
		sql.append(" FROM medical_record");
		// Demo records are joined with demo_meter_profile and real ones with meter_profile; LEFT
		// JOIN keeps records whose meter_profile_id matches no profile row, leaving their device
		// columns empty.
		sql.append(" LEFT JOIN "
				+ (isDemo ? "demo_meter_profile" : "meter_profile"));
		sql.append(" ON medical_record.meter_profile_id = "
				+ (isDemo ? "demo_meter_profile" : "meter_profile")
				+ "._id");
		sql.append(" WHERE 1 = 1 ");

		sql.append(" AND isdemo = ? ");
		selectionArgs.add((isDemo) ? "1" : "0");

		// rec_status 1 is the value that updateMedicalRecordRecStatus(int, String) writes, so a
		// record drops out of this result once that update has run for its _id.
		sql.append(" AND medical_record.rec_status != 1 ");

		Cursor cursor = findByRawQuery(sql.toString(), selectionArgs);

		// setUploadRecords reads the rows and also closes the cursor.
		List<Object[]> medicalRecords = setUploadRecords(cursor);
		return medicalRecords;
	}

	/**
	 * _id is not put into the map, so the database supplies it; the isdemo value comes from the
	 * record itself, not from a parameter.
	 */
	public void insertMedicalRecord(MedicalRecord medicalRecord) {
		HashMap<String, Object> fieldDataMap = new HashMap<String, Object>();
		fieldDataMap.put("m_type", medicalRecord.getMeasurementType());
		fieldDataMap.put("m_datetime", medicalRecord.getMeasureDateTime());
		fieldDataMap.put("value_1", medicalRecord.getValue1());
		fieldDataMap.put("value_2", medicalRecord.getValue2());
		fieldDataMap.put("value_3", medicalRecord.getValue3());
		fieldDataMap.put("value_4", medicalRecord.getValue4());
		fieldDataMap.put("value_5", medicalRecord.getValue5());
		fieldDataMap.put("measure_slot", medicalRecord.getMeasureSlot());
		fieldDataMap.put("meter_profile_id", medicalRecord.getMeterProfileId());
		fieldDataMap.put("raw_data", medicalRecord.getRawData());
		fieldDataMap.put("rec_status", medicalRecord.getRecStatus());
		fieldDataMap.put("data_sys_id", medicalRecord.getDataSysId());
		fieldDataMap.put("isdemo", medicalRecord.getIsDemo());
		insert(fieldDataMap);
	}

	/**
	 * 以單一transaction新增多筆測量記錄
	 * 
	 * @param medicalRecords
	 */
	public void insertMedicalRecords(
			List<MedicalRecord> medicalRecords) {

		try {
			// The transaction is opened on mDb, and each insertMedicalRecord call inside the loop
			// runs within it.
			mDb.beginTransaction();

			for (MedicalRecord medicalRecord : medicalRecords) {

				insertMedicalRecord(medicalRecord);

			}

			// This is reached only if every insert returns without throwing; if one throws,
			// endTransaction runs with no success mark and none of the batch's rows are kept.
			mDb.setTransactionSuccessful();

		} finally {
			// In finally, so the transaction is always ended even when an insert throws.
			mDb.endTransaction();
		}
	}

	/**
	 * 更新Rec Status和Data Sys Id
	 * 
	 * @param medicalRecordId
	 * @param dataSysId
	 */
	public void updateMedicalRecordRecStatus(int medicalRecordId,
			String dataSysId) {
		HashMap<String, Object> updatedFieldMap = new HashMap<String, Object>();
		// Sets rec_status to the fixed value 1, the value findNotUploadedMedicalRecord excludes,
		// and stores dataSysId on the same row in the same update.
		updatedFieldMap.put("rec_status", 1);
		updatedFieldMap.put("data_sys_id", dataSysId);

		HashMap<String, String> whereConditionMap = new HashMap<String, String>();
		whereConditionMap.put("_id", String.valueOf(medicalRecordId));
		update(updatedFieldMap, whereConditionMap);
	}

	/**
	 * 更新REC STATUS
	 * 
	 * @param medicalRecord
	 */
	public void updateMedicalRecordRecStatus(MedicalRecord medicalRecord) {
		Map<String, Object> updatedFieldMap = new HashMap<String, Object>();
		// Only rec_status is written, taking whatever value the record carries, and the row is
		// matched by the record's id.
		updatedFieldMap.put("rec_status", medicalRecord.getRecStatus());

		Map<String, String> whereConditionMap = new HashMap<String, String>();
		whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));
		update(updatedFieldMap, whereConditionMap);
	}

	/**
	 * 更新MedicalRecord Value_3
	 * 
	 * @param medicalRecord
	 */
	public void updateMedicalRecordValue3(MedicalRecord medicalRecord) {
		HashMap<String, Object> updatedFieldMap = new HashMap<String, Object>();
		// value_3 and rec_status are written together in one update, so both change at once for
		// the row matching the record's id.
		updatedFieldMap.put("value_3", medicalRecord.getValue3());
		updatedFieldMap.put("rec_status", medicalRecord.getRecStatus());

		HashMap<String, String> whereConditionMap = new HashMap<String, String>();
		whereConditionMap.put("_id", String.valueOf(medicalRecord.getId()));
		update(updatedFieldMap, whereConditionMap);
	}

	// ========== member methods ========== //

	private List<String> setUploadRecordColumns(boolean isDemo) {
		// Every name is prefixed with its table because the upload query joins two tables;
		// setUploadRecords reads them back by the bare column names.
		List<String> columns = new ArrayList<String>();
		columns.add("medical_record._id");
		columns.add("medical_record.m_type");
		columns.add("medical_record.m_datetime");
		columns.add("medical_record.value_1");
		columns.add("medical_record.value_2");
		columns.add("medical_record.value_3");
		columns.add("medical_record.value_4");
		columns.add("medical_record.value_5");
		columns.add("medical_record.measure_slot");
		// The device columns come from the profile table picked by isDemo, which must be the same
		// table named in the query's JOIN.
		columns.add((isDemo) ? "demo_meter_profile.device_type"
				: "meter_profile.device_type");
		columns.add((isDemo) ? "demo_meter_profile.device_id"
				: "meter_profile.device_id");
		columns.add("medical_record.rec_status");
		columns.add("medical_record.data_sys_id");
		return columns;
	}

	private List<String> setAllMedicalRecordColumns() {

		// This list fixes the SELECT columns for the MedicalRecord mappers; every name they look
		// up with getColumnIndexOrThrow must be in it.
		List<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("m_type");
		columns.add("m_datetime");
		columns.add("value_1");
		columns.add("value_2");
		columns.add("value_3");
		columns.add("value_4");
		columns.add("value_5");
		columns.add("measure_slot");
		columns.add("meter_profile_id");
		columns.add("raw_data");
		columns.add("rec_status");
		columns.add("data_sys_id");
		columns.add("isdemo");
		return columns;
	}

	private List<Object[]> setUploadRecords(Cursor cursor) {

		List<Object[]> medicalRecords = new ArrayList<Object[]>();
		Object[] objects;

		while (cursor.moveToNext()) {
			// Array positions are 0 _id, 1 m_type, 2 m_datetime, 3 to 5 value_1 to value_3 as
			// double, 6 value_4 and 7 value_5 as int, 8 measure_slot, 9 device_type, 10 device_id,
			// 11 rec_status, 12 data_sys_id; code reading the arrays depends on this order.
			objects = new Object[] {
					cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
					cursor.getInt(cursor.getColumnIndexOrThrow("m_type")),
					cursor.getLong(cursor.getColumnIndexOrThrow("m_datetime")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_1")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_2")),
					cursor.getDouble(cursor.getColumnIndexOrThrow("value_3")),
					cursor.getInt(cursor.getColumnIndexOrThrow("value_4")),
					cursor.getInt(cursor.getColumnIndexOrThrow("value_5")),
					cursor.getInt(cursor.getColumnIndexOrThrow("measure_slot")),
					cursor.getString(cursor
							.getColumnIndexOrThrow("device_type")),
					cursor.getString(cursor
							.getColumnIndexOrThrow("device_id")),
					cursor.getInt(cursor.getColumnIndexOrThrow("rec_status")),
					cursor.getString(cursor.getColumnIndexOrThrow("data_sys_id")) };
			medicalRecords.add(objects);
		}

		// Closed here after all rows are read, so the calling method does not close it again.
		cursor.close();
		return medicalRecords;
	}

	/*************************************************************************/

	/**
	 * 刪除所有在Demo模式中的測量資料
	 */
	public void deleteAllDemoRecord() {
		Map<String, String> whereConditionMap = new HashMap<String, String>();
		// It removes only rows with isdemo "1", the same rows deleteAllRecord(true) removes.
		whereConditionMap.put("isdemo", "1");
		delete(whereConditionMap);
	}

	/**
	 * 刪除所有記錄
	 * 
	 * @param isDemo
	 */
	public void deleteAllRecord(boolean isDemo) {
		Map<String, String> whereConditionMap = new HashMap<String, String>();
		// true removes only demo rows and false removes only real rows; no single call clears
		// both.
		whereConditionMap.put("isdemo", (isDemo) ? "1" : "0");
		delete(whereConditionMap);
	}

}
