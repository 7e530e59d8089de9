/*
 * Posts a Graph API app request to one Facebook user. The form fields are a localized invite
 * message and the stored access token. The user id and result receiver are the parcelled state,
 * written and read in the same order. Online execution always sends exactly one result.
 */
package com.quanolor.event.network.commands.extra;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.Glomper;
import com.quanolor.event.R;
import com.quanolor.event.network.HttpServiceCommand;
import com.quanolor.event.store.Storage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class InviteFb extends HttpServiceCommand {

	public InviteFb(long uid, ResultReceiver result) {
		this.uid = uid;
		this.result = result;
	}
	
	public static final Parcelable.Creator<InviteFb> CREATOR = new Parcelable.Creator<InviteFb>() {
		
		public InviteFb createFromParcel(Parcel in) {
			return new InviteFb(in.readLong(),(ResultReceiver)in.readParcelable(InviteFb.class.getClassLoader()));
		}

		public InviteFb[] newArray(int size) {
			return new InviteFb[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(uid);
		dest.writeParcelable(result, flags);
	}
	
	@Override
	protected void executeOffline(Context context) {
		// Offline execution reports success without contacting the server.
		sendResult(result, RESULT_OK);
	}

	@Override
	protected void executeOnline(Context context) {
		
		// Stays a failure unless the request completes and its response body has been read or
		// consumed.
		int code = RESULT_EXCEPTION;
		Uri.Builder request = Uri.parse("https://graph.facebook.com/").buildUpon();
		// The path is the user id followed by apprequests, e.g. uid 123 gives /123/apprequests.
		request.appendPath(String.valueOf(uid));
		request.appendPath("apprequests");
		
		String uri = request.build().toString();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("message", context.getResources().getString(R.string.fb_invite_msg)));
        nameValuePairs.add(new BasicNameValuePair("access_token", Storage.getFBAccessToken(context)));
        
        if(Glomper.DEBUG) {
        	log.d("InviteFb %s", uri);
        }
        
        try {
			HttpPost httpRequest = new HttpPost(uri);
	        // Encodes both pairs as an application/x-www-form-urlencoded body.
	        httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        HttpResponse resp = http.execute(httpRequest);
	        if(Glomper.DEBUG) {
		        log.d("InviteFb code = %d", resp.getStatusLine().getStatusCode());
		        // Debug builds log the response body, which also consumes it.
		        log.d("InviteFb %s", EntityUtils.toString(resp.getEntity()));
	        } else {
	        	// Consuming the entity lets HttpClient reuse the connection.
	        	EntityUtils.consume(resp.getEntity());
	        }
	        // The status code is never checked: any HTTP status reaches this line and reports
	        // RESULT_OK, and only thrown exceptions report failure.
	        code = RESULT_OK;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after both success and every caught exception, so the receiver hears exactly
			// once.
			sendResult(result, code);		
		}
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	private long uid;
	
	private final ResultReceiver result;
	
}
