/*
 * Compares the current connectivity with the state last saved in Storage, saves any change, and
 * starts a replay of the offline request queue on the change to connected. isConnected reads only
 * the active network, which needs the network state permission.
 */
package com.quanolor.event.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.network.offline.PlaybackOfflineQueueCommand;
import com.quanolor.event.store.Storage;

public final class ConnectivityUtils {

	private static final GlomperLogger log = GlomperLogger.getLogger();

	private ConnectivityUtils() {
	}

	/**
	 * The active network is connected.
	 */
	public static boolean isConnected(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Records the connectivity state; when it has come back online and requests were queued while
	 * offline, replays the queue.
	 */
	public static void checkConnectivity(Context context) {
		final boolean connected = isConnected(context);
		final boolean wasConnected = Storage.getLastConnectivityStatus(context);
		// No change means no write and no replay, so repeated calls while online start the queue
		// at most once per change.
		if (connected == wasConnected) {
			return;
		}
		Storage.saveLastConnectivityStatus(context, connected);
		log.d("ConnectivityUtils: connected=%s", connected);
		// Going offline only records the state.
		if (connected && PlaybackOfflineQueueCommand.hasOfflineRequests(context)) {
			new PlaybackOfflineQueueCommand().start(context);
		}
	}
}
