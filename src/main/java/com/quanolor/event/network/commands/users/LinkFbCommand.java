/*
 * Links a Facebook account to the signed-in user: the command is parcelled with its Facebook id,
 * token and ResultReceiver, then executeOnline posts id and token to users/connect_fb. An "ok"
 * reply stores both through Storage before RESULT_OK; any other reply sends RESULT_EXCEPTION with
 * the server's error code and text in a Bundle. Offline runs fail at once.
 */
package com.quanolor.event.network.commands.users;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LinkFbCommand extends JsonServiceCommand {
	/**
	 * Bundle keys under which a refused link hands the server's error_code and error_text to the
	 * receiver.
	 */
	public static final String KEY_ERR_CODE = "KEY_ERR_CODE";
	public static final String KEY_ERR_TEXT = "KEY_ERR_TEXT";

	public LinkFbCommand(long fbId, String fbToken, ResultReceiver resultReceiver) {
		this.fbId = fbId;
		this.fbAccessToken = fbToken;
		this.resultReceiver = resultReceiver;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order (id, token, receiver) must match the read order in createFromParcel, or the
		// parcel is misread.
		dest.writeLong(fbId);
		dest.writeString(fbAccessToken);
		dest.writeParcelable(resultReceiver, flags);
	}
	
	public static final Parcelable.Creator<LinkFbCommand> CREATOR = new Parcelable.Creator<LinkFbCommand>() {
		@Override
		public LinkFbCommand[] newArray(int size) {
			return new LinkFbCommand[size];
		}

		@Override
		public LinkFbCommand createFromParcel(Parcel source) {
			return new LinkFbCommand(source.readLong(), source.readString(), (ResultReceiver) source
					.readParcelable(LinkFbCommand.class.getClassLoader()));
		}
	};
	
	@Override
	protected void executeOnline(Context context) {
		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");
		builder.appendPath("connect_fb");
		// The token goes in a form body, so it stays out of the URL and its logs.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fb_id", String.valueOf(fbId)));
		params.add(new BasicNameValuePair("fb_access_token", fbAccessToken));
		try {
			JSONObject json = getJsonObject(formPost(builder.toString(), params));
			log.d("%s resp = %s", getClass().getSimpleName(), json);
			// optBoolean gives false when "ok" is missing or not a boolean, so such replies take
			// the error branch.
			boolean isOk = json.optBoolean("ok");
			if (isOk) {
				// auth token is ok
				Storage.saveFbId(fbId, context);
				Storage.saveFb(context, fbAccessToken);
				sendResult(resultReceiver, RESULT_OK);
			} else {
				String errCode = json.optString("error_code");
				String errText = json.optString("error_text");
				Bundle err = new Bundle();
				err.putString(KEY_ERR_CODE, errCode);
				err.putString(KEY_ERR_TEXT, errText);
				sendResult(resultReceiver, RESULT_EXCEPTION, err);
			}
		} catch (Exception e) {
			// Post or parse failures send RESULT_EXCEPTION with no Bundle, so receivers cannot
			// count on KEY_ERR_CODE or KEY_ERR_TEXT being present.
			sendResult(resultReceiver, RESULT_EXCEPTION);
		}
	}

	@Override
	protected void executeOffline(Context context) {
		sendResult(resultReceiver, RESULT_EXCEPTION);
	}

	private long fbId;
	private String fbAccessToken;
	private ResultReceiver resultReceiver;
	@Override
	protected String getApiPath() {
		return null;
	}

}
