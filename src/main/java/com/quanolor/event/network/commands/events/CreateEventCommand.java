/*
 * Creates an event by POSTing to /events/create with form-style parameters that getParams builds
 * from the five fields. The response is only logged; nothing is stored locally. Parceling writes
 * the fields in a fixed order, with booleans as 1 or -1, and CREATOR reads them back in that same
 * order, treating any value above 0 as true. An offline call only logs a warning.
 */
package com.quanolor.event.network.commands.events;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class CreateEventCommand extends JsonServiceCommand {
	
	private static final String CREATE_PREFIX = "/events/create";
	/**
	 * Placeholders in order are kind, URL-encoded text, place id, isEvent and isPublic; fuzzy_date
	 * is always 1. For kind 2, text "a b", place 7, true and false, this gives
	 * "...kind]=2&...text]=a+b&...fuzzy_date]=1&...place_id]=7&...is_event]=true&...public]=false".
	 * The brackets are left unencoded.
	 */
	private static final String CREATE_PARAMS = 
			"socheckin[event][kind]=%d&socheckin[event][text]=%s&"
			+ "socheckin[event][fuzzy_date]=1&socheckin[event][place_id]=%d&"
			+ "socheckin[event][is_event]=%b&socheckin[event][public]=%b";
	
	private boolean isEvent;
	private int placeId;
	private int kind;
	private String text;
	private boolean isPublic;

	public CreateEventCommand(boolean isEvent, int placeId, int kind, String text, boolean isPublic) {
		this.isEvent = isEvent;
		this.placeId = placeId;
		this.kind = kind;
		this.text = text;
		this.isPublic = isPublic;
	}
	
	@Override
	protected void executeOffline(Context context) {
		log.w("%s no offline support yet", getClass().getSimpleName());
	}
	
	@Override
	protected void executeOnline(Context context) {
		long stime = System.currentTimeMillis();
		try {
			String url = getCommandUrl(context);
			log.d("Request to %s", url);
			
			// Only logs the reply.
			JSONObject json = getJsonObject(new HttpPost(url));
			log.d("JSON response: %s", json);
			
		} catch (Exception e) {
			log.e(e, "Cannot load data");
			
		} finally {
			log.d("Create event - Elapsed: [%d]", System.currentTimeMillis() - stime);
		}
	}
	
	@Override
	protected String getApiPath() {
		return CREATE_PREFIX;
	}
	
	@Override
	protected String getParams() {
		String result = null;
		
		try {
			// text must not be null, because URLEncoder.encode throws on null; spaces become "+".
			String encText = URLEncoder.encode(text, "UTF-8");
			result = String.format(CREATE_PARAMS, this.kind, encText, this.placeId,
					this.isEvent, this.isPublic);
			
		} catch (UnsupportedEncodingException e) {
			log.e(e, "Create event - Encoding failed");
		}
		
		// null only when the UTF-8 encoding is unavailable.
		return result;
	}

	public static final Parcelable.Creator<CreateEventCommand> CREATOR =
			new Parcelable.Creator<CreateEventCommand>()
	{
		@Override
		public CreateEventCommand createFromParcel(Parcel source)
		{
			// Java evaluates arguments left to right, so the reads follow the write order:
			// isEvent, placeId, kind, text, isPublic.
			return new CreateEventCommand(source.readInt() > 0,
					source.readInt(), source.readInt(), source.readString(),
					source.readInt() > 0);
		}

		@Override
		public CreateEventCommand[] newArray(int size)
		{
			return new CreateEventCommand[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Booleans are stored as 1 or -1; CREATOR tests for a value above 0, so any positive value
		// reads back as true.
		dest.writeInt(isEvent ? 1 : -1);
		dest.writeInt(placeId);
		dest.writeInt(kind);
		dest.writeString(text);
		dest.writeInt(isPublic ? 1 : -1);
	}
}
