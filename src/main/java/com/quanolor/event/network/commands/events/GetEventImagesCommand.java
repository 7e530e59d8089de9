/*
 * Fetches the image list of one event with a GET to events/<id>/images and reports the outcome to
 * a ResultReceiver. The returned array is only written to the debug log and nothing is stored.
 * Offline calls do no work and report RESULT_OK.
 */
package com.quanolor.event.network.commands.events;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.quanolor.event.network.JsonServiceCommand;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

public class GetEventImagesCommand extends JsonServiceCommand {
	
	/**
	 * Reads the event id then the receiver, matching the order writeToParcel uses.
	 */
	public static final Parcelable.Creator<GetEventImagesCommand> CREATOR = new Parcelable.Creator<GetEventImagesCommand>() {

		@Override
		public GetEventImagesCommand createFromParcel(Parcel in) {
			return new GetEventImagesCommand(in.readLong(), ((ResultReceiver)in.readParcelable(GetEventImagesCommand.class.getClassLoader())));
		}

		@Override
		public GetEventImagesCommand[] newArray(int size) {
			return new GetEventImagesCommand[size];
		}
	};
	
	private final long id;
	private final ResultReceiver result;
	
	public GetEventImagesCommand(long id, ResultReceiver result) {
		this.id = id;
		this.result = result;
	}

	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", this.getClass().getSimpleName());
		sendResult(result, RESULT_OK);
	}

	@Override
	protected void executeOnline(Context context) {
		final long stime = System.currentTimeMillis();
		// Stays RESULT_OK unless a step in the try throws, such as the request itself or parsing
		// its body as a JSON array.
		int resultCode = RESULT_OK;
		try {
			Uri.Builder builder = getUriBuilder(context);
			builder.appendPath("events");
			builder.appendPath(Long.toString(id));
			builder.appendPath("images");
			
			String urlString = builder.build().toString();
			log.d("Request to %s", urlString);
			
			HttpGet httpget = new HttpGet(urlString);

			JSONArray jsonRsp = getJsonArray(httpget);
			
			log.d("JSON response: %s", jsonRsp);
			
		} catch (Exception e) {
			resultCode = RESULT_EXCEPTION;

			log.e(e, "Cannot load data");
			e.printStackTrace();
			log.e("trace: ", Log.getStackTraceString(e));
		} finally {
			// Runs on success and failure alike, so sendResult is called once on every path, after
			// the elapsed time is logged.
			final long et = System.currentTimeMillis();
			log.d("Get place info - Elapsed %s millis [%d]", et-stime, Thread.currentThread().getId());
			sendResult(result, resultCode);
		}

	}
	
	
	@Override
	protected String getApiPath() {
		return null;
	}

	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeParcelable(result, flags);
	}
}
