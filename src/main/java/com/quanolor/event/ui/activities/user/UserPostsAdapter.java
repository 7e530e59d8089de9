/*
 * Narrows the post stream adapter for a user's profile: the post, photo and user sections bind
 * nothing, and the user section reports zero. The avatar slot shows a fixed placeholder tagged
 * with the poster's id.
 */
package com.quanolor.event.ui.activities.user;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.mystream.MyPostStreamAdapter;
import com.quanolor.event.ui.activities.streams.Holders;
import com.quanolor.event.utils.LazyImageBinderAsync2;

public class UserPostsAdapter extends MyPostStreamAdapter {
    public UserPostsAdapter(Activity context, Cursor c, boolean autoRequery, LazyImageBinderAsync2 imageBinder) {
        super(context, c, autoRequery, imageBinder);
    }


    @Override
    protected void bindPosts(EventHolder eventHolder, Cursor cursor) {
    }

    @Override
    protected void bindPhotos(EventHolder eventHolder, Cursor cursor, int usersCount) {
    }

    @Override
    protected void bindAvatar(Cursor cursor, Holders.BaseHolder holder) {
        // A null public flag counts as public, and a stored 1 is public; any other value shows the
        // private marker.
        final boolean isPublic = cursor.isNull(publicIdx)
                ? true
                : cursor.getShort(publicIdx) == 1;
        holder.privateMarker.setVisibility(isPublic ? View.GONE : View.VISIBLE);

        holder.avatar.setImageDrawable(getResources().getDrawable(R.drawable.user_profile_circle_small));
        holder.avatar.setTag(cursor.getLong(postUserIdx));
        if (holder.avatarUpdates != null) {
            holder.avatarUpdates.setVisibility(View.GONE);
        }
        // The shadow is looked up through the avatar's parent, and a layout without it is skipped.
        View shadow = ((ViewGroup) holder.avatar.getParent()).findViewById(R.id.avatar_shadow);
        if (shadow != null) {
            shadow.setVisibility(View.GONE);
        }
    }

    @Override
    protected int bindUsers(EventHolder eventHolder, Cursor cursor) {
        return 0;
    }
}
