/*
 * Opens a screen for one poster stream. The static launcher puts the stream id and name into the
 * intent, and onCreate reads them back and builds a query handler on the content resolver plus a
 * stream manager. Fragments reach that handler and manager through the StreamFragmentownerDelegate
 * getters. Pause and resume are forwarded to the manager. The page fragment is built from the id
 * and name, so those fields are only meaningful once onCreate has read the intent.
 */
package com.quanolor.event.ui.activities.posters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;

public class PosterStreamActivity extends BaseActivity implements StreamFragmentownerDelegate {

    private static final String KEY_POSTER_STREAM_NAME = "ARG_POSTER_STREAM_NAME";
    private static final String KEY_POSTER_STREAM_ID = "ARG_POSTER_STREAM_ID";

    /**
     * The extra keys are private, so this is the way to pass the id and name that onCreate
     * expects.
     */
    public static void runActivity(Context context, long posterStreamId, String posterStreamName) {
        Intent intent = new Intent(context, PosterStreamActivity.class);
        intent.putExtra(KEY_POSTER_STREAM_ID, posterStreamId);
        intent.putExtra(KEY_POSTER_STREAM_NAME, posterStreamName);
        context.startActivity(intent);
    }

    private long posterStreamId;
    private String posterName;
    private StreamAsyncQueryHandler loader;
    private StreamManager streamManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch without the id extra leaves -1 here. The fragment then queries for stream -1
        // and gets no rows.
        posterStreamId = getIntent().getLongExtra(KEY_POSTER_STREAM_ID, -1);
        posterName = getIntent().getStringExtra(KEY_POSTER_STREAM_NAME);

        loader = new StreamAsyncQueryHandler(getContentResolver());
        streamManager = new StreamManager(this);
    }

    @Override
    protected void onPause() {
        // The manager is told about the pause before the base class pauses. On resume the order is
        // the reverse: the base class resumes first, then the manager.
        streamManager.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        streamManager.onActivityResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public StreamAsyncQueryHandler getStreamLoader() {
        return loader;
    }

    @Override
    public StreamManager getStreamManager() {
        return streamManager;
    }

    @Override
    protected Fragment createPageFragment() {
        return PosterStreamFragment.create(posterName, posterStreamId);
    }

    @Override
    protected boolean isShowMenuButton() {
        return true;
    }
}
