/*
 * Hosts FriendsListFragment as the page for the CONTACTS menu item, with the menu button shown.
 * Clears the stored new-followers count on creation. Clears it again and stores the visit time
 * when the user leaves by back, or when the activity stops while isOnBack() is false. The fragment
 * later compares that stored time with each user's update_friend_me to highlight newer followers.
 */
package com.quanolor.event.ui.activities.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;

/**
 * Friends list.
 * 
 */
public class FriendsListActivity extends BaseActivity {
    private QuickAsyncQueryHandler statisticsLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statisticsLoader = new QuickAsyncQueryHandler(getContentResolver());
        Storage.resetNewFriendsMeCount(this);
    }

    @Override
    protected boolean isShowMenuButton() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Saves before the superclass finishes the activity, so the visit time is stored even
        // though onStop will skip it.
        resetStat();
        super.onBackPressed();
    }

    private void resetStat() {
        Storage.resetNewFriendsMeCount(this);
        // Wall-clock millis, in the same units the fragment compares against update_friend_me.
        Storage.saveFriendsListVisitTime(this, System.currentTimeMillis());
    }

    @Override
    protected void onStop() {
        // Stopping without isOnBack() also counts as leaving the list, so the counter and visit
        // time are updated here.
        if (!isOnBack()) {
            resetStat();
        }
        super.onStop();
    }

    public static void startFriendsList(Context context) {
        Intent intent = new Intent(context, FriendsListActivity.class);
        context.startActivity(intent);

    }

    @Override
    protected Fragment createPageFragment() {
        return new FriendsListFragment();
    }

    @Override
    public MenuEnum getCurrentMenuItem() {
        return MenuEnum.CONTACTS;
    }
}
