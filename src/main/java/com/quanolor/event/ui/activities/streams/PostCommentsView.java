/*
 * Shows up to a given number of comment rows under a post and fills them one slot at a time. A
 * caller first calls setLength to make enough rows, then setComment for each slot. Rows are
 * inflated from post_comment once and tagged with a CommentViews holder; when fewer are needed
 * they are hidden, never removed. setImageCache must be called before setComment, which uses the
 * binder for avatars.
 */
package com.quanolor.event.ui.activities.streams;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.Storage;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;

/**
 * The recent comments under a post row: one post_comment row per comment, created when first
 * needed and reused afterwards. The post's comment count is shown by the row itself.
 */
public class PostCommentsView extends LinearLayout {

    /**
     * Views of one comment row. The row's root carries this object as its tag.
     */
    public static class CommentViews {
        /**
         * root, images and the ids are public for callers; setComment fills postId, commentId and
         * userId on each bind.
         */
        public View root;
        public LinearLayout images;
        public long postId;
        public long postRemoteId;
        public long commentId;
        public long userId;

        /**
         * Package-private views, bound by setComment.
         */
        TextView author;
        RemoteImageView avatar;
        TextView text;
        TextView date;
        TextView like;
        View separator;
    }

    private final DateToDescription dateFmt;
    private LazyImageBinderAsync2 imageBinder;
    /**
     * Number of visible rows from the last setLength; setComment uses it to find the last row.
     */
    private int length;

    public PostCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dateFmt = new DateToDescription(context);
    }

    public void setImageCache(LazyImageBinderAsync2 imageBinder) {
        this.imageBinder = imageBinder;
    }

    /**
     * Shows the first n comment rows, creating missing ones, and hides the rest.
     */
    public void setLength(int n) {
        length = n;
        // Rows are only ever added, so a later smaller n reuses them; e.g. setLength(3) then
        // setLength(1) keeps three rows, two of them hidden.
        while (getChildCount() < n) {
            View row = View.inflate(getContext(), R.layout.post_comment, null);
            createViews(row);
            addView(row);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i < n ? VISIBLE : GONE);
        }
    }

    /**
     * The row's root is stream_comment_root_layout and carries the views as its tag.
     */
    private void createViews(View row) {
        CommentViews cv = new CommentViews();
        cv.root = row;
        cv.images = (LinearLayout) row.findViewById(R.id.post_comment_images);
        cv.author = (TextView) row.findViewById(R.id.post_comment_author);
        cv.avatar = (RemoteImageView) row.findViewById(R.id.post_comment_avatar);
        cv.text = (TextView) row.findViewById(R.id.post_comment_text);
        cv.date = (TextView) row.findViewById(R.id.post_comment_date);
        cv.like = (TextView) row.findViewById(R.id.post_comment_like);
        cv.separator = row.findViewById(R.id.post_comment_separator);
        row.setTag(cv);
    }

    /**
     * Binds comment slot (0 is the top row) and returns its views. itemsCount, emocode,
     * totalComments and the last flag are accepted for the callers' sake; the row has no place
     * for them.
     */
    public CommentViews setComment(int slot, long userId, boolean isMutualFriend, long postId, long commentId,
            String userName, Uri avatarUrl, String text, long date, int likeCount, boolean isLiked,
            int itemsCount, int emocode, int totalComments, boolean flag) {
        // slot must be below the child count, so setLength must already have made that many rows.
        CommentViews cv = (CommentViews) getChildAt(slot).getTag();
        cv.userId = userId;
        cv.postId = postId;
        cv.commentId = commentId;

        if (userName != null) {
            // The current user's own comments get the name highlight; otherwise mutual friends get
            // theirs, and everyone else gets the normal sign colour.
            int color = userId == Storage.getUserLongId(getContext()).longValue() ? R.color.post_name_highlight
                    : isMutualFriend ? R.color.post_mutual_friend_highlight : R.color.post_sign_color;
            SpannableStringBuilder name = new SpannableStringBuilder(userName);
            name.setSpan(new ForegroundColorSpan(getResources().getColor(color)), 0, name.length(), 0);
            cv.author.setText(name, TextView.BufferType.SPANNABLE);
        } else {
            cv.author.setText("");
        }

        // A missing avatar is passed on to the binder as null.
        imageBinder.bindAvatarAsync(avatarUrl == null ? null : avatarUrl.toString(), cv.avatar);

        // A literal "null" counts as no text, as in the post rows.
        boolean hasText = !TextUtils.isEmpty(text) && !text.equalsIgnoreCase("null");
        cv.text.setText(hasText ? text : "");
        cv.text.setVisibility(hasText ? VISIBLE : GONE);

        // The date is described relative to the current time, so its text can change with each
        // bind.
        cv.date.setText(dateFmt.dateToDescription(System.currentTimeMillis(), date));

        cv.like.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like : R.drawable.ic_like_dis, 0);
        // A count of 0 shows no number.
        cv.like.setText(likeCount > 0 ? String.valueOf(likeCount) : "");

        // Only the last shown row goes without a separator.
        cv.separator.setVisibility(slot == length - 1 ? GONE : VISIBLE);

        return cv;
    }
}
