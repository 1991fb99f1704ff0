package com.velveria.tdlink.po;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.velveria.pclinklibrary.sim.SimulatedMeter;
import com.velveria.tdlink.po.fragment.DataFragment2;
import com.velveria.tdlink.po.service.AnalysisService;
import com.velveria.tdlink.po.service.DataService;
import com.velveria.tdlink.po.service.SettingService;
import com.velveria.tdlink.po.util.DbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the Android host's part under Robolectric, which creates no services: it creates each
 * service the app binds or starts, registers its binder, delivers started-service intents, pairs
 * simulated meters with the Bluetooth adapter and runs the main looper while the app's own
 * threads work.
 */
public class AppHost {
	public static final String METER_ADDRESS = "00:11:22:33:44:55";
	public static final String METER_NAME = "Oximeter 8255";

	public MonitorMeterConnectionService mMonitorService;
	public ImportMeterRecordService mImportService;
	public MeasurementService mMeasurementService;
	public UploadRecordService mUploadService;
	private final Application mApp;
	private final Set<BluetoothDevice> mBonded = new HashSet<BluetoothDevice>();

	/**
	 * Static state of the app outlives a test in the same JVM; each test starts from the values a
	 * fresh process has.
	 */
	public AppHost() {
		// Non-final statics go back to false, 0, empty string or null, whatever an earlier test
		// left in them.
		resetStatics(MainActivity.class, ImportActivity.class, UploadActivity.class, ImportMeterRecordService.class,
				MeasurementService.class, UploadRecordService.class, DataFragment2.class, DbHelper.class,
				DataService.class, SettingService.class, AnalysisService.class);
		// This is set after the reset, which would leave it at 0. A fresh process starts it at -1.
		MeasurementService.errNo = -1;
		mApp = RuntimeEnvironment.getApplication();
		// Android calls onServiceDisconnected only when a service dies, not on unbind.
		shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
		mMonitorService = register(MonitorMeterConnectionService.class);
		mImportService = register(ImportMeterRecordService.class);
		mMeasurementService = register(MeasurementService.class);
		mUploadService = register(UploadRecordService.class);
	}

	public <T extends Service> T register(Class<T> serviceClass) {
		// Each service is created once and its binder fetched once, so every bind to it gets the
		// same binder.
		T service = Robolectric.buildService(serviceClass).create().get();
		Intent intent = new Intent(mApp, serviceClass);
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(mApp, serviceClass), service.onBind(intent));
		return service;
	}

	public void bluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/**
	 * Bonds a meter with the phone and returns the simulated meter, switched off.
	 */
	public SimulatedMeter pairMeter(String address, String name, String projectCode, boolean ble) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		mBonded.add(device);
		// The whole set is passed each time, so meters paired earlier stay bonded.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(mBonded);
		// The serial is SN plus the address without colons. For example, 00:11:22:33:44:55 gives
		// SN001122334455.
		return new SimulatedMeter(address, name, projectCode, "SN" + address.replace(":", ""), ble);
	}

	/**
	 * Hands each started-service intent to the monitor service, as the system would.
	 */
	public void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			// Intents for other services are taken from the queue and dropped.
			if (intent.getComponent().getClassName().equals(MonitorMeterConnectionService.class.getName())) {
				mMonitorService.onStartCommand(intent, 0, 1);
			}
		}
	}

	/**
	 * Launches MainActivity as the launcher does, then starts its started services.
	 */
	public MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		deliverStartedServices();
		// This runs one second of main-looper time so delayed posts from startup run before the
		// test reads the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	/**
	 * Launches the next activity the app started, which must be of the given class.
	 */
	public <T extends Activity> T launchStarted(Class<T> activityClass) {
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(activityClass.getName())) {
			throw new AssertionError("expected " + activityClass.getSimpleName() + " to be started, got " + intent);
		}
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	public interface Condition {
		boolean holds();
	}

	/**
	 * Runs the main looper until the condition holds; fails after 20 s.
	 */
	public static void idleUntil(Condition condition) {
		// The deadline uses the wall clock because the app's own threads run in real time. The 20
		// ms sleep gives them time between idles.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after idling, so tasks already posted run first.
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void resetStatics(Class<?>... classes) {
		try {
			for (Class<?> c : classes) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					// Final statics are skipped because they cannot be reassigned like this.
					if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
						continue;
					}
					f.setAccessible(true);
					Class<?> type = f.getType();
					if (type == boolean.class) {
						f.setBoolean(null, false);
					} else if (type == int.class) {
						f.setInt(null, 0);
					} else if (type == String.class) {
						// Strings become empty rather than null, and other references become null.
						// Primitives other than boolean and int keep their values.
						f.set(null, "");
					} else if (!type.isPrimitive()) {
						f.set(null, null);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
