/*
 * Builds SQL WHERE fragments as strings for event queries over posts joined with users_table,
 * dot_table and user_visit_history_table. Each getter builds optional clauses and chains them with
 * add, which skips empty parts and joins the rest with " and ". Values are concatenated straight
 * into the SQL text rather than passed as bound arguments.
 */
package com.quanolor.event.store;

import android.location.Location;
import android.text.TextUtils;

import com.quanolor.event.Utils;

import java.util.HashSet;

public class ProviderHelper {
    
    /**
     * Matches events whose date range contains time, e.g. start 10 and end 12 match time 11; posts
     * with a NULL or zero start date match only when create_date_only equals time.
     */
    public static final String getEventSelectionByTime(long time) {
        return "((posts.start_date_only is NOT NULL and posts.start_date_only != 0 and posts.start_date_only <= "+time+" and posts.end_date_only >= "+time+" )"
                +" or ( (posts.start_date_only is NULL  or posts.start_date_only = 0 ) and posts.create_date_only = "+time+"))";
    }
    
    /**
     * type 1000 adds no kind filter. The typed-list restriction is always added, so the result is
     * never "" and is always parenthesised.
     */
    public static final String getEventSelectionByType(long type,
            boolean friendsOnly, boolean isFavorite) {
        String kindSelection = null;
        String timeSelection = getTypedListRestricition();
        if (1000L != type) {
            kindSelection = "posts.kind = " + type;
        }
        String friendsOnlySelection = null;
        if (friendsOnly) {
            friendsOnlySelection = "users_table.is_friend = " + 1 + " and "
                    + "users_table.register = " + 1 + " ";
        }

        String favoriteSelection = null;
        if (isFavorite) {
            // Favorites are events whose own status is not WILL_NOT_GO.
            favoriteSelection = "posts.event_my_status <> "+EventStatus.WILL_NOT_GO;
        }
        StringBuilder selectionBuilder = new StringBuilder();
        ProviderHelper.add(selectionBuilder, (kindSelection));
        ProviderHelper.add(selectionBuilder, (friendsOnlySelection));
        ProviderHelper.add(selectionBuilder, (favoriteSelection));
        ProviderHelper.add(selectionBuilder, (timeSelection));
        return selectionBuilder.length() == 0 ? "" : "(" + selectionBuilder.toString() + ")";
    }

    public enum PeopleFilter { FRIENDS, ALL }

    /**
     * Starts from posts.is_event = 1, so the result is never empty. Distance is filtered only for
     * a known location with neither isFavorite nor friendsOnly set; PeopleFilter.FRIENDS adds the
     * friend clause but keeps the distance clause. The typed-list restriction is added only when
     * isByType.
     */
    public static final String getEventCountSelection(Location loc, int radius, 
            boolean friendsOnly, boolean isFavorite, PeopleFilter peopleFilter, boolean isByType) {
        String friendsOnlySelection = null;
        String favoriteSelection = null;
        String distanceSelection = null;
        if (friendsOnly || peopleFilter == PeopleFilter.FRIENDS) {
            friendsOnlySelection = "users_table.is_friend = " + 1 + " and "
                    + "users_table.register = " + 1 + " ";
        }
        if (isFavorite) {
            favoriteSelection = "posts.event_my_status <> "+EventStatus.WILL_NOT_GO;
        }
        if (null != loc && !isFavorite && !friendsOnly) {
            distanceSelection = getNearbyPointSelectionWithNull(loc, radius);
        }
        String timeSelection = null;
        if (isByType) {
            timeSelection = getTypedListRestricition();
        }
        StringBuilder selectionBuilder = new StringBuilder("posts.is_event = " + 1 + " ");
        ProviderHelper.add(selectionBuilder, (friendsOnlySelection));
        ProviderHelper.add(selectionBuilder, (distanceSelection));
        ProviderHelper.add(selectionBuilder, (favoriteSelection));
        ProviderHelper.add(selectionBuilder, (timeSelection));
        return selectionBuilder.length() == 0 ? "" : "(" + selectionBuilder.toString() + ")";
    }
    
    /**
     * Keeps events whose end date is on or after Utils.getDateMinus(7), events with status
     * CHECKINED, and events updated after the user's last recorded visit; rows with no visit
     * record can pass only the first two tests.
     */
    public static final String getTypedListRestricition() {
        return "(posts.end_date_only >= " + Utils.getDateMinus(7) +
                " or posts.event_my_status = " + EventStatus.CHECKINED +
                " or (user_visit_history_table.last_visit_time is not null and posts.updated_at > user_visit_history_table.last_visit_time))";
    }
    
    /**
     * Appends a non-empty expr, prefixing " and " unless the builder is empty: an empty builder
     * plus "a" gives "a", then "b" gives "a and b"; null or "" changes nothing.
     */
    public static StringBuilder add(StringBuilder selectionBuilder, String expr) {
        if (!TextUtils.isEmpty(expr)) {
            if (selectionBuilder.length() > 0) {
                selectionBuilder.append(" and ");
            }
            selectionBuilder.append(expr);
        }
        return selectionBuilder;
    }

    /**
     * A null selection is treated as empty, so add(null, "x") returns "x".
     */
    public static String add(String selection, String expr) {
        StringBuilder builder = new StringBuilder(selection == null ? "" : selection);
        return add(builder, expr).toString();
    }
    
    public static String getNearbyPointSelectionWithNull(Location loc, int radius) {
        // A null location becomes latitude 0 and longitude 0 rather than skipping the filter.
        return getNearbyPointSelectionWithNull(loc == null ? 0 : loc.getLatitude(), loc == null ? 0 : loc.getLongitude(), radius);
    }

    /**
     * Rows with both coordinates NULL pass, so posts without a location survive the radius filter.
     */
    public static String getNearbyPointSelectionWithNull(double latitude, double longitude, int radius) {
        return "((dot_table.latitude is NULL and dot_table.longitude is NULL) or ("
                + getNearbyPointSelection(latitude, longitude, radius) + "))";
    }
    
    public static String getNearbyPointSelection(double latitude, double longitude, int radius) {
        // Min and max are taken per axis so the BETWEEN bounds are ordered whichever corner
        // squareWithHalfSize returns first; index 0 is read as latitude and index 1 as longitude.
        double[][] square = Utils.squareWithHalfSize(latitude, longitude, radius);
        return "(dot_table.latitude between " + Math.min(square[0][0], square[1][0])
                + " and " + Math.max(square[0][0], square[1][0]) + ") and ("
                + "dot_table.longitude between " + Math.min(square[0][1], square[1][1]) + " and "
                + Math.max(square[0][1], square[1][1]) + ")";
    }
    
    public static String getNearbyPointSelection(Location loc, int radius) {
        return getNearbyPointSelection(loc == null ? 0 : loc.getLatitude(), loc == null ? 0 : loc.getLongitude(), radius);
    }
    
    /**
     * Intended only for ids.
     * Returns a comma-separated list such as "3,5,2,6"
     * @param set
     * @return
     */
    public static String setToString(HashSet<Integer> set) {
        StringBuilder builder = new StringBuilder();
        for (Integer i : set) {
            builder.append(i).append(",");
        }
        // Drops the trailing comma; an empty set yields "".
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }
}
