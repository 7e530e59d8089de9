/*
 * Reports a fixed Tapjoy action id as complete through the shared TapjoyConnect instance whenever
 * any broadcast reaches this receiver, then logs that it was sent.
 */
package com.quanolor.event.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tapjoy.TapjoyConnect;

public class SendTapjoyActionReciver extends BroadcastReceiver {
    public static String ACTION;

    @Override
    public void onReceive(Context context, Intent intent) {
        TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");

        Log.d("GlomperTapjoy", "action complete was sent");
    }
}
