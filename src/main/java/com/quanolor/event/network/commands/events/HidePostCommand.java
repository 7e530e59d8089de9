/*
 * Asks the server to hide one post and, once it confirms, deletes that post from the local store.
 * execute resolves the local id into a PostInfo before the superclass runs. executeOnline builds
 * posts/<remoteId>/hide from it, sends a GET and checks the status field of the JSON reply. The
 * receiver gets RESULT_OK only for an "ok" status, while offline calls send nothing and report
 * RESULT_OK.
 */
package com.quanolor.event.network.commands.events;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.LocalProviderManager;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class HidePostCommand extends JsonServiceCommand {

	private static final String CMD = HidePostCommand.class.getSimpleName();

	
	public static final Parcelable.Creator<HidePostCommand> CREATOR = new Parcelable.Creator<HidePostCommand>() {
		public HidePostCommand createFromParcel(Parcel in) {
			return new HidePostCommand(in.readLong(), 
					(ResultReceiver) in.readParcelable(HidePostCommand.class.getClassLoader()));
		};

		public HidePostCommand[] newArray(int size) {
			return new HidePostCommand[size];
		};
	};

	
	private final ResultReceiver receiver;
	private long localId;
	/**
	 * Null when no local post matches localId; executeOnline then stops early with
	 * RESULT_EXCEPTION.
	 */
	private LocalProviderManager.PostInfo postInfo;

	public HidePostCommand(long localId, ResultReceiver reciever) {
		this.localId = localId;
		this.receiver = reciever;
	}
	
	@Override
	protected void execute(Context context) {
		postInfo = LocalProviderManager.getPostInfoById(context, localId);
		super.execute(context);
	}
		
	@Override
	protected String getApiPath() {
		return null;
	}
	
	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", CMD);
		sendResult(receiver, RESULT_OK);
	}
	
	
	
	/**
	 * Dereferences postInfo, so it may only be called after the null check in executeOnline.
	 */
	protected String getRequestUrl(Context context) {
		return getUriBuilder(context).appendPath("posts").appendPath(String.valueOf(postInfo.remoteId)).
				appendPath("hide").build().toString();
	}
	
	@Override
	protected void executeOnline(Context context) {
		if (postInfo == null) {
			sendResult(receiver, RESULT_EXCEPTION);
			return;
		}
		
		final long stime = System.currentTimeMillis();
		int resultCode = RESULT_EXCEPTION;
		JSONObject json = null;
		try {
			String url = getRequestUrl(context);
			log.d("%s Request to %s", CMD, url);
			HttpGet httpget = new HttpGet(url);
			
			String response = getResponseAsString(httpget);
			json = parseJsonObject(response);
			log.d("%s response: %s", CMD, json);
	
			// A reply without a status key makes getString throw, which lands in the catch with
			// RESULT_EXCEPTION; any status other than "ok" also keeps that code and leaves the
			// local post in place.
			if ("ok".equals(json.getString("status"))) {
				resultCode = RESULT_OK;
				LocalProviderManager.deletePost(context, postInfo.remoteId, postInfo.originalId, postInfo.isEvent);
			}

			
		} catch (Exception e) {
			log.e(e, "%s Cannot load data", CMD);
		} finally {
			// Sent in finally so failures still reach the receiver.
			sendResult(receiver, resultCode);
			final long et = System.currentTimeMillis();
			log.d(String.format("%s - Elapsed: [%d]", CMD, et-stime));
		}



	}
	
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(localId);
		out.writeParcelable(receiver, flags);
	}
}
