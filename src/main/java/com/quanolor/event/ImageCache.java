/*
 * Groups image caching settings: a tag pairing a source URL with a local path, immutable Options
 * saying whether to downsample and resize and to what width, three preset Options, and a URL
 * fragment marker for gallery images.
 */
package com.quanolor.event;

import java.io.Serializable;

public class ImageCache {

	public static final class ImageCacheTag {
		public final String url;
		public final String path;

		public ImageCacheTag(final String url, final String path) {
			this.url = url;
			this.path = path;
		}

		@Override
		public String toString() {
			return "ICT: " + url + " -> " + path;
		}
	}

	// *******************************************************************************
	// ** ImageCache
	// *******************************************************************************
	/**
	 * Options for image caching.
	 */
	public static final class Options implements Serializable {

		public final boolean downsample;
		public final boolean resize;
		/**
		 * Target width in pixels; the presets use 620 for stream and avatar images and 2048 for
		 * gallery images.
		 */
		public final int width;

		public Options(final boolean downsample, final boolean resize, final int width) {
			this.downsample = downsample;
			this.resize = resize;
			this.width = width;
		}
	}

	// image width for gallery images
	private static final int GALLERY_WIDTH = 1024 * 2;
	// image width for in stream images
	private static final int INLINE_WIDTH = 620;

	// **************************************************
	// ** Options
	// **************************************************
	public static final Options OPTS_STREAM_IMG = new Options(true, true, INLINE_WIDTH);
	public static final Options OPTS_GALLERY_IMG = new Options(true, true, GALLERY_WIDTH);
	/**
	 * Avatars are downsampled but not resized.
	 */
	public static final Options OPTS_AVATAR = new Options(true, false, INLINE_WIDTH);

	public static final String FRAGMENT_GALLERY = "#.scaleX_1";
	/**
	 * Equals 10, the character count of FRAGMENT_GALLERY, visible only inside this package.
	 */
	static final int FRAGMENT_GALLERY_LENGTH = FRAGMENT_GALLERY.length();

}
