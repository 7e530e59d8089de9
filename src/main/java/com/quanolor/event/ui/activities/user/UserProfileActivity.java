/*
 * Shows one user's posts in a page fragment, using the user id and a from-menu flag read from the
 * launching intent. onCreate compares that id with the stored user id to set myProfile, and builds
 * the query handler and stream manager that the fragment reaches through the
 * StreamFragmentownerDelegate getters. Pause and resume are forwarded to the stream manager. A
 * successful result from the post creation screen scrolls the list to the top, and every other
 * result is passed to the fragment. Leaving with back first starts an asynchronous insert against
 * a content URI built from the user id.
 */
package com.quanolor.event.ui.activities.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.flurry.FlurryUtils;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.StreamAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.streams.StreamManager;

public class UserProfileActivity extends BaseActivity implements StreamFragmentownerDelegate {

    private static final String ARG_FROM_MENU = "fromMenu";

    public static final String USER_ID_EXTRA = "user_id_extra";

    // Request code of the post creation screen
    private static final int CREATE_POST_REQUEST_CODE = 1024;

    private long id;

    private StreamAsyncQueryHandler loader;

    private StreamManager streamManager;

    private UserPostsListFragment userPostsListFragment;
    private boolean myProfile;
    private boolean fromMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // A missing extra gives 0, and a null intent leaves id at its default of 0.
            id = getIntent().getLongExtra(USER_ID_EXTRA, 0);
        }
        // myProfile is true only when the shown id equals the stored user id; isShowMenuButton
        // returns it.
        myProfile = id == Storage.getUserLongId(this);
        // Defaults to false, so only the three-argument start can mark the screen as opened from
        // the menu.
        fromMenu =getIntent().getBooleanExtra(ARG_FROM_MENU,false);
        loader = new StreamAsyncQueryHandler(getContentResolver());
        streamManager = new StreamManager(this);
    }

    protected boolean isShowMenuButton() {
        return myProfile;
    }

    @Override
    protected void collectFlurry() {
        if(id == Storage.getUserLongId(this)){
            FlurryUtils.onMyProfileOpened();
        }else{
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
        // The USER_NAME menu entry is highlighted only when the screen was opened from the menu.
        return fromMenu ? MenuEnum.USER_NAME:MenuEnum.NONE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {}

    @Override
    protected Fragment createPageFragment() {
        // The fragment is kept in a field so that onActivityResult and onBackPressed can reach it;
        // the field stays null until the base class asks for the page fragment.
        userPostsListFragment = UserPostsListFragment.create(id);
        return userPostsListFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1024 with RESULT_OK means a post was created, so the list is scrolled to
        // the top rather than handing the result to the fragment.
        if (requestCode == CREATE_POST_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (userPostsListFragment != null) {
                userPostsListFragment.scrollToUp();
            }
        } else {
            if (userPostsListFragment != null) {
                userPostsListFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the create panel is open, back only closes it, and a second press leaves the
        // screen.
        if(userPostsListFragment != null && userPostsListFragment.isCreatePanelOpened()){
            userPostsListFragment.closeCreatePanel();
        }else {
            // Token 0, no cookie and null values; the insert is started before super.onBackPressed
            // finishes the activity.
            loader.startInsert(0, null, GlomperStore.contentUri("user_visit_history_users_posts", id), null);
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
    public void setScrollableArea(View... v) {
        super.setScrollableArea(v);
    }

    /**
     * The two-argument form routes through the application's navigator, while the three-argument
     * form below builds the intent directly.
     */
    public static void start(Context context, long user) {
        ((EventsApplication)context.getApplicationContext()).getActivityNavigator().runProfile(context, user);
    }

    public static void start(Context context, long user,boolean fromMenu) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra(USER_ID_EXTRA, user);
        intent.putExtra(ARG_FROM_MENU,fromMenu);
        context.startActivity(intent);
    }
}
