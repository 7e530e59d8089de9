/*
 * Identifies each entry the side menu can show, so selections and counters match rows.
 */
package com.quanolor.event.ui.activities.menu;

public enum MenuEnum {
    ACTIVITY_FEED,
    FRIENDS_EVENTS,
    FAV_EVENTS,
    POPULAR_NEARBY,
    PEOPLE_NEARBY,
    USER_NAME,
    CONTACTS,
    SETTINGS,
    NONE,
    EVENTS_CALENDAR,
    WHATS_HAPPENING,
    NOTIFICATIONS
}
