/*
 * Base activity that keeps a connectivity receiver registered while in the foreground and stops
 * the app's background services once its task is no longer current, restarting them on the next
 * resume. Subclasses set doNotCancelServices to keep the services running. isServicesCanceled
 * makes the stop happen once across onPause and onStop, and makes the restart happen only after a
 * stop.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.network.ConnectivityReceiver;
import com.quanolor.event.utils.ConnectivityUtils;
import com.quanolor.event.utils.TaskUtils;

public class TaskManagerActivity extends Activity {

    protected static final GlomperLogger log = GlomperLogger.getLogger();
    private ConnectivityReceiver connectivityReceiver;
    protected ActivityManager activityManager;

    /**
     * Set by subclasses that must keep services running while they are hidden.
     */
    protected boolean doNotCancelServices;
    private boolean isServicesCanceled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on each resume and unregistered in onPause, so the
        // registrations always come in pairs.
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityUtils.checkConnectivity(this);
        if (isServicesCanceled) {
            isServicesCanceled = false;
            TaskUtils.startServices(getApplicationContext());
        }
    }

    @Override
    protected void onPause() {
        if (!isServicesCanceled && !doNotCancelServices &&
                !TaskUtils.isThisTaskCurrent(activityManager, getPackageName())) {
            isServicesCanceled = true;
            TaskUtils.stopServices(getApplicationContext());
        }
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Checked again here because the task may still have been current at onPause; the flag
        // keeps the services from being stopped twice.
        if (!isServicesCanceled && !doNotCancelServices &&
                !TaskUtils.isThisTaskCurrent(activityManager, getPackageName())) {
            isServicesCanceled = true;
            TaskUtils.stopServices(getApplicationContext());
        }
        super.onStop();
    }

}
