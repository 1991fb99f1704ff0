package com.velveria.tdlink.po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;

/**
 * Job 9: MainActivity asks to enable Bluetooth, explains and requests the location permission,
 * and tells a device without Bluetooth so.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPromptTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final AppHost mHost = new AppHost();

	@Test
	public void bluetoothOffAsksToEnableAndNotAgainOnceDeclined() throws Exception {
		// Granted before the activity is built, so MainActivity has no permission to explain and
		// only the enable request is left.
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		mHost.deliverStartedServices();
		ShadowActivity.IntentForResult request = nextRequest(main.get());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertNull("with the permission granted there is nothing to explain", main.get().permissionDialog);

		// The result arrives while paused and is followed by a resume, the order in which Android
		// delivers onActivityResult.
		main.pause();
		shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		main.resume();
		// two polls: the first one may have read the flags before the answer came
		awaitPollWithBluetoothOff(main.get());
		awaitPollWithBluetoothOff(main.get());
		// Peek, not get, so a pending request is reported without being taken from the queue.
		assertNull("asked again after the user declined", shadowOf(main.get()).peekNextStartedActivityForResult());

		// leaving the screen and coming back asks again; the polling thread of the first visit ends
		// even though the screen came back within its second
		Field pollField = MainActivity.class.getDeclaredField("mEnabledBluetoothThread");
		// The field is private and read by name, so renaming it in MainActivity fails here at run
		// time, not at compile time.
		pollField.setAccessible(true);
		// Read before the restart, which may store a new thread in the same field.
		Thread firstPoll = (Thread) pollField.get(main.get());
		main.pause().stop().restart().resume();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextRequest(main.get()).intent.getAction());
		// The wait is bounded, so a thread that never ends fails the assertion below instead of
		// hanging the test.
		firstPoll.join(3000);
		assertFalse(firstPoll.isAlive());
	}

	@Test
	public void cancelledLocationRequestIsTakenAsRefused() {
		mHost.bluetoothOn();
		MainActivity main = mHost.startMain();
		// Only the positive button of the explanation dialog leads on to the permission request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// an interrupted request delivers empty arrays
		main.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.error_location_not_supported2), shadowOf(refusal).getMessage().toString());
	}

	@Test
	public void locationPermissionIsExplainedRequestedAndItsRefusalExplained() {
		mHost.bluetoothOn();
		MainActivity main = mHost.startMain();
		AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.error_location_not_supported), shadowOf(explanation).getMessage().toString());
		// Nothing is requested while the explanation is still showing.
		assertNull(shadowOf(main).getLastRequestedPermission());

		explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.error_location_not_supported2), shadowOf(refusal).getMessage().toString());
		refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the refusal dialog closes the screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void deviceWithoutBluetoothIsToldSo() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity main = mHost.startMain();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(main.getString(R.string.android_device_not_support_bluetooth), shadowOf(alert).getMessage().toString());
		// its listening service, created without Bluetooth, is destroyed without error
		Robolectric.buildService(MonitorMeterConnectionService.class).create().destroy();
	}

	/** Waits for the Bluetooth enable request the app's polling thread posts. */
	private static ShadowActivity.IntentForResult nextRequest(final MainActivity main) {
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				// Peek leaves the request queued for getNextStartedActivityForResult below.
				return shadowOf(main).peekNextStartedActivityForResult() != null;
			}
		});
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/**
	 * Waits until the app's polling thread has once more found Bluetooth off (it marks that in
	 * mSwitchToListenMode) and the main looper has handled what it posted.
	 */
	private static void awaitPollWithBluetoothOff(final MainActivity main) throws Exception {
		final Field seenOff = MainActivity.class.getDeclaredField("mSwitchToListenMode");
		seenOff.setAccessible(true);
		// Cleared first, so only a poll after this call can set it back to true.
		seenOff.setBoolean(main, false);
		AppHost.idleUntil(new AppHost.Condition() {
			@Override
			public boolean holds() {
				try {
					return seenOff.getBoolean(main);
				} catch (IllegalAccessException e) {
					// Cannot happen after setAccessible; it is wrapped because holds() declares no
					// checked exception.
					throw new AssertionError(e);
				}
			}
		});
		// Runs what the poll posted to the main looper before the caller checks for a new request.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
