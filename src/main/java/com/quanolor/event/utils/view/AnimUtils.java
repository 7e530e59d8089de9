/*
 * Builds new TranslateAnimation objects whose offsets are fractions of the parent's size, so a
 * value of 1 means one full parent width or height. Every call returns a fresh instance, so one
 * view's animation is never shared with another. inFromRight and outToLeft move in the same
 * direction, as do inFromLeft and outToRight, so each pair slides one view in while the other
 * leaves on the same side.
 */
package com.quanolor.event.utils.view;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations, relative to the parent: a pop-up from the bottom and the four horizontal
 * slides of a flipper.
 */
public final class AnimUtils {

    /**
     * Duration of the flipper slides, so callers can add them up to wait for a swipe to finish.
     */
    private static final long SLIDE_DURATION = 350L;

    private AnimUtils() {
    }

    /**
     * Slides in from one parent height below; the caller sets the duration.
     */
    public static Animation popFromBottomAnimation() {
        // Y runs from 1 to 0 parent heights; without a setDuration call the animation keeps
        // Animation's default duration of 0 and jumps straight to the end.
        Animation anim = slide(0, 0, 1, 0);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    public static Animation inFromRightAnimation() {
        return horizontalSlide(1, 0);
    }

    public static Animation outToLeftAnimation() {
        return horizontalSlide(0, -1);
    }

    public static Animation inFromLeftAnimation() {
        return horizontalSlide(-1, 0);
    }

    public static Animation outToRightAnimation() {
        return horizontalSlide(0, 1);
    }

    private static Animation horizontalSlide(float fromX, float toX) {
        // Y stays at 0 so only X moves; for example, fromX -1 to toX 0 starts one parent width to
        // the left and ends in place.
        Animation anim = slide(fromX, toX, 0, 0);
        anim.setDuration(SLIDE_DURATION);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    private static Animation slide(float fromX, float toX, float fromY, float toY) {
        return new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
    }
}
