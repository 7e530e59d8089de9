/*
 * Shows the posts of one event in a single list screen and records a visit when the screen is
 * left. start packs the event's local id, optional remote id and post type into the intent, and
 * onCreate reads them back and builds the query handler and stream manager that the list fragment
 * reaches through the delegate getters. createPageFragment builds that fragment from the three
 * extras, so onCreate must run first. A share-action receiver lives from onStart to onStop.
 */
package com.quanolor.event.ui.activities.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quanolor.event.network.PostType;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.ShareReciver;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;
import com.quanolor.event.ui.controls.CreatePanelView;

public class EventDetailsListActivity extends BaseActivity implements StreamFragmentownerDelegate {

    private static final String EVENT_ID_EXTRA = "event_id_extra";
    private static final String EVENT_REMOTE_ID_EXTRA = "EVENT_REMOTE_POST_ID_EXTRA";
    private static final String ARG_POST_TYPE = "EVENT_IS_STOR";

    private long localId;
    private long remoteId;
    private PostType eventType;
    private StreamAsyncQueryHandler loader;
    private EventPostsListFragment eventPostsListFragment;
    private StreamManager streamManager;

    private ShareReciver receiver;
    private IntentFilter intentFilter;
    /**
     * Keeps onStart from registering the receiver twice and onStop from unregistering one that is
     * not registered, which Android rejects with an IllegalArgumentException.
     */
    private boolean registered;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		receiver = new ShareReciver(this);
        intentFilter = new IntentFilter(ShareReciver.SHARE_ACTION);

        if (getIntent() != null) {
            // A missing extra reads as 0L; start leaves the remote id out when it is 0 or below,
            // so remoteId is then 0.
            localId = getIntent().getLongExtra(EVENT_ID_EXTRA, 0L);
            remoteId = getIntent().getLongExtra(EVENT_REMOTE_ID_EXTRA, 0L);
            eventType = PostType.valueOf(getIntent().getStringExtra(ARG_POST_TYPE));
        }

        loader = new StreamAsyncQueryHandler(this.getContentResolver());
        streamManager = new StreamManager(this);
	}
	
	 @Override
	protected void onStart() {
		super.onStart();
		 if (receiver != null && !registered) {
	            registerReceiver(receiver, intentFilter);
	            registered = true;
	        }
	}


	@Override
	protected void onStop() {
        if (receiver != null && registered) {
            unregisterReceiver(receiver);
            registered = false;
        }

        super.onStop();
	}

    @Override
	public MenuEnum getCurrentMenuItem() {
		return MenuEnum.NONE;
	}

	@Override
	protected void onPause() {
		streamManager.onActivityPause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}
	
	@Override
	protected Fragment createPageFragment() {
		eventPostsListFragment = EventPostsListFragment.create(localId, remoteId, eventType);
		return eventPostsListFragment;
	}

	@Override
	public void onBackPressed() {
        // Back first closes an open create panel and stays on the screen; only a back press with
        // the panel closed records the visit and leaves.
        if (eventPostsListFragment != null && eventPostsListFragment.isCreatePanelOpened()) {
            eventPostsListFragment.closeCreatePanel();
        } else {
            resetStatistics();
		    super.onBackPressed();
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the create form scrolls the list to its top; a cancelled form or
		// another request code leaves it where it was.
		if(requestCode == CreatePanelView.REQ_CREATE_FORM && resultCode == RESULT_OK && eventPostsListFragment != null) {
            eventPostsListFragment.scrollToUp();
		}
	}

	@Override
	protected void onDestroy() {
        // The back path already calls resetStatistics in onBackPressed; here it runs only when
        // isOnBack() from the base class returns false.
        if (!isOnBack()) {
		     resetStatistics();
        }
		super.onDestroy();
	}

    /**
     * Starts an asynchronous insert with token 0, no cookie and null values on the visit-history
     * URI built from remoteId.
     */
    private void resetStatistics() {
        Uri uri = GlomperStore.contentUri("user_visit_history_events_posts", remoteId);
        loader.startInsert(0, null, uri, null);
    }

    @Override
	protected void onResume() {
		super.onResume();
		streamManager.onActivityResume();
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
    public void setScrollableArea(View... vs) {
        super.setScrollableArea(vs);
    }

    public static void start(Context context, long postId, long remoteId, PostType eventType) {
        // A post id of 0 or below starts nothing; eventType must be non-null because its name() is
        // stored and onCreate rebuilds it with PostType.valueOf.
        if (postId > 0) {
            Intent intent = new Intent(context, EventDetailsListActivity.class);
            intent.putExtra(EVENT_ID_EXTRA, postId);
            intent.putExtra(ARG_POST_TYPE, eventType.name());
            if (remoteId > 0) {
                intent.putExtra(EVENT_REMOTE_ID_EXTRA, remoteId);
            }
            context.startActivity(intent);
        }
    }
}
