/*
 * Shows a dialog that lists paired Bluetooth meters and passes the chosen meter's address to the
 * host activity. onCreate starts a background thread only when Bluetooth is on. The thread filters
 * paired devices into "name,address" strings and posts its progress and result to
 * PairedMeterHandler on the main thread. The handler manages the spinner, rewrites entries as
 * "name/address", and either fills the list or shows an alert. A tap on a row splits out the
 * address, sends it to OnManualImportClicked and dismisses the dialog.
 */
package com.velveria.tdlink.po.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.tdlink.po.MainActivity;
import com.velveria.tdlink.po.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManualImportDialogFragment extends DialogFragment {
	
	private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
	private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
	private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
	private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
	private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;
	private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";
	/**
	 * Set to true only when the handler has a non-empty meter list; setMeterList does nothing
	 * while it is false.
	 */
	public boolean getPairedMeter;
	/**
	 * Holds "name/address" entries in the same order as the adapter's array, so the click listener
	 * can look an entry up by row position.
	 */
	private List<String> mPairedMeters;
	/**
	 * Created on the first please-wait message and reused for later searches.
	 */
	public ProgressDialog getMeterProgressDialog;
	private PairedMeterHandler mPairedMeterHandler;
	private SearchPairedMeterThread mSearchPairedMeterThread;
	private ListView mPairedList;
	private OnManualImportClickListener mCallBack;
	
	public static ManualImportDialogFragment newInstance() {
		ManualImportDialogFragment f = new ManualImportDialogFragment();
		
		return f;
	}

	public interface OnManualImportClickListener {
		public void OnManualImportClicked(String address);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnManualImportClickListener, or attaching fails
			// with a ClassCastException.
			mCallBack = (OnManualImportClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement "
					+ OnManualImportClickListener.class.getName());
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The handler is built here on the main thread, so its messages are handled there even
		// though the search thread posts them.
		mPairedMeterHandler = new PairedMeterHandler(this);
		
		final BluetoothAdapter bluetoothAdapter = BluetoothUtil
				.getBluetoothAdapter();
		// With no adapter nothing is searched, and the list stays empty.
		if (bluetoothAdapter != null) {
			if (!bluetoothAdapter.isEnabled()) {
				// When Bluetooth is off, only the shared flag is set here and no search starts.
				MainActivity.sCallFromManualImportEnabledBtRequest = true;
			} else {
				if (!getPairedMeter) {
					getPairedMeter = false;
					// Init pair device
					searchPairedMeter();
				} else {
					getPairedMeter = false;
				}
			}
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The list gets no adapter here; setMeterList attaches one later, when the search result
		// arrives.
		mPairedList = (ListView) getActivity().getLayoutInflater().inflate(
				R.layout.manual_import, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.select_device);
		builder.setView(mPairedList);
		
		return builder.create();
	}
	
	private void searchPairedMeter() {
		// The thread object is reused while the field is set; stopSearchPairedMeterThread clears
		// the field after a result.
		if (mSearchPairedMeterThread == null) {
			mSearchPairedMeterThread = new SearchPairedMeterThread();
		}
		mSearchPairedMeterThread.start();
	}
	
	private class SearchPairedMeterThread extends Thread {
		public void run() {
			try {
				// Sent before the lookup, so the spinner appears while the paired devices are
				// read.
				mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);
				
				Bundle bundle = new Bundle();
				
				List<BluetoothDevice> pairedDevices = BluetoothUtil
						.getPairedDevices();

				List<String> meters = new ArrayList<String>();
				
				Locale locale = getResources().getConfiguration().locale;
				
				for (BluetoothDevice pairedDevice : pairedDevices) {
					// Devices without a name are skipped, and the name is lowercased with the
					// device locale before the series check.
					if (pairedDevice.getName() != null && BluetoothUtil.checkMeterSeries(pairedDevice.getName()
							.toLowerCase(locale))) {
						meters.add(pairedDevice.getName() + ","
								+ pairedDevice.getAddress());
					}
				}

				// This tests all paired devices, not the filtered list, so paired non-meters give
				// a success message with an empty list; the handler then shows the pairing alert.
				if (pairedDevices.size() > 0) {
					Message msg = mPairedMeterHandler.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
					bundle.clear();
					bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY, (ArrayList<String>) meters);
					msg.setData(bundle);
					mPairedMeterHandler.sendMessage(msg);
				} else {
					mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
				}
			} catch (NotSupportBluetoothException e) {
				Log.e(ManualImportDialogFragment.class.getName(),
						"not support bluetooth", e);
				mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
			} catch (Exception e) {
				Log.e(ManualImportDialogFragment.class.getName(),
						"get paried meter error", e);
				mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
			}
		}
	}
	
	/**
	 * Static with a weak reference, so a queued message does not keep the fragment alive; messages
	 * that arrive after it is collected are dropped.
	 */
	private static class PairedMeterHandler extends Handler {
		private final WeakReference<ManualImportDialogFragment> mFragment;

		public PairedMeterHandler(ManualImportDialogFragment fragment) {
			mFragment = new WeakReference<ManualImportDialogFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			ManualImportDialogFragment fragment = mFragment.get();
			if (fragment != null) {
				switch (msg.what) {
				case MESSAGE_STATE_GET_METER_LIST_SUCCESS:
					List<String> meters = msg.getData().getStringArrayList(PAIRED_METER_BUNDLE_KEY);
					if (meters.size() > 0) {
						List<String> entryList = new ArrayList<String>();
						for (String s : meters) {
							// For example "ABC,00:11:22:33:44:55" becomes the row text
							// "ABC/00:11:22:33:44:55".
							String[] meterInformation = s.split(",");
							entryList.add(meterInformation[0] + "/" + meterInformation[1]);
						}
						
						if (entryList.size() > 0) {
							if (fragment.mPairedMeters == null) {
								fragment.mPairedMeters = new ArrayList<String>();
							} else {
								fragment.mPairedMeters.clear();
							}
							
							// The new list replaces the old one; when the result is empty, any
							// earlier list is kept, and the check below still uses it.
							fragment.mPairedMeters = entryList;
						}
					}
					closeProcessDialog(fragment);
					stopSearchPairedMeterThread(fragment);
					
					if (fragment.mPairedMeters != null && fragment.mPairedMeters.size() > 0) {
						fragment.getPairedMeter = true;
						fragment.setMeterList();
					} else {
						fragment.getPairedMeter = false;
						showAlertDialog(fragment, fragment.getString(R.string.confirm_pairing_and_selected_list));
					}
					break;
				// Both failure kinds show the same not-supported message.
				case MESSAGE_STATE_GET_METER_LIST_FAIL:
				case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH:
					fragment.getPairedMeter = false;
					closeProcessDialog(fragment);
					showAlertDialog(fragment, fragment.getString(R.string.android_device_not_support_bluetooth));
					break;
				case MESSAGE_STATE_PLEASE_WAIT:
					showProcessDialog(fragment);
					break;
				case MESSAGE_STATE_NO_PAIRED_METER:
					fragment.getPairedMeter = false;
					closeProcessDialog(fragment);
					showAlertDialog(fragment, fragment.getString(R.string.confirm_pairing_and_selected_list));
					stopSearchPairedMeterThread(fragment);
					break;
				}
			}
		}
		
		private void closeProcessDialog(ManualImportDialogFragment fragment) {
			if (fragment.getMeterProgressDialog != null) {
				fragment.getMeterProgressDialog.dismiss();
			}
		}
		
		private void showAlertDialog(ManualImportDialogFragment fragment, String message) {
			// Uses the child fragment manager, so the alert belongs to this dialog.
			DialogFragment newFragment = AlertDialogFragment.newInstance(message);
			FragmentManager fm = fragment.getChildFragmentManager();
			newFragment.show(fm, "FRAGMENT_ALERT_DIALOG");
		}
		
		private void showProcessDialog(ManualImportDialogFragment fragment) {
			if (fragment.getMeterProgressDialog == null) {
				fragment.getMeterProgressDialog = new ProgressDialog(fragment
						.getActivity());
			}
			
			fragment.getMeterProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			fragment.getMeterProgressDialog.setMessage(fragment.getString(R.string.search_meter_please_wait));
			// The spinner cannot be cancelled by the user; only closeProcessDialog removes it.
			fragment.getMeterProgressDialog.setCancelable(false);
			fragment.getMeterProgressDialog.show();
		}
		
		private void stopSearchPairedMeterThread(ManualImportDialogFragment fragment) {
			if (fragment.mSearchPairedMeterThread != null) {
				// Clearing the field lets the next searchPairedMeter build a fresh thread.
				fragment.mSearchPairedMeterThread = null;
			}
		}
	}

	private void setMeterList() {
		if (getPairedMeter) {
			String[] meters = new String[mPairedMeters.size()];
			mPairedMeters.toArray(meters);
			mPairedList.setAdapter(new ArrayAdapter<String>(getActivity(),
					R.layout.meter_list_item, meters));
			mPairedList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Takes the part after "/" and lowercases it, so "ABC/00:1A:..." yields
					// "00:1a:...".
					String macAddress = mPairedMeters.get(position).split("/")[1]
							.toLowerCase(Locale.US);

					// Empty and "N/A" addresses are ignored, and the dialog stays open.
					if (!macAddress.equals("N/A") && !TextUtils.isEmpty(macAddress)) {
						mCallBack.OnManualImportClicked(macAddress);
						dismiss();
					}
				}
			});
		}
	}
	
	public static class AlertDialogFragment extends DialogFragment {
		static AlertDialogFragment newInstance(String message) {
			AlertDialogFragment f = new AlertDialogFragment();

			Bundle bundle = new Bundle();
			// The text is kept in the arguments and read back in onCreate.
			bundle.putSerializable("MESSAGE", message);
			f.setArguments(bundle);

			return f;
		}
		
		private String mMessage;
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mMessage = getArguments().getString("MESSAGE");
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.title_import)
					.setMessage(mMessage)
					.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener() {
								// Nothing to do: the alert closes itself when the button is
								// pressed.
								public void onClick(DialogInterface dialog, int id) {
								}
							});
			
			return builder.create();
		}
	}
}
