/*
 * FrameLayout that turns off child clipping when it is built, so a child drawn partly outside the
 * frame during an animation stays visible.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame of the "share to lifestream" hint. Its child slides in and out from the right, so the
 * frame does not clip it while it moves.
 */
public class BigView extends FrameLayout {

    public BigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }
}
