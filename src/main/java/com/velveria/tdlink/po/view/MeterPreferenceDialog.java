package com.velveria.tdlink.po.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.interfaces.BleUtilsListener;
import com.velveria.pclinklibrary.util.BleUtils;
import com.velveria.tdlink.po.MainActivity;
import com.velveria.tdlink.po.MonitorMeterConnectionService;
import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.constant.PreferenceKey;
import com.velveria.tdlink.po.interfaces.OnSearchBLEClickListener;
import com.velveria.tdlink.po.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The BLE pairing dialog: lists the saved meters (BLE_PAIRED_METER_ADDR_n / BLE_PAIRED_METER_NAME_n)
 * and the meters a BLE scan finds; a found meter picked is saved in the first free slot n and
 * handed to the running {@link MonitorMeterConnectionService}.
 */
public class MeterPreferenceDialog extends DialogFragment {
	/** slots 0 to 9, as MonitorMeterConnectionService.updatePairedList reads them */
	private static final int MAX_PAIRED_METERS = 10;

	private ArrayAdapter<String> mAdapter;
	/** addresses of the saved meters, in slot order; listed first */
	private List<String> mPairedAddrs;
	/** meters found by the scan; listed after the saved ones */
	private List<BluetoothDevice> mFoundDevices;
	private BleUtils mBleUtils;
	private Handler mHandler;

	public static MeterPreferenceDialog newInstance() {
		return new MeterPreferenceDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		mHandler = new Handler(Looper.getMainLooper());
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		mPairedAddrs = new ArrayList<String>();
		mFoundDevices = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		mBleUtils = new BleUtils(adapter, mBleUtilsListener);

		// saved meters, up to the first empty slot; the scan does not report them
		for (int i = 0; i < MAX_PAIRED_METERS; i++) {
			// The "" default makes the value a String, and an empty one marks the end of the saved
			// meters.
			String addr = SharePreferencesUtils.getValueFromSharedPreferences(context, PreferenceKey.BLE_PAIRED_METER_ADDR_ + i, "").toString();
			if (TextUtils.isEmpty(addr))
				break;
			String name = SharePreferencesUtils.getValueFromSharedPreferences(context, PreferenceKey.BLE_PAIRED_METER_NAME_ + i, "").toString();
			mPairedAddrs.add(addr);
			mAdapter.add(name + "/" + addr);
			// getRemoteDevice throws IllegalArgumentException for a stored address that is not a
			// valid Bluetooth address.
			mBleUtils.addPairedDevice(adapter.getRemoteDevice(addr));
		}

		TextView pleaseWait = new TextView(context);
		pleaseWait.setText(R.string.search_meter_please_wait);
		// 16 dp in pixels, for example 32 px at density 2.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		pleaseWait.setPadding(padding, padding, padding, padding);

		ListView listView = new ListView(context);
		listView.setAdapter(mAdapter);
		// Rows list the saved meters first, then the found ones. With 2 saved meters, row 3
		// (counting from 0) is found device 1.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// only a found meter can be picked
				if (position >= mPairedAddrs.size())
					mOnSearchBLEClickListener.OnSearchBLEClicked(mFoundDevices.get(position - mPairedAddrs.size()));
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(pleaseWait);
		layout.addView(listView);

		return new AlertDialog.Builder(context)
				.setTitle(R.string.select_device)
				.setView(layout)
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The scan runs only while the dialog is started; onStop stops it.
		mBleUtils.startScan();
	}

	@Override
	public void onStop() {
		mBleUtils.stopScan();
		super.onStop();
	}

	/**
	 * Lists the meters the scan finds and removes the lost ones; the callbacks may come from
	 * another thread, so the list is changed on the main thread.
	 */
	private BleUtilsListener mBleUtilsListener = new BleUtilsListener() {
		@Override
		public void onScanned(final BluetoothDevice device, int rssi) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					String name = device.getName();
					// Unnamed devices are skipped, and a device already listed is not added twice.
					if (name == null || mFoundDevices.contains(device))
						return;
					Locale locale = getResources().getConfiguration().locale;
					// Only names that BluetoothUtil.checkMeterSeries accepts are listed,
					// lower-cased with the app's locale.
					if (BluetoothUtil.checkMeterSeries(name.toLowerCase(locale))) {
						mFoundDevices.add(device);
						mAdapter.add(name + "/" + device.getAddress());
					}
				}
			});
		}

		@Override
		public void onLost(final BluetoothDevice device) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					int index = mFoundDevices.indexOf(device);
					if (index >= 0) {
						mFoundDevices.remove(index);
						// A found device's row is the number of saved meters plus its index, which
						// keeps the adapter and mFoundDevices aligned.
						mAdapter.remove(mAdapter.getItem(mPairedAddrs.size() + index));
					}
				}
			});
		}
	};

	/**
	 * Saves the picked meter in the first free slot, hands the new list to the running service and
	 * closes the dialog.
	 */
	private OnSearchBLEClickListener mOnSearchBLEClickListener = new OnSearchBLEClickListener() {
		@Override
		public void OnSearchBLEClicked(BluetoothDevice device) {
			// The next slot is the number of saved meters. This is the first free slot because
			// loading stopped at the first empty one.
			int slot = mPairedAddrs.size();
			// With all 10 slots taken the pick is not saved, yet the dialog still closes.
			if (slot < MAX_PAIRED_METERS) {
				SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.BLE_PAIRED_METER_ADDR_ + slot, device.getAddress());
				// The name is never null, since only named devices are listed.
				SharePreferencesUtils.setValueToSharedPreferences(getActivity(), PreferenceKey.BLE_PAIRED_METER_NAME_ + slot, device.getName());
				// The host must be MainActivity; with no running service the meter is only saved.
				MonitorMeterConnectionService service = ((MainActivity) getActivity()).mMonitorMeterConnectionService;
				if (service != null)
					service.updatePairedList();
			}
			dismiss();
		}
	};
}
