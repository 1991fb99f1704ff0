/*
 * Full-screen, non-cancelable dialog that runs an import of meter records through a bound
 * ImportMeterRecordService and shows how far it has got. Arguments set in newInstance are read in
 * onStart, which either registers a broadcast receiver and binds the service, or shows an alert
 * when the Bluetooth stack failed. Once the service is bound, the connection callback hands it the
 * meter connection, address and modes and starts the import. Broadcasts carrying the action
 * strings declared here then go to ImportReceiver, which chooses the progress bar, status text and
 * alert, and whether to unbind or finish. The service's static fields sBound, sLastState and
 * sLastMessage hold the state shared with it, and the host activity must implement
 * OnImportListener.
 */
package com.velveria.tdlink.po.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.tdlink.po.ImportActivity;
import com.velveria.tdlink.po.ImportMeterRecordService;
import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.interfaces.OnImportListener;
import com.velveria.tdlink.po.util.GuiUtils;

public class ImportFragment extends FullScreenDialogFragmentBase {
    /**
     * Each of these actions is registered in registerImportReceiver and handled by exactly one
     * branch of ImportReceiver, so a new action needs both a filter entry and a branch.
     */
    public static final String INTENT_BT_NOT_ENABLED_EXCEPTION = "com.velveria.tdlink.po.BT_NOT_ENABLED_EXCEPTION";
    public static final String INTENT_COMMUICATION_TIMEOUT = "com.velveria.tdlink.po.COMMUICATION_TIMEOUT";
    public static final String INTENT_CONNECTING_METER = "com.velveria.tdlink.po.CONNECTING_METER";
    public static final String INTENT_CONNECT_METER_SUCCESS = "com.velveria.tdlink.po.CONNECT_METER_SUCCESS";
    public static final String INTENT_EXCEED_RETRY_TIMES = "com.velveria.tdlink.po.EXCEED_RETRY_TIMES";
    public static final String INTENT_FINISH_IMPORT = "com.velveria.tdlink.po.FINISH_IMPORT";
    public static final String INTENT_IMPORTING = "com.velveria.tdlink.po.IMPORTING";
    public static final String INTENT_IMPORT_SUCCESSFUL = "com.velveria.tdlink.po.IMPORT_SUCCESSFUL";
    public static final String INTENT_NEED_TO_PAIR_DEVICE = "com.velveria.tdlink.po.NEED_TO_PAIR_DEVICE";
    public static final String INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT = "com.velveria.tdlink.po.NEED_TO_SELECT_ONE_METER_TO_IMPORT";
    public static final String INTENT_CONNECTED_METER_NOT_CORRECT = "com.velveria.tdlink.po.CONNECTED_METER_NOT_CORRECT";
    public static final String INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = "com.velveria.tdlink.po.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE";
    public static final String INTENT_NOT_SUPPORT_BLUETOOTH = "com.velveria.tdlink.po.NOT_SUPPORT_BLUETOOTH";
    public static final String INTENT_NOT_SUPPORT_METER = "com.velveria.tdlink.po.NOT_SUPPORT_METER";
    public static final String INTENT_NO_RECORD_TO_IMPORT = "com.velveria.tdlink.po.NO_RECORD_TO_IMPORT";
    public static final String INTENT_READY_START_IMPORT = "com.velveria.tdlink.po.READY_START_IMPORT";
    public static final String INTENT_UNKNOWN_EXCEPTION = "com.velveria.tdlink.po.UNKNOWN_EXCEPTION";
    public static final String INTENT_TURN_OFF_METER = "com.velveria.tdlink.po.TURN_OFF_METER";
    private static final String TAG = "ImportFragment";
    /**
     * Import settings are copied from the arguments in onStart and again in startImport, then
     * passed to the service once it connects.
     */
    private boolean mBLEMode;
    /**
     * This is the host activity, cast in onAttach. It supplies the meter connection and is told
     * when the import starts, when an alert appears and when the import finishes.
     */
    private OnImportListener mCallBack;
    /**
     * Set only in onServiceConnected, so unbindService checks it for null and skips unbinding if
     * the service never connected.
     */
    private ImportMeterRecordService mImportMeterRecordService;
    private ProgressBar mImportProgress;
    /**
     * Null whenever no receiver is registered; unregisterImportReceiver relies on this because
     * both onStop and onServiceDisconnected call it.
     */
    private BroadcastReceiver mImportReceiver;
    private AndroidBluetoothConnection mMeterConnection;
    private String mMeterMACAddress;
    private TextView mProcessDescription;
    private RelativeLayout mRootView;
    private boolean mStartByListenMode;
    /**
     * Consumes every key event on the focused root view except Home and Power. Returning false for
     * those two lets the system handle them, while keys such as Back do nothing during an import.
     */
    private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = true;

