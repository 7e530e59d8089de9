/*
 * The adapter builds its own holder type for the event view type, lets PostStreamAdapter bind the
 * shared parts of every row, and then fills the event parts from the same cursor. One line of
 * EVENT_LINE_ITEMS pictures is shared: bindUsers places the friends with unread posts first and
 * returns how many it showed, and bindPhotos fills only the slots left after them. Views are
 * recycled, so every bind method sets the visibility of everything it touches and hides the slots
 * it did not use. The picture line's container is hidden when both of its controls end up hidden.
 */
package com.quanolor.event.ui.activities.mystream;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.streams.Holders;
import com.quanolor.event.ui.activities.streams.PostCommentsView;
import com.quanolor.event.ui.activities.streams.PostStreamAdapter;
import com.quanolor.event.ui.controls.PhotoCounterControl;
import com.quanolor.event.ui.controls.UserPickWithCounter;
import com.quanolor.event.ui.controls.UsersCounterControl;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

/**
 * The stream of the user's own feed. Event rows get their own layout: the event's title and
 * cover, the people going, the friends with unread posts in it, its latest photos and its post
 * counters. Every other row is drawn as in PostStreamAdapter.
 */
public class MyPostStreamAdapter extends PostStreamAdapter {

    /**
     * Users and photos share one line of this many pictures; users come first.
     */
    private static final int EVENT_LINE_ITEMS = ImageUtils.POST_STREAM_EVENT_PHOTOS_COUNT;

    /**
     * Not final: setImageBinder can swap it, and only the event-row bindings use this field.
     */
    private LazyImageBinderAsync2 imageBinder;
    private final Drawable avatarPlaceHolder;
    private final Drawable photoPlaceHolder;

    public MyPostStreamAdapter(Activity context, Cursor c, boolean autoRequery, LazyImageBinderAsync2 imageBinder) {
        super(context, c, autoRequery, imageBinder);
        this.imageBinder = imageBinder;
        // Loaded once and shared by the controls of every event row.
        avatarPlaceHolder = getResources().getDrawable(R.drawable.avatar_place_holder);
        photoPlaceHolder = getResources().getDrawable(R.drawable.stream_event_photos_placeholder);
    }

    /**
     * Binder for the pictures of the event rows.
     */
    public void setImageBinder(LazyImageBinderAsync2 imageBinder) {
        this.imageBinder = imageBinder;
    }

    @Override
    protected int getItemLayout(int viewType) {
        return viewType == VIEW_TYPE_EVENT ? R.layout.post_row_event : super.getItemLayout(viewType);
    }

