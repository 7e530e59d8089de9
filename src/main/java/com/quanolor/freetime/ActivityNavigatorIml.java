/*
 * Routes navigation requests to the screens that serve them by implementing IActivityNavigator.
 * Post types and menu entries are mapped to static launch helpers on activity classes, each given
 * the caller's Context and, where needed, an id or StreamMode. The only state is a constant array
 * of allowed start entries. Launching from the side menu first checks whether the requested entry
 * is already showing, so that choosing it again closes the menu instead of opening another screen.
 */
package com.quanolor.freetime;

import android.content.Context;
import android.content.Intent;

import com.quanolor.event.apps.IActivityNavigator;
import com.quanolor.event.network.PostType;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.SettingsActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.CreateEventActivity;
import com.quanolor.event.ui.activities.map.BaseMapActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.notification.NotificationListActivity;
import com.quanolor.freetime.plans.CreatePlanActivity;
import com.quanolor.freetime.plans.PlansCatalogActivity;
import com.quanolor.freetime.plans.UserPlanProfileActivity;

public class ActivityNavigatorIml implements IActivityNavigator {

    /**
     * getStartActivities returns this same array instance on every call, not a copy.
     */
    private static final MenuEnum[] START_ACTIVITIES = {MenuEnum.WHATS_HAPPENING, MenuEnum.POPULAR_NEARBY};

    @Override
    public void startEdit(Context activity, long eventId, PostType type) {
        // Only PLAN, EVENT and POST open an editor. Any other type matches no case and starts
        // nothing, and a null type throws in the switch.
        switch(type) {
            case PLAN: {
                CreatePlanActivity.edit(activity, eventId);
                break;
            }
            case EVENT: {
                CreateEventActivity.startEdit(activity, eventId);
                break;
            }
            case POST: {
                CreatePost2Activity.edit(activity, eventId);
                break;
            }
        }
    }

    @Override
    public void runActivity(Context activity, MenuEnum navigationMenu) {
        // WHATS_HAPPENING and POPULAR_NEARBY use different activities. POPULAR_NEARBY and
        // FAV_EVENTS share the catalog screen and differ only in StreamMode. A menu value with no
        // case here opens nothing.
        switch (navigationMenu) {
            case WHATS_HAPPENING:
                WhatsHappeningActivity.runActivity(activity, StreamMode.PLANS_SUBS);
                break;
            case CONTACTS:
                FriendsListActivity.startFriendsList(activity);
                break;

            case POPULAR_NEARBY: {
                PlansCatalogActivity.runActivity(activity, StreamMode.NEARBY_PLANS);
            }
            break;

            case FAV_EVENTS:
                PlansCatalogActivity.runActivity(activity, StreamMode.FAV_PLANS);
                break;

            case NOTIFICATIONS:
                activity.startActivity(new Intent(activity, NotificationListActivity.class));
                break;

            case USER_NAME: {
                // Opens the signed-in user's own profile, using the id kept in Storage, and passes
                // true to that screen.
                UserPlanProfileActivity.start(activity, Storage.getUserLongId(activity), true);
            }
            break;

            case SETTINGS: {
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }
            break;
        }
    }

    @Override
    public void runFromRootActivity(Context activity, MenuEnum menuItem, boolean runMyself, boolean justCreated) {
        // If the context already shows the requested entry, only the menu is closed. For example,
        // a screen on CONTACTS that is asked for CONTACTS closes its menu, while a request for
        // SETTINGS goes on to the launch below.
        if(activity instanceof BaseActivity) {
            final BaseActivity baseActivity = (BaseActivity)activity;
            if(baseActivity.getCurrentMenuItem() == menuItem) {
                baseActivity.closeMenu();
                return;
            }
        }
        else if(activity instanceof BaseMapActivity) {
            final BaseMapActivity baseMap = (BaseMapActivity)activity;
            if(baseMap.getCurrentMenuItem() == menuItem) {
                baseMap.closeMenu();
                return;
            }
        }

        // Every menu entry that reaches this line is launched through the subscription stream
        // screen, which receives the entry and the runMyself flag.
        WhatsHappeningActivity.runActivity(activity, StreamMode.PLANS_SUBS, menuItem, runMyself);
    }

    @Override
    public void startCreateEvent(Context activity, int pType) {
        CreatePlanActivity.start(activity, pType);
    }

    @Override
    public void startUserESPList(Context activity, long id, String first) {

    }

    @Override
    public void startFirstActivity(Context activity) {
        // Only a stored POPULAR_NEARBY opens the catalog. Any other stored value, including
        // WHATS_HAPPENING, opens the subscription stream.
        final MenuEnum defStart = Storage.getStartActivityId(activity);
        if(defStart == MenuEnum.POPULAR_NEARBY) {
            PlansCatalogActivity.runActivity(activity, StreamMode.NEARBY_PLANS);
        }
        else {
            WhatsHappeningActivity.runActivity(activity, StreamMode.PLANS_SUBS);
        }
    }

    @Override
    public void runProfile(Context activity, long id) {
        UserPlanProfileActivity.start(activity, id);
    }

    @Override
    public void startCreatePost(Context activity, long eventId, String eventName, boolean isPrivate) {
        CreatePost2Activity.start(activity, eventId, eventName, isPrivate);
    }

    @Override
    public MenuEnum[] getStartActivities() {
        return START_ACTIVITIES;
    }

    @Override
    public MenuEnum getDefStartActivity() {
        // Matches the first entry of START_ACTIVITIES and the fallback branch of
        // startFirstActivity.
        return MenuEnum.WHATS_HAPPENING;
    }
}
