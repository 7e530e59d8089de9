/*
 * Turns rows of a joined cursor of event posts, carrying user, place, image, visit-history and
 * joined-user columns, into list item views. Each call to changeCursor with a non-null cursor
 * resolves column positions into index fields through findColumns. newView then builds a Holder of
 * child views and stores it in the view's tag. bindView reads one row into that Holder through the
 * bind helpers, and finally either shows up to six joined-user avatars or the stats and owner
 * blocks. The Holder keeps per-row state that its attend button listener reads to choose between
 * sending an accept command, sending a reject command, or ignoring the tap.
 */
package com.quanolor.event.ui.activities.events.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.ImageCache;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.commands.events.EventActionCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;

/**
 * The super constructor gets a null cursor, so the adapter shows no rows and has no resolved
 * column indexes until changeCursor receives a cursor.
 */
public class EventsAdapter extends ScrollableAdapter {


    /**
     * Static, so every adapter shares one handler; the no-argument constructor binds it to the
     * looper of the thread that first initializes this class, and action command results arrive
     * through it.
     */
    private static final Handler handler = new Handler();
    private Drawable avatarPlaceHodler;
    /**
     * Background for a counter block that shows a "+N" count of new items since the last visit.
     */
    private Drawable redBg;
    /**
     * Background for a counter block that shows a plain total, replacing any red background left
     * from the row this view showed before.
     */
    private Drawable empty;

    /**
     * Resolves drawables and strings once here so that binding each row does not look them up
     * again.
     */
    public EventsAdapter(Context context, int layout, LazyImageBinderAsync2 imageBinder) {
        super(context, layout, null, true);
        dateFormat = new DateToDescription(context);
        eventPlaceHolder = getResources().getDrawable(R.drawable.event_img_place_holder);
        this.imageBinder = imageBinder;
        avatarPlaceHodler = getResources().getDrawable(R.drawable.stream_event_photos_placeholder);
        redBg = getResources().getDrawable(R.drawable.catalog_notify_bg);
        empty = getResources().getDrawable(R.drawable.empty_1px_bitmap);
        eventMoreText = getResources().getString(R.string.events_list_more_label);
        storyMoreText = getResources().getString(R.string.stories_list_more_label);
    }

    public EventsAdapter(Context context, LazyImageBinderAsync2 imageBinder) {
        this(context, R.layout.event_list_item, imageBinder);
    }


    /**
     * Every bind path reads the binder through getImageBinder, so a replacement is used from the
     * next bind on.
     */
    public void setImageBinder(LazyImageBinderAsync2 imageBinder) {
        this.imageBinder = imageBinder;
    }

    public LazyImageBinderAsync2 getImageBinder() {
        return imageBinder;
    }

