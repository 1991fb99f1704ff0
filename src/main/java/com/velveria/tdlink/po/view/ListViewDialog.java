/*
 * A dialog that finds the paired Bluetooth devices whose names pass the meter series check and
 * passes the address the user picks to the hosting activity through
 * ManualImportDialogFragment.OnManualImportClickListener. show() runs twice. The first pass starts
 * SearchPairedMeterThread. That thread posts its results to PairedMeterHandler, which runs on the
 * looper the dialog was built on. The handler closes the spinner, sets getPairedMeter and calls
 * show() again, and this time the dialog is displayed and initValue fills the list. The thread
 * writes mPairedDevices, and initValue and the row click listener read it, so row positions line
 * up with that list.
 */
package com.velveria.tdlink.po.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;
import com.velveria.tdlink.po.MainActivity;
import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.fragment.ManualImportDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The context must be a FragmentActivity that also implements OnManualImportClickListener. The
 * first requirement is enforced by the cast in the constructor, and the second by the casts made
 * when a meter is reported.
 */
public class ListViewDialog extends Dialog {

    /**
     * The search thread sends these codes to PairedMeterHandler, where each one picks a branch of
     * handleMessage. FAIL and NOT_SUPPORT_BLUETOOTH share one branch.
     */
    private static final int MESSAGE_STATE_GET_METER_LIST_SUCCESS = 0;
    private static final int MESSAGE_STATE_GET_METER_LIST_FAIL = 1;
    private static final int MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH = 2;
    private static final int MESSAGE_STATE_PLEASE_WAIT = 3;
    private static final int MESSAGE_STATE_NO_PAIRED_METER = 4;
    /**
     * This key carries the list of "name/address" strings from the search thread to the handler.
     */
    private static final String PAIRED_METER_BUNDLE_KEY = "PAIRED_METER";
    private ListView mListView = null;
    private Button mCancel;
    /**
     * The search thread replaces this list on every run. It holds only the devices whose names
     * passed the series check, in the same order as the rows that initValue builds.
     */
    private List<BluetoothDevice> mPairedDevices;
    private SearchPairedMeterThread mSearchPairedMeterThread;
    private PairedMeterHandler mPairedMeterHandler;
    private FragmentActivity mActivity;

