/*
 * Builds localized post texts from resources. An instance captures the future, present and past
 * status arrays, a suffix text and a fixed now, so getStatusText judges every time against that
 * one moment and not the clock. The static getWithValues assembles a colored Spannable naming up
 * to two people plus a count of more. getPostKind resolves a numeric kind through three id/text
 * array pairs via findKind.
 */
package com.quanolor.event.utils.format;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.Utils;

/**
 * Resolve post status texts and post kinds.
 */
public class StatusText {

    private static final GlomperLogger log = GlomperLogger.getLogger();
    private static final String STUB_STRING = "STUB";
    private static final String STUB_BRACKETS_STRING = "(STUB)";

    private final String[] postStatusFuture;
    private final String[] postStatusPast;
    private final String[] postStatusPresent;
    private final String postStatusTo;
    private final long now;

    public StatusText(Resources resources, long now) {
        this.now = now;
        postStatusFuture = resources.getStringArray(R.array.post_status_future);
        postStatusPast = resources.getStringArray(R.array.post_status_past);
        postStatusPresent = resources.getStringArray(R.array.post_status_present);
        postStatusTo = resources.getString(R.string.post_status_to);
    }

    public String getStatusText(int tag, long time) {
        String result = null;

        // Tags are 1-based: tag 1 maps to the first status of the tense chosen from time and now
        // (a time earlier on now's day is present, as Utils.isOld keeps such a post running), and
        // tags outside the array give null.
        final String[] statuses = time > now ? postStatusFuture
                : (Utils.isSameDay(time, now) ? postStatusPresent : postStatusPast);
        int idx = tag - 1;
        if (idx >= 0 && idx < statuses.length) {
            result = statuses[idx];
            // The bracketed marker is checked first, because removing only STUB from it would
            // leave empty brackets. Only one of the two forms is removed, but every occurrence of
            // that form goes.
            if (result.contains(STUB_BRACKETS_STRING)) {
                result = result.replace(STUB_BRACKETS_STRING, "");
            } else if (result.contains(STUB_STRING)) {
                result = result.replace(STUB_STRING, "");
            }
            // Only tag 15 gets the postStatusTo text appended after a space.
            if (15 == tag) {
                result += " " + postStatusTo;
            }
        }
        return result;
    }

    /**
     * Colors arrive as resource ids and are resolved with getColor, and each span starts at the
     * length recorded before its append, so it covers only that segment. An empty name1 returns
     * null after the prefix is built. An empty name2 stops after name1, and a more of 0 or below
     * stops after name2; otherwise more is formatted into the post_status_with_people string.
     */
    public static Spannable getWithValues(Context context, String name1, boolean isMutual1, boolean isOwner1, String name2, boolean isMutual2,
            boolean isOwner2, int more, int colorWith, int colorSign, int colorNameMutual, int colorNameRegular) {

        final Resources resources = context.getResources();
        final SpannableStringBuilder result = new SpannableStringBuilder(resources.getString(R.string.post_status_with));
        result.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorWith)), 0, result.length(), 0);
        result.append(' ');
        if (TextUtils.isEmpty(name1)) {
            return null;
        }
        int idx = result.length();
        result.append(name1);
        // Mutual takes precedence over owner: a mutual name gets colorNameMutual, a non-mutual
        // owner gets R.color.post_name_highlight, and anyone else gets colorNameRegular.
        result.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                !isMutual1 ? (isOwner1 ? R.color.post_name_highlight : colorNameRegular) : colorNameMutual)), idx, result.length(), 0);
        if (TextUtils.isEmpty(name2)) {
            return result;
        }
        idx = result.length();
        result.append(' ').append(context.getString(R.string.post_status_with_and)).append(' ');
        result.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorSign)), idx, result.length(), 0);

        idx = result.length();
        result.append(name2);
        result.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                !isMutual2 ? (isOwner2 ? R.color.post_name_highlight : colorNameRegular) : colorNameMutual)), idx, result.length(), 0);
        if (more <= 0) {
            return result;
        }
        idx = result.length();
        result.append(' ').append(String.format(context.getString(R.string.post_status_with_people), more));
        result.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorSign)), idx, result.length(), 0);
        return result;
    }

    /**
     * Find kind of post.
     * 
     * @param context
     *            context
     * @param kind
     *            kind to find
     * @return kind string
     */
    public static String getPostKind(Context context, int kind) {
        // Order matters: the first array pair holding the kind wins, so an id present in several
        // pairs takes the post_status text; null means no pair holds it.
        String kindText = findKind(context, kind, R.array.post_status_ids, R.array.post_statuses);
        if (kindText == null) {
            kindText = findKind(context, kind, R.array.event_kinds_all_ids, R.array.event_kinds_all_text);
        }
        if (kindText == null) {
            kindText = findKind(context, kind, R.array.event_kinds_private_ids, R.array.event_kinds_privtae_text);
        }
        return kindText;
    }

    /**
     * Find kind.
     * 
     * @param context
     *            context
     * @param kind
     *            kind to find
     * @param idsArray
     *            ids array
     * @param textArray
     *            text array
     * @return kind text, or null if not found
     */
    private static String findKind(Context context, int kind, int idsArray, final int textArray) {
        // The id and text arrays are parallel by index, so the text array must be at least as long
        // as the id array; the text array is loaded only on a match.
        final int[] ids = context.getResources().getIntArray(idsArray);
        for (int idx = 0; idx < ids.length; idx++) {
            if (ids[idx] == kind) {
                return context.getResources().getStringArray(textArray)[idx];
            }
        }
        return null;
    }

}
