/*
 * Stand-in for the Tapjoy ads SDK (com.tapjoy.TapjoyConnect), an outside service not available
 * here: it only logs what it is asked (always, with more detail when TapjoyLog is enabled).
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public final class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static final TapjoyConnect INSTANCE = new TapjoyConnect();

	private volatile String appId;

	private TapjoyConnect() {
	}

	/**
	 * Only stores appId and logs; secretKey is ignored, unlike Tapjoy, which connects to its
	 * servers.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		INSTANCE.appId = appId;
		Log.i(TAG, "requestTapjoyConnect " + appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return INSTANCE;
	}

	public void actionComplete(String actionId) {
		if (appId == null) {
			Log.w(TAG, "actionComplete " + actionId + " before requestTapjoyConnect");
		} else {
			Log.i(TAG, "actionComplete " + actionId + (TapjoyLog.enabled ? " (app " + appId + ")" : ""));
		}
	}
}
