/*
 * Calls a remote callback endpoint with a GET request. The last two path segments are a fixed
 * cloud id and an MD5 signature built from the user's stored Facebook id, that cloud id and a key.
 * Only an HTTP 200 response counts as success. The result receiver is the only parcelled state;
 * the ids come from constants and Storage when the command runs.
 */
package com.quanolor.event.network.commands.extra;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.HttpServiceCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.HexUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class GushCloud extends HttpServiceCommand {

	/**
	 * Both constants feed the signature, and the cloud id also forms a path segment.
	 */
	private final static String GUSHCLOUD_API_KEY = "YOUR_GUSHCLOUD_API_KEY";
	private final static String GUSHCLOUD_CLOUD_ID = "YOUR_GUSHCLOUD_CLOUD_ID";
	
	public GushCloud(ResultReceiver result) {
		this.result = result;
	}

	public static final Parcelable.Creator<GushCloud> CREATOR = new Parcelable.Creator<GushCloud>() {
		
		public GushCloud createFromParcel(Parcel in) {
			return new GushCloud((ResultReceiver)in.readParcelable(GushCloud.class.getClassLoader()));
		}

		public GushCloud[] newArray(int size) {
			return new GushCloud[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(result, flags);
	}
	
	/**
	 * Offline execution does nothing and sends no result.
	 */
	@Override
	protected void executeOffline(Context context) {
	}

	@Override
	protected void executeOnline(Context context) {

		// Starts as a failure so that any throw before the status check reports RESULT_EXCEPTION.
		int code = RESULT_EXCEPTION;

		/*
		 * http://gushcloud.com/api/install_facebook_app_callback/<cloud id>/<signature>
		 * 
		 * signature = md5(uid + cloud id + api key)
		 */
		
		Uri.Builder request = Uri.parse("http://gushcloud.com/api/install_facebook_app_callback").buildUpon();
		request.appendPath(GUSHCLOUD_CLOUD_ID);
		// The order of segments is fixed: the cloud id comes first, then the signature.
		request.appendPath(getSignature(context));
		
		String uri = request.build().toString();
		
		try {
			HttpGet httpRequest = new HttpGet(uri);
			
			log.d("GushCloud: get = %s", httpRequest.getURI().toString());
			
			HttpResponse resp = http.execute(httpRequest);
			code = (resp.getStatusLine().getStatusCode() == 200) ? RESULT_OK : RESULT_EXCEPTION;
			log.d("GushCloud: respo code = %d", resp.getStatusLine().getStatusCode());
			// The entity is read or consumed on both branches, which lets HttpClient release the
			// connection.
			if(resp.getStatusLine().getStatusCode() == 200) {
				String bodyOfEntity = EntityUtils.toString(resp.getEntity());
				log.d("GushCloud: respo text = %s", bodyOfEntity);
			} else {
				EntityUtils.consume(resp.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();			
		} finally {
			// Runs on success and on every caught throwable, so exactly one result is sent.
			sendResult(result, code);
		}
	}

	private String getSignature(Context context) {
		long uid = Storage.getUserFbId(context);
		log.d("GushCloud: fbId = %d", uid);
		// The uid's decimal text is joined directly to the id and the key, e.g. 42 gives "42"
		// followed by the cloud id and then the key.
		final String inputStr = uid + GUSHCLOUD_CLOUD_ID + GUSHCLOUD_API_KEY;
		return md5(inputStr);
	}

	@Override
	protected String getApiPath() {
		return null;
	}

	// lowercase hex MD5 of the input, or null if MD5 is unavailable
	private String md5(String input) {
		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			// getBytes uses the platform's default charset, so non-ASCII input depends on the
			// device encoding.
			digest.update(input.getBytes());
			return HexUtils.toHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable; the caller then appends a null signature segment.
		return null;
    }

	private final ResultReceiver result;
	
}
