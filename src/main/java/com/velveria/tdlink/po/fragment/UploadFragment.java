/*
 * Shows a full-screen, non-cancelable screen for a record upload run by UploadRecordService. The
 * fragment and the service share state through static fields: sBound, sLastState and sLastMessage.
 * onStart registers a receiver for the upload actions. If the run is still going, it binds the
 * service, and the connection callback starts the upload and notifies the activity; if the run has
 * ended, it shows the last message in an alert. The receiver turns each broadcast into the
 * description text and, for ending states, an alert whose OK button calls onUploadFinished. onStop
 * undoes what onStart set up.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveria.tdlink.po.R;
import com.velveria.tdlink.po.UploadActivity;
import com.velveria.tdlink.po.UploadRecordService;
import com.velveria.tdlink.po.interfaces.OnUploadListener;
import com.velveria.tdlink.po.util.GuiUtils;

public class UploadFragment extends FullScreenDialogFragmentBase {
	/**
	 * Each of these actions is added to the receiver's filter, and every broadcast carries its
	 * text in the "UPLOAD_MESSAGE" extra.
	 */
	public static final String INTENT_KEEP_SCREEN_ON = "com.velveria.tdlink.po.KEEP_SCREEN_ON";
	public static final String INTENT_UPLOADING = "com.velveria.tdlink.po.UPLOADING";
	public static final String INTENT_ONE_RECORD_UPLOAD_DONE = "com.velveria.tdlink.po.ONE_RECORD_UPLOAD_DONE";
	public static final String INTENT_UPLOAD_DONE = "com.velveria.tdlink.po.UPLOAD_DONE";
	public static final String INTENT_UPLOAD_FAIL = "com.velveria.tdlink.po.UPLOAD_FAIL";
	public static final String INTENT_NO_RECORD_TO_UPLOAD = "com.velveria.tdlink.po.NO_RECORD_TO_UPLOAD";
	public static final String INTENT_NO_INTERNET = "com.velveria.tdlink.po.NO_INTERNET";
	public static final String INTENT_UPLOAD_PARAMS_ERROR = "com.velveria.tdlink.po.UPLOAD_PARAMS_ERROR";
	public static final String INTENT_UPLOAD_EXCEPTION = "com.velveria.tdlink.po.UPLOAD_EXCEPTION";
	public static final String INTENT_FINISH_UPLOAD = "com.velveria.tdlink.po.FINISH_UPLOAD";
	public static final String INTENT_CONNECT_FAIL = "com.velveria.tdlink.po.CONNECT_FAIL";
	private static final String TAG = "UploadFragment";
	
	private ImageView mImportCircle;
	private TextView mProcessDescription;
	private RelativeLayout mRootView;
	private BroadcastReceiver mUploadReceiver;
	private OnUploadListener mCallBack;
	
	/**
	 * Set only in onServiceConnected; unbindService also requires it to be non-null, so an
	 * instance that never connected does not unbind.
	 */
	private UploadRecordService mUploadRecordervice;
	
	public static UploadFragment newInstance() {
		UploadFragment f = new UploadFragment();
		
		return f;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The host activity must implement OnUploadListener, or attaching fails with a
			// ClassCastException.
			mCallBack = (OnUploadListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement "
					+ OnUploadListener.class.getName());
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Back cannot close this screen; leaving it goes through the alert's OK button.
		setCancelable(false);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate the layout.
		View v = inflater.inflate(R.layout.upload_record, container, false);
		
		// Init views and listener
		findViews(v);
		// Focus is set before the key listener is attached, so the root view receives key events.
		setViews();
		setListeners();
		
		return v;
	}
	
	public void onStart() {
		super.onStart();

		registerUploadReceiver();
		
		// A stored last state other than FINISH_UPLOAD that isn't the success text means the upload
		// is still running, so bind and animate. Otherwise the run has ended, so drop the binding
		// and show its last message.
		if(UploadRecordService.sLastState != UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD &&
				!getString(R.string.upload_message_upload_successful).equals(UploadRecordService.sLastMessage)) {
			// Does nothing when sBound is already true, so a second onStart does not bind twice.
			bindService();
			mImportCircle.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_selft));
		} else {
			unbindService();
			showAlertDialog(UploadRecordService.sLastMessage);
		}
	}
	
	public void onStop() {
		super.onStop();
		
		// Tears down in reverse what onStart set up: the alert, the spinner and the receiver.
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
		mImportCircle.clearAnimation();
		
		unregisterUploadReciver();
	}
	
	private void bindService() {
		if(!UploadRecordService.sBound) {
			Intent intent = new Intent(getActivity(), UploadRecordService.class);
			// Binding through the application context ties the connection to the application, not
			// to this activity.
			getActivity().getApplicationContext().bindService(intent, mUploadRecordServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void findViews(View v) {
		mRootView = (RelativeLayout) v.findViewById(R.id.root_layout);
		mImportCircle = (ImageView) v.findViewById(R.id.import_circle);
		mProcessDescription = (TextView) v
				.findViewById(R.id.process_description);
	}
	
	private void registerUploadReceiver() {
		// A new receiver is made on each onStart, matching the unregister in onStop, which nulls
		// the field.
		mUploadReceiver = new UploadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(INTENT_UPLOADING);
		filter.addAction(INTENT_ONE_RECORD_UPLOAD_DONE);
		filter.addAction(INTENT_UPLOAD_DONE);
		filter.addAction(INTENT_UPLOAD_FAIL);
		filter.addAction(INTENT_NO_RECORD_TO_UPLOAD);
		filter.addAction(INTENT_NO_INTERNET);
		filter.addAction(INTENT_UPLOAD_PARAMS_ERROR);
		filter.addAction(INTENT_UPLOAD_EXCEPTION);
		filter.addAction(INTENT_KEEP_SCREEN_ON);
		filter.addAction(INTENT_FINISH_UPLOAD);
		filter.addAction(INTENT_CONNECT_FAIL);
		
		getActivity().registerReceiver(mUploadReceiver, filter);
	}
	
	private void setListeners() {
		mRootView.setOnKeyListener(mRootViewKeyResponseOnKeyListener);
	}
	
	private void setViews() {
		mRootView.setFocusableInTouchMode(true);
		mRootView.requestFocus();
		
		mProcessDescription.setVisibility(View.VISIBLE);
		// Starts with the service's last message, so the text is right before the next broadcast
		// arrives.
		mProcessDescription.setText(UploadRecordService.sLastMessage);
	}
	
	private void showAlertDialog(String message) {
		// The activity is told before the spinner and text are hidden and the alert is shown.
		mCallBack.onShowAlertDialog();
		
		mImportCircle.clearAnimation();
		mProcessDescription.setVisibility(View.INVISIBLE);

		DialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message);
		// The same tag lets onStop find and dismiss this alert.
		alertDialogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * Unbind upload record service
	 * */
	private void unbindService() {
		if(UploadRecordService.sBound && mUploadRecordervice != null) {
			getActivity().getApplicationContext().unbindService(mUploadRecordServiceConnection);
			// Cleared here, so a later bindService binds again.
			UploadRecordService.sBound = false;
		}
	}
	
	/**
	 * Unregister upload receiver
	 * */
	private void unregisterUploadReciver() {
		if (mUploadReceiver != null) {
			getActivity().unregisterReceiver(mUploadReceiver);
			mUploadReceiver = null;
		}
	}
	
	private View.OnKeyListener mRootViewKeyResponseOnKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Every key except HOME and POWER is consumed, including BACK, which keeps the screen
			// open during the upload.
			boolean handled = true;
			
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_POWER:
				// Do nothing while the upload progress is running!
				handled = false;
				break;
			}
			
			return handled;
		}
	};
	
	private ServiceConnection mUploadRecordServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service must return an UploadBinder; otherwise the cast throws.
			UploadRecordService.UploadBinder uploadServiceBind = (UploadRecordService.UploadBinder) service;
			mUploadRecordervice = uploadServiceBind.getService();
			UploadRecordService.sBound = true;
			
			if(UploadRecordService.sBound) {
				// The service gets the connection before the upload starts; after that the
				// activity is told the upload began.
				mUploadRecordervice.setUploadRecordServiceConnection(this);
				mUploadRecordervice.startUpload();
				
				// The callback at activity will be upload started
				mCallBack.onUploadStarted();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			UploadRecordService.sBound = false;
			// Both shared flags are reset, and the receiver is removed, so no more broadcasts
			// update this view.
			UploadActivity.sStartUpload = false;
			
			unregisterUploadReciver();
		}
	};
	
	public class UploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isShowProgressDescription = false;
			boolean isShowDialog = false;
			
			String message = intent.getExtras().getString("UPLOAD_MESSAGE");
			
			// Broadcasts that arrive while the fragment is not visible are ignored completely.
			if(isVisible()) {
				// Progress actions show the text only, UPLOAD_DONE and UPLOAD_FAIL show the text
				// and an alert, the error actions hide the text and show an alert, and
				// KEEP_SCREEN_ON and FINISH_UPLOAD only hide it.
				if (action.equals(INTENT_UPLOADING)) {
					isShowProgressDescription = true;
					isShowDialog = false;
				} else if (action.equals(INTENT_ONE_RECORD_UPLOAD_DONE)) {
					isShowProgressDescription = true;
					isShowDialog = false;
				} else if (action.equals(INTENT_UPLOAD_DONE)) {
					isShowProgressDescription = true;
					isShowDialog = true;
				} else if (action.equals(INTENT_UPLOAD_FAIL)) {
					isShowProgressDescription = true;
					isShowDialog = true;
				} else if(action.equals(INTENT_NO_RECORD_TO_UPLOAD)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				} else if(action.equals(INTENT_UPLOAD_PARAMS_ERROR)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				} else if(action.equals(INTENT_UPLOAD_EXCEPTION)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				} else if(action.equals(INTENT_NO_INTERNET)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				} else if(action.equals(INTENT_KEEP_SCREEN_ON)) {
					isShowProgressDescription = false;
					isShowDialog = false;
				} else if(action.equals(INTENT_FINISH_UPLOAD)) {
					isShowProgressDescription = false;
					isShowDialog = false;
					// The run has ended, so the binding is dropped here; the text is hidden and no
					// alert is shown.
					unbindService();
				} else if(action.equals(INTENT_CONNECT_FAIL)) {
					isShowProgressDescription = false;
					isShowDialog = true;
				}
				
				if (isShowProgressDescription) {
					if (mProcessDescription.getVisibility() != View.VISIBLE) {
						mProcessDescription.setVisibility(View.VISIBLE);
					}
				} else {
					if (mProcessDescription.getVisibility() != View.INVISIBLE) {
						mProcessDescription.setVisibility(View.INVISIBLE);
					}
				}

				// The text is set even when it is hidden, so the next visible state shows the
				// latest message.
				mProcessDescription.setText(message);
				
				if (isShowDialog) {
					showAlertDialog(message);
				}
			}
		}
	}
	
	public static class AlertDialogFragment extends DialogFragment {
		static AlertDialogFragment newInstance(String msg) {
			AlertDialogFragment f = new AlertDialogFragment();
			
			Bundle bundle = new Bundle();
			bundle.putString("MESSAGE", msg);
			f.setArguments(bundle);
			
			return f;
		}
		
		private String mMessage;
		/**
		 * Set in onAttach from the host activity, which must implement OnUploadListener.
		 */
		OnUploadListener mCallBack;
		
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
			try {
				mCallBack = (OnUploadListener) activity;
				
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement "
						+ OnUploadListener.class.getName());
			}
		}
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			mMessage = getArguments().getString("MESSAGE");
			// Together with the builder's setCancelable(false), this means only the OK button
			// closes the alert.
			setCancelable(false);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setTitle(R.string.data_upload)
					.setMessage(mMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Tells the activity the upload flow is over.
									mCallBack.onUploadFinished();
								}
							});
			
			return builder.create();
		}
	}
}
