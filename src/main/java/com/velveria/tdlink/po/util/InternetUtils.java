package com.velveria.tdlink.po.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtils {

	/**
	 * @return true when there is an active network and it is connected
	 */
	public static boolean isOnLine(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which reads as
		// offline.
		return networkInfo != null && networkInfo.isConnected();
	}
}
