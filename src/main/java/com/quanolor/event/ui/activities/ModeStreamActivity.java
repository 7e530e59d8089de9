/*
 * Hosts a stream list for one StreamMode, chosen by the caller through create, which stores the
 * mode's name in the intent under KEY_MODE for onCreate to turn back into the enum. onCreate
 * builds a query loader and a StreamManager that the list fragment reaches through the
 * StreamFragmentownerDelegate getters. The fragment is made with the mode by createPageFragment
 * and kept so that back presses and menu highlighting can consult it. Pause and resume are
 * forwarded to the StreamManager.
 */
package com.quanolor.event.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.mystream.StreamListFragment;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;

public class ModeStreamActivity extends BaseActivity implements StreamFragmentownerDelegate{
	public static final String KEY_MODE = "KEY_MODE";
	private StreamAsyncQueryHandler loader;
	private StreamManager streamManager;
	private StreamListFragment streamListFragment;
	private StreamMode mode;
	
	public static void create(Context context, StreamMode mode){
		Intent intent = new Intent(context, ModeStreamActivity.class);
		intent.putExtra(KEY_MODE, mode.name());
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// valueOf throws if the extra is absent or not an enum name, so this activity must be
		// started through create.
		mode = StreamMode.valueOf(getIntent().getStringExtra(KEY_MODE));
		loader = new StreamAsyncQueryHandler(this.getContentResolver());
		streamManager = new StreamManager(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		this.getMainFragment().onActivityResult(requestCode, resultCode, data);
	};
	
	@Override
	protected void onPause() {
		streamManager.onActivityPause();
		// ignoreResetOnPause is an inherited one-shot flag: when set, this pause skips the reset
		// and clears it, so the next pause resets again.
		if(!ignoreResetOnPause){
			resetStatistics();
		} else {
			ignoreResetOnPause = false;
		}
		super.onPause();
	}
	
	private void resetStatistics() {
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
		return streamListFragment = StreamListFragment.create(this, mode);
	}
	
	@Override
	protected boolean isShowMenuButton() {
		return true;
	}
	
	@Override
	public MenuEnum getCurrentMenuItem() {
		// inNewIntent is consumed on read: the first call after a new intent returns the inherited
		// navigationMenu, and later calls fall back to the mode, e.g. POPULAR_NEARBY maps to
		// MenuEnum.POPULAR_NEARBY and every other mode to NONE.
		if (inNewIntent){
			inNewIntent =false;
			return navigationMenu;
		} else {
			switch (mode) {
			case POPULAR_NEARBY:
				return MenuEnum.POPULAR_NEARBY;
			default:
				return MenuEnum.NONE;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// A back press with the create panel open only closes the panel; the next one leaves the
		// activity.
		if(streamListFragment!=null && streamListFragment.isCreatePanelOpened()){
			streamListFragment.closeCreatePanel();
		} else {
			super.onBackPressed();
		}
	}
}