    /**
     * Expects the Holder that newView stored in the tag; a view built elsewhere would fail the
     * cast or leave holder null.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();
        bindView(cursor, holder);
    }


    /**
     * Holder fields are filled before the helpers run because bindAvatar and bindTitle read
     * holder.attended.
     */
    protected void bindView(Cursor cursor, Holder holder) {
        long id = cursor.getLong(postIdIdx);
        // Any is_public value other than 1, such as 0 or 2, counts as private.
        boolean isPrivate = !(cursor.getShort(publicIdx) == 1);
        // new means: never visited and not created by the current user
        boolean isNew = !cursor.isNull(visitHistoryTimeIdx) || cursor.getLong(userIdIdx) == Storage.getUserLongId(getContext());
        isNew = !isNew;
        int kind = cursor.getInt(kindIdx);
        long startTime = cursor.getLong(startDateIdx);
        long endTime = cursor.getLong(endDateIdx);
        long creaetTime = cursor.getLong(dateIdx);
        // A start date of 0 means none was set, so the creation time is shown instead.
        long time = (startTime != 0) ? startTime : creaetTime;
        boolean started = Utils.isStarted(startTime, endTime, creaetTime);
        boolean isOld = Utils.isOld(endTime, creaetTime);

        holder.isStory = cursor.getInt(isStoryIdx) == 1;
        holder.postId = id;
        // Every status except 2 counts as attended, so status 3 is both attended and checked.
        holder.attended = cursor.getShort(myStatusIdx) != 2;
        // Once an event has started or is old, the attend listener returns early and sends no
        // command.
        holder.useCheckin = started || isOld;
        holder.isChecked = cursor.getShort(myStatusIdx) == 3;
        holder.remotePostId = cursor.getLong(postPostIdIdx);
        holder.userId = cursor.getLong(userIdIdx);
        // Cleared on each bind so that a command still pending for the row this recycled view
        // showed before does not block taps on the new row.
        holder.isAction = false;

        bindAvatar(cursor, holder, id, isPrivate, isNew, kind);
        bindTitle(cursor, holder, isPrivate);
        bindTime(cursor, holder, started, isOld, time);
        bindPlace(cursor, holder);
        // A null or empty owner name hides the owner text.
        final String owner = cursor.getString(userNameIdx);
        setOrHide(owner, holder.owner);
        bindStats(cursor, holder, started, isOld);
        bindImage(cursor, holder, kind);

        // Started or old events show the stats and owner blocks; upcoming ones let bindJoinUser
        // choose.
        if (started || isOld) {
            showAcceptedUsers(holder, false);
        } else {
            bindJoinUser(holder, cursor);
        }
    }

    /**
     * Uses the first non-empty source among image 1, image 2, image 3 and the cover, then a map
     * image from the coordinates; with none, shows the rounded icon for the event kind.
     */
    private void bindImage(Cursor cursor, Holder holder, int kind) {
        String img = cursor.getString(postImage1IconIdx);
        if (TextUtils.isEmpty(img))
            img = cursor.getString(postImage2IconIdx);

        if (TextUtils.isEmpty(img))
            img = cursor.getString(postImage3IconIdx);

        if (TextUtils.isEmpty(img)) {
            img = cursor.getString(postCoverIdx);
        }

        if (TextUtils.isEmpty(img)) {
            float lat = cursor.getFloat(placeLatIdx);
            float lon = cursor.getFloat(placeLonIdx);
            // A coordinate of exactly 0 on either axis counts as no location.
            if (lat != 0 && lon != 0) {
                img = ImageUtils.getGoogleUrl(lat, lon);
            }
        }

        if (!TextUtils.isEmpty(img)) {
            ImageCache.ImageCacheTag imgTag = holder.eventImg.getCacheTag();
            // Loads only when the view's cache tag has no URL or a different one, so rebinding the
            // same row keeps its current image.
            if (imgTag == null || imgTag.url == null || !imgTag.url.equals(img)) {
                // The placeholder goes in first so a recycled view does not show the previous
                // row's image while the new one loads.
                holder.eventImg.setImageDrawable(eventPlaceHolder);
                getImageBinder().bindImageNotAsync(ImageUtils.getEventRoundedImage(img), holder.eventImg);
            }
        } else {
            holder.eventImg.setImageDrawable(getResources().getDrawable(CoverUtils.getCoverRoundedIconResId(kind)));
        }
    }

