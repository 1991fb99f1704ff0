package com.velveria.tdlink.po.util;

import android.content.Context;
import android.content.Intent;

public class ServiceUtils {

	/**
	 * Starts the service of class cls.
	 */
	public static void startService(Context context, Class<?> cls) {
		// This is an explicit intent in this context's package. Starting a service that is already
		// running delivers another start to the same instance.
		context.startService(new Intent(context, cls));
	}

	/**
	 * Stops the service of class cls.
	 */
	public static void stopService(Context context, Class<?> cls) {
		context.stopService(new Intent(context, cls));
	}
}
