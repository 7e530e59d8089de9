/*
 * Forwards every broadcast it receives to ConnectivityUtils.checkConnectivity, whatever the
 * action, and reads nothing from the intent.
 */
package com.quanolor.event.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanolor.event.utils.ConnectivityUtils;

/**
 * Registered by the screens while they are in front: passes each connectivity change to
 * ConnectivityUtils, which replays the offline queue once the network is back.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityUtils.checkConnectivity(context);
	}
}
