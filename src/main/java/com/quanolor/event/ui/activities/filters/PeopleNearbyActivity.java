package com.quanolor.event.ui.activities.filters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;

/**
 * Hosts the people-nearby stream fragment and serves as its StreamFragmentownerDelegate, which the
 * fragment reaches by casting its activity. onCreate creates the query handler and stream manager
 * that the delegate getters return. Pause and resume are forwarded to the stream manager, before
 * super on pause and after super on resume. The page fragment, the menu button and the current
 * menu entry come from the BaseActivity hooks.
 */
public class PeopleNearbyActivity extends BaseActivity implements StreamFragmentownerDelegate{

    private StreamAsyncQueryHandler loader;

    private StreamManager streamManager;

    /**
     * Starts the activity from any Context with a plain explicit intent and no extras.
     */
    public static void runActivity(Context context) {
        Intent intent = new Intent(context, PeopleNearbyActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loader = new StreamAsyncQueryHandler(getContentResolver());

        streamManager = new StreamManager(this);
    }
    @Override
    protected void onPause() {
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
        // BaseActivity gets its page content from this factory.
        return PeopleNearbyFragment.create();
    }

    @Override
    protected boolean isShowMenuButton() {
        return true;
    }

    @Override
    public MenuEnum getCurrentMenuItem() {
        return MenuEnum.PEOPLE_NEARBY;
    }


}
