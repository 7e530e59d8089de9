/*
 * Base for the stream list adapters. Subclasses bind rows from a layout resource and react to the
 * list's scroll state. A single optional listener hears each content change after the cursor
 * adapter has handled it.
 */
package com.quanolor.event.ui.activities.streams;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.widget.ResourceCursorAdapter;

/**
 * Cursor adapter for the stream lists: it hears the list's scroll state and tells a listener
 * when its content has changed.
 */
public abstract class ScrollableAdapter extends ResourceCursorAdapter {

    /**
     * Told after the adapter's cursor reports a change of its content.
     */
    public interface ContentChangedListener {
        void onContentChanged();
    }

    /**
     * Only one listener is kept: setting another replaces it, and null turns the notice off.
     */
    private ContentChangedListener onChangedListener;

    public ScrollableAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
        super(context, layout, c, autoRequery);
    }

    /**
     * Receives the scroll state of the list showing this adapter (AbsListView.OnScrollListener
     * SCROLL_STATE_* values).
     */
    public abstract void onScrollStateChanged(int scrollState);

    public void setOnChangedListener(ContentChangedListener listener) {
        onChangedListener = listener;
    }

    @Override
    protected void onContentChanged() {
        // The superclass runs first, so with autoRequery the cursor is requeried before the
        // listener looks at the data.
        super.onContentChanged();
        if (onChangedListener != null) {
            onChangedListener.onContentChanged();
        }
    }

    /**
     * Exposes CursorAdapter's protected mContext, the context the adapter was built with, to code
     * outside subclasses.
     */
    public Context getContext() {
        return mContext;
    }

    public Resources getResources() {
        return mContext.getResources();
    }
}
