/*
 * Shows the user's own activity feed as a StreamListFragment, backed by a query loader and a
 * StreamManager that the fragment obtains through the StreamFragmentownerDelegate getters. start
 * launches it with CLEAR_TOP and SINGLE_TOP, so an existing instance is brought forward with the
 * activities above it cleared. A ShareReciver is registered for its broadcast action in onCreate
 * and unregistered in onDestroy, tying its lifetime to this activity. Each pause, unless the
 * inherited skip flag is set, clears the stored new-post and new-photo counts and records a
 * subscription visit through the loader.
 */
package com.quanolor.event.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.mystream.StreamListFragment;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;
import com.quanolor.event.ui.controls.CreatePanelView;

public class MyStreamActivity extends BaseActivity implements StreamFragmentownerDelegate{
	private StreamAsyncQueryHandler loader;
	private StreamManager streamManager;
	private StreamListFragment streamListFragment;
	private ShareReciver receiver;

	public static void start(Context context){
		start(context, MenuEnum.NONE, false, false);
	}
	
	public static void start(Context context, MenuEnum menu, boolean runMuself, boolean alredyInRoot) {
		Intent intent = new Intent(context, MyStreamActivity.class);
		intent.putExtra("KEY_IN_ROOT", alredyInRoot);
		// The navigation target is only passed for a real menu item that is not this screen
		// itself; start(context) passes NONE, so no KEY_NAVIGATION extra is added.
		if (menu != null && menu != MenuEnum.NONE && !runMuself) {
			intent.putExtra("KEY_NAVIGATION", menu.name());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The new-post count is cleared on creation as well as on each pause, so the feed opens
		// with no pending-new count.
		Storage.resetNewPostsCount(this);

		loader = new StreamAsyncQueryHandler(this.getContentResolver());
		streamManager = new StreamManager(this);
		registerReceiver(receiver = new ShareReciver(this), new IntentFilter((ShareReciver.SHARE_ACTION)));
	}
	
	@Override
	protected void onDestroy() {
		if(receiver != null){
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.getMainFragment().onActivityResult(requestCode, resultCode, data);
		// The result is forwarded to the main fragment first; only a successful return from the
		// create form then scrolls the list back to its top.
		if(requestCode == CreatePanelView.REQ_CREATE_FORM && resultCode == RESULT_OK && streamListFragment!=null){
			streamListFragment.scrollToUp();
		}
	}
	
	@Override
	protected void onPause() {
		streamManager.onActivityPause();
		if(!ignoreResetOnPause){
			resetStatistics();
		} else {
			ignoreResetOnPause = false;
		}
		super.onPause();
	}
	
	private void resetStatistics() {
		Storage.resetNewPostsCount(this);
		Storage.resetNewPhotosCount(this);
        // Token 0 and null cookie and values: the insert into the subscription visit-history URI
        // runs asynchronously and its completion is not distinguished from other operations.
        loader.startInsert(0, null, GlomperStore.contentUri("user_visit_history_subscription"), null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		streamManager.onActivityResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Instance state is not saved.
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
		return streamListFragment = StreamListFragment.create(this);
	}
	
	@Override
	protected boolean isShowMenuButton() {
		return true;
	}
	
	@Override
	public MenuEnum getCurrentMenuItem() {
		// The first call after a new intent returns the inherited navigationMenu and clears the
		// flag; later calls highlight ACTIVITY_FEED.
		if (inNewIntent){
			inNewIntent =false;
			return navigationMenu;
		} else {
			return MenuEnum.ACTIVITY_FEED;
		}
	}
	
	@Override
	public void onBackPressed() {
		// While the create panel is open, back closes it instead of finishing the activity.
		if(streamListFragment!=null && streamListFragment.isCreatePanelOpened()){
			streamListFragment.closeCreatePanel();
		} else {
			super.onBackPressed();
		}
	}
}
