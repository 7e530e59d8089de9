/*
 * Shows a first-run friends screen. It starts a PrecreateFBUser command, builds a FormLayout from
 * friends_first_start_activity and gives one LazyImageBinderAsync2 to the UsersListFragment inside
 * that layout. It also records in Storage that the list has been shown. The activity's onStart,
 * onStop and onDestroy callbacks pass through to the binder, and the Done button finishes the
 * activity.
 */
package com.quanolor.event.ui.activities.friends;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.quanolor.event.R;
import com.quanolor.event.network.commands.users.PrecreateFBUser;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.MeasurableLayout;

public class FriendsFisrtActivity extends TaskManagerActivity {

    private UsersListFragment usersListView;
    private LazyImageBinderAsync2 imageBinder;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //precreating relatioship between GlomperUser & Facebook
        new PrecreateFBUser(null).start(this);
        setContentView(new FormLayout(this));
        // The binder must exist before initList, because the list's adapter uses it for each
        // avatar it binds.
        imageBinder = new LazyImageBinderAsync2(this);
        usersListView = (UsersListFragment) findViewById(R.id.friends_list);
        usersListView.initList(imageBinder);

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        // This is saved as soon as the screen is created, not when Done is pressed, so leaving
        // with Back also counts as shown.
        Storage.saveFriendsListShown(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        imageBinder.onStart();
    }

    @Override
    protected void onStop() {
        imageBinder.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        imageBinder.onDestroy();
        super.onDestroy();
    }
    
    private class FormLayout extends MeasurableLayout {

        private View textBlock;

        public FormLayout(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.friends_first_start_activity, this);
            textBlock = findViewById(R.id.text);
        }

        @Override
        public void onSoftKeyboardShown(boolean shown) {
            // GONE rather than INVISIBLE takes the text block out of the layout while the keyboard
            // is up.
            if (shown) {
                textBlock.setVisibility(View.GONE);
            } else {
                textBlock.setVisibility(View.VISIBLE);
            }
            super.onSoftKeyboardShown(shown);
        }
    }
}
