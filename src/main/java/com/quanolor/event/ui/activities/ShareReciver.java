/*
 * The receiver listens for SHARE_ACTION and passes the Message carried in the broadcast to
 * TwitterSharing, which it sets up with the activity that registered it.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanolor.event.tw.Message;
import com.quanolor.event.tw.TwitterSharing;

/**
 * Registered by the screens for SHARE_ACTION: posts the Message sent with it (KEY_SHARING_DATA)
 * to Twitter.
 */
public class ShareReciver extends BroadcastReceiver {
	/** set in EventsApplication.onCreate, since it starts with the package name */
	public static String SHARE_ACTION;

	private static final String KEY_SHARING_DATA = "KEY_SHARING_DATA";

	/**
	 * The activity that registered the receiver; TwitterSharing is set up with it on each
	 * broadcast.
	 */
	private final Activity activity;

	public ShareReciver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Message message = (Message) intent.getSerializableExtra(KEY_SHARING_DATA);
		// A broadcast without the extra is ignored.
		if (message != null) {
			TwitterSharing.init(activity).shareMsg(message);
		}
	}
}
