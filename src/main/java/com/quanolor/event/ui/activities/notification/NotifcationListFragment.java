/*
 * Shows the user's notifications as a list whose rows come from a joined local query over
 * notification, user, post and place columns. loadContent asks for a fixed column order, newest id
 * first, and the adapter reads those columns by fixed index. Each row view keeps its ids and post
 * types in a DataHolder attached to the clickable view. A click opens the related event, post or
 * profile, then marks the notification read on the server and in the local store. Time separators
 * are chosen by comparing each row's age in whole hours with the row above, measured against one
 * instant captured when the cursor changes.
 */
package com.quanolor.event.ui.activities.notification;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.commands.notification.ReadNotificationCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.PostDetailsActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;

public class NotifcationListFragment extends AbsAutoRefreshListFragment {

    /**
     * Created in onActivityCreated and used by openItem, so row clicks depend on onActivityCreated
     * having run first.
     */
    private UpdateNotyfyAsync updateNotyfyAsync;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pull-down refresh is turned off, so the list is filled only by the local query in
        // loadContent.
        getListView().setCanPullDownToRefresh(false);
        updateNotyfyAsync = new UpdateNotyfyAsync(getActivity().getContentResolver());
        ((BaseActivity) getActivity()).initMenuButton();
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    protected ScrollableAdapter creaetAdapter() {
        return new NotifiactionAdapter(getActivity());
    }

    @Override
    protected boolean isListenScroll() {
        return false;
    }

    @Override
    protected int getLayout() {
        return R.layout.notifications_activity;
    }

    @Override
    protected void loadContent() {
        // The order of this projection must match the index constants in NotifiactionAdapter, so
        // adding or moving a column means shifting those constants. Selection and arguments are
        // null, so every row of the view is returned, sorted by getOrder.
        getLoader().startQuery(16, NotifcationListFragment.this,
                GlomperStore.contentUri("notification/view"),
                new String[]{"notification._id",
                        "notification.name",
                        "notification.text",
                        "notification.created_at",
                        "notification.item_id",
                        "notification.is_read",
                        "users_table._id",
                        "users_table.full_name",
                        "users_table.avatar",
                        "users_table.is_mutual_friend",
                        "posts._id",
                        "posts.is_plan",
                        "posts.is_story",
                        "posts.is_event",
                        "places_table.is_event",
                        "places_table.is_story",
                        "places_table.is_plan",
                        "places_table.post_id",
                        "places_table._id",
                }, null, null, getOrder());
    }

    @Override
    protected String getOrder() {
        // Newest id first. The separator logic in bindView compares each row with the one above
        // it, so it depends on this ordering.
        return "notification._id desc";
    }

    private class NotifiactionAdapter extends ScrollableAdapter {

        /**
         * Each constant is a zero-based position in the loadContent projection. For example,
         * placeId = 18 is its last entry, "places_table._id".
         */
        private final int notifyIdIdx = 0;
        private final int notifyNameIdx = 1;
        private final int notifyTextIdx = 2;
        private final int notifyDateIdx = 3;
        private final int notifyItemIdx = 4;
        private final int notifyIsReadIdx = 5;
        private final int userIdIdx = 6;
        private final int userNameIdx = 7;
        private final int userAvatarIdx = 8;
        private final int userMutualIdx = 9;
        private final int postIdIdx = 10;
        private final int postIsPlanIdx = 11;
        private final int postIsStoryIdx = 12;
        private final int postIsEventIdx = 13;
        private final int placeIsEventIdx = 14;
        private final int placeIsStoryIdx = 15;
        private final int placeIsPlanIdx = 16;
        private final int placePostId = 17;
        private final int placeId = 18;

        /**
         * The body text uses this color. formatText colors the user's name blue for mutual friends
         * and gray for everyone else.
         */
        int textColor = Color.parseColor("#717171");
        private int grayColor = Color.parseColor("#B1B1B1");
        private int blueColor = Color.parseColor("#0E91C1");