    @Override
    protected Holders.BaseHolder createHolder(int layoutId, View view) {
        // Only the event layout gets an EventHolder; every other layout gets the parent's holder.
        if (layoutId != R.layout.post_row_event) {
            return super.createHolder(layoutId, view);
        }
        EventHolder holder = new EventHolder(view);
        holder.users.setAvatarPlaceHodler(avatarPlaceHolder);
        holder.photos.setPlaceHolder(photoPlaceHolder);
        return holder;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parent binds the shared columns first, including the status text that bindStatusText
        // overrides for event rows.
        super.bindView(view, context, cursor);
        Holders.BaseHolder holder = (Holders.BaseHolder) view.getTag();
        if (holder instanceof EventHolder) {
            EventHolder eventHolder = (EventHolder) holder;
            // The flags are set before the event parts are bound, so isStory and isPlan reflect
            // this row.
            eventHolder.story = cursor.getInt(isStoryIdx) == 1;
            eventHolder.plan = cursor.getInt(isPlanIdx) == 1;
            bindEvent(eventHolder, cursor);

            int usersCount = bindUsers(eventHolder, cursor);
            // The users come first and the photos take the rest: with a line of 5, 2 unread
            // friends leave room for at most 3 photos.
            bindPhotos(eventHolder, cursor, usersCount);
            bindPosts(eventHolder, cursor);
            // The picture line is hidden when it holds neither users nor photos.
            boolean hasPictures = eventHolder.users.getVisibility() == View.VISIBLE
                    || eventHolder.photos.getVisibility() == View.VISIBLE;
            eventHolder.counterContainer.setVisibility(hasPictures ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Event rows read "<event label> by <name>" instead of the status phrase of plain posts.
     */
    @Override
    protected void bindStatusText(Holders.StatusHolder statusHolder, Cursor cursor) {
        if (statusHolder instanceof EventHolder) {
            ((Holders.BaseHolder) statusHolder).name.setText(bindStatusTextEvent(statusHolder), TextView.BufferType.SPANNABLE);
        } else {
            super.bindStatusText(statusHolder, cursor);
        }
    }

    /**
     * Title, cover and the number of people going: before the start the accepted users, once
     * started the checked-in ones.
     */
    private void bindEvent(EventHolder holder, Cursor cursor) {
        holder.title.setText(cursor.getString(eventNameIdx));

        String cover = cursor.getString(postCoverIdx);
        if (TextUtils.isEmpty(cover)) {
            holder.cover.setVisibility(View.GONE);
        } else {
            holder.cover.setVisibility(View.VISIBLE);
            imageBinder.bindImage(ImageUtils.getEventStreamCoverUrl(cover), holder.cover);
        }

        long startDate = cursor.getLong(startDateIdx);
        long endDate = cursor.getLong(endDateIdx);
        long createdAt = cursor.getLong(jsonDateIdx);
        // An event that has started, or has already ended, counts the people who checked in; one
        // still to come counts those who accepted.
        boolean started = Utils.isStarted(startDate, endDate, createdAt) || Utils.isOld(endDate, createdAt);
        int people = cursor.getInt(started ? checkedPeopleCountIdx : acceptedPeopleCountIdx);
        holder.peopleCount.setText(String.valueOf(people));
        // A count of zero hides the number instead of showing 0.
        holder.peopleCount.setVisibility(people > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the friends with unread posts in the event, each with its unread count, and returns
     * how many are shown.
     */
    protected int bindUsers(EventHolder holder, Cursor cursor) {
        int shown = 0;
        for (UnreadUserPostsIdx idx : unreadUsersIdx) {
            // An empty slot is skipped without taking a position, so the users shown stay packed
            // from position 0.
            if (cursor.isNull(idx.idIdx)) {
                continue;
            }
            UserPickWithCounter user = holder.users.getItem(shown, onAvatarClickListener);
            // The user id rides on the view as its tag for onAvatarClickListener.
            user.setTag(cursor.getLong(idx.idIdx));
            user.setUntreadCounts(cursor.getInt(idx.countIdx));
            imageBinder.bindAvatar(cursor.getString(idx.avatarIdx), user);
            shown++;
        }
        // Hides the slots still filled from the row this view showed before.
        holder.users.hideFrom(shown);
        // The users control never shows an overflow count.
        holder.users.setMoreCount(0);
        holder.users.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
        return shown;
    }

    /**
     * Fills what is left of the picture line after usersCount users with the event's latest
     * photos; the counter shows how many photos are new since the last visit.
     */
    protected void bindPhotos(EventHolder holder, Cursor cursor, int usersCount) {
        int[][] photoIdx = {
                {postPhoto1IconIdx, postPhoto1UrlIdx},
                {postPhoto2IconIdx, postPhoto2UrlIdx},
                {postPhoto3IconIdx, postPhoto3UrlIdx},
                {postPhoto4IconIdx, postPhoto4UrlIdx},
                {postPhoto5IconIdx, postPhoto5UrlIdx},
        };
        // When the users fill the whole line, the limit is zero or less and no photo is shown.
        int limit = EVENT_LINE_ITEMS - usersCount;
        int shown = 0;
        for (int i = 0; i < photoIdx.length && shown < limit; i++) {
            String image = cursor.getString(photoIdx[i][0]);
            // Photos without an icon are skipped, so the photos shown stay packed as well.
            if (TextUtils.isEmpty(image)) {
                continue;
            }
            RemoteImageView photo = holder.photos.getItem(shown, onPhotoClickListener);
            // Every photo gets the row's postIdIdx value as its tag, which onPhotoClickListener
            // passes to ImageViewActivity.
            photo.setTag(cursor.getLong(postIdIdx));
            imageBinder.bindImage(ImageUtils.getScaleImageUri(image, ImageUtils.COMMENT_IMAGE_SCALE), photo);
            shown++;
        }
        holder.photos.hideFrom(shown);
        // The overflow is the photos not yet seen: 12 in total with 9 seen shows 3.
        holder.photos.setMoreCount(cursor.getInt(totalPhotosCountIdx) - cursor.getInt(seenPhotosCountIdx));
        holder.photos.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Number of posts in the event and, beside it, how many of them are unread.
     */
    protected void bindPosts(EventHolder holder, Cursor cursor) {
        int total = cursor.getInt(totalPostsCountIdx);
        // For example, 10 posts with 7 seen shows "10" and "+3"; with all seen, the "+" label is
        // hidden.
        int unread = total - cursor.getInt(seenPostsCountIdx);
        holder.postsCount.setText(String.valueOf(total));
        holder.postsCount.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
        holder.unreadPosts.setText("+" + unread);
        holder.unreadPosts.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A photo opens the gallery of the event it belongs to.
     */
    private final View.OnClickListener onPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long eventId = (Long) v.getTag();
            // A view without a tag, or with a zero or negative id, does not react to the click.
            if (eventId != null && eventId > 0) {
                ImageViewActivity.start(context, eventId.longValue());
            }
        }
    };

    /**
     * Holder of an event row (post_row_event).
     */
    public static class EventHolder extends Holders.BaseHolder implements Holders.StatusHolder {
        /**
         * Package-private so the adapter's bind methods can fill these views directly.
         */
        final TextView title;
        final RemoteImageView cover;
        final TextView peopleCount;
        final View counterContainer;
        final UsersCounterControl users;
        final PhotoCounterControl photos;
        final TextView postsCount;
        final TextView unreadPosts;

        private final TextView location;
        private final TextView[] statusContainer;
        /**
         * Set in bindView on each bind, then read back through isStory and isPlan.
         */
        private boolean story;
        private boolean plan;

        EventHolder(View view) {
            super((TextView) view.findViewById(R.id.post_name),
                    (RemoteImageView) view.findViewById(R.id.post_avatar),
                    (ImageView) view.findViewById(R.id.post_avatar_friend),
                    (ImageView) view.findViewById(R.id.post_avatar_updates),
                    (ImageView) view.findViewById(R.id.post_action),
                    (TextView) view.findViewById(R.id.post_date),
                    null,
                    (TextView) view.findViewById(R.id.post_like),
                    (TextView) view.findViewById(R.id.post_count_comments),
                    view.findViewById(R.id.post_divider),
                    (PostCommentsView) view.findViewById(R.id.post_comments_container),
                    view.findViewById(R.id.stream_private_marker),
                    view.findViewById(R.id.post_text_container),
                    (TextView) view.findViewById(R.id.post_text));
            location = (TextView) view.findViewById(R.id.post_location);
            // The two status lines of the row, returned through getStatusContainer.
            statusContainer = new TextView[] {
                    (TextView) view.findViewById(R.id.post_status_action),
                    (TextView) view.findViewById(R.id.post_status_with)
            };
            title = (TextView) view.findViewById(R.id.event_title);
            cover = (RemoteImageView) view.findViewById(R.id.event_cover);
            peopleCount = (TextView) view.findViewById(R.id.event_people_count);
            counterContainer = view.findViewById(R.id.event_counter_container);
            users = (UsersCounterControl) view.findViewById(R.id.event_people_counter);
            photos = (PhotoCounterControl) view.findViewById(R.id.event_photos_container);
            postsCount = (TextView) view.findViewById(R.id.event_posts_counter);
            unreadPosts = (TextView) view.findViewById(R.id.event_unread_posts);
        }

        public boolean isStory() {
            return story;
        }

        public boolean isPlan() {
            return plan;
        }

        @Override
        public TextView getLocation() {
            return location;
        }

        @Override
        public TextView[] getStatusContainer() {
            return statusContainer;
        }
    }
}
