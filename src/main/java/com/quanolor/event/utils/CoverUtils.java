/*
 * Maps event kind numbers to drawables with two switches. The server cover number comes from
 * looking the cover drawable up in EventCoverActivity's table, and the cover URL is built from two
 * string resources. replaceCoverPrefix works on the "drawable/<name><number>" strings of built-in
 * covers and keeps only their trailing digits.
 */
package com.quanolor.event.utils;

import android.content.res.Resources;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.events.EventCoverActivity;

/**
 * Default covers of the event kinds: the preset cover drawable, its number on the server, the
 * server URL of that cover and the small rounded icon shown in lists.
 */
public final class CoverUtils {

    private static final String DRAWABLE_PREFIX = "drawable/";

    private CoverUtils() {
    }

    /**
     * Preset cover drawable of an event kind (1000 to 1014, as MarkerEventType numbers them).
     * Kinds without a cover of their own (some event, play, free time, statuses) get the meetup
     * cover.
     */
    public static int getCoverIconResId(int kind) {
        // 1002 shares the default branch, so any value outside 1000 to 1014 also gets the meetup
        // cover.
        switch (kind) {
            case 1001:
                return R.drawable.icon_event_cover_concert_main;
            case 1003:
                return R.drawable.icon_event_cover_party_main;
            case 1004:
                return R.drawable.icon_event_cover_sport_main;
            case 1005:
                return R.drawable.icon_event_cover_exhibition_main;
            case 1006:
                return R.drawable.icon_event_cover_conference_main;
            case 1007:
                return R.drawable.icon_event_cover_festival_main;
            case 1009:
                return R.drawable.icon_event_cover_drinks_main;
            case 1010:
                return R.drawable.icon_event_cover_eat_main;
            case 1012:
                return R.drawable.icon_event_cover_watch_main;
            case 1013:
                return R.drawable.icon_event_cover_coffee_main;
            case 1014:
                return R.drawable.icon_event_cover_travel_main;
            case 1002:
            default:
                return R.drawable.icon_event_cover_meetup_main;
        }
    }

    /**
     * Server number of the kind's preset cover, from the table of the cover picker.
     */
    public static int getCoverId(int kind) {
        // The number is found through the drawable, so every kind that falls back to the meetup
        // cover also gets the meetup number.
        return EventCoverActivity.getCoverId(getCoverIconResId(kind));
    }

    /**
     * Small rounded kind icon for list rows that have no image.
     */
    public static int getCoverRoundedIconResId(int kind) {
        // Unlike the cover switch, each kind from 1001 to 1014 and 2000 has its own icon; 1000 and
        // every other value get the public some-event icon.
        switch (kind) {
            case 1001:
                return R.drawable.event_kind_concert_public;
            case 1002:
                return R.drawable.event_kind_meetup_public;
            case 1003:
                return R.drawable.event_kind_party_public;
            case 1004:
                return R.drawable.event_kind_sports_public;
            case 1005:
                return R.drawable.event_kind_exhibition_public;
            case 1006:
                return R.drawable.event_kind_conference_publick;
            case 1007:
                return R.drawable.event_kind_festival_public;
            case 1008:
                return R.drawable.event_kind_some_event_private;
            case 1009:
                return R.drawable.event_kind_drinks_private;
            case 1010:
                return R.drawable.event_kind_eat_private;
            case 1011:
                return R.drawable.event_kind_play_private;
            case 1012:
                return R.drawable.event_kind_watch_private;
            case 1013:
                return R.drawable.event_kind_coffee_private;
            case 1014:
                return R.drawable.event_kind_travel;
            case 2000:
                return R.drawable.event_kind_available;
            default:
                return R.drawable.event_kind_some_event_public;
        }
    }

    /**
     * URL of a preset cover on the server: host_url followed by event_cover_url_path, whose %d
     * takes the cover number.
     */
    public static String buildDefaultCoverUrl(Resources res, int coverId) {
        // Example: host_url "H" and an event_cover_url_path of "/c/%d" with coverId 7 give
        // "H/c/7".
        return res.getString(R.string.host_url) + String.format(res.getString(R.string.event_cover_url_path), coverId);
    }

    public static String getDefaultCoverUrl(Resources res, int kind) {
        return buildDefaultCoverUrl(res, getCoverId(kind));
    }

    /**
     * Swaps the name prefix of a built-in cover and keeps its number:
     * "drawable/user_profile_gallery_5" with "cover_profile_preview_" gives
     * "drawable/cover_profile_preview_5". Other covers (photos, URLs, null) come back unchanged.
     */
    public static String replaceCoverPrefix(String cover, String newPrefix) {
        // Null and strings without the drawable prefix come back unchanged.
        if (cover == null || !cover.startsWith(DRAWABLE_PREFIX)) {
            return cover;
        }
        int numberStart = cover.length();
        // Walks back over trailing digits but never into the prefix: "drawable/5" stops at 9 and
        // keeps "5".
        while (numberStart > DRAWABLE_PREFIX.length() && Character.isDigit(cover.charAt(numberStart - 1))) {
            numberStart--;
        }
        // With no trailing digits, as in "drawable/cover", there is no number to keep, so the
        // string is returned as it is.
        if (numberStart == cover.length()) {
            return cover;
        }
        // Everything between the prefix and the number is dropped, whatever name it held.
        return DRAWABLE_PREFIX + newPrefix + cover.substring(numberStart);
    }
}
