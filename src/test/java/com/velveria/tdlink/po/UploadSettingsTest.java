/*
 * Drives the upload settings page of MainActivity under Robolectric. It selects the page from the
 * action bar, picks a server on the wheel sheet or types a custom URL, then presses Back or
 * Upload. The tests check the alert shown, the shared preferences saved and the activity started.
 * The helpers idle the main looper after each step, so posted dialog and fragment work has run
 * before anything is asserted. openUploadPage, answerAlert and storeRecord are shared with
 * UploadTest.
 */
package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.tdlink.po.constant.DbConst;
import com.velveria.tdlink.po.service.ImportService;
import com.velveria.tdlink.po.util.DbHelper;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Job 6: the upload settings page, opened from the action bar list of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadSettingsTest {
	/**
	 * The Robolectric application is used for string resources, the connectivity service, started
	 * intents and preferences.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** A wheel pick and the auto-upload switch are saved when Back is answered "yes". */
	@Test
	public void wheelPickAndSwitchAreSavedOnBack() {
		AppHost host = new AppHost();
		host.bluetoothOn();
		MainActivity main = host.startMain();
		View page = openUploadPage(main);
		pickOnWheel(page, "Vendor Taiwan");
		assertEquals("Vendor Taiwan", text(page, R.id.list_telehealth_url));
		page.findViewById(R.id.auto_upload).performClick();

		// The pick and the switch are not yet saved, so Back asks the saveandleave question
		// instead of leaving.
		main.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.saveandleave), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The wheel label is saved as its URL, entry 4 of DbConst.TELE_HEALTH_URLS, not as the
		// text shown.
		assertEquals(DbConst.TELE_HEALTH_URLS[4], pref("TELEHEALTH_URL", ""));
		assertEquals(true, pref("AUTO_UPLOAD", false));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("DataFragment").isVisible());

		// opened again, the page shows what was saved; Back without a change leaves at once
		page = openUploadPage(main);
		assertEquals("Vendor Taiwan", text(page, R.id.list_telehealth_url));
		assertTrue(((CompoundButton) page.findViewById(R.id.auto_upload)).isChecked());
		main.onBackPressed();
		idle();
		// The latest alert is still the earlier one, so this Back created no new question.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("DataFragment").isVisible());
	}

	/** Upload checks in their order: internet, empty URL, records waiting, URL syntax. */
	@Test
	public void uploadChecksShowTheirMessagesThenUploadStarts() {
		AppHost host = new AppHost();
		host.bluetoothOn();
		MainActivity main = host.startMain();
		View page = openUploadPage(main);
		View upload = page.findViewById(R.id.btn_upload);

		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No active network makes the first check fail. The saved NetworkInfo is restored
		// afterwards so the later checks get past it.
		shadowOf(cm).setActiveNetworkInfo(null);
		upload.performClick();
		assertEquals(mApp.getString(R.string.connet_to_internet), answerAlert());
		shadowOf(cm).setActiveNetworkInfo(network);

		upload.performClick();
		// Nothing has set TELEHEALTH_URL yet, so the URL is empty.
		assertEquals(mApp.getString(R.string.upload_message_url_is_empty), answerAlert());

		typeOtherUrl(page, "not a url");
		upload.performClick();
		// The waiting-records check comes before the URL syntax check, so the bad URL is not
		// reported while the database is empty.
		assertEquals(mApp.getString(R.string.upload_message_no_record_to_upload), answerAlert());

		storeRecord(new Date(), 97, 70);
		upload.performClick();
		assertEquals(mApp.getString(R.string.upload_message_url_error), answerAlert());
		// The rejected URL has still been saved to preferences.
		assertEquals("not a url", pref("TELEHEALTH_URL", ""));

		typeOtherUrl(page, "http://127.0.0.1:8080/DeliverData/GatewayAPI.aspx");
		upload.performClick();
		idle();
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
		// Typing a URL through "Other" marks it as custom in preferences.
		assertEquals(true, pref("IS_CUSTOM_TELEHEALTH_URL", false));
	}

	static View openUploadPage(MainActivity main) {
		// Navigation item 1 shows the upload page. Its fragment is then found by the tag
		// "UploadServiceFragment".
		main.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		return main.getSupportFragmentManager().findFragmentByTag("UploadServiceFragment").getView();
	}

	/** Taps the site field and, in its sheet, the wheel item with the given text. */
	private static void pickOnWheel(View page, String item) {
		page.findViewById(R.id.list_telehealth_url).performClick();
		idle();
		// The item TextViews are the children of the first child of the sheet's wheel view.
		ViewGroup items = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.wv)).getChildAt(0);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().toString().equals(item)) {
				items.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no wheel item " + item);
	}

	/** "Other" on the wheel makes the field editable (after its 200 ms tap); then the URL is typed. */
	private static void typeOtherUrl(View page, String url) {
		pickOnWheel(page, RuntimeEnvironment.getApplication().getString(R.string.other));
		// 300 ms goes past the 200 ms delayed tap, so the field has focus before the URL is typed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		TextView field = (TextView) page.findViewById(R.id.list_telehealth_url);
		assertTrue(field.isFocused());
		field.setText(url);
	}

	/** The message of the alert on screen; the alert is then closed with its OK button. */
	static String answerAlert() {
		// The alert may have been posted by the click, so the looper is idled before it is read.
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		String message = shadowOf(alert).getMessage().toString();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}

	/**
	 * Uses a new ImportService on a fresh database handle. It registers the meter at
	 * AppHost.METER_ADDRESS with the device id UploadTest's server knows. It then imports one SpO2
	 * record under the profile found by that address.
	 */
	static void storeRecord(Date time, int spO2, int pulse) {
		ImportService service = new ImportService(DbHelper.getDbHelper(RuntimeEnvironment.getApplication()).openDb(),
				false, RuntimeEnvironment.getApplication());
		service.insertMeterProfile(AppHost.METER_ADDRESS, "8255", "SN001122334455");
		List<AbstractRecord> records = new ArrayList<AbstractRecord>();
		records.add(new SpO2Record(time, spO2, pulse));
		service.importMedicalRecords(records, service.findImportMeterProfile(AppHost.METER_ADDRESS), false);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private Object pref(String key, Object defaultValue) {
		return SharePreferencesUtils.getValueFromSharedPreferences(mApp, key, defaultValue);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
