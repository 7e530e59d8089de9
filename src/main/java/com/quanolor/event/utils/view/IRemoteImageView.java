/*
 * Contract for a view that holds a cache tag, can free its image, and takes drawables and
 * visibility changes.
 */
package com.quanolor.event.utils.view;

import android.graphics.drawable.Drawable;

import com.quanolor.event.ImageCache;

public interface IRemoteImageView
{
	void setCacheTag(ImageCache.ImageCacheTag cacheTag);
	
	void recycle();
	
	void setVisibility(int visibility);
	
	boolean isShown();
	
	void setImageDrawable(Drawable drawable);
}
