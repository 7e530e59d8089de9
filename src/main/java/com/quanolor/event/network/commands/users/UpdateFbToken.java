/*
 * Sends a new Facebook token to users/update_fb_token and tells the ResultReceiver whether the
 * post went through. The reply is passed to getJsonObject only so that a failure raises an
 * exception, and its value is discarded. This means any reply that parses counts as RESULT_OK.
 */
package com.quanolor.event.network.commands.users;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.Glomper;
import com.quanolor.event.network.JsonServiceCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateFbToken extends JsonServiceCommand {
	private String token;
	private final ResultReceiver result;

	public UpdateFbToken(ResultReceiver result, String token) {
		this.result = result;
		this.token = token;
	}

	@Override
	protected void executeOnline(Context context) {

		// Starts as success and is downgraded only in the catch block.
		int resultCode = RESULT_OK;
		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");
		builder.appendPath("update_fb_token");
		// The token goes in a form body, so it stays out of the URL and its logs.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", token));
		String uri = builder.build().toString();
		if (Glomper.DEBUG)
			log.d("UpdateFbToken %s", uri);
		try {
			getJsonObject(formPost(uri, params));
		} catch (Exception e) {
			log.e(e, "cannot load facebook users info");
			resultCode = RESULT_EXCEPTION;
		}finally {
			// Placed in finally so the receiver gets one result whether the post succeeded or
			// threw.
			sendResult(result, resultCode);
		}
	}

	@Override
	protected void executeOffline(Context context) {
		// Only logs a warning; no result is sent, so the receiver gets no callback offline.
		log.w("%s no offline support yet", getClass().getSimpleName());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Receiver before token, the same order createFromParcel reads them into the constructor.
		dest.writeParcelable(result, flags);
		dest.writeString(token);
	}

	public static final Parcelable.Creator<UpdateFbToken> CREATOR = new Parcelable.Creator<UpdateFbToken>() {
		public UpdateFbToken[] newArray(int size) {
			return new UpdateFbToken[size];
		}

		public UpdateFbToken createFromParcel(Parcel p) {
			return new UpdateFbToken((ResultReceiver) p
					.readParcelable(UpdateFbToken.class.getClassLoader()), p
					.readString());
		}
	};

	@Override
	protected String getApiPath() {
		return null;
	}
}
