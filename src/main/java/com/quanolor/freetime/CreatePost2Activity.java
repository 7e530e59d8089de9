/*
 * Reuses CreatePostActivity with a different layout; the two static helpers build the launching
 * Intent with the superclass's argument keys, one for a new post and one for editing an existing
 * post by its id.
 */
package com.quanolor.freetime;

import android.content.Context;
import android.content.Intent;

import com.quanolor.event.ui.activities.posts.CreatePostActivity;

/**
 * The post screen of FreeTime: a post, usually inside a plan, without a status of its own.
 */
public class CreatePost2Activity extends CreatePostActivity {

    /**
     * A new post; an eventId of 0 or less posts outside any plan. A post in a private plan is
     * shown to friends only.
     */
    public static void start(Context context, long eventId, String eventName, boolean isPrivate) {
        Intent intent = new Intent(context, CreatePost2Activity.class);
        // With an eventId of 0 or less, none of the three extras is put, so eventName and
        // isPrivate are dropped as well.
        if (eventId > 0) {
            intent.putExtra(ARG_EVENT_ID, eventId);
            intent.putExtra(ARG_EVENT_NAME, eventName);
            intent.putExtra(ARG_PRIVATE, isPrivate);
        }
        context.startActivity(intent);
    }

    public static void edit(Context context, long postId) {
        Intent intent = new Intent(context, CreatePost2Activity.class);
        // Only the post id is sent; the event extras stay absent in edit mode.
        intent.putExtra(ARG_EDIT_POST_ID, postId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.create_post2_activity;
    }
}
