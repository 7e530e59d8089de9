/*
 * Builds the two slides as TranslateAnimations measured in the view's own width: 1 is one full
 * width to the right and 0 is its layout place. Both share the duration and the deceleration, and
 * only the direction differs.
 */
package com.quanolor.event.ui.util;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Animations of the "share to lifestream" hint: it slides in from the right edge and slides back
 * out to the right.
 */
public final class AnimationHelper {

    /**
     * Length of each slide, in milliseconds.
     */
    private static final long SHARE_DURATION = 500L;

    private AnimationHelper() {
    }

    public static Animation shareAnimationRightToLeft() {
        return shareSlide(1, 0);
    }

    public static Animation shareAnimationRightToLeftBack() {
        return shareSlide(0, 1);
    }

    private static Animation shareSlide(float fromX, float toX) {
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(SHARE_DURATION);
        anim.setInterpolator(new DecelerateInterpolator());
        // The hint stays where the slide ends until its visibility changes.
        anim.setFillAfter(true);
        return anim;
    }
}
