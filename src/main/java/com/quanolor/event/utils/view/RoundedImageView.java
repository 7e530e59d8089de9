/*
 * Image view that clips its drawing to a rounded rectangle. The corner radius is 7 by default, or
 * comes from an attribute or a constructor argument.
 */
package com.quanolor.event.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

	private Path clipPath;
	private float radius;

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reads a float attribute named radius under the literal namespace string, falling back to
		// 7.
		radius = attrs != null ? attrs.getAttributeFloatValue("namespace",
				"radius", 7) : 7;
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context) {
		this(context, null, 0);
	}
	/**
	 * The int radius overrides whatever the chained constructor set.
	 */
	public RoundedImageView(Context context, int radius) {
		this(context, null, 0);
		this.radius = radius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is built once from the size at the first draw and then kept, so later size
		// changes keep the old clip.
		if (clipPath == null) {
			clipPath = new Path();
			clipPath.addRoundRect(
					new RectF(0, 0, getWidth(), getHeight()), radius, radius,
					Path.Direction.CW);
		}
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}
}
