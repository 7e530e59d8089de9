/*
 * Adapts a cursor of stream posts into list rows, where each row joins a post with its author,
 * place, up to two named companions, two cached recent comments and fixed slots of attached
 * images. findColumns resolves every column position once per cursor into index fields. newView
 * inflates one of six layouts chosen by getItemViewType and builds a matching holder. bindView
 * then runs a fixed chain of bind steps that fill that holder and leave tags on its views. The
 * click listeners read those tags back to open activities or dialogs, or to start an async like
 * command whose result rebinds the like counter. The postsDates map is shared across bind calls so
 * repeated date labels can be suppressed, and it is cleared whenever the content changes.
 */
package com.quanolor.event.ui.activities.streams;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.ItemType;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.AsyncRatingCommand;
import com.quanolor.event.network.commands.RatingCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.PostDetailsActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.mystream.MyPostStreamAdapter;
import com.quanolor.event.ui.activities.posts.EditDialogsUtils;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.TaskUtils;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.format.StatusText;
import com.quanolor.event.utils.view.RemoteImageView;
import com.quanolor.event.utils.view.RoundedDrawable;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Most index fields and bind steps are protected, so a subclass can reuse the column lookup and
 * replace single bind steps. It must keep getItemLayout, createHolder and getItemViewType
 * consistent with each other.
 */
public class PostStreamAdapter extends ScrollableAdapter {

    protected static final GlomperLogger log = GlomperLogger.getLogger();
    /**
     * View type values must stay in the range 0 to VIEW_TYPE_COUNT - 1, because the list recycles
     * rows per type value. getItemViewType produces them and getItemLayout maps each one to a
     * layout, so adding a type means raising VIEW_TYPE_COUNT and extending both methods.
     */
    private static final int VIEW_TYPE_GENERAL = 0;
    private static final int VIEW_TYPE_CHECKIN = 1;
    private static final int VIEW_TYPE_MEDIA = 2;
    private static final int VIEW_TYPE_QUOTE = 3;
    private static final int VIEW_TYPE_PHOTO = 4;
    protected static final int VIEW_TYPE_EVENT = 5;
    private static final int VIEW_TYPE_COUNT = 6;

    private static final DateFormat actionDateFmt = DateFormat.getDateInstance();
    private static final DateFormat actionTimeFmt = DateFormat.getTimeInstance();
    /**
     * Caps the post images shown across the two image rows at four. A larger item count adds a
     * "+N" label in bindItems.
     */
    protected static final int POST_IMAGES_LIMIT = 4;
    /**
     * Caps how many attachment images are laid out under each recent comment. bindComments also
     * passes it as the size argument to getImageUrl for comment images.
     */
    private static final int COMMENTS_IMAGES_LIMIT = 5;
    /**
     * The no-argument Handler binds to the looper of the thread that first initialises this class,
     * so that thread must have one. LikeResultReciver uses it, so like results arrive on that
     * thread.
     */
    protected static final Handler handler = new Handler();

    protected final Activity context;
    /**
     * Used only by onItemClickListener to check that the hosting activity is in front before it
     * reacts to a click.
     */
    private final ActivityManager activityManager;

    private final LazyImageBinderAsync2 imageBinder;
    private final Resources resources;
    /**
     * Read once in the constructor. The stored preference must parse as a decimal long, otherwise
     * construction throws NumberFormatException. It is compared with post authors, comment authors
     * and like tags to choose between owner and non-owner behaviour.
     */
    private final long myUid;
    private final DateToDescription dateFmt;

	/**
	 * Every field ending in Idx is a column position in the cursor most recently passed to
	 * findColumns. The positions are only valid for that cursor, which is why changeCursor
	 * resolves them again before the next bind.
	 */
	protected int namePlaceIdx;
    private int actionObjectNameIdx;

    /**
     * Four slots, each holding a type, an image and a url, for the post's attached items. They
     * come from the aliased joins post_img1 to post_img4 and are read by position in bindItems.
     */
    protected int postItem1TypeIdx;
    protected int postImage1IconIdx;
    protected int postImage1UrlIdx;
    protected int postItem2TypeIdx;
    protected int postImage2IconIdx;
    protected int postImage2UrlIdx;
    protected int postItem3TypeIdx;
    protected int postImage3IconIdx;
    protected int postImage3UrlIdx;
    protected int postItem4TypeIdx;
    protected int postImage4IconIdx;
    protected int postImage4UrlIdx;
    /**
     * Unlike the other index fields, imageCountIdx holds the post's total item count. bindItems
     * uses it to decide how many image slots to show and how large the "+N" overflow is.
     */
    private int imageListIdx;
    private int imageCountIdx;

    /**
     * Five photo slots resolved from the joins post_pht1 to post_pht5, kept protected so
     * subclasses can read them.
     */
    protected int postPhoto1IconIdx;
    protected int postPhoto1UrlIdx;
    protected int postPhoto2IconIdx;
    protected int postPhoto2UrlIdx;
    protected int postPhoto3IconIdx;
    protected int postPhoto3UrlIdx;
    protected int postPhoto4IconIdx;
    protected int postPhoto4UrlIdx;
    protected int postPhoto5IconIdx;
    protected int postPhoto5UrlIdx;

    /**
     * Five attachment slots for the first cached comment, from the c1_img1 to c1_img5 joins.
     * bindComments reads them into a CachedItem array in slot order.
     */
    private int comment1Item1TypeIdx;
    private int comment1Image1IconIdx;
    private int comment1Image1UrlIdx;
    private int comment1Item2TypeIdx;
    private int comment1Image2IconIdx;
    private int comment1Image2UrlIdx;
    private int comment1Item3TypeIdx;
    private int comment1Image3IconIdx;
    private int comment1Image3UrlIdx;
    private int comment1Item4TypeIdx;
    private int comment1Image4IconIdx;
    private int comment1Image4UrlIdx;
    private int comment1Item5TypeIdx;
    private int comment1Image5IconIdx;
    private int comment1Image5UrlIdx;

    /**
     * The same five-slot layout for the second cached comment, from the c2_img joins.
     */
    private int comment2Item1TypeIdx;
    private int comment2Image1IconIdx;
    private int comment2Image1UrlIdx;
    private int comment2Item2TypeIdx;
    private int comment2Image2IconIdx;
    private int comment2Image2UrlIdx;
    private int comment2Item3TypeIdx;
    private int comment2Image3IconIdx;
    private int comment2Image3UrlIdx;
    private int comment2Item4TypeIdx;
    private int comment2Image4IconIdx;
    private int comment2Image4UrlIdx;
    private int comment2Item5TypeIdx;
    private int comment2Image5IconIdx;
    private int comment2Image5UrlIdx;

    protected int eventAcceptedUsersIdx;
    protected int eventCheckedUsersIdx;


	protected int eventNameIdx;
    private int emocodeIdx;

    private int likesIdx;

    /**
     * commentsIdx is the total shown on the comments counter. actualCommentsIdx is the local count
     * that decides how many recent comment rows appear, up to two.
     */
    private int commentsIdx;
    public int actualCommentsIdx;

    protected int userIdIdx;

    protected int kindIdx;

    protected int postIdIdx;
    private int isLikedIdx;
    private int jsonNameIdx;

    /**
     * The first two companions come from the friend1 and friend2 joins. statusWithMoreCountIdx is
     * the number of further companions handed to StatusText.getWithValues.
     */
    private int statusWithMoreCountIdx;
    private int statusWith1Idx;
    private int statusWith2Idx;
    protected int placeIdIdx;
    protected int placeStringIdx;

    protected int jsonDateIdx;
    /**
     * Compared against updatedAtIdx in bindAvatar: a post updated after the last visit shows the
     * updates badge.
     */
    private int lastVisitTimeIdx;
    protected int startDateIdx;
    protected int endDateIdx;

    protected int isEventIdx;
    private int avatarIdx;

    protected int isStoryIdx;
    protected int isPlanIdx;
    private int isMutualFriendIdx;

    protected int acceptedPeopleCountIdx;
    protected int checkedPeopleCountIdx;

    protected int totalPostsCountIdx;
    protected int seenPostsCountIdx;
    protected int totalPhotosCountIdx;
    protected int seenPhotosCountIdx;

    private int updatedAtIdx;
    protected int postCoverIdx;

    /**
     * Rebuilt in findColumns with the clock value at that moment. Relative status texts are
     * therefore measured from the time the cursor was set, not the time a row is bound.
     */
    private StatusText statusText;

    protected int jsonTextIdx;

    private int comment1IdIdx;

    private int comment1UserIdx;

	private int comment1AvatarUrlIdx;

	private int comment1DateIdx;


	private int comment1TextIdx;

	private int comment1LikeCountIdx;

	private int comment1IsLikedIdx;

    private int comment1UserIdIdx;     

	private int comment1ImagesCountIdx;
	
	private int comment1EmocodeIdx;

    private int comment2IdIdx;

    private int comment2UserIdx;

	private int comment2AvatarUrlIdx;

	private int comment2DateIdx;


	private int comment2TextIdx;

	private int comment2LikeCountIdx;

	private int comment2IsLikedIdx;

	private int comment2UserIdIdx;     

	private int comment2ImagesCountIdx;
	
	private int comment2EmocodeIdx;
	
    protected int postUserIdx;
    private int comment2IsMutualFriendIdx;
    private int comment1IsMutualFriendIdx;
    private int comment1ItemsListIdx;
    private int comment2ItemsListIdx;

    private int statusWith2IdIdx;
    protected int postPostIdIdx;
    protected int publicIdx;

    /**
     * May stay null. onItemClickListener then ignores clicks on non-event rows, because it only
     * opens post details after notifying this listener.
     */
    private OnStreamItemButtonsClickListener listener = null;

    private int statusWith1IdIdx;
    private int statusWith2MutualIdx;
    private int statusWith1MutualIdx;
    

    
    /**
     * Kind values loaded from integer resources in the constructor. getItemViewType compares the
     * kind column against them to pick a layout.
     */
    final int STATUS_CHECK_IN;
    final int STATUS_WATCH;
    final int STATUS_LISTEN_TO;
    final int STATUS_READ;
    final int STATUS_QUOTE;
    final int STATUS_PHOTO;
    protected int myStatusIdx;
    /**
     * Place ids whose joined place name bindStatusAt should hide. A non-empty place string on the
     * post still shows.
     */
    protected Set<Long> exceptPlaceIds = new HashSet<Long>();
    /**
     * Maps a local post id to the truncated timestamp whose date label that post displayed.
     * bindDate uses it to show each time bucket only once.
     */
    private Map<Long, Long> postsDates = new HashMap<Long, Long>();
    

