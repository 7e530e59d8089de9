/*
 * Post kind codes, plus a check for whether a kind refers to an entity.
 */
package com.quanolor.event.utils;

public class PostStatusUtils {
    /**
     * True for the watch, listen, read, play, travel, hate and love kinds. Status, checkin and any
     * other code give false.
     */
    public static boolean isEntityStatus(int status) {
        return KIND_WATCH == status || KIND_LISTEN == status || KIND_READ == status || KIND_PLAY == status || KIND_TRAVEL == status || KIND_HATE == status || KIND_LOVE == status;
    };

    public static final int KIND_STATUS = 1;
    public static final int KIND_CHECKIN = 2;
    public static final int KIND_WATCH = 13;
    public static final int KIND_LISTEN = 15;
    public static final int KIND_READ = 18;
    public static final int KIND_PLAY = 14;
    public static final int KIND_TRAVEL = 23;
    public static final int KIND_HATE = 26;
    public static final int KIND_LOVE = 25;
}
