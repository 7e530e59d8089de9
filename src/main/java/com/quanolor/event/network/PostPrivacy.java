package com.quanolor.event.network;

/**
 * Who may see a post.
 */
public enum PostPrivacy {
    PUBLIC,
    FRIENDS,
    INVITE,
    FRIENDS_3M,
    FRIENDS_5M,
}
