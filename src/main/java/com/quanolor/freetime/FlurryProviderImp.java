/*
 * Registers this app's analytics screen names. initActionMap fills the caller's map with a display
 * name for each activity class, and it also overwrites the shared favorites screen name in
 * FlurryUtils, so that label reads "Favorite Plans" for every later use.
 */
package com.quanolor.freetime;

import com.quanolor.event.apps.IFlurryProvider;
import com.quanolor.event.flurry.FlurryUtils;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.PostDetailsActivity;
import com.quanolor.event.ui.activities.SettingsActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.notification.NotificationListActivity;
import com.quanolor.freetime.plans.UserPlanProfileActivity;

import java.util.HashMap;

public class FlurryProviderImp implements IFlurryProvider {
	
	@Override
	public void initActionMap(HashMap<Class, String> screens) {
		// FlurryUtils.SCREEN_FAVORITE_EVENTS is a static field, so this assignment is global and
		// holds from the first call on, not just for this map.
		FlurryUtils.SCREEN_FAVORITE_EVENTS = "Favorite Plans";
	    screens.put(EventDetailsListActivity.class, "Plan Details");
	    screens.put(UserPlanProfileActivity.class, "User Profile");
	    screens.put(FriendsListActivity.class, "Contacts");
	    screens.put(InvitePeopleActivity.class, "Invite People");
	    screens.put(SettingsActivity.class, "Settings");
	    screens.put(PostDetailsActivity.class, "Post Details");
	    screens.put(ImageViewActivity.class, "Gallery");
	    screens.put(NotificationListActivity.class, "Notifications");
	    screens.put(WhatsHappeningActivity.class, "Whats happening");
	}
}