    /**
     * The cast throws ClassCastException if the context is not a FragmentActivity. The handler is
     * built without a looper argument, so it is bound to the looper of the thread that constructs
     * the dialog.
     */
    public ListViewDialog(Context context) 
    {
        super(context);
        mPairedMeterHandler = new PairedMeterHandler(this);
        mActivity = (FragmentActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        // The layout and listeners are set again on each call, so the second pass started by the
        // handler gets fresh views before initValue fills them.
        setContentView(R.layout.listview_dialog);

        findViews();
        setListeners();
        
        BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter();        
        // With no adapter, nothing happens and no dialog appears. When Bluetooth is off, only the
        // static request flag on MainActivity is set, and the dialog is not shown in that case
        // either.
        if (bluetoothAdapter != null) { // got bluetooth device
            if (!bluetoothAdapter.isEnabled()) { //bluetooth device isn't enabled, let user enable it.
            	// setting manual import bluetooth enabled request
                MainActivity.sCallFromManualImportEnabledBtRequest = true;
            }
            else {
                // The first pass, with the flag false, only starts the search. The handler later
                // sets the flag to true and calls show() again, and that call displays the dialog
                // and resets the flag for the next time.
                if (!getPairedMeter) {
                	getPairedMeter = false;                	
                	searchPairedMeter();
                }
                else {
                    getPairedMeter = false;
                    super.show();
                }
            }
        }
    }

    private void findViews() {
        mListView = (ListView) findViewById(R.id.lv_content);
        mCancel = (Button) findViewById(R.id.btn_cancel);
    }

    private void setListeners() {
        mListView.setOnItemClickListener(mListViewOnItemClickListener);
        mCancel.setOnClickListener(mCancelOnClickListener);
    }
    
    /**
     * The dialog is dismissed first, and the lookup is posted to run afterwards. The position
     * indexes mPairedDevices, which lines up with the rows. An address equal to "N/A" or an empty
     * one is not reported.
     */
    private AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parentView, View view,int position, long id) {
            dismiss();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice pairedDevice = mPairedDevices.get(position);
                    String macAddress = pairedDevice.getAddress();
                    if(!macAddress.equals("N/A") && !TextUtils.isEmpty(macAddress)) {
                        ManualImportDialogFragment.OnManualImportClickListener callBack = (ManualImportDialogFragment.OnManualImportClickListener) mActivity;
                        callBack.OnManualImportClicked(macAddress);
                    }
                }
            });
        }
    };

    /**
     * Builds the display names from mPairedDevices. When the list is empty the else branch runs
     * and the adapter shows zero rows.
     */
    private void initValue(){
        if (mListView.getAdapter() != null && mListView.getAdapter().getCount() > 0) {
            mListView.removeAllViews();
        }
        
        List<String> array = new ArrayList<String>();
        for (int i = 0; i < mPairedDevices.size(); i++) {
            BluetoothDevice pairedDevice = mPairedDevices.get(i);
            array.add(pairedDevice.getName());
        }
        
        // With exactly one paired meter there is nothing to choose. That meter is reported
        // straight away and the dialog closes.
        if(array.size() == 1) {
            String macAddress = mPairedDevices.get(0).getAddress();
            if(!macAddress.equals("N/A") && !TextUtils.isEmpty(macAddress)) {
                 ManualImportDialogFragment.OnManualImportClickListener callBack = (ManualImportDialogFragment.OnManualImportClickListener) mActivity;
                 callBack.OnManualImportClicked(macAddress);
            }
            dismiss();
        }
        else {        
            // The rows are added in the same order as mPairedDevices, so a clicked position maps
            // back to its device.
            ListAdapter adapter = new ListAdapter(getContext(), array);
            mListView.setAdapter(adapter);
            mListView.setSelection(0);
        }
    }
    
    /**
     * The thread object is created only when the field is null. stopSearchPairedMeterThread clears
     * the field after a result, so the next search builds a new thread.
     */
    private void searchPairedMeter() {
		if (mSearchPairedMeterThread == null) {
			mSearchPairedMeterThread = new SearchPairedMeterThread();
		}
		
		mSearchPairedMeterThread.start();
    }
    
    private class SearchPairedMeterThread extends Thread {
        @Override
        public void run() {
           try {
                // The wait message is queued before any result, so the handler shows the spinner
                // before it handles the outcome, because messages are handled in the order they
                // were sent.
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_PLEASE_WAIT);

                Bundle bundle = new Bundle();
               
                /* Get paired devices from bluetooth device. */
                List<BluetoothDevice> pairedDevices = BluetoothUtil.getPairedDevices();
                mPairedDevices = new ArrayList<BluetoothDevice>();

                /* Find out pairing meters. */
                ArrayList<String> meters = new ArrayList<String>();
                Locale locale = getContext().getResources().getConfiguration().locale;
                for (BluetoothDevice pairedDevice : pairedDevices) {
                    // The name is lowercased with the device locale for the series check. The
                    // original name is kept for display. A device whose name is not known yet
                    // is skipped.
                    if (pairedDevice.getName() != null && BluetoothUtil.checkMeterSeries(pairedDevice.getName().toLowerCase(locale))) {
                        mPairedDevices.add(pairedDevice);
                        // The strings are built as "name/address", and the handler splits them on
                        // "/" to get the name at index 0 and the address at index 1.
                        meters.add(new StringBuilder(pairedDevice.getName()).append("/")
                                                   .append(pairedDevice.getAddress()).toString());
                    }
                }

				// The branch depends on how many devices are paired, not on how many matched. If
				// devices are paired but none is a meter, the success message carries an empty
				// list, and the handler then shows the pairing alert.
				if (pairedDevices.size() > 0) {
					Message msg = mPairedMeterHandler.obtainMessage(MESSAGE_STATE_GET_METER_LIST_SUCCESS);
					bundle.clear();
					bundle.putStringArrayList(PAIRED_METER_BUNDLE_KEY, meters);
					msg.setData(bundle);
					mPairedMeterHandler.sendMessage(msg);
				}
				else {
					// Can't find meter, please go to android setting for pairing.
					mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NO_PAIRED_METER);
				}
            }
            catch (NotSupportBluetoothException e) {
                Log.e(ListViewDialog.class.getName(), "not support bluetooth", e);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH);
            }
            catch (Exception e) {
                Log.e(ListViewDialog.class.getName(), "get paried meter error", e);
                mPairedMeterHandler.sendEmptyMessage(MESSAGE_STATE_GET_METER_LIST_FAIL);
            }
        }        
    }

	/**
	 * Shows a single message with one OK button, and the button does nothing beyond the dialog's
	 * own dismissal. The message travels in the fragment arguments rather than a field, so it is
	 * still there when the fragment is re-created.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		private String mMessage;
		
		/**
		 * Create a new instance of AlertDialogFragment, providing message
		 * as an argument.
		 */
		public static AlertDialogFragment newInstance(String message) 
		{
			AlertDialogFragment f = new AlertDialogFragment();

			// Supply message as an argument.
			Bundle args = new Bundle();
			args.putSerializable("MESSAGE", message);
			f.setArguments(args);
			return f; 
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			// Reads back the value that newInstance stored under "MESSAGE".
			mMessage = getArguments().getString("MESSAGE"); 
		}

		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.title_import)
			.setMessage(mMessage)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Set to true by the handler just before the second show() call so that call displays the
	 * dialog. The other handler branches set it to false.
	 */
	public boolean getPairedMeter;
	/**
	 * Created the first time the spinner is needed and reused on later searches.
	 */
	public ProgressDialog getMeterProgressDialog;

    /**
     * Handles each message only while the dialog in the weak reference is still reachable, and
     * drops it otherwise.
     */
    private class PairedMeterHandler extends Handler {
        private final WeakReference<ListViewDialog> mDialog;

        public PairedMeterHandler(ListViewDialog dialog) {
            mDialog = new WeakReference<ListViewDialog>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            ListViewDialog dialog = mDialog.get();
              if (dialog == null)
                  return;

            switch (msg.what) {
                case MESSAGE_STATE_GET_METER_LIST_SUCCESS: {
                	CharSequence[] entries = null;
                    CharSequence[] entryValues = null;
                    	
                    Bundle bundle = msg.getData();
                    @SuppressWarnings("unchecked")
					ArrayList<String> meters = bundle.getStringArrayList(PAIRED_METER_BUNDLE_KEY);                  

                    // Each "name/address" string is rebuilt as the display entry, and its address
                    // part, lowercased with the activity locale, becomes the value. With an empty
                    // list both arrays stay null, which sends control to the alert branch below.
                    if (meters.size() > 0) {
                        Locale locale = mActivity.getResources().getConfiguration().locale;
                    	
                        List<String> entryList = new ArrayList<String>();
                        List<String> entryValueList = new ArrayList<String>();
                        
                        for (String s : meters) {
                            String[] meterInformation = s.split("/");

                            entryList.add(new StringBuilder(meterInformation[0]).append("/").append(meterInformation[1]).toString());
                            entryValueList.add(meterInformation[1].toLowerCase(locale));                        	
                        }
                        
                        if (entryList.size() > 0) {
                        	entries = new CharSequence[entryList.size()];
                        	entryList.toArray(entries);
                        }

                        if (entryValueList.size() > 0) {
                        	entryValues = new CharSequence[entryValueList.size()];
                        	entryValueList.toArray(entryValues);
                        }
                    }
                    
                    // The spinner is closed and the thread reference cleared before the list or
                    // the alert appears.
                    closeProcessDialog(dialog);
                    stopSearchPairedMeterThread(dialog);
                    
					if(entries != null && entryValues != null) {
						dialog.getPairedMeter = true;						
						// This second show() reaches the branch where getPairedMeter is true and
						// actually displays the dialog. initValue then fills the list from
						// mPairedDevices, which holds the matched meters.
						dialog.show();
						// initValue runs after show() has set the content view, so mListView
						// exists. initValue also handles the single-meter shortcut, which may
						// dismiss the dialog right away.
						initValue();
					}
					else {
						dialog.getPairedMeter = false;
						// Can't find meter, please go to android setting for pairing.
						showAlertDialog(dialog, 
								mActivity.getString(R.string.confirm_pairing_and_selected_list));						
					}
                }
				break;
                
                // A general search failure and missing Bluetooth support show the same message.
                case MESSAGE_STATE_GET_METER_LIST_FAIL: 
                case MESSAGE_STATE_NOT_SUPPORT_BLUETOOTH: {
                    dialog.getPairedMeter = false;
                    closeProcessDialog(dialog);                
                    showAlertDialog(dialog, 
                            mActivity.getString(R.string.android_device_not_support_bluetooth));                
                }
                break;
                
                // Reached when nothing at all is paired. The pairing alert is shown and the thread
                // reference is cleared, as in the success path.
                case MESSAGE_STATE_NO_PAIRED_METER: {
                    dialog.getPairedMeter = false;
                    closeProcessDialog(dialog);
                    // Can't find meter, please go to android setting for pairing.
                    showAlertDialog(dialog, 
                            mActivity.getString(R.string.confirm_pairing_and_selected_list));    

  	                stopSearchPairedMeterThread(dialog);
                }
                break;

                case MESSAGE_STATE_PLEASE_WAIT: {
                    showProcessDialog(dialog);
                }
                break;
            }
        }
        
        private void closeProcessDialog(ListViewDialog dialog) {
        	if(dialog.getMeterProgressDialog != null) {
        		dialog.getMeterProgressDialog.dismiss();
        	}
        }
        
        /**
         * The alert is shown through the activity's support FragmentManager under a fixed tag.
         */
        private void showAlertDialog(ListViewDialog dialog, String message) {
            // show the message to the user.
            DialogFragment dialogFragment = AlertDialogFragment.newInstance(message);
            FragmentManager fm = mActivity.getSupportFragmentManager();
            dialogFragment.show(fm, "FRAGMENT_ALERT_DIALOG");
        }
        
        /**
         * The spinner cannot be cancelled, so the user cannot dismiss it while the search is
         * running. A later result message closes it.
         */
        private void showProcessDialog(ListViewDialog dialog) {
            if(dialog.getMeterProgressDialog == null) {
            	dialog.getMeterProgressDialog = new ProgressDialog(mActivity);
            }
    		            
            dialog.getMeterProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.getMeterProgressDialog.setMessage(mActivity.getString(R.string.search_meter_please_wait));
            dialog.getMeterProgressDialog.setCancelable(false);
            dialog.getMeterProgressDialog.show();
        }
        
        /**
         * Only the field is cleared. The running thread is not stopped, and a later
         * searchPairedMeter call creates a new thread object.
         */
        private void stopSearchPairedMeterThread(ListViewDialog dialog) {
        	if(mSearchPairedMeterThread != null) {
        		mSearchPairedMeterThread = null;
        	}
        }
    }
      
    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Each row is a device name from the list. getItem returns the position itself, not the name.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private List<String> mList = null;

        public ListAdapter(Context context, List<String> list) {
            mList = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // A recycled row is reused as it is, and a new one is inflated only when convertView
            // is null. The text is set in both cases.
            if (convertView == null)
                vi = inflater.inflate(R.layout.listview_dialog_content, null);

            CheckedTextView checkedTextView = (CheckedTextView) vi.findViewById(R.id.ctv_item);
            checkedTextView.setText(mList.get(position).toString());
            
            return vi;
        }
    }
}
