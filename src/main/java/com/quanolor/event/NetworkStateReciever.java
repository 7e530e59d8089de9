/*
 * Forwards system broadcasts to NotificationService: a background-data setting change goes on
 * without extras, and a connectivity change goes on with the intent's extras. A completed boot is
 * sent as a connectivity change without extras, so the service re-checks the network after
 * startup. Any other action is only logged.
 */
package com.quanolor.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetworkStateReciever extends BroadcastReceiver {

    private static final GlomperLogger log = GlomperLogger.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {
            NotificationService.start(context, action, null);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NotificationService.start(context, action, intent.getExtras());
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // after boot, treat it as a connectivity change
            NotificationService.start(context, ConnectivityManager.CONNECTIVITY_ACTION, null);
        } else {
            log.w("NetworkStateReciever: Unsupported action: %s", intent);
        }
    }
}
