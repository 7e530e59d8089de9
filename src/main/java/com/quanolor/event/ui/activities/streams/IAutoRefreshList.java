/*
 * Callback contract between a stream list and its loader: load results and query cursors arrive
 * through the on… methods, while the getters supply stream and post ids, mode, filter and group
 * flag.
 */
package com.quanolor.event.ui.activities.streams;

import android.database.Cursor;

import com.quanolor.event.streams.StreamMode;

public interface IAutoRefreshList {
  public void onFirstLoaded(boolean withStub);
  public void onOlderLoaded(boolean moreAvailable);

  public void onStreamsQueryComplete(Cursor cursor);
  public void onMetadataQueryComplete(Cursor cursor);

  public long getStreamId();
  public long getRemotePostId();
  public long getLocalPostId();

  public StreamMode getMode();
  public void setProgress(boolean visible);
  public void setProgress(boolean visible, boolean partialVisibility);
  public void hideNoPostMsg();
  public String getFilter();
  public boolean isGroup();
}