        protected DateToDescription dateFormat;

        public NotifiactionAdapter(Context context) {
            super(context, R.layout.notification_item, null, true);
            dateFormat = new DateToDescription(context);
        }

        /**
         * Set once for each cursor swap, so every row's age is measured against the same instant.
         * Otherwise rows bound a moment apart could fall on opposite sides of an hour boundary.
         */
        long now;

        @Override
        public void changeCursor(Cursor cursor) {
            now = System.currentTimeMillis();
            super.changeCursor(cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Holder holder = (Holder) view.getTag();
            final DataHolder dataHolder = (DataHolder) holder.notifyView.getTag();
            dataHolder.notifyId = cursor.getLong(notifyIdIdx);
            dataHolder.action = cursor.getString(notifyNameIdx);
            dataHolder.userId = cursor.getLong(userIdIdx);
            dataHolder.postId = cursor.getLong(postIdIdx);
            dataHolder.remotePostId = cursor.getLong(notifyItemIdx);
            // The flags are tested in the order plan, story, event, so a row with several flags
            // set takes the first match, and a row with none set is a POST.
            boolean isPlan = cursor.getInt(postIsPlanIdx) == 1;
            boolean isStory = cursor.getInt(postIsStoryIdx) == 1;
            boolean isEvent = cursor.getInt(postIsEventIdx) == 1;
            dataHolder.postType = isPlan ? PostType.PLAN : isStory ? PostType.STORY : isEvent ? PostType.EVENT
                    : PostType.POST;
            
            // The parent place's id and type let openItem send a plain post to its parent's
            // details instead.
            dataHolder.parentPostId = cursor.getLong(placeId);
            dataHolder.parentRemotePostId = cursor.getLong(placePostId);
            boolean isParentPlan = cursor.getInt(placeIsPlanIdx) == 1;
            boolean isParentStory = cursor.getInt(placeIsStoryIdx) == 1;
            boolean isParentEvent = cursor.getInt(placeIsEventIdx) == 1;
            dataHolder.parentPostType = isParentPlan ? PostType.PLAN : isParentStory ? PostType.STORY : isParentEvent ? PostType.EVENT
                    : PostType.POST;

            
            // The unread marker is visible unless is_read is exactly 1.
            holder.unRead.setVisibility(cursor.getInt(notifyIsReadIdx) == 1 ? View.GONE : View.VISIBLE);
            // Screens at exactly 320 dpi use the 1.5x avatar binding; every other density uses the
            // default.
            if (getResources().getDisplayMetrics().densityDpi == 320) {
                getImageBinder().bindAvatarX1_5(cursor.getString(userAvatarIdx), holder.avatar);
            } else {
                getImageBinder().bindAvatar(cursor.getString(userAvatarIdx), holder.avatar);
            }
            holder.text.setText(formatText(cursor.getString(userNameIdx), cursor.getInt(userMutualIdx) == 1, cursor.getString(notifyNameIdx), cursor
                    .getString(notifyTextIdx), dataHolder.postType));

            long curTime = cursor.getLong(notifyDateIdx);
            // Integer division truncates the age to whole hours; for example, 150 minutes gives 2.
            long dif = (now - curTime) / (60 * 60 * 1000l);

            // Defaults to this row's own time, so for the first row difPrev equals dif.
            long prevTime = cursor.getLong(notifyDateIdx);
            // The cursor is stepped back and then forward so it sits on the current row again
            // before getPosition and getCount are read below.
            if (!cursor.isFirst() && cursor.moveToPrevious()) {
                prevTime = cursor.getLong(notifyDateIdx);
                cursor.moveToNext();
            }
            long difPrev = (now - prevTime) / (60 * 60 * 1000l);

            // Views are recycled, so every separator is hidden first and only the needed ones are
            // shown again.
            holder.top.setVisibility(View.GONE);
            holder.topAndBottom.setVisibility(View.GONE);
            holder.inner.setVisibility(View.GONE);
            holder.bottom.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);

            // Show a time header whenever the age in hours changes from the previous row
            if (cursor.getPosition() == 0) {
                // The first row gets only the top edge and no time label.
                holder.top.setVisibility(View.VISIBLE);
            } else {
                // The row falls in an older hour bucket than the row above. For example, ages of
                // 30 minutes then 2.5 hours give difPrev 0 and dif 2, so the label reads "2
                // hours".
                if (dif > difPrev) {
                    holder.topAndBottom.setVisibility(View.VISIBLE);
                    holder.time.setVisibility(View.VISIBLE);
                    if (dif == 1) {
                        holder.time.setText(dif + " hour");
                    } else if (dif > 1 && dif < 24)
                        holder.time.setText(dif + " hours");
                    else {
                        holder.time.setText(dateFormat.dateFormatDateOnly(curTime));
                    }
                } else if (dif == difPrev) {
                    holder.inner.setVisibility(View.VISIBLE);
                }
            }

            // The last row gets the bottom edge, so a one-row list shows both the top and bottom
            // edges.
            if (cursor.getPosition() == cursor.getCount() - 1) {
                holder.bottom.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The name span runs from 0 to the name's length, and the body span starts after the
         * single space. For example, with "Ann" the name covers 0..3 and the body starts at 4.
         * userName must not be null, since its length sets both span bounds.
         */
        private Spannable formatText(String userName, boolean isMutual, String notifyName, String text, PostType postType) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(userName).append(" ").append(getText(notifyName, text, postType));
            builder.setSpan(new ForegroundColorSpan(isMutual ? blueColor : grayColor), 0, userName.length(), 0);
            builder.setSpan(new ForegroundColorSpan(textColor), userName.length() + 1, builder.length(), 0);
            return builder;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The Holder and DataHolder are created once per inflated view. bindView rewrites the
            // DataHolder's fields, so the listener attached here always acts on the row currently
            // bound.
            View v = super.newView(context, cursor, parent);
            Holder holder = new Holder(
                    v.findViewById(R.id.unread),
                    v.findViewById(R.id.notify_view),
                    (RemoteImageView) v.findViewById(R.id.post_avatar),
                    (TextView) v.findViewById(R.id.text),
                    (TextView) v.findViewById(R.id.time),
                    v.findViewById(R.id.top),
                    v.findViewById(R.id.bottom),
                    v.findViewById(R.id.inner_separate),
                    v.findViewById(R.id.top_and_bottom)
                    );
            v.setTag(holder);
            holder.notifyView.setTag(new DataHolder());
            holder.notifyView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openItem((DataHolder) v.getTag());
                }
            });
            return v;
        }

        /**
         * A zero id means there is none. The checks run in order: a non-POST post opens its own
         * details; a plain post whose parent is not a POST opens the parent; any other plain post
         * opens post details; with no post, a user id opens the profile.
         */
        private void openItem(DataHolder data) {
            if (data.postId != 0 && data.postType != PostType.POST) {
                EventDetailsListActivity.start(getContext(), data.postId, data.remotePostId, data.postType);
            } else if (data.postId != 0 && data.postType == PostType.POST && data.parentPostType != PostType.POST) {
                EventDetailsListActivity.start(getContext(), data.parentPostId, data.parentRemotePostId, data.parentPostType);
            } else if (data.postId != 0 && data.postType == PostType.POST) {
                PostDetailsActivity.startActivity(getContext(), data.postId, data.remotePostId, 0);
            } else if (data.userId != 0) {
                ((EventsApplication) getContext().getApplicationContext()).getActivityNavigator().runProfile(getContext(), data.userId);
            }

            // Runs whether or not anything was opened. The server is told first, then the local
            // row's is_read is set to 1.
            new ReadNotificationCommand(data.notifyId).start(getContext().getApplicationContext());
            updateNotyfyAsync.makeReadNotify(data.notifyId);
        }

        /**
         * Known names get a localized prefix followed by the type word. For example, add_to_event
         * on a STORY becomes the add_to_event string plus " Story". checked_in_post uses the event
         * wording only for a PLAN, and add_following has no type word. Any other name returns the
         * server text unchanged.
         */
        private String getText(String notifyName, String notifyText, PostType postType) {
            if ("checked_in_post".equals(notifyName)) {
                if (postType == PostType.PLAN) {
                    notifyText = getResources().getString(R.string.notify_checked_in_event) + " " + toString(postType);
                } else {
                    notifyText = getResources().getString(R.string.notify_checked_in_post) + " " + toString(postType);
                }
            } else if ("add_to_event".equals(notifyName)) {
                notifyText = getResources().getString(R.string.notify_add_to_event) + " " + toString(postType);
            } else if ("user_joined".equals(notifyName)) {
                notifyText = getResources().getString(R.string.notify_joined_plan) + " " + toString(postType);
            } else if ("add_following".equals(notifyName)) {
                notifyText = getResources().getString(R.string.notify_add_following);
            } else if ("add_to_post".equals(notifyName)) {
                notifyText = getResources().getString(R.string.notify_add_to_post) + " " + toString(postType);
            } else if ("post_created".equals(notifyName)) {
                notifyText = getResources().getString(R.string.notify_post_created) + " " + toString(postType);
            }
            return notifyText;
        }

        /**
         * A null or unmatched type gives an empty string. The words are fixed English literals,
         * not resources.
         */
        private String toString(PostType postType) {
            String s;
            if (postType == null) {
                s = "";
            } else {
                switch (postType) {
                case POST:
                    s = "Post";
                    break;
                case EVENT:
                    s = "Event";
                    break;
                case STORY:
                    s = "Story";
                    break;
                case PLAN:
                    s = "Plan";
                    break;
                default:
                    s = "";
                    break;
                }
            }
            return s;
        }

        @Override
        public void onScrollStateChanged(int scrollState) {
        }
    }

    /**
     * One per row view, attached to notifyView. Its fields are overwritten on every bind and read
     * when the row is clicked.
     */
    private static class DataHolder {

        long userId;
        long postId;
        long notifyId;
        PostType postType;
        String action;
        long remotePostId;
        long parentRemotePostId;
        long parentPostId;
        PostType parentPostType;

    }

    private static class UpdateNotyfyAsync extends AsyncQueryHandler {

        public UpdateNotyfyAsync(ContentResolver cr) {
            super(cr);
        }

        /**
         * Updates only the one row addressed by id under notification/notification. Token 0 and a
         * null cookie are passed because no completion callback is overridden.
         */
        public void makeReadNotify(long notifyId) {
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            startUpdate(0, null, GlomperStore.contentUri("notification/notification", notifyId), values, null, null);
        }
    }

    /**
     * Caches the child views so bindView does not look them up again for each row.
     */
    private static class Holder {

        final RemoteImageView avatar;
        final TextView text;
        final TextView time;
        final View top;
        final View bottom;
        final View unRead;
        final View notifyView;
        final View inner;
        final View topAndBottom;

        private Holder(View unRead, View notifyView, RemoteImageView avatar, TextView text, TextView time, View top, View bottom,
                      View inner, View topAndBottom) {
            super();
            this.time = time;
            this.unRead = unRead;
            this.notifyView = notifyView;
            this.avatar = avatar;
            this.text = text;
            this.top = top;
            this.bottom = bottom;
            this.inner = inner;
            this.topAndBottom = topAndBottom;
        }

    }

    /**
     * The stream mode is stored as the enum's name string under ARG_FEED_MODE_ENUM.
     */
    public static Fragment start() {
        Bundle args = new Bundle();
        args.putString(ARG_FEED_MODE_ENUM, StreamMode.NONE.name());
        NotifcationListFragment fragment = new NotifcationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
