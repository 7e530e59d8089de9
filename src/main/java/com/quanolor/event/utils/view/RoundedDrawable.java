/*
 * Fills its bounds with a tiled bitmap clipped to a rounded rectangle, then outlines the shape
 * with a 2-pixel white stroke. The tile bitmap and corner radius are loaded from resources by the
 * first instance and shared by every later one.
 */
package com.quanolor.event.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.quanolor.event.R;

public class RoundedDrawable extends Drawable {

	private Paint paint;
	private Paint whitePaint;
	private Path clipPath;
	private static float radius;
	private static Bitmap tileBitmap;

	public RoundedDrawable(Context context) {
		// The static fields are filled only on the first construction; later contexts' resources
		// are never read.
		if (tileBitmap == null) {
			tileBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.action_text_bg_part);

			radius = context.getResources().getDimension(R.dimen.raund_5px);
		}

		paint = new Paint();
		
		whitePaint = new Paint();
		whitePaint.setStyle(Paint.Style.STROKE);
		whitePaint.setColor(Color.WHITE);
		whitePaint.setAntiAlias(true);
		whitePaint.setStrokeWidth(2);
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left,top,right, bottom);
	}

	@Override
	public void draw(Canvas canvas) {
		// The rectangle runs from (1,1) to the bounds' right and bottom edges and serves for both
		// the clip and the stroke.
		RectF rect = new RectF(1, 1, getBounds().right + 0, getBounds().bottom + 0);
		// The clip path is built once from the bounds at the first draw, so later bound changes do
		// not rebuild it.
		if(clipPath == null)
		{
			clipPath = new Path();
			clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		}
		canvas.clipPath(clipPath);
		// Columns step by tile width and rows by tile height. For example, 100 by 50 bounds with a
		// 40 by 20 tile draw columns at 0, 40 and 80 and rows at 0, 20 and 40.
		for (int x = 0; x < getBounds().right; x += tileBitmap.getWidth()) {
			canvas.drawBitmap(tileBitmap, x, 0, paint);
			for (int y = 0; y < getBounds().bottom; y += tileBitmap.getHeight()) {
				canvas.drawBitmap(tileBitmap, x, y, paint);
			}
		}
		canvas.drawRoundRect(rect, radius, radius, whitePaint);// for stroke
	}
}
