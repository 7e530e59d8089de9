/*
 * Keeps its own Matrix as the only source of the image transform. fitImage resets it to a centred
 * fit whenever the drawable or the size changes. Pinch and drag gestures post a scale or a
 * translation onto it, and keepInView corrects it after each gesture before applying it. zoom
 * tracks the scale over the fit, between 1 and MAX_ZOOM, and canPan lets an enclosing pager decide
 * who gets a horizontal drag.
 */
package com.quanolor.event.ui.controls.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.quanolor.event.ImageCache;
import com.quanolor.event.utils.view.IRemoteImageView;

/**
 * Full-screen photo that fits the view and can be zoomed with two fingers and panned with one.
 * It remembers the cache entry of the image bound to it, so the file behind it can be saved or
 * sent.
 */
public class ScaleImageView extends ImageView implements IRemoteImageView {

    /**
     * Upper bound of zoom; pinching past it is clamped here.
     */
    private static final float MAX_ZOOM = 4f;

    private ImageCache.ImageCacheTag cacheTag;
    /**
     * Set with setImageMatrix after every change, and drawn as it is because the scale type is
     * MATRIX.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Zoom over the fitted size; 1 shows the whole image.
     */
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without MATRIX, ImageView would apply its own fit and ignore setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: at zoom 3 a pinch factor of 2 clamps to 4, so the matrix is scaled by
                // only 4/3 about the focus point; zooming out stops at 1 in the same way.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size drags move nothing, which leaves them to the pager.
                if (zoom > 1f) {
                    // GestureDetector's distances are the previous position minus the current one,
                    // so negating them moves the image with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Clicks come only from confirmed single taps, because onTouchEvent consumes every
                // event.
                return performClick();
            }
        });
    }

    public void setCacheTag(ImageCache.ImageCacheTag cacheTag) {
        this.cacheTag = cacheTag;
    }

    public ImageCache.ImageCacheTag getCacheTag() {
        return cacheTag;
    }

    /**
     * Lets go of the image so that its bitmap can be freed; nothing is drawn afterwards.
     */
    public void recycle() {
        super.setImageDrawable(null);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable always starts fitted at zoom 1, dropping any earlier zoom or pan.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Also covers the first layout, since fitImage does nothing while the width is 0.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and the view always consumes the touch, so a parent gets
        // it only by intercepting.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * True when the zoomed image has more to show in that direction: positive for its right part,
     * negative for its left part.
     */
    public boolean canPan(int direction) {
        if (zoom <= 1f) {
            return false;
        }
        RectF rect = getImageRect();
        // Example: view width 1080 and image rect from -200 to 1500: a positive direction is true
        // (1500 > 1080), and so is a negative one (-200 < 0).
        return direction > 0 ? rect.right > getWidth() : rect.left < 0;
    }

    /**
     * Shows the whole image centred, without zoom.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout, or without a sized drawable, nothing changes, and the matrix keeps its
        // earlier state until a later size or drawable change.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // Example: a 2000x1000 image in a 1000x1000 view gives scale min(0.5, 1) = 0.5, so
        // 1000x500, moved down by 250 to centre it.
        float scale = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise moves it so
     * that no gap shows at its edges.
     */
    private void keepInView() {
        RectF rect = getImageRect();
        matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float correction(float start, float end, int size) {
        // Example: size 1000 with the image from 100 to 700 gives 400/2 - 100 = 100, placing it at
        // 200..800; from 50 to 1550 it gives -50, closing the left gap.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private RectF getImageRect() {
        Drawable drawable = getDrawable();
        // Without a drawable the rect is empty, so a correction only centres a zero-size rect.
        RectF rect = new RectF(0, 0, drawable == null ? 0 : drawable.getIntrinsicWidth(),
                drawable == null ? 0 : drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }
}