    /**
     * Each of the three counters shows "+N" on the red background when a last visit exists and N
     * items are new, else the plain total on the empty background, else is hidden with its block.
     */
    private void bindStats(Cursor cursor, Holder holder, boolean started, boolean isOld) {
        long lastVisitTime = cursor.getLong(visitHistoryTimeIdx);

        // Started or old events compare checked-in users; upcoming ones compare accepted users.
        // For example, a count of 12 with 9 at the last visit shows "+3" in red, the same count
        // with no last visit shows "12", and a count of 0 hides the block.
        int lastUserCount = cursor.getInt(started || isOld ? visitHistoryCheckedUsersCountIdx : visitHistoryAcceptedUsersCountIdx);
        String lastUserCountStr = null;
        int count = cursor.getInt(started || isOld ? checkedPeopleCountIdx :acceptedPeopleCountIdx );
        if (lastVisitTime != 0 && count != 0 && lastUserCount < count) {
            lastUserCountStr = "+" + String.valueOf(count - lastUserCount);
            holder.peopleCountBlock.setBackgroundDrawable(redBg);
        } else if (count != 0) {
            lastUserCountStr = String.valueOf(count);
            holder.peopleCountBlock.setBackgroundDrawable(empty);
        }
        setOrHide(lastUserCountStr, holder.peopleCount, holder.peopleCountBlock);

        count = cursor.getInt(imageCountIdx);
        int titlaItemspCount = cursor.getInt(visitHistoryPhotoTotlaCountIdx);
        // The new count comes from the visit-history totals, while the plain count comes from the
        // post's item count; with 10 total and 7 seen the block shows "+3".
        int newItemsCount = titlaItemspCount - cursor.getInt(visitHistoryPhotoSowCountIdx);
        String itemCountStr = null;
        if (lastVisitTime != 0 && newItemsCount > 0) {
            itemCountStr = "+" + String.valueOf(newItemsCount);
            holder.photoCountBlock.setBackgroundDrawable(redBg);
        } else if (count != 0) {
            itemCountStr = String.valueOf(count);
            holder.photoCountBlock.setBackgroundDrawable(empty);
        }

        setOrHide(itemCountStr, holder.photoCount, holder.photoCountBlock);

        // Both the new and the plain comment counts come from the visit-history columns.
        int totalPostCount = cursor.getInt(visitHistoryPostsTotlaCountIdx);
        int newPostsCount = totalPostCount - cursor.getInt(visitHistoryPostsSowCountIdx);
        String commenusCountStr = null;
        if (lastVisitTime != 0 && newPostsCount > 0) {
            commenusCountStr = "+" + String.valueOf(newPostsCount);
            holder.commentCountBlock.setBackgroundDrawable(redBg);
        } else if (totalPostCount != 0) {
            commenusCountStr = String.valueOf(totalPostCount);
            holder.commentCountBlock.setBackgroundDrawable(empty);
        }
        setOrHide(commenusCountStr, holder.commentCount, holder.commentCountBlock);
    }

    /**
     * Falls back from place name to address to the post's free-text place, and hides the view when
     * all three are empty.
     */
    private void bindPlace(Cursor cursor, Holder holder) {
        String place;
        place = cursor.getString(namePlaceIdx);
        if (TextUtils.isEmpty(place))
            place = cursor.getString(addressPlaceIdx);
        if (TextUtils.isEmpty(place))
            place = cursor.getString(placeStringIdx);

        setOrHide(place, holder.placeInfo);
    }

