/*
 * Reports a post as abusive to the server and removes it locally after a positive reply. execute
 * looks up the PostInfo by local id, and executeOnline sends a GET to
 * posts/<remoteId>/report_abuse. On success it deletes the post through LocalProviderManager and
 * reports a single result code. Offline, nothing is sent and RESULT_OK is reported.
 */
package com.quanolor.event.network.commands.events;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.LocalProviderManager;

import org.apache.http.client.methods.HttpGet;

public class ReportAbuseCommand extends JsonServiceCommand {

	private static final String CMD = ReportAbuseCommand.class.getSimpleName();

	
	public static final Parcelable.Creator<ReportAbuseCommand> CREATOR = new Parcelable.Creator<ReportAbuseCommand>() {
		public ReportAbuseCommand createFromParcel(Parcel in) {
			return new ReportAbuseCommand(in.readLong(), 
					(ResultReceiver) in.readParcelable(ReportAbuseCommand.class.getClassLoader()));
		};

		public ReportAbuseCommand[] newArray(int size) {
			return new ReportAbuseCommand[size];
		};
	};

	
	private final ResultReceiver receiver;
	private long localId;
	/**
	 * Null when the local id has no matching post, in which case executeOnline reports
	 * RESULT_EXCEPTION without a request.
	 */
	private LocalProviderManager.PostInfo info;

	public ReportAbuseCommand(long localId, ResultReceiver reciever) {
		this.localId = localId;
		this.receiver = reciever;
	}
	
	@Override
	protected void execute(Context context) {
		info = LocalProviderManager.getPostInfoById(context, localId);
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
	
	
	
	protected String getRequestUrl(Context context) {
		return getUriBuilder(context).appendPath("posts").appendPath(String.valueOf(info.remoteId)).
				appendPath("report_abuse").build().toString();
	}
	
	@Override
	protected void executeOnline(Context context) {
		if (info == null) {
			sendResult(receiver, RESULT_EXCEPTION);
			return;
		}
		
		final long stime = System.currentTimeMillis();
		int resultCode = RESULT_EXCEPTION;
		try {
			String url = getRequestUrl(context);
			log.d("%s Request to %s", CMD, url);
			HttpGet httpget = new HttpGet(url);
			
			String response = getResponseAsString(httpget);
			log.d("%s response: %s", CMD, response);
	
			// The body is compared as raw text, not parsed: only exactly "ok" or "true" counts, so
			// a reply such as "OK" leaves RESULT_EXCEPTION and keeps the post.
			if ("ok".equals(response) || "true".equals(response)) {
				resultCode = RESULT_OK;
				LocalProviderManager.deletePost(context, info.remoteId, info.originalId, info.isEvent);
			}

			
		} catch (Exception e) {
			log.e(e, "%s Cannot load data", CMD);
		} finally {
			// Sent in finally, so a thrown request or deletion still reports the code reached so
			// far.
			sendResult(receiver, resultCode);
			final long et = System.currentTimeMillis();
			log.d(String.format("%s - Elapsed: [%d]", CMD, et-stime));
		}



	}
	
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes only the local id and receiver; info is fetched again by execute.
		out.writeLong(localId);
		out.writeParcelable(receiver, flags);
	}
}
