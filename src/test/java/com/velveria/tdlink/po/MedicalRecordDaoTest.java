/*
 * Checks the medical_record queries against the app's own SQLite database under Robolectric. Each
 * test stores meter profiles and records through the helpers at the bottom, then reads them back
 * through MedicalRecordDao or AnalysisService in normal and demo mode. A row of
 * findNotUploadedMedicalRecord is read by index: 0 is the record id, 2 its measure time and 10 its
 * meter's device id.
 */
package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeasurementType;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.dao.MeterProfileDao;
import com.velveria.tdlink.po.model.MedicalRecord;
import com.velveria.tdlink.po.model.MeterProfile;
import com.velveria.tdlink.po.service.AnalysisService;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.vo.SPO2RecordVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The medical_record filters the upload (rec_status, isdemo, the meter's device id) and the data
 * screen's chart (SpO2 only, isdemo, newest first, whole-day date range) rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicalRecordDaoTest {
	private SQLiteDatabase mDb;
	private MedicalRecordDao mDao;

	@Before
	public void setUp() {
		new AppHost();
		// The DAO built here, the MeterProfileDao of profile() and the AnalysisService instances
		// in the tests all share this one connection.
		mDb = DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb();
		mDao = new MedicalRecordDao(mDb);
	}

	@Test
	public void notUploadedAreTheUnmarkedRecordsOfTheModeWithTheirDeviceId() {
		int meter = profile(false, "SN1");
		insert(MeasurementType.SpO2, 1000L, 97, meter, false);
		insert(MeasurementType.SpO2, 2000L, 96, meter, false);
		// The third record belongs to a demo-mode meter, so only the demo query below may return
		// it.
		insert(MeasurementType.SpO2, 3000L, 95, profile(true, "DEMO1"), true);

		List<Object[]> waiting = mDao.findNotUploadedMedicalRecord(false);
		assertEquals(2, waiting.size());
		assertEquals("SN1", waiting.get(0)[10]);
		// Setting status 7 on the first waiting row (the 1000L one) takes it out of the list, so
		// the next query returns only the 2000L record.
		mDao.updateMedicalRecordRecStatus((Integer) waiting.get(0)[0], "7");

		waiting = mDao.findNotUploadedMedicalRecord(false);
		assertEquals(1, waiting.size());
		assertEquals(2000L, waiting.get(0)[2]);
		List<Object[]> demo = mDao.findNotUploadedMedicalRecord(true);
		assertEquals(1, demo.size());
		assertEquals("DEMO1", demo.get(0)[10]);
	}

	@Test
	public void chartRecordsAreSpO2OfTheModeNewestFirstWithinWholeDays() {
		int meter = profile(false, "SN1");
		Date day1 = day(2024, Calendar.MARCH, 4, 0, 0, 0, 0);
		// This is the last millisecond before day1. Together with the two times after day1 it
		// probes both edges of a whole-day range.
		insert(MeasurementType.SpO2, day(2024, Calendar.MARCH, 3, 23, 59, 59, 999).getTime(), 90, meter, false);
		insert(MeasurementType.SpO2, day1.getTime(), 91, meter, false);
		insert(MeasurementType.BP, day(2024, Calendar.MARCH, 4, 8, 0, 0, 0).getTime(), 120, meter, false);
		insert(MeasurementType.SpO2, day(2024, Calendar.MARCH, 5, 23, 59, 59, 999).getTime(), 92, meter, false);
		insert(MeasurementType.SpO2, day(2024, Calendar.MARCH, 6, 0, 0, 0, 0).getTime(), 93, meter, false);
		insert(MeasurementType.SpO2, day1.getTime(), 80, profile(true, "DEMO1"), true);
		AnalysisService analysis = new AnalysisService(mDb, false);

		// With no dates, every normal-mode SpO2 record comes back newest first. The BP value 120
		// and the demo value 80 are left out.
		assertEquals("[93, 92, 91, 90]", spO2s(analysis.findSPO2Records(null, null, false)));
		// The start is noon and the end is midnight of the next day, yet 91 (day1 at midnight) and
		// 92 (the last millisecond of the next day) are returned. The range is widened to whole
		// days, while 90 and 93 just outside it are not.
		assertEquals("[92, 91]", spO2s(analysis.findSPO2Records(day(2024, Calendar.MARCH, 4, 12, 0, 0, 0),
				day(2024, Calendar.MARCH, 5, 0, 0, 0, 0), false)));
		assertEquals("[80]", spO2s(analysis.findSPO2Records(null, null, true)));
	}

	@Test
	public void recordByIdIsNullWhenMissingOrOfTheOtherMode() {
		insert(MeasurementType.SpO2, 1000L, 97, profile(false, "SN1"), false);
		// With no type and no date bounds, the query returns the single stored record, whose
		// generated id the lookups below use.
		int id = mDao.findMedicalRecordByMTypeAndStartDateAndEndDate(null, "", "", false).get(0).getId();

		assertEquals(97, (int) mDao.findMedicalRecordByMedicalRecordId(String.valueOf(id), false).getValue1());
		assertNull(mDao.findMedicalRecordByMedicalRecordId(String.valueOf(id + 1), false));
		// The id is the right one but demo mode is asked for, so the normal-mode record is not
		// found.
		assertNull(new AnalysisService(mDb, false).findMedicalRecordByMedicalRecordId(id, true));
	}

	private int profile(boolean isDemo, String deviceId) {
		MeterProfileDao dao = new MeterProfileDao(mDb, isDemo);
		MeterProfile profile = new MeterProfile();
		profile.setDeviceType("8255");
		profile.setDeviceId(deviceId);
		profile.setDeviceMac("MAC-" + deviceId);
		dao.insertMeterProfile(profile);
		// The profile's id is read back through the MAC built from the device id. That MAC differs
		// for each device id, so the lookup finds this profile.
		return dao.findMeterProfileByDeviceMac("MAC-" + deviceId).getId();
	}

	private void insert(MeasurementType type, long time, int value1, int meterProfileId, boolean isDemo) {
		MedicalRecord record = new MedicalRecord();
		record.setMeasurementType(type.getValue());
		record.setMeasureDateTime(time);
		record.setValue1(value1);
		record.setValue2(70);
		record.setMeterProfileId(meterProfileId);
		record.setIsDemo(isDemo ? 1 : 0);
		mDao.insertMedicalRecord(record);
	}

	/**
	 * The month is Calendar's zero-based constant, and the time is in the default time zone.
	 */
	private static Date day(int year, int month, int day, int hour, int minute, int second, int milli) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minute, second);
		// Calendar.set with year to second leaves the milliseconds of getInstance's current time.
		// Without this line, the edge times above would drift.
		cal.set(Calendar.MILLISECOND, milli);
		return cal.getTime();
	}

	/**
	 * Turns the values into a string such as "[92, 91]", so one assertEquals checks both the
	 * contents and the order.
	 */
	private static String spO2s(List<SPO2RecordVO> records) {
		List<Integer> values = new ArrayList<Integer>();
		for (SPO2RecordVO record : records) {
			values.add(record.getSpO2());
		}
		return values.toString();
	}
}
