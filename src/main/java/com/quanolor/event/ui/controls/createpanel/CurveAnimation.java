/*
 * Translation-only animation on a quadratic Bézier whose last point is the zero offset, so the
 * formula needs only the start and control terms. The back flag only reverses the time parameter.
 */
package com.quanolor.event.ui.controls.createpanel;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view along a curve between an offset and its own place. The path is a quadratic curve
 * that starts at (fromX, fromY), bends towards (toX, toY) and ends at the view's layout position,
 * where the view is shown once the animation is over. The back path runs the other way, from the
 * layout position out to (fromX, fromY).
 */
public class CurveAnimation extends Animation {

    private final float fromX;
    private final float fromY;
    private final float controlX;
    private final float controlY;
    private final boolean back;

    public CurveAnimation(int fromX, int fromY, int toX, int toY, int durationMs) {
        this(fromX, fromY, toX, toY, durationMs, false);
    }

    public CurveAnimation(int fromX, int fromY, int toX, int toY, int durationMs, boolean back) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.controlX = toX;
        this.controlY = toY;
        this.back = back;
        setDuration(durationMs);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Weight of the start offset falls from 1 to 0 on the way in and rises on the way back.
        float s = back ? interpolatedTime : 1 - interpolatedTime;
        // c is the control weight 2s(1-s); the end weight (1-s)² multiplies 0 and drops out.
        // Example: from (100,0) with control (50,50), at s=0.5, x = 0.25*100 + 0.5*50 = 50 and y =
        // 0.5*50 = 25.
        float c = 2 * s * (1 - s);
        float x = s * s * fromX + c * controlX;
        float y = s * s * fromY + c * controlY;
        t.getMatrix().setTranslate(x, y);
    }
}
