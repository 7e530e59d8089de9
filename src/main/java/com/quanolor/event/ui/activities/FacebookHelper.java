/*
 * Keeps the stored Facebook access token fresh when the app starts with the user logged in.
 * tryToUpdateFacebookToken checks for a stored login token and a single root activity, and then
 * recheckFacebookToken loads the saved Facebook token into an SDK object. It first asks
 * extendAccessTokenIfNeeded, and if that returns false it asks extendAccessTokenApi. Either
 * success saves the new token and expiry in Storage and sends the token to the server with
 * UpdateFbToken.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.users.UpdateFbToken;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.TaskUtils;

public class FacebookHelper {
    public static final String[] PERMISSIONS = new String[]{
            "xmpp_login", "publish_actions", "email", "publish_stream", "user_events", "create_event", "friends_events", "rsvp_event"};

    public static void tryToUpdateFacebookToken(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        String token = Storage.getTokenFromPreference(activity.getApplicationContext());

        // Requires a stored login token and a root activity with at most one activity of this
        // package, so screens opened on top of the root do not trigger a recheck.
        if (!TextUtils.isEmpty(token) && activity.isTaskRoot()) {
            if (TaskUtils.getActivitiesNumber(activityManager, activity.getPackageName()) <= 1) {
                recheckFacebookToken(activity);
            }
        }
    }

    private static void recheckFacebookToken(final Context context) {
        final Facebook facebook = new Facebook(context.getString(R.string.app_id));
        // Restores the saved expiry, token and token time so the SDK can decide whether the token
        // needs extending.
        facebook.setAccessExpiresIn(String.valueOf(Storage.getFBExpire(context.getApplicationContext())));
        facebook.setAccessToken(Storage.getFBAccessToken(context.getApplicationContext()), Storage.getFBTokenTime(context.getApplicationContext()));

        // A false return means extension could not go through this path, and the block below tries
        // the API call instead.
        boolean useApp = facebook.extendAccessTokenIfNeeded(context, new Facebook.ServiceListener() {
            public void onComplete(Bundle values) {
                // Saves before sending so the local copy is current even if the server call fails.
                // The error callbacks do nothing, so on failure the stored token stays as it was.
                Storage.saveFb(context.getApplicationContext(), facebook.getAccessToken(), facebook.getAccessExpires());
                new UpdateFbToken(null, facebook.getAccessToken()).start(context.getApplicationContext());
            }

            public void onFacebookError(FacebookError error) {
            }

            public void onError(Error e) {
            }
        });

        if (!useApp) {
            // Fallback path with the same success handling as above.
            facebook.extendAccessTokenApi(new Facebook.ServiceListener() {
                public void onComplete(Bundle values) {
                    Storage.saveFb(context.getApplicationContext(), facebook.getAccessToken(), facebook.getAccessExpires());
                    new UpdateFbToken(null, facebook.getAccessToken()).start(context.getApplicationContext());
                }

                public void onFacebookError(FacebookError error) {
                }

                public void onError(Error e) {
                }
            }, "YOUR_FACEBOOK_APP_SECRET");
        }
    }

}
