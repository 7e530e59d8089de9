/*
 * Holds the string identifiers of six notification kinds as implicitly public static final
 * constants.
 */
package com.quanolor.event.network.commands.notification;

public interface NotificationType {
    String USER_JOINED = "user_joined";
    String CHECKED_IN_POST = "checked_in_post";
    String POST_CREATED = "post_created";
    String ADD_TO_POST = "add_to_post";
    String ADD_FOLLOWING = "add_following";
    String ADD_TO_EVENT = "add_to_event";
}
