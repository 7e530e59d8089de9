/*
 * Declares the navigation operations an app variant provides: opening menu screens, the first
 * screen, creating and editing posts and events, user lists and profiles. It also reports which
 * menu entries may serve as start screens and which one is the default.
 */
package com.quanolor.event.apps;

import android.content.Context;

import com.quanolor.event.network.PostType;
import com.quanolor.event.ui.activities.menu.MenuEnum;

public interface IActivityNavigator {
	void runFromRootActivity(Context context, MenuEnum menuEnum, boolean reload, boolean clearRoot);
	void runActivity(Context context, MenuEnum menuEnum);
	void startFirstActivity(Context context);
	void startCreatePost(final Context context, final long eventId, final String eventMessageTaken, final boolean isStory);
	void startEdit(final Context context, final long postId, final PostType postType);
	void startUserESPList(final Context context, final long userId, final String title);
	void startCreateEvent(final Context context, final int hashCodePostCreated);
	void runProfile(final Context context, long uid);
    MenuEnum getDefStartActivity();
    MenuEnum[] getStartActivities();
}
