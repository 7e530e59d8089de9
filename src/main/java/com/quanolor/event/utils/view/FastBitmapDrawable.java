/*
 * Presents a bitmap as a Drawable that stretches it to getBounds() with bitmap filtering, and
 * routes alpha and color filter to the single Paint it keeps for drawing.
 */
package com.quanolor.event.utils.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to the bounds. mBitmap may be recycled and dropped by its owner while the
 * drawable is still attached; nothing is drawn then.
 */
public class FastBitmapDrawable extends Drawable {

	/**
	 * The field is package-visible and not final, so code in this package can replace or null it
	 * after construction.
	 */
	Bitmap mBitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public FastBitmapDrawable(Bitmap b) {
		mBitmap = b;
	}

	@Override
	public void draw(Canvas canvas) {
		// The field is read once into a local so that the null check, the recycled check and the
		// draw all see the same bitmap, even if mBitmap is reassigned meanwhile.
		final Bitmap bitmap = mBitmap;
		if (bitmap != null && !bitmap.isRecycled()) {
			// A null source rect draws the whole bitmap, scaled into the bounds.
			canvas.drawBitmap(bitmap, null, getBounds(), paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		// With no bitmap the intrinsic size is 0, so a layout that sizes itself from this drawable
		// sees an empty one.
		return mBitmap != null ? mBitmap.getWidth() : 0;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap != null ? mBitmap.getHeight() : 0;
	}

	@Override
	public int getOpacity() {
		// Always TRANSLUCENT, because the bitmap may carry alpha and setAlpha can lower it.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
