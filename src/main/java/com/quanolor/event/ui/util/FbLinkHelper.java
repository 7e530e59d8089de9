/*
 * Shows a two-button AlertDialog on the given activity. Only OK acts, starting LoginActivity
 * through its static entry point with the flag true; cancel just dismisses.
 */
package com.quanolor.event.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.LoginActivity;

/**
 * Offers to link a Facebook account when a feature needs one and none is linked.
 */
public final class FbLinkHelper {

    private FbLinkHelper() {
    }

    /**
     * OK opens the Facebook-only login, which links the account to the signed-in user.
     */
    public static void showLinkDialog(final Activity activity) {
        // Shown at once, so this must run on the UI thread while the activity is alive.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.link_fb_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginActivity.startLogin(activity, true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