    /**
     * Handles clicks on attachment images, whose ItemClickTag is set in setCachedItems. A view
     * without a tag does nothing.
     */
    private final View.OnClickListener onAttachedItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ItemClickTag tag = (ItemClickTag) v.getTag();
            if (tag != null) {
                log.d("Click on item %s, location %s", tag.type, tag.url);
                // Photos open the in-app viewer with the owning local id and the photo url. Any
                // other type needs a url and is handed to the system with ACTION_VIEW.
                if (ItemType.Photo == tag.type) {
                    ImageViewActivity.startPostPhotos(context, tag.loaclPostId, tag.url);
                } else if (tag.url != null) {
                    // A url that no installed app can open throws. The exception is caught and
                    // logged so a tap never crashes the list.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tag.url)));
                    } catch (Exception e) {
                        log.w(e, "No activity to handle %s", tag.url);
                    }
                } else
                    log.w("Unsupported item type %s without url ", tag.type);
            }
        }
    };

    /**
     * The clicked comment root must carry a PostCommentsView.CommentViews tag. It opens post
     * details in comment mode using the local post id and the remote id that bindComments stores
     * after setComment.
     */
    private final View.OnClickListener onCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PostCommentsView.CommentViews cv = (PostCommentsView.CommentViews) v.getTag();
            PostDetailsActivity.startActivity(context, cv.postId, cv.postRemoteId, PostDetailsActivity.MODE_COMMENTS);
        }
    };

    /**
     * On a long press, the author of a comment gets the edit dialog and anyone else gets the abuse
     * report dialog. Returning true consumes the press, so the normal click does not also fire.
     */
    private final View.OnLongClickListener onLongCommentClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            PostCommentsView.CommentViews cv = (PostCommentsView.CommentViews) v.getTag();
            if (myUid == cv.userId) {
                EditDialogsUtils.showEditCommentDialog(PostStreamAdapter.this.getContext(), cv.commentId, null);
            } else {
                EditDialogsUtils.showReportAbuseDialog(PostStreamAdapter.this.getContext(), PostType.POST, cv.commentId);
            }
            return true;
        }
    };

    private Filter filter;

	/**
	 * Passes layout 0 to the superclass because newView inflates the layout itself, chosen per
	 * view type.
	 */
	public PostStreamAdapter(Activity context, Cursor c, boolean autoRequery, LazyImageBinderAsync2 imageBinder) {
		super(context, 0, c, autoRequery);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.context = context;
        this.imageBinder = imageBinder;
        // resources must be set before findColumns runs, because findColumns builds a StatusText
        // from it.
        resources = context.getResources();
        myUid = Long.parseLong(Storage.getUserIdFromPreference(context));
        dateFmt = new DateToDescription(context);
        // Runs before the STATUS_ kind constants are assigned. That order is fine because column
        // lookup does not read them, and getItemViewType is only called later.
        findColumns(c);

        STATUS_CHECK_IN = getResources().getInteger(R.integer.status_check_in);
        STATUS_WATCH = getResources().getInteger(R.integer.status_watch);
        STATUS_LISTEN_TO = getResources().getInteger(R.integer.status_listen_to);
        STATUS_READ = getResources().getInteger(R.integer.status_read);
        STATUS_QUOTE = getResources().getInteger(R.integer.status_quote);
        STATUS_PHOTO = getResources().getInteger(R.integer.status_photo);
    }

    /**
     * Convenience form that turns autoRequery on.
     */
    public PostStreamAdapter(Activity context, Cursor c, LazyImageBinderAsync2 imageBinder) {
        this(context, c, true, imageBinder);
    }

	/**
	 * Only affects rows bound afterwards. Rows already on screen keep their location text until
	 * they are rebound.
	 */
	public void addExceptPlaceId(long exceptPlaceId) {
        this.exceptPlaceIds.add(exceptPlaceId);
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;

            case OnScrollListener.SCROLL_STATE_IDLE:
            default:
                break;
        }
    }

    private boolean isScrolling() {
        return false;  
    }

    /**
     * Replaces any earlier listener. Passing null turns off post-detail navigation for non-event
     * rows.
     */
    public void setOnStreamItemButtonsClickListener(OnStreamItemButtonsClickListener listener) {
        this.listener = listener;
    }

    /**
     * Turns the tag of a clicked view into ids and flags. A row view carries its holder and the
     * comments counter carries a DoubleId. Any other tag leaves every value at 0 or false.
     */
    private ClickInfo getClickInfo(View v) {
        boolean isEvent = false;
        boolean isStory = false;
        boolean isPlan = false;
        long id = 0;
        long remoteId = 0;
        long userId = 0;
        boolean zeroPost = false;
        if (v.getTag() instanceof Holders.BaseHolder) {
            Holders.BaseHolder holder = (Holders.BaseHolder) v.getTag();
            id = holder.id;
            remoteId = holder.remoteId;
            // Event holders report their own story and plan flags. For a general holder the
            // zero-post flag sets both isEvent and zeroPost, so onItemClickListener's test isEvent
            // && !isZeroPost sends zero posts to post details, not event details.
            if (holder instanceof MyPostStreamAdapter.EventHolder) {
                isEvent = true;
                isStory = ((MyPostStreamAdapter.EventHolder) holder).isStory();
                isPlan = ((MyPostStreamAdapter.EventHolder) holder).isPlan();
            } else if (holder instanceof Holders.GeneralHolder) {
                Holders.GeneralHolder gh = (Holders.GeneralHolder) holder;
                isEvent = gh.isZeroPost();
                zeroPost = isEvent;
                isStory = gh.isStoryPost();
                isPlan = gh.isPlanPost();
            }
            // The avatar tag is the Long set in bindAvatar, so the holder must have been bound
            // before a click arrives. Unboxing a missing tag would throw.
            userId = (Long) holder.avatar.getTag();
        } else if (v.getTag() instanceof DoubleId) {
            DoubleId ids = (DoubleId) v.getTag();
            id = ids.postId;
            remoteId = ids.remoteId;
        }
        // isMe compares the author with myUid. For a DoubleId tag the author stays 0, so isMe
        // depends only on whether myUid is 0.
        return new ClickInfo(id, remoteId, isEvent, isStory, isPlan, zeroPost, userId == myUid);
    }

	/**
	 * A null cursor leaves every index and statusText as they were. A non-null cursor recreates
	 * statusText with the current time, then resolves the index fields.
	 */
	private void findColumns(Cursor cursor) {
        if (cursor != null) {
            statusText = new StatusText(resources, System.currentTimeMillis());
            // Columns are looked up by table name plus column name, so joins of the same table are
            // told apart by their aliases, for example friend1_table_name and friend2_table_name.
            MultiTableColumnMap map = new MultiTableColumnMap(cursor);
            userIdIdx = map.getColumnIndex("posts", "user_id");
            postIdIdx = map.getColumnIndex("posts", "_id");
            publicIdx = map.getColumnIndex("posts", "is_public");
            myStatusIdx = map.getColumnIndex("posts", "event_my_status");
            postPostIdIdx = map.getColumnIndex("posts", "post_id");

            jsonTextIdx = map.getColumnIndex("posts", "text");

            eventNameIdx = map.getColumnIndex("posts", "event_name");
            emocodeIdx = map.getColumnIndex("posts", "emocode");
            likesIdx = map.getColumnIndex("posts", "likes");
            jsonDateIdx = map.getColumnIndex("posts", "created_at");
            startDateIdx = map.getColumnIndex("posts", "start_date");
            endDateIdx = map.getColumnIndex("posts", "end_date");
            jsonNameIdx = map.getColumnIndex("users_table", "full_name");
            placeIdIdx = map.getColumnIndex("places_table", "_id");
            placeStringIdx = map.getColumnIndex("posts", "place_string");
            namePlaceIdx = map.getColumnIndex("places_table", "name");
            avatarIdx = map.getColumnIndex("users_table", "avatar");
            kindIdx = map.getColumnIndex("posts", "kind");
            commentsIdx = map.getColumnIndex("posts", "comments_count");
            actualCommentsIdx = map.getColumnIndex("posts", "_local_comments_count");
            imageCountIdx = map.getColumnIndex("posts", "_item_count");
            imageListIdx = map.getColumnIndex("posts", "_items_list");
            likesIdx = map.getColumnIndex("posts", "likes");
            isLikedIdx = map.getColumnIndex("posts", "is_liked");
            statusWithMoreCountIdx = map.getColumnIndex("posts", "with_more_count");

            // The two companion slots read the same columns from differently aliased joins. That
            // is what lets the id, name and mutual flag of each companion be fetched separately.
            statusWith1IdIdx = map.getColumnIndex("friend1_table_name", "_id");
            statusWith1Idx = map.getColumnIndex("friend1_table_name", "full_name");
            statusWith1MutualIdx = map.getColumnIndex("friend1_table_name", "is_mutual_friend");
            statusWith2IdIdx = map.getColumnIndex("friend2_table_name", "_id");
            statusWith2Idx = map.getColumnIndex("friend2_table_name", "full_name");
            statusWith2MutualIdx = map.getColumnIndex("friend2_table_name", "is_mutual_friend");
            updatedAtIdx = map.getColumnIndex("posts", "updated_at");

            isEventIdx = map.getColumnIndex("posts", "is_event");
            isStoryIdx = map.getColumnIndex("posts", "is_story");
            isPlanIdx = map.getColumnIndex("posts", "is_plan");
            isMutualFriendIdx = map.getColumnIndex("users_table", "is_mutual_friend");

            actionObjectNameIdx = map.getColumnIndex("posts", "action_object_name");
            acceptedPeopleCountIdx = map.getColumnIndex("posts", "accepted_user_count");
            checkedPeopleCountIdx = map.getColumnIndex("posts", "event_checked_user_count");
            totalPostsCountIdx = map.getColumnIndex("user_visit_history_table", "events_total_count");
            seenPostsCountIdx = map.getColumnIndex("user_visit_history_table", "events_sow_count");
            totalPhotosCountIdx = map.getColumnIndex("user_visit_history_table", "events_photo_total_count");
            seenPhotosCountIdx = map.getColumnIndex("user_visit_history_table", "events_photo_sow_count");
            eventAcceptedUsersIdx = map.getColumnIndex("posts", "event_accepted_user_ids");
            eventCheckedUsersIdx = map.getColumnIndex("posts", "event_checked_user_ids");
            postCoverIdx = map.getColumnIndex("posts", "event_cover");
            lastVisitTimeIdx = map.getColumnIndex("user_visit_history_table", "last_visit_time");
            // The cached comment, image and unread-user joins are resolved last, from the same
            // map.
            setupCacheColumns(map);
        }
    }

    /**
     * Resolves the columns of the per-slot joins: the post author, two comments with their
     * authors, four post item slots, five photo slots, five image slots per comment and four
     * unread-user slots.
     */
    private void setupCacheColumns(MultiTableColumnMap map) {
        postUserIdx = map.getColumnIndex("post_user", "_id");

        comment1IdIdx = map.getColumnIndex("post_cmnt1", "_id");
        comment1UserIdx = map.getColumnIndex("post_cmnt1_usr", "full_name");
        comment1UserIdIdx = map.getColumnIndex("post_cmnt1", "user_id");
        comment1AvatarUrlIdx = map.getColumnIndex("post_cmnt1_usr", "avatar");

        comment1DateIdx = map.getColumnIndex("post_cmnt1", "created_at");


        comment1TextIdx = map.getColumnIndex("post_cmnt1", "text");
        comment1LikeCountIdx = map.getColumnIndex("post_cmnt1", "likes");
        comment1IsLikedIdx = map.getColumnIndex("post_cmnt1", "is_liked");
        comment1ImagesCountIdx = map.getColumnIndex("post_cmnt1", "_item_count");
		comment1EmocodeIdx = map.getColumnIndex("post_cmnt1", "emocode");
        comment1IsMutualFriendIdx = map.getColumnIndex("post_cmnt1_usr", "is_mutual_friend");
        comment1ItemsListIdx = map.getColumnIndex("post_cmnt1", "_items_list");

        comment2IdIdx = map.getColumnIndex("post_cmnt2", "_id");
        comment2UserIdx = map.getColumnIndex("post_cmnt2_usr", "full_name");
        comment2UserIdIdx = map.getColumnIndex("post_cmnt2", "user_id");
        comment2AvatarUrlIdx = map.getColumnIndex("post_cmnt2_usr", "avatar");

        comment2DateIdx = map.getColumnIndex("post_cmnt2", "created_at");


        comment2TextIdx = map.getColumnIndex("post_cmnt2", "text");
        comment2LikeCountIdx = map.getColumnIndex("post_cmnt2", "likes");
        comment2IsLikedIdx = map.getColumnIndex("post_cmnt2", "is_liked");
        comment2ImagesCountIdx = map.getColumnIndex("post_cmnt2", "_item_count");
    	comment2EmocodeIdx = map.getColumnIndex("post_cmnt2", "emocode");
        comment2IsMutualFriendIdx = map.getColumnIndex("post_cmnt2_usr", "is_mutual_friend");
        comment2ItemsListIdx = map.getColumnIndex("post_cmnt2", "_items_list");

        postItem1TypeIdx = map.getColumnIndex("post_img1", "type");
        postImage1IconIdx = map.getColumnIndex("post_img1", "image");
        postImage1UrlIdx = map.getColumnIndex("post_img1", "url");

        postItem2TypeIdx = map.getColumnIndex("post_img2", "type");
        postImage2IconIdx = map.getColumnIndex("post_img2", "image");
        postImage2UrlIdx = map.getColumnIndex("post_img2", "url");

        postItem3TypeIdx = map.getColumnIndex("post_img3", "type");
        postImage3IconIdx = map.getColumnIndex("post_img3", "image");
        postImage3UrlIdx = map.getColumnIndex("post_img3", "url");

        postItem4TypeIdx = map.getColumnIndex("post_img4", "type");
        postImage4IconIdx = map.getColumnIndex("post_img4", "image");
        postImage4UrlIdx = map.getColumnIndex("post_img4", "url");

        postPhoto1IconIdx = map.getColumnIndex("post_pht1", "image");
        postPhoto1UrlIdx = map.getColumnIndex("post_pht1", "url");

        postPhoto2IconIdx = map.getColumnIndex("post_pht2", "image");
        postPhoto2UrlIdx = map.getColumnIndex("post_pht2", "url");

        postPhoto3IconIdx = map.getColumnIndex("post_pht3", "image");
        postPhoto3UrlIdx = map.getColumnIndex("post_pht3", "url");

        postPhoto4IconIdx = map.getColumnIndex("post_pht4", "image");
        postPhoto4UrlIdx = map.getColumnIndex("post_pht4", "url");

        postPhoto5IconIdx = map.getColumnIndex("post_pht5", "image");
        postPhoto5UrlIdx = map.getColumnIndex("post_pht5", "url");

        comment1Item1TypeIdx = map.getColumnIndex("c1_img1", "type");
        comment1Image1IconIdx = map.getColumnIndex("c1_img1", "image");
        comment1Image1UrlIdx = map.getColumnIndex("c1_img1", "url");

        comment1Item2TypeIdx = map.getColumnIndex("c1_img2", "type");
        comment1Image2IconIdx = map.getColumnIndex("c1_img2", "image");
        comment1Image2UrlIdx = map.getColumnIndex("c1_img2", "url");

        comment1Item3TypeIdx = map.getColumnIndex("c1_img3", "type");
        comment1Image3IconIdx = map.getColumnIndex("c1_img3", "image");
        comment1Image3UrlIdx = map.getColumnIndex("c1_img3", "url");

        comment1Item4TypeIdx = map.getColumnIndex("c1_img4", "type");
        comment1Image4IconIdx = map.getColumnIndex("c1_img4", "image");
        comment1Image4UrlIdx = map.getColumnIndex("c1_img4", "url");

        comment1Item5TypeIdx = map.getColumnIndex("c1_img5", "type");
        comment1Image5IconIdx = map.getColumnIndex("c1_img5", "image");
        comment1Image5UrlIdx = map.getColumnIndex("c1_img5", "url");

        comment2Item1TypeIdx = map.getColumnIndex("c2_img1", "type");
        comment2Image1IconIdx = map.getColumnIndex("c2_img1", "image");
        comment2Image1UrlIdx = map.getColumnIndex("c2_img1", "url");

        comment2Item2TypeIdx = map.getColumnIndex("c2_img2", "type");
        comment2Image2IconIdx = map.getColumnIndex("c2_img2", "image");
        comment2Image2UrlIdx = map.getColumnIndex("c2_img2", "url");

        comment2Item3TypeIdx = map.getColumnIndex("c2_img3", "type");
        comment2Image3IconIdx = map.getColumnIndex("c2_img3", "image");
        comment2Image3UrlIdx = map.getColumnIndex("c2_img3", "url");

        comment2Item4TypeIdx = map.getColumnIndex("c2_img4", "type");
        comment2Image4IconIdx = map.getColumnIndex("c2_img4", "image");
        comment2Image4UrlIdx = map.getColumnIndex("c2_img4", "url");

        comment2Item5TypeIdx = map.getColumnIndex("c2_img5", "type");
        comment2Image5IconIdx = map.getColumnIndex("c2_img5", "image");
        comment2Image5UrlIdx = map.getColumnIndex("c2_img5", "url");

        // unreadUsersIdx is created by its field initialiser, which runs before the constructor
        // body calls findColumns. Its four entries therefore exist by the time this writes to
        // them.
        unreadUsersIdx[0].idIdx = map.getColumnIndex("event_unread_user1", "event_unread_user1_id");
        unreadUsersIdx[0].countIdx = map.getColumnIndex("event_unread_user1", "event_unread_user1_count");
        unreadUsersIdx[0].avatarIdx = map.getColumnIndex("event_unread_user1", "event_unread_user1_avatar");

        unreadUsersIdx[1].idIdx = map.getColumnIndex("event_unread_user2", "event_unread_user2_id");
        unreadUsersIdx[1].countIdx = map.getColumnIndex("event_unread_user2", "event_unread_user2_count");
        unreadUsersIdx[1].avatarIdx = map.getColumnIndex("event_unread_user2", "event_unread_user2_avatar");

        unreadUsersIdx[2].idIdx = map.getColumnIndex("event_unread_user3", "event_unread_user3_id");
        unreadUsersIdx[2].countIdx = map.getColumnIndex("event_unread_user3", "event_unread_user3_count");
        unreadUsersIdx[2].avatarIdx = map.getColumnIndex("event_unread_user3", "event_unread_user3_avatar");

        unreadUsersIdx[3].idIdx = map.getColumnIndex("event_unread_user4", "event_unread_user4_id");
        unreadUsersIdx[3].countIdx = map.getColumnIndex("event_unread_user4", "event_user4_count");
        unreadUsersIdx[3].avatarIdx = map.getColumnIndex("event_unread_user4", "event_unread_user4_avatar");
    }

    @Override
    public void changeCursor(Cursor cursor) {
        if (cursor != null) {
            super.changeCursor(cursor);
            findColumns(cursor);
        }
    }

    /**
     * Chooses the filled or outlined like icon from isLiked and hides the count when it is 0. For
     * example, 3 likes and liked gives "3" with ic_like. It stores a fresh LikeTag for
     * onLikeClickListener. A userId of -1 means: keep the author id from the existing tag, which
     * must already be there from an earlier bind.
     */
    private void bindLike(long postId, Holders.BaseHolder holder, int likeCount, boolean isLiked, long userId) {
        if (holder.likes != null) {
            holder.likes.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLiked ? R.drawable.ic_like : R.drawable.ic_like_dis, 0);
            holder.likes.setText(likeCount > 0 ? String.valueOf(likeCount) : "");
            long tagUserId = -1 == userId ? ((LikeTag) holder.likes.getTag()).userId : userId;
            holder.likes.setTag(new LikeTag(holder, postId, isLiked, tagUserId));
        }
    }

    @Override
    protected void onContentChanged() {
        // Every row is about to be rebound, so the record of which post showed which date label is
        // dropped and date suppression starts over.
        postsDates.clear();
        super.onContentChanged();
    }
    
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Checks the kind before the event flag, so a row whose kind matches a status value takes that
     * status layout even when is_event is 1. Example: a check-in kind with is_event 1 returns
     * VIEW_TYPE_CHECKIN. Only rows with another kind fall through to the event or general layout.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        int kind = cursor.getInt(kindIdx);
        boolean isEvent = cursor.getInt(isEventIdx) == 1;
        if (kind == STATUS_CHECK_IN) {
            return VIEW_TYPE_CHECKIN;
        } else if (kind == STATUS_WATCH || kind == STATUS_LISTEN_TO || kind == STATUS_READ) {
            return VIEW_TYPE_MEDIA;
        } else if (kind == STATUS_PHOTO) {
            return VIEW_TYPE_PHOTO;
        } else if (kind == STATUS_QUOTE) {
            return VIEW_TYPE_QUOTE;
        } else if (isEvent) {
            return VIEW_TYPE_EVENT;
        } else {
            return VIEW_TYPE_GENERAL;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holders.BaseHolder holder = (Holders.BaseHolder) view.getTag();
        long postId = cursor.getLong(postIdIdx);
        // Refreshing the holder's ids on every bind is what lets LikeResultReciver tell whether a
        // recycled holder still shows the post it liked.
        holder.id = postId;
        holder.remoteId = cursor.getLong(postPostIdIdx);

        Class holderClass = holder.getClass();
        // The exact class comparison means a subclass of GeneralHolder does not get its story and
        // plan flags set here.
        if (Holders.GeneralHolder.class == holderClass) {
            ((Holders.GeneralHolder) holder).setStoryPost(cursor.getInt(isStoryIdx) == 1);
            ((Holders.GeneralHolder) holder).setPlanPost(cursor.getInt(isPlanIdx) == 1);
        }
        bindDivider(cursor, holder);
        long user = bindUserName(context, cursor, holder);
        // Must follow bindUserName on every bind. bindStatusText builds on the text already in
        // holder.name, so without the fresh plain name it would keep adding status text to its own
        // earlier output.
        bindStatus(holder, cursor);
        bindDate(cursor, holder, postId);
        bindAvatar(cursor, holder);
        bindAction(cursor, holder);

        // Any positive is_liked value counts as liked.
        bindLike(postId, holder, cursor.getInt(likesIdx), cursor.getInt(isLikedIdx) > 0, user);
        bindText(holder, cursor);

        bindItems(holder, cursor);
        bindComments(holder, cursor);
    }

    /**
     * A missing is_public value counts as public, so the private marker shows only when the column
     * is present and not 1.
     */
    protected void bindAvatar(Cursor cursor, Holders.BaseHolder holder) {
        boolean isPublic = cursor.isNull(publicIdx) || cursor.getShort(publicIdx) == 1; 
        holder.privateMarker.setVisibility(isPublic ? View.GONE : View.VISIBLE);

        // The avatar tag is the post user's id. onAvatarClickListener and getClickInfo both read
        // it.
        holder.avatar.setTag(cursor.getLong(postUserIdx));
        imageBinder.bindAvatarAsync(cursor.getString(avatarIdx), holder.avatar);

        // The friend badge under the avatar appears only when the post author is the current user.
        if (myUid == cursor.getLong(userIdIdx)) {
            holder.avatarFriend.setVisibility(View.VISIBLE);
        } else {
            holder.avatarFriend.setVisibility(View.GONE);
        }

        // The updates badge is never shown for the current user's own posts. Otherwise it appears
        // when updated_at is later than last_visit_time, for example 1000 against 900.
        if (cursor.getLong(postUserIdx) == Storage.getUserLongId(getContext()).longValue()) {
            holder.avatarUpdates.setVisibility(View.GONE);
        } else if (cursor.getLong(updatedAtIdx) > cursor.getLong(lastVisitTimeIdx)) {
            holder.avatarUpdates.setVisibility(View.VISIBLE);
        } else {
            holder.avatarUpdates.setVisibility(View.GONE);
        }
    }


    /**
     * Sets the icon's drawable level to the raw kind value, so the drawable picks its image by
     * kind.
     */
    protected void bindAction(Cursor cursor, Holders.BaseHolder holder) {
        if (holder.actionIcon != null)
            holder.actionIcon.setImageLevel(cursor.getInt(kindIdx));
    }

    /**
     * Shows the emotion icon only for a positive code and sets the drawable level to that code.
     */
    private void bindEmocode(Cursor cursor, Holders.BaseHolder holder) {
        if (holder.emotion != null) {
            int emocode = cursor.getInt(emocodeIdx);
            holder.emotion.setVisibility(emocode > 0 ? View.VISIBLE : View.GONE);
            holder.emotion.setImageLevel(emocode);
        }
    }    

    /**
     * Chooses the newest known activity time: the second cached comment's date, then the first's,
     * then the post's created_at. The value is truncated by Utils.cutMinutes before any
     * comparison.
     */
    protected void bindDate(Cursor cursor, Holders.BaseHolder holder, long postId) {
        long dateTime;
        Calendar date = Calendar.getInstance();

        if (!cursor.isNull(comment2DateIdx)) {
            dateTime = cursor.getLong(comment2DateIdx);
        } else if (!cursor.isNull(comment1DateIdx)) {
            dateTime = cursor.getLong(comment1DateIdx);
        } else
            dateTime = cursor.getLong(jsonDateIdx);

        date.setTimeInMillis(dateTime);
        Utils.cutMinutes(date);

        dateTime = date.getTimeInMillis();

        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(System.currentTimeMillis());
        Utils.cutMinutes(currentDate);
        Long postDate = postsDates.get(postId);

        // Hides the label when another post has already claimed the same truncated time, unless
        // that time was stored by this very post. Example: A and B fall in the same bucket and A
        // is bound first, so A stores it and shows, B finds it and hides, and a later rebind of A
        // still shows. Which row shows depends on bind order.
        if (postsDates.containsValue(dateTime) && (postDate == null || dateTime != postDate)) {
            holder.date.setVisibility(View.GONE);
        } else {
            // Stores the time only when it is new for this post, so a changed activity time
            // replaces the old entry.
            if (postDate == null || dateTime != postDate)
                postsDates.put(postId, dateTime);

            holder.date.setText(dateFmt.dateToDescription(currentDate.getTimeInMillis(), dateTime));
            holder.date.setVisibility(View.VISIBLE);
        }

        // The first row never shows a date, but it has still claimed its time above, so later rows
        // in that bucket stay hidden.
        if (cursor.isFirst())
            holder.date.setVisibility(View.GONE);
    }

    /**
     * Hides the divider on the first row only, so there is no line above the top of the list.
     */
    protected void bindDivider(Cursor cursor, Holders.BaseHolder holder) {
        if (cursor.isFirst())
            holder.divider.setVisibility(View.GONE);
        else
            holder.divider.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the author id even when the layout has no name view. The name is coloured as the
     * current user, as a mutual friend or in the default sign colour, and always bold. A null name
     * becomes empty text, and the view is tagged with the author id.
     */
    private long bindUserName(Context context, Cursor cursor, Holders.BaseHolder holder) {
        long user = cursor.getLong(userIdIdx);
        if (holder.name != null) {
            String name = cursor.getString(jsonNameIdx);
            if (name != null) {
                SpannableStringBuilder nameText = new SpannableStringBuilder(name);
                if (myUid == cursor.getLong(userIdIdx))
                    nameText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.post_name_highlight)), 0, nameText.length(), 0);
                else {
                    if (cursor.getInt(isMutualFriendIdx) > 0) {
                        nameText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.post_mutual_friend_highlight)), 0, nameText.length(), 0);
                    } else {
                        nameText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.post_sign_color)), 0, nameText.length(), 0);
                    }
                }	            	

                nameText.setSpan(new StyleSpan(Typeface.BOLD), 0, nameText.length(), 0);
                holder.name.setText(nameText, TextView.BufferType.SPANNABLE);
            } else {
                holder.name.setText("");  
            }
            holder.name.setTag(user);
        }
        return user;
    }


    protected void bindText(Holders.BaseHolder holder, Cursor cursor) {
        if (holder instanceof Holders.TextHolder) {
            bindTextToHolder((Holders.TextHolder) holder, cursor.getString(jsonTextIdx));
        }
    }

    /**
     * Hides the text block for empty text and for the literal string "null" in any case. "NULL",
     * for instance, hides it.
     */
    protected void bindTextToHolder(Holders.TextHolder textHolder, String text) {
        if (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase("null")) {
            textHolder.getText().setText(text);
            textHolder.getTextContainer().setVisibility(View.VISIBLE);
        } else {
            textHolder.getTextContainer().setVisibility(View.GONE);
        }
    }

    /**
     * Lays out at most four post images over two rows. With limit = min(4, count), the first row
     * gets 2 images when limit is 2 and 1 otherwise, and the second row gets limit - 1 when limit
     * exceeds 2, else 0. So limits 1, 2, 3 and 4 give 1+0, 2+0, 1+2 and 1+3.
     */
    private void bindItems(Holders.BaseHolder holder, Cursor cursor) {
        if (holder instanceof Holders.ItemsHolder) {
            Holders.ItemsHolder itemsHolder = (Holders.ItemsHolder) holder;
            int itemsCount = cursor.getInt(imageCountIdx);
            if (itemsCount == 0) {
                itemsHolder.getImagesFirstRowContainer().setVisibility(View.GONE);
                itemsHolder.getImagesSecondRowContainer().setVisibility(View.GONE);
                itemsHolder.getMorePhotosCount().setVisibility(View.GONE);
                itemsHolder.getMorePhotosLabel().setVisibility(View.GONE);
            } else {
                // Both rows are made visible first because bindImageLine only ever hides a
                // container. A row that needs no images is hidden again by that call.
                itemsHolder.getImagesFirstRowContainer().setVisibility(View.VISIBLE);
                itemsHolder.getImagesSecondRowContainer().setVisibility(View.VISIBLE);
                int limit = Math.min(POST_IMAGES_LIMIT, itemsCount); 
                // Each slot requests its image at the size getScale gives for its position. For
                // limit 4 the scales are 1, 3, 3, 3, and for limit 3 they are 1, 2, 2.
                CachedItem[] tags = new CachedItem[] {
                        new CachedItem(cursor.getString(postItem1TypeIdx), getImageUrl(cursor.getString(postImage1IconIdx), getScale(0, limit)), cursor.getString(postImage1UrlIdx)),
                        new CachedItem(cursor.getString(postItem2TypeIdx), getImageUrl(cursor.getString(postImage2IconIdx), getScale(1, limit)), cursor.getString(postImage2UrlIdx)),
                        new CachedItem(cursor.getString(postItem3TypeIdx), getImageUrl(cursor.getString(postImage3IconIdx), getScale(2, limit)), cursor.getString(postImage3UrlIdx)),
                        new CachedItem(cursor.getString(postItem4TypeIdx), getImageUrl(cursor.getString(postImage4IconIdx), getScale(3, limit)), cursor.getString(postImage4UrlIdx)),
                };
                int line1Len = bindImageLine(itemsHolder.getImagesFirstRowContainer(), limit, true, false);
                int line2Len = bindImageLine(itemsHolder.getImagesSecondRowContainer(), limit, false, false);
                // The second row takes its tags from offset line1Len, so, for example, with limit
                // 3 slot 0 goes to the first row and slots 1 and 2 to the second.
                setCachedItems(cursor.getLong(postIdIdx), itemsHolder.getImagesFirstRowContainer(), tags, 0, line1Len);
                setCachedItems(cursor.getLong(postIdIdx), itemsHolder.getImagesSecondRowContainer(), tags, line1Len, line2Len);
                // Shows the overflow. For example, 7 items display "+3" with the plural label, and
                // exactly 5 items use the singular label.
                if (itemsCount > POST_IMAGES_LIMIT) {
                    int dif = itemsCount - POST_IMAGES_LIMIT;
                    itemsHolder.getMorePhotosCount().setText("+" + dif);
                    itemsHolder.getMorePhotosLabel().setText(getResources().getString(dif == 1 ? R.string.photo_more_label : R.string.photo_more_label_plural));
                    itemsHolder.getMorePhotosCount().setVisibility(View.VISIBLE);
                    itemsHolder.getMorePhotosLabel().setVisibility(View.VISIBLE);
                } else {
                    itemsHolder.getMorePhotosCount().setVisibility(View.GONE);
                    itemsHolder.getMorePhotosLabel().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Size class for an image at a position within a group of limit images. With 2 images both get
     * 2. Otherwise the first gets 1, and the rest get 2 when there are 3 images and 3 for any
     * other count. With 1 image the only one gets 1.
     */
    private static int getScale(int index, int limit) {
        int scale;
        if (limit != 2) {
            if (index == 0) {
                scale = 1;
            } else if (limit == 3) {
                scale = 2;
            } else {
                scale = 3;
            }
        } else {
            scale = 2;
        }
        return scale;
    }

    protected void bindComments(Holders.BaseHolder holder, Cursor cursor) {
        // The counter shows the server total and hides at 0. It is tagged with a DoubleId so that
        // onItemClickListener, through getClickInfo, opens post details for it.
        int totalCommentsCount = cursor.getInt(commentsIdx);  
        long postId = cursor.getInt(postIdIdx);    
        long remotePostId = cursor.getInt(postPostIdIdx);    
        if (holder.comments != null) {
            holder.comments.setText(totalCommentsCount > 0 ? String.valueOf(totalCommentsCount) : "");
            holder.comments.setVisibility(totalCommentsCount > 0 ? View.VISIBLE : View.GONE);
            holder.comments.setTag(new DoubleId(postId, remotePostId));
        }

        if (holder instanceof Holders.CommentsHolder) {
            Holders.CommentsHolder commentsHolder = (Holders.CommentsHolder) holder;
            int itemsCount = cursor.getInt(imageCountIdx);
            commentsHolder.getRecentComments().setImageCache(imageBinder);
            int actualComments = cursor.getInt(actualCommentsIdx);
            // With no local comments the recent-comments view is hidden and its slots are left
            // untouched.
            if (actualComments == 0) {
                commentsHolder.getRecentComments().setVisibility(View.GONE);
            } else {            
                commentsHolder.getRecentComments().setVisibility(View.VISIBLE);

                // At most two comments are shown. The first cached comment goes into slot limit -
                // 1 and the second into slot limit - 2. With one comment, comment 1 fills slot 0.
                // With two, comment 1 fills slot 1 and comment 2 fills slot 0.
                int limit = Math.min(2, actualComments);

                commentsHolder.getRecentComments().setLength(limit);

                PostCommentsView.CommentViews cv = commentsHolder.getRecentComments().setComment(
                        limit - 1,
                        cursor.getLong(comment1UserIdIdx),
                        cursor.getInt(comment1IsMutualFriendIdx) > 0,
                        postId,
                        cursor.getLong(comment1IdIdx),
                        cursor.getString(comment1UserIdx),
                        cursor.isNull(comment1AvatarUrlIdx)? null : Uri.parse(cursor.getString(comment1AvatarUrlIdx)),
                                cursor.getString(comment1TextIdx),
                                cursor.getLong(comment1DateIdx),
                                cursor.getInt(comment1LikeCountIdx),
                                cursor.getInt(comment1IsLikedIdx) > 0,
                                itemsCount, 
                                cursor.getInt(comment1EmocodeIdx),
                                actualComments, false 
                );

                // Set after setComment because onCommentClickListener reads it from the returned
                // views when opening details.
                cv.postRemoteId = remotePostId;

                CachedItem[] tags = new CachedItem[] {
                        new CachedItem(cursor.getString(comment1Item1TypeIdx), getImageUrl(cursor.getString(comment1Image1IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment1Image1UrlIdx)),
                        new CachedItem(cursor.getString(comment1Item2TypeIdx), getImageUrl(cursor.getString(comment1Image2IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment1Image2UrlIdx)),
                        new CachedItem(cursor.getString(comment1Item3TypeIdx), getImageUrl(cursor.getString(comment1Image3IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment1Image3UrlIdx)),
                        new CachedItem(cursor.getString(comment1Item4TypeIdx), getImageUrl(cursor.getString(comment1Image4IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment1Image4UrlIdx)),
                        new CachedItem(cursor.getString(comment1Item5TypeIdx), getImageUrl(cursor.getString(comment1Image5IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment1Image5UrlIdx)),
                };  

                // Comment images form one line of up to five at the comment scale. The comment's
                // own id is the id stored in each image's ItemClickTag.
                int com1ItemCount = cursor.getInt(comment1ImagesCountIdx);
                if (com1ItemCount != 0) {
                    cv.images.setVisibility(View.VISIBLE);
                    int len1 = bindImageLine(cv.images, Math.min(com1ItemCount, COMMENTS_IMAGES_LIMIT), true, true);
                    setCachedItems(cursor.getLong(comment1IdIdx), cv.images, tags, 0, len1);
                } else 
                    cv.images.setVisibility(View.GONE);
                // Listeners are attached on every bind, so a slot that was reused keeps working
                // for the comment it now shows.
                cv.root.setOnLongClickListener(onLongCommentClickListener);
                cv.root.setOnClickListener(onCommentClickListener);

                // The second comment is only read when at least two local comments exist.
                if (limit > 1) {
                    cv = commentsHolder.getRecentComments().setComment(
                            limit - 2,
                            cursor.getLong(comment2UserIdIdx),
                            cursor.getInt(comment2IsMutualFriendIdx) > 0,
                            postId, cursor.getLong(comment2IdIdx),
                            cursor.getString(comment2UserIdx),
                            cursor.isNull(comment2AvatarUrlIdx)? null : Uri.parse(cursor.getString(comment2AvatarUrlIdx)),
                                    cursor.getString(comment2TextIdx),
                                    cursor.getLong(comment2DateIdx),
                                    cursor.getInt(comment2LikeCountIdx),
                                    cursor.getInt(comment2IsLikedIdx) > 0,
                                    itemsCount, 
                                    cursor.getInt(comment2EmocodeIdx),
                                    actualComments, false  
                    );
                    cv.postRemoteId = remotePostId;

                    tags = new CachedItem[] {
                            new CachedItem(cursor.getString(comment2Item1TypeIdx), getImageUrl(cursor.getString(comment2Image1IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment2Image1UrlIdx)),
                            new CachedItem(cursor.getString(comment2Item2TypeIdx), getImageUrl(cursor.getString(comment2Image2IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment2Image2UrlIdx)),
                            new CachedItem(cursor.getString(comment2Item3TypeIdx), getImageUrl(cursor.getString(comment2Image3IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment2Image3UrlIdx)),
                            new CachedItem(cursor.getString(comment2Item4TypeIdx), getImageUrl(cursor.getString(comment2Image4IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment2Image4UrlIdx)),
                            new CachedItem(cursor.getString(comment2Item5TypeIdx), getImageUrl(cursor.getString(comment2Image5IconIdx), COMMENTS_IMAGES_LIMIT), cursor.getString(comment2Image5UrlIdx)),
                    };  

                    int com2ItemCount = cursor.getInt(comment2ImagesCountIdx);
                    if (com2ItemCount != 0) {
                        cv.images.setVisibility(View.VISIBLE);
                        int len2 = bindImageLine(cv.images, Math.min(com2ItemCount, COMMENTS_IMAGES_LIMIT), true, true);	            	
                        setCachedItems(cursor.getLong(comment2IdIdx), cv.images, tags, 0, len2);
                    } else {
                        cv.images.setVisibility(View.GONE);
                    }
                    cv.root.setOnLongClickListener(onLongCommentClickListener);
                    cv.root.setOnClickListener(onCommentClickListener);
                }
            }
        }
    }

    /**
     * Protected hook that turns a stored image url and a size argument into the url to load. The
     * size argument is the scale for post images and COMMENTS_IMAGES_LIMIT for comment images.
     */
    protected String getImageUrl(String realUrl, int itemsCount) {
        return ImageUtils.getScaleImageUri(realUrl, itemsCount);
    }

    /**
     * Decides how many images a line needs. For a comment line that is imgCount. For a post row it
     * is 2 or 1 in the first row and imgCount - 1 or 0 in the second. It then reuses or creates
     * that many image views, sizes them and hides the rest. A count of 0 hides the container, but
     * a non-zero count never shows it, so callers make the container visible first.
     */
    private int bindImageLine(LinearLayout container, int imgCount, boolean forceImagesCount, boolean forSecondLevel) {
        int countNeed;
        if (forSecondLevel) {
            countNeed = imgCount;
        } else {
            if (forceImagesCount) {
                countNeed = imgCount == 2 ? 2 : 1;
            } else {
                countNeed = imgCount > 2 ? imgCount - 1 : 0;    
            }
        }
        if (countNeed == 0) {
            container.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < countNeed; i++) {
                RemoteImageView imageView = (RemoteImageView) container.getChildAt(i);
                // Child views are created lazily and kept afterwards, so a container grows to the
                // largest count it has ever needed and surplus children are hidden below.
                if (imageView == null) {
                    imageView = RemoteImageView.createStreamImage(context, onAttachedItemClickListener);
                    container.addView(imageView);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }
                // Every image in one line gets the same scale, taken from the line's last
                // position. For example, a second row of 3 images out of 4 uses getScale(2, 4) =
                // 3.
                int scale = forSecondLevel ? ImageUtils.COMMENT_IMAGE_SCALE : getScale(countNeed - 1, imgCount);
                int w = ImageUtils.getImageViewWidth(scale);
                int h;
                // A two-image second row uses a fixed height constant, and every other line uses
                // the height of its scale.
                if (!forceImagesCount) {
                    h = countNeed == 2 ? ImageUtils.IMAGE_X2_HEIGHT_SECOND : ImageUtils.getImageViewHeight(scale);
                } else 
                    h = ImageUtils.getImageViewHeight(scale);
                // Only images before the last one in a line get a trailing margin, so a single
                // image never has one.
                RemoteImageView.setupStreamImageParams(imageView, w, h, i == countNeed - 1 || countNeed <= 1 ? 0 : ImageUtils.IMAGE_MARGIN);
            }
        }

        // Surplus children from earlier binds are hidden and their cache tag cleared, so they stay
        // blank until needed again.
        int existing = container.getChildCount();
        if (countNeed < existing) {
            for (int i = countNeed; i < existing; i++) {
                RemoteImageView imageView = (RemoteImageView) container.getChildAt(i);
                imageView.setVisibility(View.GONE);
                imageView.setCacheTag(null);
            }
        }        
        return countNeed;
    }

    /**
     * Binds count tags starting at offset to the container's first count children. The container
     * must already have that many children, which is why it is called with the length
     * bindImageLine returned.
     */
    private void setCachedItems(long localPostId, LinearLayout container, CachedItem[] tags, int offset, int count) {
        for (int i = 0; i < count; i++) {
            RemoteImageView view = (RemoteImageView) container.getChildAt(i);
            CachedItem item = tags[i + offset];
            // Clears the cache tag before binding a new image into this recycled view.
            view.setCacheTag(null);
            ItemType type = ItemType.parseType(item.type);
            view.setTag(new ItemClickTag(type, item.url, localPostId));
            // A stored image is loaded and gets a video marker for video items. Without an image,
            // links and videos fall back to fixed launcher drawables.
            if (!TextUtils.isEmpty(item.image)) {
                imageBinder.bindImage(item.image, view);
                view.showIcon(ItemType.Video == type);
            } else if (ItemType.Link == type) {
                view.setImageResource(R.drawable.ic_launcher_browser);
            } else if (ItemType.Video == type) {
                view.setImageResource(R.drawable.ic_launcher_youtube);
            }
        }
    }

    /**
     * One attached item slot read from the cursor: its raw type string, the scaled image url and
     * the url to open.
     */
    private static class CachedItem {
        final String type;
        final String image;
        final String url;

        public CachedItem(String type, String image, String url) {
            this.type = type;
            this.image = image;
            this.url = url;
        }
    }

    /**
     * Only layouts with a StatusHolder get the status line. The text, action object, companions
     * and place are bound in that order.
     */
    protected void bindStatus(Holders.BaseHolder holder, Cursor cursor) {
        if (holder instanceof Holders.StatusHolder) {
            Holders.StatusHolder statusHolder = (Holders.StatusHolder) holder;

            bindStatusText(statusHolder, cursor);
            bindStatusEntity(statusHolder, cursor);
            bindStatusWith(cursor, statusHolder);
            bindStatusAt(cursor, statusHolder);
        }
    }

    protected void bindStatusWith(Cursor cursor, Holders.StatusHolder statusHolder) {
        bindStatusWith(cursor, statusHolder, R.color.post_text_color, R.color.post_sign_color);
    }

    /**
     * Fills status view 1 with the companions line when the first companion has a name, and hides
     * it otherwise. Each companion is flagged as mutual when its column is 1 and as the owner when
     * it matches the stored user id.
     */
    protected void bindStatusWith(Cursor cursor, Holders.StatusHolder statusHolder, int withColor, int signColor) {
        long user1Id = cursor.getLong(statusWith1IdIdx);
        String user1 = cursor.getString(statusWith1Idx);
        boolean mutual1 = cursor.getInt(statusWith1MutualIdx) == 1;
        boolean owner1 = Storage.getUserLongId(context).longValue() == user1Id;
        long user2Id = cursor.getLong(statusWith2IdIdx);
        String user2 = cursor.getString(statusWith2Idx);
        boolean mutual2 = cursor.getInt(statusWith2MutualIdx) == 1;
        boolean owner2 = Storage.getUserLongId(context).longValue() == user2Id;
        int moreCount = cursor.getInt(statusWithMoreCountIdx);        
        if (!TextUtils.isEmpty(user1)) {
            Spannable with = StatusText.getWithValues(
                    context,
                    user1,
                    mutual1,
                    owner1,
                    user2,
                    mutual2,
                    owner2,
                    moreCount,
                    withColor,
                    signColor,
                    R.color.post_mutual_friend_highlight,
                    signColor
            );	            
            log.d("PostStreamAdapter.bindStatus(): with=%s", with);
            statusHolder.getStatusContainer()[1].setText(with, TextView.BufferType.SPANNABLE);
            statusHolder.getStatusContainer()[1].setVisibility(View.VISIBLE);
        } else {
            statusHolder.getStatusContainer()[1].setVisibility(View.GONE);
        }
    }

    protected void bindStatusAt(Cursor cursor, Holders.StatusHolder statusHolder) {
        bindStatusAt(cursor, statusHolder, R.color.post_text_color, R.color.post_sign_color);
    }

    /**
     * Shows the location when the post has a place string, or when it has a joined place name
     * whose id is not in exceptPlaceIds. The place string wins when both exist. Example: place id
     * 7 excepted with no place string hides the line, while adding a place string shows it.
     */
    protected void bindStatusAt(Cursor cursor, Holders.StatusHolder statusHolder, int atColor,
            int placeColor) {
        String place = cursor.getString(namePlaceIdx);
        long placeId = cursor.getLong(placeIdIdx);
        String placeString = cursor.getString(placeStringIdx);  
        if ((!exceptPlaceIds.contains(placeId) && !TextUtils.isEmpty(place)) || !TextUtils.isEmpty(placeString)) {
            SpannableStringBuilder atStatusString = new SpannableStringBuilder(getResources().getString(R.string.post_status_at));
            // The mark is taken before the space is appended, so the space is coloured with the
            // place.
            int mark = atStatusString.length();
            atStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(atColor)), 0, atStatusString.length(), 0);
            atStatusString.append(' ').append(TextUtils.isEmpty(placeString) ? place : placeString);

            atStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(placeColor)), mark, atStatusString.length(), 0);
            statusHolder.getLocation().setText(atStatusString, TextView.BufferType.SPANNABLE);
            statusHolder.getLocation().setVisibility(View.VISIBLE);
        } else {
            statusHolder.getLocation().setVisibility(View.GONE);
        }
    }

    /**
     * A check-in row becomes a bold prefix in two colours followed by the author name. Any other
     * row keeps the name and appends the status message for its kind. The message is timed from
     * start_date, or from created_at when start_date is null.
     */
    protected void bindStatusText(Holders.StatusHolder statusHolder, Cursor cursor) {
        int viewType = getItemViewType(cursor.getPosition());
        SpannableStringBuilder actionStatusString;
        if (VIEW_TYPE_CHECKIN == viewType) {
            actionStatusString = new SpannableStringBuilder(getResources().getString(R.string.post_kind_checkin));
            int mark = actionStatusString.length();
            actionStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.post_text_color)), 0, actionStatusString.length(), 0);
            actionStatusString.append(' ').append(getResources().getString(R.string.post_status_by));
            actionStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.post_sign_color)), mark, actionStatusString.length(), 0);
            actionStatusString.setSpan(new StyleSpan(Typeface.BOLD), 0, actionStatusString.length(), 0);
            actionStatusString.append(' ').append(((Holders.BaseHolder) statusHolder).name.getText());
        } else {
            // Copying the name's text keeps the colour and bold spans that bindUserName set,
            // because SpannableStringBuilder copies the spans of the text it is given.
            actionStatusString = new SpannableStringBuilder(((Holders.BaseHolder) statusHolder).name.getText());
            int mark = actionStatusString.length();
            String message = statusText.getStatusText(cursor.getInt(kindIdx), cursor.isNull(startDateIdx) ? cursor.getLong(jsonDateIdx) : cursor.getLong(startDateIdx));
            // When StatusText has no message for the kind, the name is written back unchanged.
            if(message != null) {
                actionStatusString.append(' ').append(message);
                actionStatusString.setSpan(new StyleSpan(Typeface.BOLD), mark, actionStatusString.length(), 0);
                actionStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.post_text_color)), mark, actionStatusString.length(), 0);		            	
            }
        }
        ((Holders.BaseHolder) statusHolder).name.setText(actionStatusString, TextView.BufferType.SPANNABLE); 

    }

    protected void bindStatusEntity(Holders.StatusHolder statusHolder, Cursor cursor) {
        String entityString = cursor.getString(actionObjectNameIdx);                


        // Status view 0 starts hidden on every bind. Only the media branch shows it again, because
        // general rows show the action object in its own view.
        statusHolder.getStatusContainer()[0].setVisibility(View.GONE);
        if (statusHolder instanceof Holders.GeneralHolder) {
            Holders.GeneralHolder gh = (Holders.GeneralHolder) statusHolder;
            // For general rows, the whole parent of the action object view is shown or hidden, not
            // just the text.
            if (TextUtils.isEmpty(entityString)) {
                ((View) gh.actionObject.getParent()).setVisibility(View.GONE);

            } else {
                // A new rounded background drawable is created on each bind of a non-empty action
                // object.
                gh.actionObject.setBackgroundDrawable(new RoundedDrawable(getContext()));
                gh.actionObject.setText(entityString);
                ((View) gh.actionObject.getParent()).setVisibility(View.VISIBLE);
            }
        } else if (statusHolder instanceof Holders.MediaHolder) {
            Holders.MediaHolder mediaHolder = (Holders.MediaHolder) statusHolder;
            // A media row shows its placeholder artwork only for kinds that getMediaImageHolder
            // maps to a drawable. It shows the action object text in status view 0 when present.
            int mediaImageHolder = getMediaImageHolder(cursor.getInt(kindIdx));
            if (mediaImageHolder != 0) {
                mediaHolder.mediaImage.setBackgroundResource(mediaImageHolder);
                mediaHolder.mediaImage.setVisibility(View.VISIBLE);
            } else {
                mediaHolder.mediaImage.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(entityString)) {
                statusHolder.getStatusContainer()[0].setText(entityString);
                statusHolder.getStatusContainer()[0].setVisibility(View.VISIBLE);
            } else {
                statusHolder.getStatusContainer()[0].setVisibility(View.GONE);
            }
        } else {
            statusHolder.getStatusContainer()[0].setVisibility(View.GONE);
        }
    }

	/**
	 * Maps three specific kind values to placeholder drawables and returns 0 for any other kind,
	 * which bindStatusEntity treats as no image.
	 */
	private int getMediaImageHolder(int kindId) {
        int mediaImageHolder;
        switch(kindId) {
        case 13:
            mediaImageHolder = R.drawable.media_image_holder_watch;
            break;
        case 15:
            mediaImageHolder = R.drawable.media_image_holder_listen;
            break;        
        case 18: 
            mediaImageHolder = R.drawable.media_image_holder_read;
            break; 
        default:
            mediaImageHolder = 0;
        }
        return mediaImageHolder;
    }

    /**
     * Builds an event status line but does not apply it; the caller decides where it goes. The
     * event label plus a space takes the event colour, the following word the sign colour, and the
     * current name text follows after a space.
     */
    protected SpannableStringBuilder bindStatusTextEvent(Holders.StatusHolder statusHolder) {
        String kind = getResources().getString(R.string.post_kind_event) + " ";
        String by = getResources().getString(R.string.post_status_by);
        SpannableStringBuilder actionStatusString = new SpannableStringBuilder(kind);
        actionStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.event_status_color)), 0, actionStatusString.length(), 0);
        int mark = actionStatusString.length();
        actionStatusString.append(by);
        actionStatusString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.post_sign_color)), mark, mark + by.length(), 0);
        actionStatusString.append(' ').append(((Holders.BaseHolder) statusHolder).name.getText());

        return actionStatusString;
    }

    /**
     * Maps each view type to its layout, with events using post_row_zero and anything unknown
     * falling back to the general row. createHolder must recognise every layout returned here.
     */
    protected int getItemLayout(int viewType) {
        return (viewType == VIEW_TYPE_CHECKIN ? R.layout.post_row_checkin : viewType == VIEW_TYPE_MEDIA ? R.layout.post_row_media : viewType == VIEW_TYPE_PHOTO ? R.layout.post_row_photos : viewType == VIEW_TYPE_QUOTE ? R.layout.post_row_quote : viewType == VIEW_TYPE_EVENT ? R.layout.post_row_zero : R.layout.post_row_general);
    }    

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout is picked from the same position the cursor is on, so it always matches the
        // type the list framework recycles by.
        int viewType = getItemViewType(cursor.getPosition());
        int layoutId = getItemLayout(viewType);
        // Inflated without a parent, so the list supplies layout params when it adds the row.
        View view = View.inflate(context, layoutId, null);
        Holders.BaseHolder holder = createHolder(layoutId, view);
        // Listeners are attached once when the view is created. They read their data from tags
        // that each bind refreshes, so recycled rows stay correct.
        holder.avatar.setOnClickListener(onAvatarClickListener);

        if (holder.likes != null)
            holder.likes.setOnClickListener(onLikeClickListener);
        // The comments counter shares the row click handler. Its DoubleId tag makes getClickInfo
        // treat it as a plain post.
        if (holder.comments != null)
            holder.comments.setOnClickListener(onItemClickListener);

        view.setOnClickListener(onItemClickListener);

        view.setOnLongClickListener(onLongClickListener);
        view.setTag(holder);

        return view;
    }

    /**
     * Long pressing a row opens the edit dialog for the owner and the report dialog for others,
     * for the local id.
     */
    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ClickInfo info = getClickInfo(v);
            PostType type;
            // Plan takes precedence over story, story over event, and anything else is a plain
            // post. A zero post, flagged as an event, is therefore handled as EVENT.
            if (info.isPlan)
                type = PostType.PLAN;
            else if (info.isStory)
                type = PostType.STORY;
            else if (info.isEvent)
                type = PostType.EVENT;
            else
                type = PostType.POST;

            if (info.isMe)
                EditDialogsUtils.showEditDialog(context, type, info.id);
            else
                EditDialogsUtils.showReportAbuseDialog(PostStreamAdapter.this.getContext(), type, info.id);

            return true;
        }
    };

    /**
     * Plain result of getClickInfo, built fresh on each click.
     */
    private static class ClickInfo {
        long id;
        long remoteId;
        boolean isEvent;
        boolean isMe;
        boolean isStory;
        boolean isPlan;
        boolean isZeroPost;

        public ClickInfo(long id, long remoteId, boolean isEvent, boolean isStory, boolean isPlan,
                boolean isZeroPost, boolean isMe) {
            this.id = id;
            this.isZeroPost = isZeroPost;
            this.remoteId = remoteId;
            this.isEvent = isEvent;
            this.isMe = isMe;
            this.isStory = isStory;
            this.isPlan = isPlan;
        }
    }

    /**
     * Routes row and comment-counter clicks.
     */
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // if current activity
            if (TaskUtils.isThisActivityCurrent(activityManager, context.getComponentName())) {
                ClickInfo info = getClickInfo(v);

                // Real events with a positive local id open the event detail list, as a story when
                // flagged so and as an event otherwise. Zero posts fall through to the post
                // branch.
                if (info.isEvent && !info.isZeroPost && info.id > 0 && context != null) {
                    EventDetailsListActivity.start(context, info.id, info.remoteId, info.isStory ? PostType.STORY : PostType.EVENT);
                } else {
                    // Posts need both a listener and a positive id. The listener is told first,
                    // then post details open. With no listener the click does nothing.
                    if (listener != null && info.id > 0) {
                        listener.onItemClick(v, info.id);
                        PostDetailsActivity.startActivity(context, info.id, info.remoteId);
                    }  
                }
            }
        }
    };

    /**
     * Tag for the comments counter, holding the local and remote post ids.
     */
    private static class DoubleId {
        private DoubleId(long postId, long remoteId) {
            this.postId = postId;
            this.remoteId = remoteId;
        }

        long postId;
        long remoteId;
    }

    /**
     * Ignores taps on the user's own posts and on views without a tag. Otherwise it sends the
     * opposite action of the tagged state, so liked becomes UNLIKE. The receiver is given the
     * expected new state, and the view itself does not change until the result arrives.
     */
    private final View.OnClickListener onLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LikeTag tag = (LikeTag) v.getTag();
            if (tag != null && myUid != tag.userId) {
                AsyncRatingCommand command;
                command = new AsyncRatingCommand(RatingCommand.ObjectType.POST, tag.postId, -1L, tag.isLiked ? RatingCommand.Action.UNLIKE : RatingCommand.Action.LIKE, new LikeResultReciver(tag.postId, tag.holder, !tag.isLiked));
                command.start(context);
            }
        }
    };

    /**
     * Captures the holder, local post id, like state and author at bind time. LikeResultReciver
     * gets the holder so it can redraw the counter, and bindLike reads the author back when called
     * with -1.
     */
    private static class LikeTag {
        private final Holders.BaseHolder holder;
        private final long postId;
        private final boolean isLiked;
        private final long userId;

        public LikeTag(Holders.BaseHolder holder, long localPostId, boolean isLiked, long userId) {
            this.holder = holder;
            this.postId = localPostId;
            this.isLiked = isLiked;            
            this.userId = userId;

        }
    }

    /**
     * Four unread-user slots whose columns setupCacheColumns resolves. Entries are never replaced,
     * only their index fields are overwritten.
     */
    protected UnreadUserPostsIdx[] unreadUsersIdx = { 
            new UnreadUserPostsIdx(), 
            new UnreadUserPostsIdx(), 
            new UnreadUserPostsIdx(), 
            new UnreadUserPostsIdx(), 
    }; 

    /**
     * Column positions of one unread-user slot.
     */
    public static class UnreadUserPostsIdx {
        public int idIdx;
        public int avatarIdx;
        public int countIdx;
    }


    /**
     * The tag is the post user id from bindAvatar. Profiles open only for a positive id.
     */
    protected final View.OnClickListener onAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long userIdent = (Long) v.getTag();
            if (userIdent != null && userIdent > 0) {
                UserProfileActivity.start(context, userIdent);
            }
        }
    };

    /**
     * Attached to each attachment image by setCachedItems. It carries the parsed item type, the
     * url to open and the local id used when opening the photo viewer.
     */
    private static class ItemClickTag {
        private final String url;
        private final ItemType type;
        private long loaclPostId;

        public ItemClickTag(ItemType type, String url, long loaclPostId) {
            this.url = url;
            this.type = type;
            this.loaclPostId = loaclPostId;
        }
    }

    private static class ImageGalleryTag {
        private ImageGalleryTag(int count, String ids) {
            this.count = count;
            this.imageIds = ids;
        }

        private final int count;
        private final String imageIds;
    }

    /**
     * Callback for row clicks. onItemClick receives the clicked view and the local post id.
     */
    public static interface OnStreamItemButtonsClickListener {

        void onItemClick(View v, long eventId);

        void onLikeClick(View v, long eventId, boolean isChecked);

        void onCommentslick(View v, long eventId);
    }

    /**
     * Delivers the like command's result on the shared handler.
     */
    private class LikeResultReciver extends ResultReceiver {
        private final long postId;
        private final Holders.BaseHolder holder;
        private final boolean like;

        public LikeResultReciver(long postId, Holders.BaseHolder holder, boolean like) {
            super(handler);
            this.postId = postId;
            this.holder = holder;
            this.like = like;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Applies the result only when the command succeeded and the holder still shows the
            // same post. A holder recycled for another row is left alone. The count comes from the
            // "likes" entry, which defaults to 0. Passing -1 as the user id keeps the author
            // stored in the current tag.
            if (ServiceCommand.RESULT_OK == resultCode && holder.id == postId) {
                bindLike(postId, holder, resultData.getInt("likes", 0), like, -1);
            }
        }
    }

    /**
     * Builds the holder for the inflated layout by looking up its views. Each holder class takes
     * its arguments in its own order, so these calls must follow the Holders constructors. A
     * layout not listed here gives null, and newView would then fail on holder.avatar.
     */
    protected Holders.BaseHolder createHolder(int layoutId, View view) {
        Holders.BaseHolder holder = null;
        if (layoutId == R.layout.post_row_general) {
            TextView[] status = new TextView[] {
                    (TextView) view.findViewById(R.id.post_status_action),
                    (TextView) view.findViewById(R.id.post_status_with)
            };

            holder = new Holders.GeneralHolder((TextView) view.findViewById(R.id.post_name), 
                    (RemoteImageView) view.findViewById(R.id.post_avatar), 
                    (ImageView) view.findViewById(R.id.post_avatar_friend), 
                    (ImageView) view.findViewById(R.id.post_avatar_updates), 
                    (ImageView) view.findViewById(R.id.post_action),
                    (TextView) view.findViewById(R.id.post_location), 
                    (TextView) view.findViewById(R.id.post_date), 
                    (TextView) view.findViewById(R.id.post_text), 
                    null, 
                    (TextView) view.findViewById(R.id.post_like), 
                    (TextView) view.findViewById(R.id.post_count_comments), 
                    (PostCommentsView) view.findViewById(R.id.post_comments_container), 
                    status, 
                    view.findViewById(R.id.post_text_container), 
                    view.findViewById(R.id.post_divider), 
                    (LinearLayout) view.findViewById(R.id.photo_row_first), 
                    (LinearLayout) view.findViewById(R.id.photo_row_second), 
                    (TextView) view.findViewById(R.id.photos_more_count), 
                    (TextView) view.findViewById(R.id.photos_more_label),
                    view.findViewById(R.id.stream_private_marker),
                    (TextView) view.findViewById(R.id.post_status_action_object));
        } else if (layoutId == R.layout.post_row_photos) {
            // The photos layout uses the general argument list without the trailing action object
            // view.
            TextView[] status = new TextView[] {
                    (TextView) view.findViewById(R.id.post_status_action),
                    (TextView) view.findViewById(R.id.post_status_with)
            };

            holder = new Holders.PhotoBlockHolder((TextView) view.findViewById(R.id.post_name), 
                    (RemoteImageView) view.findViewById(R.id.post_avatar), 
                    (ImageView) view.findViewById(R.id.post_avatar_friend), 
                    (ImageView) view.findViewById(R.id.post_avatar_updates), 
                    (ImageView) view.findViewById(R.id.post_action),
                    (TextView) view.findViewById(R.id.post_location), 
                    (TextView) view.findViewById(R.id.post_date), 
                    (TextView) view.findViewById(R.id.post_text), 
                    null, 
                    (TextView) view.findViewById(R.id.post_like), 
                    (TextView) view.findViewById(R.id.post_count_comments), 
                    (PostCommentsView) view.findViewById(R.id.post_comments_container), 
                    status, 
                    view.findViewById(R.id.post_text_container), 
                    view.findViewById(R.id.post_divider), 
                    (LinearLayout) view.findViewById(R.id.photo_row_first), 
                    (LinearLayout) view.findViewById(R.id.photo_row_second), 
                    (TextView) view.findViewById(R.id.photos_more_count), 
                    (TextView) view.findViewById(R.id.photos_more_label),
                    view.findViewById(R.id.stream_private_marker));
        } else if (layoutId == R.layout.post_row_checkin) {
            TextView[] status = new TextView[] {
                    (TextView) view.findViewById(R.id.post_status_action),
                    (TextView) view.findViewById(R.id.post_status_with)
            };

            // Check-in and media holders take fewer views and a different order, with the private
            // marker and text container near the end. The media holder also takes the media image
            // view.
            holder = new Holders.CheckinHolder((TextView) view.findViewById(R.id.post_name), 
                    (RemoteImageView) view.findViewById(R.id.post_avatar), 
                    (ImageView) view.findViewById(R.id.post_avatar_friend), 
                    (ImageView) view.findViewById(R.id.post_avatar_updates), 
                    (ImageView) view.findViewById(R.id.post_action),
                    (TextView) view.findViewById(R.id.post_location), 
                    (TextView) view.findViewById(R.id.post_date),                                                                          
                    null,
                    (TextView) view.findViewById(R.id.post_like), 
                    (TextView) view.findViewById(R.id.post_count_comments), 
                    status,
                    view.findViewById(R.id.post_divider),
                    (PostCommentsView) view.findViewById(R.id.post_comments_container), 
                    view.findViewById(R.id.stream_private_marker),
                    view.findViewById(R.id.post_text_container),
                    (TextView) view.findViewById(R.id.post_text));
        } else if (layoutId == R.layout.post_row_media) {
            TextView[] status = new TextView[] {
                    (TextView) view.findViewById(R.id.post_status_action),
                    (TextView) view.findViewById(R.id.post_status_with)
            };

            holder = new Holders.MediaHolder((TextView) view.findViewById(R.id.post_name), 
                    (RemoteImageView) view.findViewById(R.id.post_avatar), 
                    (ImageView) view.findViewById(R.id.post_avatar_friend), 
                    (ImageView) view.findViewById(R.id.post_avatar_updates), 
                    (ImageView) view.findViewById(R.id.post_action),
                    (TextView) view.findViewById(R.id.post_location), 
                    (TextView) view.findViewById(R.id.post_date),                                                                   
                    null,
                    (TextView) view.findViewById(R.id.post_like), 
                    (TextView) view.findViewById(R.id.post_count_comments), 
                    status,
                    view.findViewById(R.id.post_divider),
                    (ImageView) view.findViewById(R.id.post_media_image),
                    (PostCommentsView) view.findViewById(R.id.post_comments_container), 
                    view.findViewById(R.id.stream_private_marker),
                    view.findViewById(R.id.post_text_container),
                    (TextView) view.findViewById(R.id.post_text));
        } else if (layoutId == R.layout.post_row_quote) {
            TextView[] status = new TextView[] {
                    (TextView) view.findViewById(R.id.post_status_action),
                    (TextView) view.findViewById(R.id.post_status_with)
            };

            holder = new Holders.QuoteHolder((TextView) view.findViewById(R.id.post_name), 
                    (RemoteImageView) view.findViewById(R.id.post_avatar), 
                    (ImageView) view.findViewById(R.id.post_avatar_friend), 
                    (ImageView) view.findViewById(R.id.post_avatar_updates), 
                    (ImageView) view.findViewById(R.id.post_action),
                    (TextView) view.findViewById(R.id.post_location), 
                    (TextView) view.findViewById(R.id.post_date),                                                                   
                    (TextView) view.findViewById(R.id.post_text),
                    null,
                    (TextView) view.findViewById(R.id.post_like), 
                    (TextView) view.findViewById(R.id.post_count_comments), 
                    status,
                    view.findViewById(R.id.post_text_container),
                    view.findViewById(R.id.post_divider),
                    (PostCommentsView) view.findViewById(R.id.post_comments_container), 
                    view.findViewById(R.id.stream_private_marker));
        } else if (layoutId == R.layout.post_row_zero) {
            TextView[] status = new TextView[] {
                    (TextView) view.findViewById(R.id.post_status_action),
                    (TextView) view.findViewById(R.id.post_status_with)
            };

            // Event rows reuse the general holder with the zero-post flag set. getClickInfo turns
            // that flag into both isEvent and zeroPost.
            holder = new Holders.GeneralHolder((TextView) view.findViewById(R.id.post_name), 
                    (RemoteImageView) view.findViewById(R.id.post_avatar), 
                    (ImageView) view.findViewById(R.id.post_avatar_friend), 
                    (ImageView) view.findViewById(R.id.post_avatar_updates), 
                    (ImageView) view.findViewById(R.id.post_action),
                    (TextView) view.findViewById(R.id.post_location), 
                    (TextView) view.findViewById(R.id.post_date), 
                    (TextView) view.findViewById(R.id.post_text), 
                    null, 
                    (TextView) view.findViewById(R.id.post_like), 
                    (TextView) view.findViewById(R.id.post_count_comments), 
                    (PostCommentsView) view.findViewById(R.id.post_comments_container), 
                    status, 
                    view.findViewById(R.id.post_text_container), 
                    view.findViewById(R.id.post_divider), 
                    (LinearLayout) view.findViewById(R.id.photo_row_first), 
                    (LinearLayout) view.findViewById(R.id.photo_row_second), 
                    (TextView) view.findViewById(R.id.photos_more_count), 
                    (TextView) view.findViewById(R.id.photos_more_label),
                    view.findViewById(R.id.stream_private_marker),
                    (TextView) view.findViewById(R.id.post_status_action_object));
            ((Holders.GeneralHolder) holder).setZeroPost(true);
        }
        return holder;
    }

    /**
     * getFilter returns whatever was set last, or null if setFilter was never called.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

}
