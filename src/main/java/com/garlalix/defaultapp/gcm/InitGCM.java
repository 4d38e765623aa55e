package com.garlalix.defaultapp.gcm;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.util.Log;
import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the device for push messages with GCM, using the project id from the resources.
 */
public class InitGCM {
	private static final String TAG = "GARLALIX_PUSH";

	private static Context sContext;

	/**
	 * Registers with GCM unless the device already has a registration id.
	 */
	public static void init(Activity activity) {
		sContext = activity.getApplicationContext();
		String regId = GCMRegistrar.getRegistrationId(activity);
		if (TextUtils.isEmpty(regId)) {
			Log.d(TAG, "Registering for push messages");
			GCMRegistrar.register(activity, activity.getString(R.string.gcm_project_id));
		} else {
			Log.d(TAG, "Already registered for push messages: " + regId);
		}
	}

	/**
	 * Releases GCM's hold on the context given to init.
	 */
	public static void destroy() {
		if (sContext != null) {
			GCMRegistrar.onDestroy(sContext);
			sContext = null;
		}
	}
}
