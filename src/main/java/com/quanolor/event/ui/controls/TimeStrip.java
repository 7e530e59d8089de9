/*
 * BaseStrip whose adapter is read as a StripAdapter and whose first selected item is the position
 * that adapter reports for today.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.quanolor.event.ui.adapters.StripAdapter;

/**
 * Date strip that starts on today's item.
 */
public class TimeStrip extends BaseStrip {

    public TimeStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public StripAdapter getAdapter() {
        // The adapter must be a StripAdapter or this cast throws.
        return (StripAdapter) mAdapter;
    }

    @Override
    protected int getInitSelection() {
        // Called from setAdapter after mAdapter is set.
        return getAdapter().getToday();
    }
}
