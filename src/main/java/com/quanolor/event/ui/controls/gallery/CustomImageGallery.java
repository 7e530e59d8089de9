/*
 * ViewPager that asks a ScaleImageView page whether it can still pan before it treats a horizontal
 * drag as a page turn.
 */
package com.quanolor.event.ui.controls.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pager of full-screen photos. A zoomed photo pans under the finger; the pager turns the page
 * only once the photo cannot move further that way.
 */
public class CustomImageGallery extends ViewPager {

    public CustomImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ScaleImageView) {
            // ViewPager's dx is positive for a finger moving right, which reveals the image's left
            // part, hence the sign flip before canPan.
            return ((ScaleImageView) v).canPan(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
