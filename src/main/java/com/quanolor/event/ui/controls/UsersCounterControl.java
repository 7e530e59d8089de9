/*
 * Avatar row variant of the counter container whose items carry unread-count badges and are sized
 * from dimension resources.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.quanolor.event.R;
import com.quanolor.event.utils.view.RemoteImageView;

public class UsersCounterControl extends ItemsCounterContainer<UserPickWithCounter> {
    private int size = (int) getResources().getDimension(R.dimen.event_stream_user_pictures_size);
    private int margin = (int) getResources().getDimension(R.dimen.event_stream_user_pictures_margin);

    private Drawable avatarPlaceHodler;

    public UsersCounterControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * createItem reads this for each new avatar, so set it before items are first fetched.
     */
    public void setAvatarPlaceHodler(Drawable avatarPlaceHodler) {
        this.avatarPlaceHodler = avatarPlaceHodler;
    }

    @Override
    protected UserPickWithCounter createItem() {
        UserPickWithCounter user = new UserPickWithCounter(getContext());
        // Here margin goes in the last argument and 1 goes in the fourth, the slot where
        // PhotoCounterControl passes its margin.
        RemoteImageView.setupStreamImageParams(user,
                size, size,
                1,
                avatarPlaceHodler,
                margin);
        return user;
    }
}
