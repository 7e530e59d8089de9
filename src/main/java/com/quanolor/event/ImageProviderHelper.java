/*
 * Holds two content URIs built under GlomperStore's content URI and two update methods for image
 * size and image cache data whose bodies are empty, so calls return without touching the store or
 * using any argument.
 */
package com.quanolor.event;

import android.content.Context;
import android.net.Uri;

import com.quanolor.event.store.GlomperStore;

public class ImageProviderHelper {
	/** images content-uri that skips change notification */
	private static final Uri URI_IMAGES = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
			"items/images").buildUpon().fragment("skipnotify").build();
	private static final Uri URI_IMG_CACHE = GlomperStore.noNotifyUri("cache/stream/img");

	public static void updateImageSize(final Context ctx, final String url, final int width,
			final int height) {
		// currently does nothing
	}

	public static void updateImageCache(final Context ctx, final String cacheColumntUrl,
			final String url, final long sourceId, final int width, final int height) {
		// currently does nothing
	}
}
