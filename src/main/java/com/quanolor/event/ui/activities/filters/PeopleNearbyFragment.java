package com.quanolor.event.ui.activities.filters;

import android.os.Bundle;

import com.quanolor.event.R;
import com.quanolor.event.streams.StreamMode;

/**
 * Poster-stream fragment whose filter asks for users in a region, requesting users/in_region with
 * a distance of 30000 and sorting by distance. create() builds it with the POSTER_STREAM mode,
 * stream id 1 and group flag set. Its title is the people-nearby menu string.
 */
public class PeopleNearbyFragment extends FilterStreamFragment {

    public static FilterStreamFragment create() {
        FilterStreamFragment fragment = new PeopleNearbyFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_FEED_MODE_ENUM, StreamMode.POSTER_STREAM.name());
        args.putLong(ARG_STREAM_ID_LONG, 1);
        args.putBoolean(ARG_IS_GROUP_BOOL, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getFilter() {
        // FilterStreamFragment uses the hashCode of this exact string as the stream id, so any
        // edit to it queries different rows.
        return "{\"params\":[{\"request\":\"users/in_region\",\"requestParams\":{\"distance\":30000},"
                + "\"shouldReplaceOnRefresh\":true,\"bindResults\":true,\"sortByDistance\":true}]}";
    }

    @Override
    public int getTitleId() {
        return R.string.menu_people_nearby;
    }
}
