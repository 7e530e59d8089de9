/*
 * Queues a post and its attachment URIs as an offline row and later replays them through the
 * online post command. createOfflineRequest stores the post JSON as data and the URIs joined by
 * NUL characters as extra; execute rebuilds both, runs the upload synchronously and, on success,
 * purges the post's queued attachments and notifies stream observers.
 */
package com.quanolor.event.network.offline;

import android.content.Context;
import android.net.Uri;
import android.os.ResultReceiver;

import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.utils.ImageUploadQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostOfflineCommand extends OfflineCommand {
	static final String OPERATION = CreatePostOfflineCommand.class.getSimpleName();

	private final JSONObject event;
	private final Uri[] uris;

	/**
	 * Context-only form used by playback, where execute reads everything from the stored row.
	 */
	public CreatePostOfflineCommand(Context context) {
		this(context, null, null);
	}

	public CreatePostOfflineCommand(Context context, JSONObject event, Uri[] uris) {
		super(context);

		this.event = event;
		this.uris = uris;
	}

	@Override
	public UUID createOfflineRequest() {
		UUID uuid;
		// A post carrying a guid keeps it as the queue key, so the queue row and the attachment
		// queue purged in execute share one id; a non-UUID guid makes fromString throw.
		if (event.isNull("guid"))
			uuid = add(new OfflineRequest(OPERATION, event.toString(), getUrisString(uris)));
		else {
			UUID guid = UUID.fromString(event.optString("guid"));
			uuid = add(new OfflineRequest(OPERATION, event.toString(), getUrisString(uris)), guid);
		}
		return uuid;
	}

	/**
	 * Overriding executeOnline makes the inherited protected method callable from this package.
	 */
	private static class Create extends CreatePostWithAttachmentsCommand {

		public Create(JSONObject postJSON, Uri[] uris, ResultReceiver result) {
			super(postJSON, uris, result);
		}

		@Override
		protected void executeOnline(Context context) {
			super.executeOnline(context);
		}

	}

	private String getUrisString(Uri[] uris) {
		StringBuilder out = new StringBuilder(uris != null ? uris.length * 64 : 16);

		if (uris != null) {
			for (Uri uri : uris) {
				out.append(uri.toString()).append('\0');
			}
		}
		// The separator after the last URI is dropped, so URIs a and b give a\0b; a null or empty
		// array gives an empty string.
		if (out.length() > 0) out.setLength(out.length() - 1);

		return out.toString();
	}

	private Uri[] parseUriList(String list) {
		List<Uri> uris = new ArrayList<Uri>();
		// StringTokenizer skips empty tokens, so an empty extra yields an empty array.
		StringTokenizer tokenizer = new StringTokenizer(list, "\0");
		while (tokenizer.hasMoreTokens()) {
			uris.add(Uri.parse(tokenizer.nextToken()));
		}

		return uris.toArray(new Uri[uris.size()]);
	}

	@Override
	public boolean execute(UUID guid) {
		OfflineRequest request = get(guid);

		StatusResultReceiver result = new StatusResultReceiver();
		Create createPost = new Create(parseJsonObject(request.data), parseUriList(request.extra), result);
		createPost.executeOnline(context);

		// StatusResultReceiver records the code in send, so this reflects a result sent while
		// executeOnline ran.
		boolean status = result.getStatus();

		if (status) {
			// drop the queued attachments of the sent post
			new ImageUploadQueue(context).purge(guid);

			context.getContentResolver().notifyChange(
					GlomperStore.contentUri("stream/view"), null);
		}

		return status;
	}

	protected static JSONObject parseJsonObject(String data) {
		try {
			return new JSONObject(data);
		}
		catch (JSONException e) {
			// During playback this unchecked exception reaches the catch that marks the row
			// FAILED.
			throw new RuntimeException(e);
		}
	}


}
