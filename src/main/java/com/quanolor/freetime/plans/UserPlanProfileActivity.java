/*
 * Shows the plan list of one user, whose id is read from USER_ID_EXTRA. That id is compared with
 * the stored user id to decide whether this is the viewer's own profile, which controls the menu
 * button and which analytics event is sent. As in the catalog screen, a stream loader and manager
 * are exposed to fragments, and the manager is paused and resumed with the activity. A successful
 * create-form result scrolls the list to the top, while every other result is forwarded to the
 * list fragment.
 */
package com.quanolor.freetime.plans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quanolor.event.flurry.FlurryUtils;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;
import com.quanolor.event.ui.controls.CreatePanelView;

import java.util.Locale;

public class UserPlanProfileActivity extends BaseActivity implements
		StreamFragmentownerDelegate, LocationListFragment.LocaleActivitySupport {
	/**
	 * Intent extra holding the id of the profile's user.
	 */
	public static final String USER_ID_EXTRA = "user_id_extra";

	/**
	 * Extra written by start; when true, getCurrentMenuItem reports USER_NAME instead of NONE.
	 */
	private static final String ARG_FROM_MENU = "fromMenu";

	private StreamAsyncQueryHandler loader;

	private StreamManager streamManager;

	private UserPlansListFragment userPostsListFragment;

	/**
	 * 0 when the intent has no user id extra.
	 */
	private long id;

	private boolean myProfile;

	private boolean fromMenu;

	private Locale locale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		locale = Locale.getDefault();

		if (getIntent() != null) {
			id = getIntent().getLongExtra(USER_ID_EXTRA, 0);
		}
		// Computed once here; isShowMenuButton reads this cached value.
		myProfile = id == Storage.getUserLongId(this);

		fromMenu = getIntent().getBooleanExtra(ARG_FROM_MENU, false);

		loader = new StreamAsyncQueryHandler(getContentResolver());
		streamManager = new StreamManager(this);
	}

	@Override
	protected boolean isShowMenuButton() {
		return myProfile;
	}

	@Override
	protected void collectFlurry() {
		// Compares against the stored id at call time rather than using the cached myProfile.
		if (id == Storage.getUserLongId(this)) {
			FlurryUtils.onMyProfileOpened();
		} else {
			super.collectFlurry();
		}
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
	public MenuEnum getCurrentMenuItem() {
		return fromMenu ? MenuEnum.USER_NAME : MenuEnum.NONE;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected Fragment createPageFragment() {
		userPostsListFragment = UserPlansListFragment.create(id);
		return userPostsListFragment;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful create-form result only scrolls the list up and is not forwarded; any other
		// result, including a failed create, goes to the fragment.
		if (requestCode == CreatePanelView.REQ_CREATE_FORM
				&& resultCode == Activity.RESULT_OK) {
			if (userPostsListFragment != null) {
				userPostsListFragment.scrollToUp();
			}
		} else {
			if (userPostsListFragment != null) {
				userPostsListFragment.onActivityResult(requestCode, resultCode,
						data);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An open create panel is closed instead of leaving the screen.
		if (userPostsListFragment != null && userPostsListFragment.isCreatePanelOpened()) {
			userPostsListFragment.closeCreatePanel();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		deleteEventPosts();
		super.onDestroy();
	}

	private void deleteEventPosts() {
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
	public void setScrollableArea(View... view) {
		super.setScrollableArea(view);
	}

	/**
	 * Defaults fromMenu to false, so the reported menu item is NONE.
	 */
	public static void start(Context context, long user) {
		start(context, user, false);
	}

	public static void start(Context context, long user, boolean fromMenu) {
		Intent intent = new Intent(context, UserPlanProfileActivity.class);
		intent.putExtra(UserPlanProfileActivity.USER_ID_EXTRA, user);
		intent.putExtra(ARG_FROM_MENU, fromMenu);

		context.startActivity(intent);
	}

	@Override
	public Locale getLocale() {
		return locale;
	}
}
