/*
 * Wraps a Drawable that may be null and reports a fixed intrinsic size, while forwarding drawing,
 * alpha and color filter to the wrapped Drawable. With a null placeholder it draws nothing,
 * ignores alpha and filter, and reports TRANSPARENT.
 */
package com.quanolor.event.utils.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Shows a placeholder while reserving the size of the image to come: the intrinsic size is the
 * given width and height, and the placeholder is drawn within the bounds.
 */
public class PlaceholderDrawable extends Drawable {

	private final Drawable placeholder;
	/**
	 * Returned as given with no check, so a 0 or negative value reaches the layout unchanged.
	 */
	private final int width;
	private final int height;

	public PlaceholderDrawable(Drawable placeholder, int width, int height) {
		this.placeholder = placeholder;
		this.width = width;
		this.height = height;
	}

	@Override
	public void draw(Canvas canvas) {
		if (placeholder != null) {
			// The placeholder is shared, so it gets this drawable's bounds on every draw.
			placeholder.setBounds(getBounds());
			// Without the setBounds call above, the placeholder would draw at whatever bounds it
			// last had.
			placeholder.draw(canvas);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getOpacity() {
		// TRANSPARENT when there is no placeholder, so the system does not treat the area as
		// covering what lies behind it.
		return placeholder != null ? placeholder.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	public void setAlpha(int alpha) {
		if (placeholder != null) {
			// These calls change the wrapped Drawable itself, so any other holder of the same
			// instance sees the new alpha or filter too.
			placeholder.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (placeholder != null) {
			placeholder.setColorFilter(cf);
		}
	}
}