    protected void bindTime(Cursor cursor, Holder holder, boolean started, boolean isOld, long time) {
        if (started) {
            holder.startedImg.setVisibility(View.VISIBLE);
        } else {
            holder.startedImg.setVisibility(View.GONE);
        }

        String date = dateFormat.dateFormatTimeOnly(time);

        // Splits off the last two characters as the AM/PM marker only when the format uses one,
        // the text is longer than two characters and the layout has the marker view; for example
        // "7:30PM" becomes "7:30" and "PM".
        if (dateFormat.isAmPm() && date.length() > 2 && holder.amPm != null) {
            String amPm = date.substring(date.length() - 2);
            date = date.substring(0, date.length() - 2);
            holder.time.setText(date);
            holder.amPm.setVisibility(View.VISIBLE);
            holder.amPm.setText(amPm);
        } else {
            holder.time.setText(date);
            // The marker view may be missing from the layout, which newView leaves as null.
            if (holder.amPm != null) {
                holder.amPm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title colour depends on holder.attended, so bindView must set that flag first.
     */
    protected void bindTitle(Cursor cursor, Holder holder, boolean isPrivate) {
        holder.privateImg.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
        String eventName = cursor.getString(eventNameIds);
        holder.title.setText(eventName);

        if (holder.attended) {
            holder.title.setTextColor(getResources().getColor(R.color.event_title_active));
        } else {
            holder.title.setTextColor(getResources().getColor(R.color.event_title_normal));
        }
    }

    /**
     * Button level 1 marks an attended event and 0 does not; the button's tag holds the local post
     * id.
     */
    private void bindAvatar(Cursor cursor, Holder holder, long id, boolean isPrivate, boolean isNew, int kind) {
        holder.updatesIndicator.setVisibility(isNew ? View.VISIBLE : View.GONE);
        getImageBinder().bindAvatar(cursor.getString(avatarIdx), holder.avatar);
        holder.willGo.setImageLevel(holder.attended ? 1 : 0);
        holder.willGo.setTag(id);
        holder.eventType.setImageLevel(getEventTypeImageLevel(kind, isPrivate));
    }


    /**
     * Inner class, so its listeners reach getContext and the shared handler; one is made per view
     * in newView and refilled by bindView for each row.
     */
    public class Holder implements PostIdHolder {
        public ImageView startedImg;
        public TextView time;
        public TextView amPm;
        RemoteImageView avatar;
        TextView title;
        RemoteImageView eventImg;
        ImageButton willGo;
        ImageView eventType;
        TextView placeInfo;
        TextView owner;
        boolean isStory;
        ImageView privateImg;

        boolean attended;
        View updatesIndicator;
        View ownerBlock;
        View statBlock;
        View peopleCountBlock;
        ImageView peopleCountImg;
        TextView peopleCount;
        View photoCountBlock;
        ImageView photoCountImg;
        TextView photoCount;
        View commentCountBlock;
        ImageView commentCountImg;
        TextView commentCount;
        TextView moreJoinUsers;
        TextView moreJoinUsersLabel;
        LinearLayout userContainer;

        long postId;

        long userId;
        long remotePostId;
        boolean isAction;
        boolean isChecked;
        boolean useCheckin;

        /**
         * Reads userId at click time, so it opens the profile of whichever row is currently bound.
         */
        private View.OnClickListener avatarListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                UserProfileActivity.start(getContext(), userId);
            }
        };


        private View.OnClickListener attendEvent = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps are ignored for started or old events, while a command is pending, and once
                // the user has checked in.
                if (useCheckin || isAction || isChecked) {
                    return;
                }
                // Set before the command and cleared in the receiver for any result code, so each
                // holder has at most one command in flight.
                isAction = true;


                // An attended event sends REJECT and any other sends ACCEPT, keyed by the local
                // post id; the button image is not changed here and follows holder.attended on the
                // next bind.
                new EventActionCommand(postId, attended ? EventActionCommand.EventActionMode.REJECT : EventActionCommand.EventActionMode.ACCEPT, new ResultReceiver(handler) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        isAction = false;
                    }
                }).start(getContext());
            }
        };

        /**
         * Each holder takes two consecutive numbers from the shared static counter; the first
         * holder gets 1 and 2, the next 3 and 4.
         */
        final int serial = ++serialCounter;
        final int avatarSerial = ++serialCounter;

        /**
         * Must run after willGo and avatar are found, as newView does, because it attaches
         * listeners to them.
         */
        public void bind() {
            willGo.setOnClickListener(attendEvent);
            avatar.setOnClickListener(avatarListener);
        }

        @Override
        public long getPostId() {
            return postId;
        }

        /**
         * Returns the post_id column value, while getPostId returns the local _id.
         */
        @Override
        public long getRemoteId() {
            return remotePostId;
        }

    }

    @Override
    public void onScrollStateChanged(int scrollState) {
    }

    /**
     * The item click listener is attached only to views created after setOnItemClickListener;
     * views made earlier keep none.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        if (onItemClickListener != null) {
            v.setOnClickListener(onItemClickListener);
        }

        Holder holder = new Holder();
        holder.startedImg = (ImageView) v.findViewById(R.id.started);
        holder.avatar = (RemoteImageView) v.findViewById(R.id.avatar);
        holder.updatesIndicator = v.findViewById(R.id.avatar_updates);
        holder.willGo = (ImageButton) v.findViewById(R.id.will_go);
        holder.time = (TextView) v.findViewById(R.id.event_time);
        // findViewById returns null when the layout has no such view, which bindTime checks for.
        holder.amPm = (TextView) v.findViewById(R.id.event_time_am_pm);
        holder.eventImg = (RemoteImageView) v.findViewById(R.id.event_img);
        holder.eventType = (ImageView) v.findViewById(R.id.event_type);
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.placeInfo = (TextView) v.findViewById(R.id.place_info);
        holder.privateImg = (ImageView) v.findViewById(R.id.private_icon);
        holder.owner = (TextView) v.findViewById(R.id.event_owner);
        holder.ownerBlock = v.findViewById(R.id.owner_block);
        holder.peopleCountBlock = v.findViewById(R.id.people_count_block);
        holder.peopleCountImg = (ImageView) v.findViewById(R.id.people_count_img);
        holder.peopleCount = (TextView) v.findViewById(R.id.people_count);
        holder.photoCountBlock = v.findViewById(R.id.photo_count_block);
        holder.photoCountImg = (ImageView) v.findViewById(R.id.photo_count_img);
        holder.photoCount = (TextView) v.findViewById(R.id.photo_count);
        holder.commentCountBlock = v.findViewById(R.id.comments_count_block);
        holder.commentCountImg = (ImageView) v.findViewById(R.id.comments_count_img);
        holder.commentCount = (TextView) v.findViewById(R.id.comments_count);
        holder.userContainer = (LinearLayout) v.findViewById(R.id.join_users_container);
        holder.statBlock = v.findViewById(R.id.stat_block);
        holder.moreJoinUsers = (TextView) v.findViewById(R.id.users_more_count);
        holder.moreJoinUsersLabel = (TextView) v.findViewById(R.id.users_more_label);
        holder.bind();
        v.setTag(holder);
        return v;
    }

    /**
     * Maps an event kind to a drawable level. Private meetups and parties get their private
     * levels, and kinds outside the range from somePublic to max fall back to the generic public
     * or private level. Other kinds are returned unchanged even when private.
     */
    protected int getEventTypeImageLevel(int kind, boolean isPrivate) {
        int somePublic = getResources().getInteger(R.integer.event_type_some_public);
        int somePrivate = getResources().getInteger(R.integer.event_type_some_private);
        int max = getResources().getInteger(R.integer.event_type_coffee_private);
        int meetUp = getResources().getInteger(R.integer.event_type_meetup);
        int party = getResources().getInteger(R.integer.event_type_party);

        if (isPrivate && kind == meetUp) {
            kind = getResources().getInteger(R.integer.event_type_meetup_private);
        } else if (isPrivate && kind == party) {
            kind = getResources().getInteger(R.integer.event_type_party_private);
        } else if (kind < somePublic || kind > max) {
            kind = isPrivate ? somePrivate : somePublic;
        }

        return kind;
    }


    /**
     * A null cursor is ignored, so the current cursor and its indexes stay; a new cursor gets its
     * indexes resolved right after the switch.
     */
    @Override
    public void changeCursor(Cursor cursor) {
        if (cursor != null) {
            super.changeCursor(cursor);
            findColumns(cursor);
        }
    }

    /**
     * Columns are looked up by table and column name through MultiTableColumnMap; the fields keep
     * these positions until the next cursor arrives.
     */
    protected void findColumns(Cursor cursor) {
        if (cursor != null) {
            MultiTableColumnMap map = new MultiTableColumnMap(cursor);
            userIdIdx = map.getColumnIndex("posts", "user_id");
            postIdIdx = map.getColumnIndex("posts", "_id");
            postPostIdIdx = map.getColumnIndex("posts", "post_id");
            isStoryIdx = map.getColumnIndex("posts", "is_story");
            eventNameIds = map.getColumnIndex("posts", "event_name");
            dateIdx = map.getColumnIndex("posts", "created_at");
            startDateIdx = map.getColumnIndex("posts", "start_date");
            endDateIdx = map.getColumnIndex("posts", "end_date");

            userNameIdx = map.getColumnIndex("users_table", "full_name");
            namePlaceIdx = map.getColumnIndex("places_table", "name");
            addressPlaceIdx = map.getColumnIndex("places_table", "address");
            placeStringIdx = map.getColumnIndex("posts", "place_string");
            avatarIdx = map.getColumnIndex("users_table", "avatar");
            kindIdx = map.getColumnIndex("posts", "kind");
            actualCommentsIdx = map.getColumnIndex("posts", "_local_comments_count");
            imageCountIdx = map.getColumnIndex("posts", "_item_count");
            acceptedPeopleCountIdx = map.getColumnIndex("posts", "accepted_user_count");
            checkedPeopleCountIdx = map.getColumnIndex("posts", "event_checked_user_count");
            updatedAtIdx = map.getColumnIndex("posts", "updated_at");
            isEventIdx = map.getColumnIndex("posts", "is_event");
            myStatusIdx = map.getColumnIndex("posts", "event_my_status");
            publicIdx = map.getColumnIndex("posts", "is_public");
            postCoverIdx = map.getColumnIndex("posts", "event_cover");

            // Cursor.getColumnIndex returns -1 when the column is absent.
            placeLatIdx = cursor.getColumnIndex("latitude");
            placeLonIdx = cursor.getColumnIndex("longitude");

            postItem1TypeIdx = map.getColumnIndex("post_img1", "type");
            postImage1IconIdx = map.getColumnIndex("post_img1", "image");

            postItem2TypeIdx = map.getColumnIndex("post_img2", "type");
            postImage2IconIdx = map.getColumnIndex("post_img2", "image");

            postItem3TypeIdx = map.getColumnIndex("post_img3", "type");
            postImage3IconIdx = map.getColumnIndex("post_img3", "image");

            visitHistoryTimeIdx = map.getColumnIndex("user_visit_history_table", "last_visit_time");
            visitHistoryPhotoTotlaCountIdx = map.getColumnIndex("user_visit_history_table", "events_photo_total_count");
            visitHistoryPhotoSowCountIdx = map.getColumnIndex("user_visit_history_table", "events_photo_sow_count");
            visitHistoryPostsTotlaCountIdx = map.getColumnIndex("user_visit_history_table", "events_total_count");
            visitHistoryPostsSowCountIdx = map.getColumnIndex("user_visit_history_table", "events_sow_count");

            visitHistoryAcceptedUsersCountIdx = map.getColumnIndex("user_visit_history_table", "accepted_users_count");
            visitHistoryCheckedUsersCountIdx = map.getColumnIndex("user_visit_history_table", "checked_users_count");


            visitHistoryPhotoTotlaCountIdx = map.getColumnIndex("user_visit_history_table", "events_photo_total_count");
            visitHistoryPhotoSowCountIdx = map.getColumnIndex("user_visit_history_table", "events_photo_sow_count");


            visitHistoryPostsTotlaCountIdx = map.getColumnIndex("user_visit_history_table", "events_total_count");
            visitHistoryPostsSowCountIdx = map.getColumnIndex("user_visit_history_table", "events_sow_count");


            // Each of the six joined-user slots reads its id and avatar from its own joined table.
            joinUsersIdx[0].idIdx = map.getColumnIndex("event_join_user1", "event_user1_id");
            joinUsersIdx[0].avatarIdx = map.getColumnIndex("event_join_user1", "event_user1_avatar");

            joinUsersIdx[1].idIdx = map.getColumnIndex("event_join_user2", "event_user2_id");
            joinUsersIdx[1].avatarIdx = map.getColumnIndex("event_join_user2", "event_user2_avatar");

            joinUsersIdx[2].idIdx = map.getColumnIndex("event_join_user3", "event_user3_id");
            joinUsersIdx[2].avatarIdx = map.getColumnIndex("event_join_user3", "event_user3_avatar");

            joinUsersIdx[3].idIdx = map.getColumnIndex("event_join_user4", "event_user4_id");
            joinUsersIdx[3].avatarIdx = map.getColumnIndex("event_join_user4", "event_user4_avatar");

            joinUsersIdx[4].idIdx = map.getColumnIndex("event_join_user5", "event_user5_id");
            joinUsersIdx[4].avatarIdx = map.getColumnIndex("event_join_user5", "event_user5_avatar");

            joinUsersIdx[5].idIdx = map.getColumnIndex("event_join_user6", "event_user6_id");
            joinUsersIdx[5].avatarIdx = map.getColumnIndex("event_join_user6", "event_user6_avatar");
        }
    }

    /**
     * Column indexes below are valid only for the cursor last passed to changeCursor.
     */
    protected DateToDescription dateFormat;
    protected int postIdIdx;
    protected int userIdIdx;
    protected int postPostIdIdx;
    protected int userNameIdx;
    protected int isEventIdx;
    protected int isStoryIdx;
    protected int dateIdx;
    protected int startDateIdx;
    protected int endDateIdx;
    protected int placeStringIdx;
    protected int namePlaceIdx;
    protected int addressPlaceIdx;
    protected int eventNameIds;
    protected int avatarIdx;
    protected int actualCommentsIdx;
    protected int imageCountIdx;
    protected int acceptedPeopleCountIdx;
    protected int checkedPeopleCountIdx;
    protected int updatedAtIdx;
    protected int postItem1TypeIdx;
    protected int postImage1IconIdx;
    protected int postItem2TypeIdx;
    protected int postImage2IconIdx;
    protected int postItem3TypeIdx;
    protected int postImage3IconIdx;
    protected int visitHistoryTimeIdx;
    protected int visitHistoryAcceptedUsersCountIdx;
    protected int visitHistoryCheckedUsersCountIdx;
    protected int visitHistoryPhotoSowCountIdx;
    protected int visitHistoryPhotoTotlaCountIdx;
    protected int visitHistoryPostsSowCountIdx;
    protected int visitHistoryPostsTotlaCountIdx;
    protected int publicIdx;
    protected int postCoverIdx;
    protected int placeLatIdx;
    protected int placeLonIdx;

    protected LazyImageBinderAsync2 imageBinder;

    protected Drawable eventPlaceHolder;

    protected int myStatusIdx;
    protected int kindIdx;
    protected View.OnClickListener onItemClickListener;

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The array length, six, caps how many joined-user avatars a row can show.
     */
    private JoinUserIdx[] joinUsersIdx = new JoinUserIdx[] { new JoinUserIdx(), new JoinUserIdx(), new JoinUserIdx(),
            new JoinUserIdx(), new JoinUserIdx(), new JoinUserIdx() };

    /**
     * One listener is shared by all joined-user avatars; each avatar's tag holds the user id set
     * in bindJoinUser.
     */
    private View.OnClickListener usersListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast works because bindJoinUser stores the id as a boxed long.
            UserProfileActivity.start(getContext(), (Long) view.getTag());
        }
    };

    private String eventMoreText;

    private String storyMoreText;

    /**
     * Static, so numbering continues across every adapter instance.
     */
    protected static int serialCounter = 0;

    /**
     * Joined-user avatars replace the stats and owner blocks, and the reverse.
     */
    private void showAcceptedUsers(Holder holder, boolean show) {
        holder.userContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        holder.statBlock.setVisibility(show ? View.GONE : View.VISIBLE);
        holder.ownerBlock.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * With at most six accepted users all slots may show. Above six, four show when the overflow
     * is six or less and three otherwise; 10 users give 4 avatars and "+6", and 20 give 3 avatars
     * and "+17".
     */
    private void bindJoinUser(Holder holder, Cursor c) {
        int count = c.getInt(acceptedPeopleCountIdx);
        int size = (int) getResources().getDimension(R.dimen.event_join_user_avatar);
        int margin = (int) getResources().getDimension(R.dimen.event_join_user_avatar_margin);
        int limit = joinUsersIdx.length;
        if (count > joinUsersIdx.length) {
            if (count - joinUsersIdx.length <= 6) {
                limit = 4;
            } else {
                limit = 3;
            }
        }

        int i;
        for (i = 0; i < limit; i++) {
            JoinUserIdx userIdx = joinUsersIdx[i];
            long userId = c.getLong(userIdx.idIdx);
            String avatar = c.getString(userIdx.avatarIdx);
            // The first slot with id 0 ends the list, and later slots are not read.
            if (userId == 0) {
                break;
            }
            // the last child of the container is the "more" view
            if (holder.userContainer.getChildCount() - 1 < i + 1) {
                // Avatar views are created lazily and kept across binds; each one is inserted
                // before the last child so the "more" view stays last. A container holding only
                // the "more" view gets its first avatar when i is 0.
                RemoteImageView img = new RemoteImageView(getContext(), false);
                RemoteImageView.setupStreamImageParams(img, size, size, margin, null, 0);
                img.setOnClickListener(usersListener);
                holder.userContainer.addView(img, holder.userContainer.getChildCount() - 1);
            }

            RemoteImageView img = (RemoteImageView) holder.userContainer.getChildAt(i);
            img.setVisibility(View.VISIBLE);
            if (getImageBinder().bindImage(ImageUtils.getAvatar4Join(avatar), img)) {
                img.setImageDrawable(avatarPlaceHodler);
            }
            // The tag gives usersListener the user to open.
            img.setTag(userId);
        }
        // If the first slot is empty, the stats and owner blocks show instead of the avatars.
        showAcceptedUsers(holder, i != 0);
        // The "more" label shows only when every slot up to the limit was filled and the count
        // exceeds six; 10 users with only 2 ids present stop at i=2 and show none.
        boolean showMore = i == limit && count > joinUsersIdx.length;
        // Hides avatars left from earlier binds; when showMore is true the last child is skipped
        // so the "more" view is not hidden, and otherwise it is hidden too.
        for (; i < holder.userContainer.getChildCount() - (showMore ? 1 : 0); i++) {
            View child = holder.userContainer.getChildAt(i);
            if (child != null) {
                child.setVisibility(View.GONE);
            }
        }
        if (showMore) {
            // For example, 10 users with a limit of 4 show "+6".
            holder.moreJoinUsers.setText("+" + (count - limit));
            holder.moreJoinUsersLabel.setText(holder.isStory ? storyMoreText : eventMoreText);
            holder.userContainer.getChildAt(holder.userContainer.getChildCount() - 1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or empty text hides the view and every related view, leaving the old text in place; a
     * non-empty one sets the text and shows them all.
     */
    protected void setOrHide(String text, TextView textView, View... relativeViews) {
        int state = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
        textView.setVisibility(state);
        if (relativeViews != null) {
            for (View v : relativeViews) {
                v.setVisibility(state);
            }
        }
    }

    /**
     * Column indexes for one joined-user slot, filled by findColumns.
     */
    private static class JoinUserIdx {
        int avatarIdx;
        int idIdx;
    }

    /**
     * Exposes both the local row id and the post_id column value; Holder implements it.
     */
    public interface PostIdHolder {
        public long getPostId();

        public long getRemoteId();
    }
}
