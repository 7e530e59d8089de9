/*
 * Gallery that replaces free fling scrolling with a single-step move, so each swipe lands exactly
 * on the neighbouring slide.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery of the tour slides that moves one slide per fling.
 */
public class TourGallery extends Gallery {

    public TourGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling to the right shows the previous slide, one to the left the next; the arrow key
        // moves exactly one item with the gallery's own animation.
        onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        // super.onFling is never called, so Gallery's momentum scroll never starts; true marks the
        // fling as consumed.
        return true;
    }
}
