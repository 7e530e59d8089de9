/*
 * Bitmap drawable that keeps the url it was made for and reports whether its bitmap is recycled.
 */
package com.quanolor.event.utils.view;

import android.graphics.Bitmap;

public class RemoteDrawable extends FastBitmapDrawable
{
    public final String url;

    public RemoteDrawable(Bitmap b, String url)
    {
        super(b);
        this.url = url;
    }

    public boolean isRecycled()
    {
        return mBitmap.isRecycled();
    }
}