            if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER) {
                handled = false;
            }

            return handled;
        }
    };
    /**
     * Binds the service to this fragment: on connect it configures and starts the import, and on
     * disconnect it clears the shared flags.
     */
    private ServiceConnection mImportMeterRecordServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ImportMeterRecordService.ImportBinder binder = (ImportMeterRecordService.ImportBinder) service;
            mImportMeterRecordService = binder.getService();
            // sBound is static, so bindService and unbindService, including those of a later
            // instance of this fragment, see that a binding exists.
            ImportMeterRecordService.sBound = true;

            if (ImportMeterRecordService.sBound) {
                // All settings are handed over before startImport is called, and the host hears
                // onImportStarted only after that call has returned.
                mImportMeterRecordService.setImportMeterRecordServiceConnection(this);
                mImportMeterRecordService.setMeterConnection(mMeterConnection);
                mImportMeterRecordService.setMeterMACAddress(mMeterMACAddress);
                mImportMeterRecordService.setStartByListenMode(mStartByListenMode);
                mImportMeterRecordService.setBLEMode(mBLEMode);
                mImportMeterRecordService.startImport();
                mCallBack.onImportStarted();
            }
        }

        // Called only when the connection is lost unexpectedly. It resets sBound so that a later
        // bindService binds again, clears ImportActivity.sStartImport and stops listening for
        // import broadcasts.
        public void onServiceDisconnected(ComponentName className) {
            ImportMeterRecordService.sBound = false;
            ImportActivity.sStartImport = false;
            unregisterImportReceiver();
        }
    };

    /**
     * Packs the settings into arguments so they survive re-creation of the fragment. onStart reads
     * them back by the same key strings, so both places must keep the keys identical.
     */
    public static ImportFragment newInstance(String macAddress, boolean startByListenMode, boolean BLEMode,
        boolean bluetoothStackFail) {
        ImportFragment f = new ImportFragment();

        Bundle args = new Bundle();
        args.putString("METER_MAC_ADDRESS", macAddress);
        args.putBoolean("START_IMPORT_BY_LISTEN_MODE", startByListenMode);
        args.putBoolean("BLE_MODE", BLEMode);
        args.putBoolean("BLUETOOTH_STACK_FAIL", bluetoothStackFail);
        f.setArguments(args);

        return f;
    }

    /**
     * Fails fast with a descriptive ClassCastException if the host cannot receive import
     * callbacks, because every later step uses mCallBack.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallBack = (OnImportListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnImportListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside taps cannot dismiss the dialog; it closes only through the host's
        // onImportFinished.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.import_record, container, false);

        findViews(view);
        setViews();
        setListeners();

        // The bar is determinate and uses the same drawable for both modes, so its look does not
        // change if another part of the code switches it to indeterminate.
        mImportProgress.setIndeterminate(false);
        mImportProgress.setProgressDrawable(getResources().getDrawable(R.anim.progress));
        mImportProgress.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
        mImportProgress.setMinimumHeight(20);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Settings are read on every onStart rather than once, so returning to the fragment
        // repeats the checks and the bind attempt with the same arguments.
        mMeterMACAddress = getArguments().getString("METER_MAC_ADDRESS");
        mStartByListenMode = getArguments().getBoolean("START_IMPORT_BY_LISTEN_MODE");
        mBLEMode = getArguments().getBoolean("BLE_MODE");

        boolean bluetoothStackFail = getArguments().getBoolean("BLUETOOTH_STACK_FAIL");

        // When the Bluetooth stack failed, no receiver is registered and no service is bound. Only
        // the alert is shown, and its OK button ends the import through the host.
        if (!bluetoothStackFail) {
            registerImportReceiver();
            startImport(mMeterMACAddress, mStartByListenMode, mBLEMode);
        }
        else {
            showAlertDialog(getString(R.string.import_failed_confirm_bluetooth_turned_on));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // While the fragment is stopped it dismisses its alert and stops listening, but the
        // service stays bound. The next onStart registers again and calls startImport, which does
        // not bind a second time while sBound is true.
        GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
        unregisterImportReceiver();
    }

    /**
     * Called from onStart and callable by the host, and it fetches the meter connection from the
     * host on every call. For example, if sLastState equals MESSAGE_STATE_FINISH_IMPORT, no
     * binding happens: the fragment unbinds and shows sLastMessage in an alert instead.
     */
    public void startImport(String macAddress, boolean startByListenMode, boolean BLEMode) {
        mMeterConnection = mCallBack.getMeterConnection();
        mMeterMACAddress = macAddress;
        mStartByListenMode = startByListenMode;
        mBLEMode = BLEMode;

        // FINISH_IMPORT: the service left a message to show
        if (ImportMeterRecordService.sLastState != ImportMeterRecordService.MESSAGE_STATE_FINISH_IMPORT) {
            // Binding needs both a connection and a non-empty address. Otherwise nothing starts,
            // and the view keeps the progress bar and the sLastMessage text set in setViews.
            if (!(mMeterConnection == null) && !TextUtils.isEmpty(mMeterMACAddress)) {
                bindService();
            }
        }
        else {
            // In FINISH_IMPORT the saved message is shown, not a new import. Unbinding first keeps
            // the service from going on.
            unbindService();
            showAlertDialog(ImportMeterRecordService.sLastMessage);
        }
    }

    /**
     * Uses the application context, the same one unbindService uses, because Android requires the
     * unbind to go to the context that did the binding.
     */
    private void bindService() {
        // Skipping when sBound is already true keeps a repeated onStart from starting a second
        // import on the same service.
        if (!ImportMeterRecordService.sBound) {
            Intent intent = new Intent(getActivity(), ImportMeterRecordService.class);
            getActivity().getApplicationContext()
                .bindService(intent, mImportMeterRecordServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void findViews(View view) {
        mImportProgress = (ProgressBar) view.findViewById(R.id.pb_import);
        mRootView = (RelativeLayout) view.findViewById(R.id.root_layout);
        mProcessDescription = (TextView) view.findViewById(R.id.tv_process_description);
    }

    /**
     * Builds a fresh receiver on each call and stores it in mImportReceiver, so
     * unregisterImportReceiver removes exactly this object from the activity it was registered on.
     */
    private void registerImportReceiver() {
        mImportReceiver = new ImportReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_READY_START_IMPORT);
        filter.addAction(INTENT_NEED_TO_PAIR_DEVICE);
        filter.addAction(INTENT_UNKNOWN_EXCEPTION);
        filter.addAction(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT);
        filter.addAction(INTENT_CONNECTED_METER_NOT_CORRECT);
        filter.addAction(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
        filter.addAction(INTENT_EXCEED_RETRY_TIMES);
        filter.addAction(INTENT_NOT_SUPPORT_METER);
        filter.addAction(INTENT_CONNECTING_METER);
        filter.addAction(INTENT_CONNECT_METER_SUCCESS);
        filter.addAction(INTENT_IMPORTING);
        filter.addAction(INTENT_IMPORT_SUCCESSFUL);
        filter.addAction(INTENT_NO_RECORD_TO_IMPORT);
        filter.addAction(INTENT_COMMUICATION_TIMEOUT);
        filter.addAction(INTENT_NOT_SUPPORT_BLUETOOTH);
        filter.addAction(INTENT_FINISH_IMPORT);
        filter.addAction(INTENT_BT_NOT_ENABLED_EXCEPTION);
        filter.addAction(INTENT_TURN_OFF_METER);
        getActivity().registerReceiver(mImportReceiver, filter);
    }

    private void setListeners() {
        mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
    }

    /**
     * The root view takes focus so the key listener receives events. The status text starts as the
     * service's last message, so reopening the dialog mid-import shows the current stage at once.
     */
    private void setViews() {
        mRootView.setFocusableInTouchMode(true);
        mRootView.requestFocus();
        mImportProgress.setVisibility(View.VISIBLE);
        mProcessDescription.setText(ImportMeterRecordService.sLastMessage);
    }

    /**
     * Tells the host first, then hides the progress bar and status text so only the alert is
     * visible. The alert is a child fragment with the tag that onStop uses to dismiss it.
     */
    private void showAlertDialog(String message) {
        mCallBack.onShowAlertDialog();
        mImportProgress.setVisibility(View.INVISIBLE);
        mProcessDescription.setVisibility(View.INVISIBLE);

        DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);
        alertDialogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * Unbinds only when both the flag and the service reference are set. It clears sBound itself
     * because Android does not call onServiceDisconnected after a normal unbind.
     */
    private void unbindService() {
        if (ImportMeterRecordService.sBound && mImportMeterRecordService != null) {
            getActivity().getApplicationContext().unbindService(mImportMeterRecordServiceConnection);
            ImportMeterRecordService.sBound = false;
        }
    }

    /**
     * Clearing the field after unregistering makes repeated calls harmless, since the activity
     * would reject a second unregister of the same receiver.
     */
    private void unregisterImportReceiver() {
        if (mImportReceiver != null) {
            getActivity().unregisterReceiver(mImportReceiver);
            mImportReceiver = null;
        }
    }

    /**
     * Non-cancelable alert that shows the message from its arguments. Its single OK button ends
     * the import through the host's onImportFinished.
     */
    public static class AlertDialogFragment extends DialogFragment {
        OnImportListener mCallBack;
        private String mMessage;

        static AlertDialogFragment newInstance(String message) {
            AlertDialogFragment f = new AlertDialogFragment();

            Bundle args = new Bundle();
            args.putString("MESSAGE", message);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                mCallBack = (OnImportListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + OnImportListener.class.getName());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The message is read from the arguments rather than a field, so it survives
            // re-creation of this child fragment.
            mMessage = getArguments().getString("MESSAGE");
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.title_import)
                .setMessage(mMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mCallBack.onImportFinished();
                    }
                });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Turns each import action into three display flags plus an optional unbind or finish, and
     * then applies them in a fixed order: progress bar, text, then finish or alert.
     */
    public class ImportReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean showProgressBar = false;
            boolean showMessage = false;
            boolean showAlertDialog = false;
            boolean callFinish = false;
            // The same text is used both for the status line and, when an alert is wanted, for the
            // dialog body.
            String message = intent.getExtras().getString("IMPORT_MESSAGE");

            // Broadcasts that arrive while the fragment is not visible are dropped entirely,
            // including any unbind or finish they would have triggered.
            if (isVisible()) {
                // Failures that end the session: the service is unbound and the message appears in
                // an alert.
                if (action.equals(INTENT_EXCEED_RETRY_TIMES) || action.equals(INTENT_COMMUICATION_TIMEOUT) ||
                    action.equals(INTENT_UNKNOWN_EXCEPTION) || action.equals(INTENT_BT_NOT_ENABLED_EXCEPTION)) {
                    showProgressBar = false;
                    showMessage = true;
                    showAlertDialog = true;
                    unbindService();
                }
                else if (action.equals(INTENT_NEED_TO_PAIR_DEVICE) ||
                    action.equals(INTENT_NEED_TO_SELECT_ONE_METER_TO_IMPORT) ||
                    action.equals(INTENT_CONNECTED_METER_NOT_CORRECT) ||
                    action.equals(INTENT_CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE)) {
                    showProgressBar = false;
                    showMessage = true;
                    showAlertDialog = true;
                }
                else if (action.equals(INTENT_NOT_SUPPORT_METER)) {
                    showProgressBar = false;
                    showMessage = true;
                    showAlertDialog = true;
                    unbindService();
                }
                else if (action.equals(INTENT_NO_RECORD_TO_IMPORT)) {
                    showProgressBar = false;
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_IMPORT_SUCCESSFUL)) {
                    showProgressBar = false;
                    showMessage = true;
                    unbindService();
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_NOT_SUPPORT_BLUETOOTH)) {
                    showProgressBar = false;
                    showMessage = true;
                    showAlertDialog = true;
                }
                else if (action.equals(INTENT_READY_START_IMPORT)) {
                    showProgressBar = true;
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_CONNECTING_METER)) {
                    showProgressBar = true;
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_CONNECT_METER_SUCCESS)) {
                    showProgressBar = true;
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_IMPORTING)) {
                    showProgressBar = true;
                    showMessage = true;
                    showAlertDialog = false;
                }
                else if (action.equals(INTENT_FINISH_IMPORT) || action.equals(INTENT_TURN_OFF_METER)) {
                    showProgressBar = false;
                    showMessage = false;
                    showAlertDialog = false;
                    callFinish = true;
                    unbindService();
                }

                // Visibility is changed only when it differs from the wanted state, which avoids
                // needless layout passes on every progress broadcast.
                if (showProgressBar) {
                    if (mImportProgress.getVisibility() != View.VISIBLE) {
                        mImportProgress.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (mImportProgress.getVisibility() != View.INVISIBLE) {
                        mImportProgress.setVisibility(View.INVISIBLE);
                    }
                }

                // The text is set even when it is about to be hidden, so the status line always
                // holds the latest message.
                mProcessDescription.setText(message);

                if (showMessage) {
                    if (mProcessDescription.getVisibility() != View.VISIBLE) {
                        mProcessDescription.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (mProcessDescription.getVisibility() != View.INVISIBLE) {
                        mProcessDescription.setVisibility(View.INVISIBLE);
                    }
                }

                // Finishing takes precedence over the alert, and an alert appears only when there
                // is text. For example, INTENT_UNKNOWN_EXCEPTION with an empty IMPORT_MESSAGE
                // unbinds and hides the bar but leaves the dialog open with no alert.
                if (callFinish) {
                    mCallBack.onImportFinished();
                }
                else if (showAlertDialog && !TextUtils.isEmpty(message)) {
                    showAlertDialog(message);
                }
            }
        }
    }
}
