/*
 * Pairs a cached image's path with its Bitmap held through a SoftReference, so the garbage
 * collector may reclaim the bitmap under memory pressure while the path stays.
 */
package com.quanolor.event;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class ImageCacheEntry {

	// *******************************************************************************
	// ** ImageCacheEntry
	// *******************************************************************************
	final String path;
	private final SoftReference<Bitmap> bitmap;

	public ImageCacheEntry(final Bitmap bitmap, final String path) {
		this.bitmap = new SoftReference<Bitmap>(bitmap);
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public Bitmap getBitmap() {
		// Returns null once the bitmap was collected or clear was called, so callers need to
		// handle null.
		return bitmap.get();
	}

	/** clear on referenced objects */
	public void clear() {
		bitmap.clear();
	}
}
