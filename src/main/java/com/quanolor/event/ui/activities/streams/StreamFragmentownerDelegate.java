/*
 * Declares what a stream fragment's owner supplies: a setter for scrollable views, plus the stream
 * loader and manager.
 */
package com.quanolor.event.ui.activities.streams;

import android.view.View;

public interface StreamFragmentownerDelegate {

	public abstract void setScrollableArea(View... views);

	public abstract StreamAsyncQueryHandler getStreamLoader();

	public abstract StreamManager getStreamManager();
}
