package com.quanolor.event.network;

/**
 * Kinds of content a post can be.
 */
public enum PostType {
    POST,
    EVENT,
    STORY,
    PLAN,
}
