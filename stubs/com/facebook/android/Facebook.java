/*
 * Stand-in for the old Facebook Android SDK (com.facebook.android.Facebook, with the members of
 * the fork the app was built on: isSsoEnabled, isFacebookAppInstalled, setAccessToken(String,
 * long), extendAccessTokenApi and a public DIALOG_BASE_URL). Facebook is a sign-in service that is
 * not rebuilt here: this plain stand-in plays the installed Facebook app for one stand-in account
 * and never goes on the network.
 *
 * The stand-in account: by default id 100000000000001, first name "Sam", last name "Standin",
 * e-mail "sam.standin@example.com"; tests may set another with setStandInAccount.
 *
 * Token form: "fb-<account id>", e.g. "fb-100000000000001", valid for 60 days (expires_in
 * "5184000", in seconds) from sign-in or extension; extending keeps the token and renews the
 * expiry. The backend stand-in accepts tokens of this form (the Facebook id is the part after
 * "fb-").
 * The Graph request "me" (AsyncFacebookRunner) answers, for the stand-in account's token, the JSON
 * {"id":100000000000001,"name":"Sam Standin","first_name":"Sam","last_name":"Standin",
 * "email":"sam.standin@example.com"}.
 *
 * Single sign-on (isSsoEnabled, authorize) completes at once for the stand-in account, the
 * "apprequests" dialog completes with a request id, and each listener is called on the main
 * thread.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

public class Facebook {
	public static final String DIALOG_BASE_URL = "https://m.facebook.com/dialog/";

	private static final String TAG = "Facebook";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String TOKEN_PREFIX = "fb-";
	private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;
	/** A token is extended once it is this old. */
	private static final long EXTEND_AFTER_MILLIS = 24L * 60 * 60 * 1000;

	private static volatile Account account = new Account(100000000000001L, "Sam", "Standin", "sam.standin@example.com");
	private static final AtomicLong requestIds = new AtomicLong(System.currentTimeMillis());

	private final String appId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String accessToken;
	/** Expiry in milliseconds since the epoch; 0 never expires. */
	private long accessExpires;
	private long lastAccessUpdate;
	private DialogListener ssoListener;
	private int ssoRequestCode = -1;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	/**
	 * Sets the stand-in account that sign-in, "me" and the token check answer for.
	 */
	public static void setStandInAccount(long id, String firstName, String lastName, String email) {
		account = new Account(id, firstName, lastName, email);
	}

	static boolean isStandInToken(String token) {
		return (TOKEN_PREFIX + account.id).equals(token);
	}

	static String standInMe() {
		Account a = account;
		try {
			return new JSONObject().put("id", a.id).put("name", a.firstName + " " + a.lastName)
					.put("first_name", a.firstName).put("last_name", a.lastName).put("email", a.email).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stand-in plays the installed Facebook app. */
	public boolean isFacebookAppInstalled(Context context) {
		// The SDK looks for the installed Facebook app. This stub answers true without checking.
		return true;
	}

	/**
	 * Single sign-on through the (stand-in) Facebook app: always available. Its result is handed
	 * to authorizeCallback under requestCode, which calls the listener.
	 */
	public boolean isSsoEnabled(Activity activity, String[] permissions, final int requestCode, DialogListener listener) {
		Log.i(TAG, "single sign-on for app " + appId);
		ssoListener = listener;
		ssoRequestCode = requestCode;
		final Intent result = new Intent().putExtras(signIn());
		handler.post(new Runnable() {
			@Override
			public void run() {
				authorizeCallback(requestCode, Activity.RESULT_OK, result);
			}
		});
		return true;
	}

	/**
	 * Hands a single sign-on result to the listener given to isSsoEnabled: an OK result with a
	 * token completes, one without a token is a Facebook error, a cancelled one with an "error"
	 * extra is an error, otherwise a cancel.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		DialogListener listener = ssoListener;
		if (listener == null || requestCode != ssoRequestCode) {
			return;
		}
		ssoListener = null;
		ssoRequestCode = -1;
		String error = data == null ? null : data.getStringExtra("error");
		if (resultCode == Activity.RESULT_OK) {
			String token = data == null ? null : data.getStringExtra(TOKEN);
			if (token != null) {
				setAccessToken(token, System.currentTimeMillis());
				setAccessExpiresIn(data.getStringExtra(EXPIRES));
				listener.onComplete(data.getExtras());
			} else {
				listener.onFacebookError(new FacebookError(error != null ? error : "no access token"));
			}
		} else if (error != null) {
			listener.onError(new DialogError(error));
		} else {
			listener.onCancel();
		}
	}

	/**
	 * Signs the stand-in account in; the listener gets its token and expires_in.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		final Bundle values = signIn();
		setAccessToken(values.getString(TOKEN), System.currentTimeMillis());
		setAccessExpiresIn(values.getString(EXPIRES));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	private static Bundle signIn() {
		Bundle values = new Bundle();
		values.putString(TOKEN, TOKEN_PREFIX + account.id);
		values.putString(EXPIRES, String.valueOf(TOKEN_LIFETIME_SECONDS));
		return values;
	}

	public void setAccessToken(String token) {
		setAccessToken(token, System.currentTimeMillis());
	}

	/**
	 * Sets the token and the time it was last issued or extended.
	 */
	public void setAccessToken(String token, long lastUpdateMillis) {
		accessToken = token;
		lastAccessUpdate = lastUpdateMillis;
	}

	/**
	 * Seconds from now; "0" never expires. A value that is not a number is ignored.
	 */
	public void setAccessExpiresIn(String expiresIn) {
		if (expiresIn == null) {
			return;
		}
		try {
			long seconds = Long.parseLong(expiresIn.trim());
			accessExpires = seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L;
		} catch (NumberFormatException e) {
			Log.w(TAG, "expires_in is not a number: " + expiresIn);
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * The (stand-in) Facebook app extends a valid stand-in token that is a day old or older and
	 * then calls the listener; a fresher one needs nothing. Returns false when the app cannot
	 * handle the token (not the stand-in account's, or expired).
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		if (!isSessionValid() || !isStandInToken(accessToken)) {
			return false;
		}
		// The SDK extends the token through a service of the installed Facebook app. Here the
		// token string stays the same, and only its expiry and update time are renewed, in
		// process.
		if (System.currentTimeMillis() - lastAccessUpdate >= EXTEND_AFTER_MILLIS) {
			extend(listener);
		}
		return true;
	}

	/**
	 * Exchanges the token for a renewed one (the stand-in Graph service): a valid stand-in token
	 * is extended, any other gets a Facebook error.
	 */
	public void extendAccessTokenApi(final ServiceListener listener, String appSecret) {
		if (isSessionValid() && isStandInToken(accessToken)) {
			extend(listener);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFacebookError(new FacebookError("Error validating access token"));
				}
			});
		}
	}

	private void extend(final ServiceListener listener) {
		final Bundle values = new Bundle();
		values.putString(TOKEN, accessToken);
		values.putString(EXPIRES, String.valueOf(TOKEN_LIFETIME_SECONDS));
		setAccessToken(accessToken, System.currentTimeMillis());
		setAccessExpiresIn(values.getString(EXPIRES));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The "apprequests" dialog completes with a request id and the addressee ("to[0]"); other
	 * dialogs are unknown to the stand-in and end in an error.
	 */
	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		Log.i(TAG, "dialog " + action + " " + Util.encodeUrl(parameters));
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The SDK opens a web dialog for any action. Here only "apprequests" is answered,
				// with nothing shown, and the context is ignored.
				if ("apprequests".equals(action)) {
					Bundle values = new Bundle();
					values.putString("request", String.valueOf(requestIds.incrementAndGet()));
					if (parameters != null && parameters.getString("to") != null) {
						values.putString("to[0]", parameters.getString("to"));
					}
					listener.onComplete(values);
				} else {
					listener.onError(new DialogError("Unknown dialog: " + action));
				}
			}
		});
	}

	private static final class Account {
		final long id;
		final String firstName;
		final String lastName;
		final String email;

		Account(long id, String firstName, String lastName, String email) {
			this.id = id;
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
		}
	}
}
