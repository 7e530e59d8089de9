/*
 * Supplies the navigation menu as four parallel arrays of seven entries. Index i in each array
 * gives the label, normal icon, pressed icon and menu action of the same item.
 */
package com.quanolor.freetime;

import com.quanolor.event.apps.IMenuProvider;
import com.quanolor.event.ui.activities.menu.MenuEnum;

public class MenuProviderImp implements IMenuProvider {
	/**
	 * All four arrays must keep the same length and order, so an item inserted into one must go in
	 * at the same index in the others.
	 */
	public static final int[] itemsForMenu = 
		new int[] {
			R.string.menu_whats_happening,
			R.string.menu_fav_plans,
			R.string.menu_nearby,
			R.string.menu_user_name,
			R.string.menu_friend_list,
			R.string.menu_notifications,
			R.string.menu_settings
		};
	public static final int[] iconsForMenu =
		new int[] {
			R.drawable.menu_events_calendar,
			R.drawable.menu_favorite_events,
			R.drawable.menu_nearby,
			R.drawable.menu_user_name,
			R.drawable.menu_friend_list,
			R.drawable.menu_notifications,
			R.drawable.menu_settings
		};
	public static final int[] clickIconsForMenu =
		new int[] {
			R.drawable.menu_events_calendar_active,
			R.drawable.menu_favorite_events_active,
			R.drawable.menu_nearby_active,
			R.drawable.menu_user_name_active,
			R.drawable.menu_friend_list_active,
			R.drawable.menu_notifications_active,
			R.drawable.menu_settings_active
		};
	public static final MenuEnum[] menu =
		new MenuEnum[] { MenuEnum.WHATS_HAPPENING, MenuEnum.FAV_EVENTS, MenuEnum.POPULAR_NEARBY,
			MenuEnum.USER_NAME, MenuEnum.CONTACTS, MenuEnum.NOTIFICATIONS, MenuEnum.SETTINGS  };
	
	/**
	 * Each getter returns the shared array itself, so writing into it changes the menu for every
	 * later caller.
	 */
	public int[] getItemsTexts() {
		return itemsForMenu;
	}
	
	public int[] getItemsIcons() {
		return iconsForMenu;
	}
	
	public int[] getItemsActiveIcons() {
		return clickIconsForMenu;
	}
	
	public MenuEnum[] getItemsMenu() {
		return menu;
	}
}
