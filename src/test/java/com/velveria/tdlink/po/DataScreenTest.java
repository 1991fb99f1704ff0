/*
 * Seeds the app database with readings before MainActivity starts and checks what the data screen
 * shows. The checks cover the newest non-demo value with its date and time, the six axis labels,
 * and the chart points. A first start with an empty database should show no value, copy default
 * settings into the preferences and fill the site table. Recreating the activity should leave a
 * single DataFragment2. Each test makes its own AppHost and turns Bluetooth on before the activity
 * is built, and the en-US qualifier fixes the date and time format the assertions expect.
 */
package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velveria.tdlink.po.constant.TDLinkConst;
import com.velveria.tdlink.po.dao.MedicalRecordDao;
import com.velveria.tdlink.po.dao.TeleHealthSystemURLDao;
import com.velveria.tdlink.po.fragment.DataFragment2;
import com.velveria.tdlink.po.model.MedicalRecord;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.SharePreferencesUtils;
import com.velveria.tdlink.po.view.TMChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Job 1: the data screen MainActivity opens with, built from the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DataScreenTest {
	@Test
	public void showsNewestStoredReadingAndChartOfStoredRecords() {
		AppHost host = new AppHost();
		host.bluetoothOn();
		MedicalRecordDao dao = new MedicalRecordDao(DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb());
		// Readings on March 3, 4 and 5 with rising values, so the newest real one (March 5, 14:30,
		// value 97) must win over the others and over the later demo record below.
		dao.insertMedicalRecord(spO2(at(3, 9, 0), 92, 0));
		dao.insertMedicalRecord(spO2(at(4, 10, 15), 95, 0));
		dao.insertMedicalRecord(spO2(at(5, 14, 30), 97, 0));
		// a demo record is not a real reading: neither shown nor charted
		dao.insertMedicalRecord(spO2(at(6, 8, 0), 80, 1));

		View root = host.startMain().getWindow().getDecorView();

		assertEquals("97", text(root, R.id.tv_value));
		// "Mar 5, 2024" and "2:30 PM" follow from the en-US qualifier set on the class; another
		// locale would format the same instant differently.
		assertEquals("Mar 5, 2024", text(root, R.id.tv_date));
		assertEquals("2:30 PM", text(root, R.id.tv_time));
		// Label views are matched by index to TDLinkConst.SPO2, so that array needs at least six
		// entries, in the same order as these ids.
		int[] labels = {R.id.tv_temp_0, R.id.tv_temp_10, R.id.tv_temp_20, R.id.tv_temp_30, R.id.tv_temp_40, R.id.tv_temp_50};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(TDLinkConst.SPO2[i], text(root, labels[i]));
		}
		TMChart chart = (TMChart) root.findViewById(R.id.temperatureChart);
		// Values come back oldest first, as inserted by date, and the demo value 80 is absent.
		assertEquals(Arrays.asList(92, 95, 97), chart.getMeasureRecords());
		List<PointF> points = chart.getMeasurePoints();
		assertEquals(3, points.size());
		// oldest at the left, and a higher SpO2 higher on the screen
		assertTrue(points.get(0).x < points.get(2).x);
		// Android view coordinates grow downward, so the 97 point must have a smaller y than the
		// 92 point.
		assertTrue(points.get(2).y < points.get(0).y);
	}

	@Test
	public void firstStartCreatesSettingsAndSitesAndShowsNoValue() {
		AppHost host = new AppHost();
		host.bluetoothOn();
		MainActivity activity = host.startMain();

		View root = activity.getWindow().getDecorView();
		// With no record stored, the value view falls back to the no_value string and the chart
		// gets zero points.
		assertEquals(activity.getString(R.string.no_value), text(root, R.id.tv_value));
		assertEquals(0, ((TMChart) root.findViewById(R.id.temperatureChart)).getMeasurePoints().size());
		// default settings copied to the preferences
		assertEquals(170, SharePreferencesUtils.getValueFromSharedPreferences(activity, "HEIGHT", -1));
		assertEquals("0", SharePreferencesUtils.getValueFromSharedPreferences(activity, "GLUCOSE_UNIT", ""));
		// The first start fills the tele-health site table with 7 rows.
		assertEquals(7, new TeleHealthSystemURLDao(DbHelper.getDbHelper(activity).openDb()).findTeleHealthInfo().size());
	}

	@Test
	public void recreatedScreenKeepsOneDataPage() {
		AppHost host = new AppHost();
		host.bluetoothOn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// recreate() destroys the activity and builds a new one that restores its saved fragments,
		// so adding a fresh DataFragment2 on every create would leave two here.
		main.recreate();
		int pages = 0;
		for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DataFragment2) {
				pages++;
			}
		}
		assertEquals(1, pages);
	}

	/**
	 * Each record uses measurement type 16, the type the import tests query; value2 is fixed at 70
	 * and meter profile 1, and isDemo 1 marks a demo record.
	 */
	private static MedicalRecord spO2(long time, int spO2, int isDemo) {
		MedicalRecord record = new MedicalRecord();
		record.setMeasurementType(16);
		record.setMeasureDateTime(time);
		record.setValue1(spO2);
		record.setValue2(70);
		record.setMeterProfileId(1);
		record.setIsDemo(isDemo);
		return record;
	}

	/** the given day of March 2024, local time */
	private static long at(int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, which otherwise keep the current time's, so
		// each timestamp is exact and repeatable.
		cal.clear();
		cal.set(2024, Calendar.MARCH, day, hour, minute);
		return cal.getTimeInMillis();
	}

	private static String text(View root, int id) {
		// Throws if the id is missing (null) or names a view that is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
