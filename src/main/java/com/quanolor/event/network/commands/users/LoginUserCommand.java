/*
 * Signs a user in with email and password: the parcelled command posts the credentials and the
 * app's access_key string resource to users/login. A reply holding both user_id and access_token
 * has them saved through Storage, along with fb_token and fb_id when both are present, and then
 * RESULT_OK is sent. Any other reply, any exception, or an offline run sends RESULT_EXCEPTION.
 */
package com.quanolor.event.network.commands.users;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.R;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginUserCommand extends JsonServiceCommand {

	public LoginUserCommand(String login, String password, ResultReceiver resultReceiver) {
		this.login = login;
		this.password = password;
		this.resultReceiver = resultReceiver;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Login, then password, then receiver; createFromParcel reads the two strings back in this
		// order, so swapping them would exchange login and password.
		dest.writeString(login);
		dest.writeString(password);
		dest.writeParcelable(resultReceiver,flags);
	}
	
	public static final Parcelable.Creator<LoginUserCommand> CREATOR= new Parcelable.Creator<LoginUserCommand>() {

		@Override
		public LoginUserCommand[] newArray(int size) {
			return new LoginUserCommand[size];
		}

		@Override
		public LoginUserCommand createFromParcel(Parcel source) {
			return new LoginUserCommand(source.readString(), source.readString(),
					(ResultReceiver) source.readParcelable(LoginUserCommand.class.getClassLoader()));
		}
		
	};
	
	@Override
	protected void executeOnline(Context context) {
		Uri.Builder builder = getUriBuilder(context);
		builder.appendPath("users");
		builder.appendPath("login");
		// The credentials go in a form body, so they stay out of the URL and its logs.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", login));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("app_id", context.getResources().getString(R.string.access_key)));
		try {
			JSONObject json = getJsonObject(formPost(builder.toString(), params));
			// the response carries access tokens, so it is not logged
			log.d("%s resp received", getClass().getSimpleName());
			// isNull is true for a missing key as well as a JSON null, so a gap in either field
			// fails the login and nothing is stored.
			if (json.isNull("user_id") || json.isNull("access_token")) {
				sendResult(resultReceiver, RESULT_EXCEPTION);
			} else {
				// got auth token 
				if(!json.isNull("fb_token") && !json.isNull("fb_id")){
					Storage.saveFb(context, json.getString("fb_token"));
					Storage.saveFbId(json.optLong("fb_id"), context);
				}
				Storage.saveUserIdInPreference(json.getString("user_id"), context);
				// Saved only after user_id, so a getString exception in between leaves the user id
				// stored without a token.
				Storage.saveTokenInPreference(json.getString("access_token"), context);
				sendResult(resultReceiver, RESULT_OK);
			}
		} catch (Exception e) {
			sendResult(resultReceiver, RESULT_EXCEPTION);
		}
	}

	@Override
	protected void executeOffline(Context context) {
		sendResult(resultReceiver, RESULT_EXCEPTION);
	}

	private String login;
	private String password;
	private ResultReceiver resultReceiver;
	@Override
	protected String getApiPath() {
		return null;
	}

}
