/*
 * Photo row variant of the counter container whose items are image views sized and spaced from
 * dimension resources.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quanolor.event.R;
import com.quanolor.event.utils.view.RemoteImageView;

public class PhotoCounterControl extends ItemsCounterContainer<RemoteImageView> {
    /**
     * These field initializers run after the super constructor, but createItem is reached only
     * later through getItem, so size and margin are ready by then.
     */
    private int size = (int) getResources().getDimension(R.dimen.event_stream_pictures_size);
    private int margin = (int) getResources().getDimension(R.dimen.event_stream_pictures_margin);

    private Drawable placeHolder;

    public PhotoCounterControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * createItem reads this placeholder when each item is made, so set it before the first getItem
     * call.
     */
    public void setPlaceHolder(Drawable placeHolder) {
        this.placeHolder = placeHolder;
    }

    @Override
    protected RemoteImageView createItem() {
        RemoteImageView img = new RemoteImageView(getContext(), false, true, 7);
        RemoteImageView.setupStreamImageParams(img, size, size, margin, placeHolder, 0);
        return img;
    }
}
