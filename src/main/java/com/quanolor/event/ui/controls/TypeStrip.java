/*
 * Strip whose start position comes from its adapter, so setAdapter must be given an
 * EventTypeStripAdapter or the cast in getAdapter fails when getInitSelection runs.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.quanolor.event.ui.adapters.EventTypeStripAdapter;

public class TypeStrip extends BaseStrip {

    public TypeStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public EventTypeStripAdapter getAdapter() {
        return (EventTypeStripAdapter) mAdapter;
    }

    @Override
    protected int getInitSelection() {
        return getAdapter().getInitIndex();
    }
}
