/*
 * Uploads one image, given as a content or file URI, as a multipart POST to the "posts/upload"
 * path. It then rewrites the local items/images row that stored the source URI with the server's
 * id, root id, creation time and URL. The Parcelable form carries only the URI. executeOnline
 * builds the body through getFileBody, sends it, runs updateItems and then the handleResponse
 * hook, in that order. Any failure along the way is logged and the command ends without retrying.
 */
package com.quanolor.event.network.commands;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.GlomperStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileCommand extends JsonServiceCommand {
	private static final MimeTypeMap MIME_TYPES = MimeTypeMap.getSingleton();
	/**
	 * Table searched and updated by updateItems; before upload a row's url column holds the source
	 * URI, and after a successful response it holds the server URL.
	 */
	private static final Uri URI_ITEMS = GlomperStore.contentUri("items/images");
	
	public static final Parcelable.Creator<UploadFileCommand> CREATOR = 
			new Parcelable.Creator<UploadFileCommand>() {
		@Override
		public UploadFileCommand[] newArray(int size) {
			return new UploadFileCommand[size];
		}
		
		@Override
		public UploadFileCommand createFromParcel(Parcel source) {
			// Reads only a Uri, matching writeToParcel; oldId is not parceled, so a recreated
			// command starts with 0.
			return new UploadFileCommand(Uri.CREATOR.createFromParcel(source));
		}
	};
	
	protected final Uri uri; 
	/**
	 * Set by updateItems to the _id of the local row matched by the source URI before that row is
	 * rewritten; stays 0 when no row matches. Subclasses can read it in handleResponse.
	 */
	protected long oldId = 0;
	
	public UploadFileCommand(Uri file) {
		this.uri = file;
	}

	@Override
	protected void executeOffline(Context context) {
		// Only logs a warning; nothing is queued for later.
		log.w("%s no offline support yet", getClass().getSimpleName());
	}
	
	public Uri getFile() {
		return uri;
	}

	@Override
	protected void executeOnline(Context context) {
		try {
			/*
			 * Here we just create an uri-path to post-api-call.
			 */
			Uri.Builder builder = getUriBuilder(context);
			// Segments go after whatever the base builder holds, giving ".../posts/upload".
			builder.appendPath("posts");
			builder.appendPath("upload");
			String url = builder.build().toString();
			
			log.d("UploadFileCommand: Uploading %s to %s", uri, url);
			
			final ContentResolver resolver = context.getContentResolver();
	
			/*
			 * Adding the content to a multipart-entity.
			 */
			HttpPost request = new HttpPost(url);
			MultipartEntity entity = new MultipartEntity();
			// getFileBody throws IllegalArgumentException for schemes other than content and file;
			// the catch below logs it and nothing is sent.
			entity.addPart("file", getFileBody(resolver, this.uri));
			request.setEntity(entity);
			
			setJsonRequest(false);
			JSONObject json = getJsonObject(request);
			log.d("UploadFileCommand: response: %s", json);
			// Must run before handleResponse so that oldId is set and the local row already
			// carries the server id when the hook runs.
			updateItems(context, resolver, json);
			handleResponse(context, resolver, json);
		} catch (Exception e) {
			log.e(e, "UploadFileCommand: cannot upload %s", uri);
		}
	}

	private void updateItems(Context context, ContentResolver resolver, JSONObject json)
			throws JSONException {
		
		// The query has to come before the update below, because the update replaces url with the
		// server URL and the source URI would no longer match.
		Cursor c = resolver.query(URI_ITEMS, new String[] {"_id"}, 
				"url=?", new String[] {uri.toString()}, null);
		if (c.moveToFirst()) {
			// If several rows match, only the first row's id is kept.
			oldId = c.getLong(0);
		}
		c.close();
		
		// The update happens only when the response has an id. root_id, created_at and url are
		// then required, and a missing one throws JSONException, which skips both the update and
		// handleResponse.
		if (json.optString("id", null) != null) {
			ContentValues values = new ContentValues();
			// Replaces the local primary key with the server id.
			values.put("_id", json.getLong("id"));
			values.put("server_root_id", json.getString("root_id"));
			values.put("created_at", parseJsonDate(json.getString("created_at")).getTime());
			values.put("url", json.getString("url"));
			values.put("image", json.getString("url"));
			resolver.update(URI_ITEMS, values, "url=?", new String[] {uri.toString()});
		}
	}
	
	/**
	 * Empty hook called after updateItems with the same response; subclasses override it.
	 */
	protected void handleResponse(Context context, ContentResolver resolver, JSONObject json)
			throws JSONException {
	}

	/**
	 * Measures the descriptor opened on this.uri; the file argument is used only in the log
	 * message. getStatSize gives -1 when the descriptor is not a regular file.
	 */
	private long getContentUriSize(ContentResolver resolver, Uri file)
			throws FileNotFoundException {
		
		ParcelFileDescriptor descriptor = resolver.openFileDescriptor(this.uri, "r");
		long size = descriptor.getStatSize();
		try {
			// A failed close is only logged; the measured size is still returned.
			descriptor.close();
		} catch (IOException e) {
			log.e(e, "Cannot close ParcelFileDescriptor for %s", file);
		}
		return size;
	}

	private ContentBody getFileBody(ContentResolver resolver, Uri file)	throws FileNotFoundException {
		
		ContentBody entity = null;
		String scheme = file.getScheme();
		// For content URIs the type comes from the resolver, and the length is measured separately
		// because a stream body cannot know its own size.
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			String itemMimeType = resolver.getType(file);
			// For example "image/jpeg" maps to "jpg", giving the part name "image.jpg"; an
			// unmapped type yields null and the name "image.null".
			String suggestedSuffix = MIME_TYPES.getExtensionFromMimeType(itemMimeType);
			
			log.d("UploadFileCommand: item mime type: %s, suggested suffix: %s",
					itemMimeType, suggestedSuffix);
			
			long length = getContentUriSize(resolver, file);
			log.d("UploadFileCommand: item length: %d", length);
			
			// A second descriptor is opened because getContentUriSize closed the first;
			// AutoCloseInputStream closes this one when the stream is closed.
			entity = new InputStreamBodyWithLength(
					new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(this.uri, "r")), length, 
					itemMimeType, "image." + suggestedSuffix);
			
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			File img = new File(file.getSchemeSpecificPart());
			
			// For file URIs the type is read from the image header, not from the file extension.
			String itemMimeType = getMimeType(img);
			String suggestedSuffix = MIME_TYPES.getExtensionFromMimeType(itemMimeType);
			
			log.d("UploadFileCommand: item mime type: %s, suggested suffix: %s, size: %d",
					itemMimeType, suggestedSuffix, img.length());
			
			entity = new FileBody(img,
					"image." + suggestedSuffix, itemMimeType, "UTF-8");
			
		} else {
			throw new IllegalArgumentException("Unsupported source scheme " + scheme);
		}
		
		return entity;
	}

	/**
	 * inJustDecodeBounds reads only the header, so no pixels are allocated; outMimeType is null
	 * when the file cannot be decoded as an image.
	 */
	private String getMimeType(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		return opts.outMimeType;
	}
	
	@Override
	protected String getApiPath() {
		return null;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the URI, the single value CREATOR reads back.
		uri.writeToParcel(dest, flags);
	}
	
	/**
	 * Stream part that reports a fixed length instead of the -1 InputStreamBody gives, so the part
	 * carries the size measured from the descriptor.
	 */
	private static class InputStreamBodyWithLength extends InputStreamBody {
		private final long contentLength;
		
		public InputStreamBodyWithLength(InputStream in, long contentLength, String mimeType,
				String filename) {
			super(in, mimeType, filename);
			this.contentLength = contentLength;
		}
		
		public InputStreamBodyWithLength(InputStream in, long contentLength,
				String filename) {
			super(in, filename);
			this.contentLength = contentLength;
		}
		
		@Override
		public long getContentLength() {
			return contentLength;
		}
	}
}
