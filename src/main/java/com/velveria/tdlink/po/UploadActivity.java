/*
 * Hosts UploadFragment on a screen that stays awake until an alert dialog appears or the activity
 * stops, and returns to MainActivity when the fragment reports that the upload has finished. When
 * UploadRecordService launches it with the finished state, it skips the layout and goes straight
 * to that return. Public static flags expose whether it is resumed and whether an upload has
 * started.
 */
package com.velveria.tdlink.po;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.velveria.tdlink.po.fragment.UploadFragment;
import com.velveria.tdlink.po.interfaces.OnUploadListener;

public class UploadActivity extends FragmentActivity implements OnUploadListener {
	private static final String TAG = "UploadActivity";
	

	/**
	 * Set in onResume and cleared in onCreate and onStop.
	 */
	public static boolean sOnResume;
	public static boolean sStartUpload;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
		sOnResume = false;
		
		cancelNotification();
		
	    Bundle bundle = getIntent().getExtras();     
		
		if (bundle != null){
			boolean isStartByUploadService = bundle.getBoolean(
					"START_BY_UPLOAD_SERVICE", false);
			if (isStartByUploadService){
				int state = bundle.getInt("STATE", 0);
				// upload already completed
				if (state == UploadRecordService.MESSAGE_STATE_FINISH_UPLOAD){
					onUploadFinished();
					return;
				}
			}
		}
				
		setContentView(R.layout.fragment_stack);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Reuses a fragment already present under the tag, such as after recreation, instead of
		// adding a second one.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(
				"FRAGMENT_UPLOAD_DIALOG");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (frag == null) {
			frag = new UploadFragment();
			ft.add(R.id.fragment_stack, frag, "FRAGMENT_UPLOAD_DIALOG");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		} else{
			ft.attach(frag);
		}
		ft.commit();

	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onShowAlertDialog(){
		
		 clearKeepScreenOnFlag();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		sOnResume = false;
	

		
		clearKeepScreenOnFlag();
	}

	@Override
	public void onUploadFinished() {
		sStartUpload = false;
		
		// Clears UploadRecordService's saved status and the notification, then opens MainActivity
		// in a new task with BACK_FROM_UPLOAD_ACTIVITY set.
		UploadRecordService.sLastState = 0;
		UploadRecordService.sLastMessage = "";
		
		cancelNotification();
		Intent i = new Intent(this, MainActivity.class )
			 .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					 | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		i.putExtra("BACK_FROM_UPLOAD_ACTIVITY", true);
		startActivity(i);
		this.finish();
		
	}

	@Override
	public void onUploadStarted() {
		sStartUpload = true;
	}
	
	/**
	 * Cancels the notification with this fixed id; called from onCreate and when the upload
	 * finishes.
	 */
	private void cancelNotification(){
		 NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    notificationManager.cancel(78312013);
	}
	
	private void clearKeepScreenOnFlag(){
		 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  sOnResume = true;
	 
	}

}
