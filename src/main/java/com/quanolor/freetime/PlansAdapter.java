/*
 * Binds each row of a joined cursor of plans and events to a list item, showing owner avatar,
 * place, time, distance, people count, image and a day header. changeCursor calls findColumns,
 * which resolves every column index once per new cursor; bindView then reads those indexes for
 * each row. Each bindView call splits into helper binders that share a Holder kept as the row
 * view's tag, which also carries the row's ids and flags for the click handlers. postsDates is
 * shared across rows so only one row per day shows a date header; onContentChanged clears it.
 */
package com.quanolor.freetime;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.ImageCache;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.Utils;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.commands.events.EventActionCommand;
import com.quanolor.event.network.commands.events.UnchekinPostCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;
import com.quanolor.event.ui.activities.posts.EditDialogsUtils;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.user.UserProfileActivity;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.TaskUtils;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;
import com.quanolor.freetime.plans.LocationListFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PlansAdapter extends ScrollableAdapter {
	
	private static final String US = "US";
	/**
	 * Meters per mile; getDistance divides by it for miles and scales by 5280 over it for feet.
	 */
	private static final int MILE = 1609;
	/**
	 * The ResultReceivers of the attend and uncheck-in commands are built on this handler, so
	 * their results arrive through it.
	 */
	private static final Handler handler = new Handler();

	/**
	 * Shared by every Holder; each new Holder takes two consecutive values from it.
	 */
	protected static int serialCounter = 0;

	// COLUMN
	protected int userIdIdx;
	/**
	 * Filled by findColumns for the current cursor; bindView and its helpers read rows only
	 * through these indexes.
	 */
	protected int postIdIdx;
	protected int postPostIdIdx;
	protected int eventNameIds;
	protected int textIds;
	protected int kindIdx;
	protected int dateIdx;	
	protected int endDateIdx;
	protected int startDateIdx;
	protected int userNameIdx;
	protected int namePlaceIdx;
	protected int addressPlaceIdx;
	protected int placeStringIdx;
	protected int visitHistoryTimeIdx;
	protected int visitHistoryPhotoTotlaCountIdx;
	protected int visitHistoryPhotoSowCountIdx;
	protected int visitHistoryPostsTotlaCountIdx;
	protected int visitHistoryPostsSowCountIdx;
	protected int visitHistoryAcceptedUsersCountIdx;
	protected int visitHistoryCheckedUsersCountIdx;
	protected int actualCommentsIdx;
	protected int imageCountIdx;
	protected int placeLatIdx;
	protected int placeLonIdx;
	protected int acceptedPeopleCountIdx;
	protected int checkedPeopleCountIdx;
	protected int updatedAtIdx;
	protected int avatarIdx;
	protected int postImage1IconIdx;
	protected int postItem1TypeIdx;
	protected int postImage2IconIdx;
	protected int postItem2TypeIdx;
	protected int postImage3IconIdx;
	protected int postItem3TypeIdx;
	protected int isEventIdx;
	protected int myStatusIdx;
	protected int isPlanIdx;
	protected int publicIdx;
	protected int isInviteOnlyIdx;
	protected int postCoverIdx;

	protected final Activity context;	
	private final ActivityManager activityManager;
	protected DateToDescription dateFormat;
	private String distanceFmtMeter;
	private String distanceFmtKiloMeter;
	private String distanceFmtFeet;
	private String distanceFmtMiles;
	protected Drawable eventPlaceHolder;
	protected LazyImageBinderAsync2 imageBinder;
	private Drawable avatarPlaceHodler;
	private Drawable empty;
	
	/**
	 * User position and id are read once in the constructor, so later location changes do not
	 * affect distances until a new adapter is built.
	 */
	private double myLat;
	private double myLon;
	private long myId;
	/**
	 * Row grouping options; bindDivider reads all three on each bind, so changing them affects
	 * only rows bound afterwards.
	 */
	private boolean showDate = true;
	private boolean orderByCreateTime = false;
	private boolean mergeOldGroups = false;
	
	/**
	 * Maps local post id to the day whose header that post has claimed. A day already held by
	 * another post hides the header on later rows of that day.
	 */
	private Map<Long, Long> postsDates = new HashMap<Long, Long>();	
	
	private View.OnClickListener usersListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final long userId = (Long)v.getTag();
			UserProfileActivity.start(getContext(), userId);
		}
	};
	
	/**
	 * Own posts open the edit dialog and other users' posts open the abuse report dialog;
	 * returning true consumes the long press.
	 */
	private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			final Holder holder = (Holder) v.getTag();
			final long id = holder.getPostId();
			final PostType type = holder.isPlan ? PostType.PLAN : PostType.EVENT;
			if(holder.userId == myId) {
				EditDialogsUtils.showEditDialog(context, holder.isPlan ? PostType.PLAN : PostType.EVENT, id);
			} else {
				EditDialogsUtils.showReportAbuseDialog(getContext(), type, id);
			}
			return true;
		}			
		
	};
	
	private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicks are ignored unless this adapter's activity is the current one, and rows whose
			// local id is not positive open nothing.
			if (TaskUtils.isThisActivityCurrent(activityManager, context.getComponentName())) {
				final Holder holder = (Holder) v.getTag();
				final long id = holder.getPostId();
				if(id > 0) {
					EventDetailsListActivity.start(context, id, holder.getRemoteId(), holder.isPlan ? PostType.PLAN : PostType.EVENT);
				}
			}
		}
	};

	public PlansAdapter(Context context, LazyImageBinderAsync2 imageBinder) {
		super(context, R.layout.event_by_type_list_item, null, true);
		// The passed context must be an Activity, or this cast fails when the adapter is built.
		this.context = (Activity) context;
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		distanceFmtMeter = context.getResources().getString(R.string.meters_abr_only);
		distanceFmtKiloMeter = context.getResources().getString(R.string.kilometers_abr_only);
		distanceFmtFeet = context.getResources().getString(R.string.feet_abr_only);
		distanceFmtMiles = context.getResources().getString(R.string.miles_abr_only);
		dateFormat = new DateToDescription(context);
		eventPlaceHolder = getResources().getDrawable(R.drawable.event_img_place_holder);
		this.imageBinder = imageBinder;
		avatarPlaceHodler = getResources().getDrawable(R.drawable.stream_event_photos_placeholder);
		empty = getResources().getDrawable(R.drawable.empty_1px_bitmap);
		myLat = Storage.getMyLat(context);
		myLon = Storage.getMyLon(context);
		myId = Storage.getUserLongId(context);
	}

	public void setImageBinder(LazyImageBinderAsync2 imageBinder) {
		this.imageBinder = imageBinder;
	}

	public LazyImageBinderAsync2 getImageBinder() {
		return imageBinder;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The Holder is set as the tag in newView, so every view reaching here has one.
		Holder holder = (Holder) view.getTag();		
		bindView(cursor, holder);
	}

	protected void bindView(Cursor cursor, final Holder holder) {
		long id = cursor.getLong(postIdIdx);
		boolean isPrivate = cursor.getShort(publicIdx) != 1;
		boolean isInviteOnly = cursor.getShort(isInviteOnlyIdx) == 1;
		// A row counts as new when it has no last-visit time and the post was not created by the
		// current user.
		boolean isNew = cursor.isNull(visitHistoryTimeIdx) && cursor.getLong(userIdIdx) != Storage.getUserLongId(getContext());
		int kind = cursor.getInt(kindIdx);
		long startTime = cursor.getLong(startDateIdx);
		long endTime = cursor.getLong(endDateIdx);
		long creaetTime = cursor.getLong(dateIdx);
		// Rows with no start date fall back to the creation time, so they sort and display by when
		// they were posted.
		long time = startTime != 0 ? startTime : creaetTime;
		boolean started = Utils.isStarted(startTime, endTime, creaetTime);
		boolean isOld = Utils.isOld(endTime, creaetTime);
		holder.isPlan = cursor.getInt(isPlanIdx) == 1;
		holder.postId = id;
		// Status 2 clears attended and status 3 sets isChecked; these flags drive the button
		// state, colors and which count is shown.
		holder.attended = cursor.getShort(myStatusIdx) != 2;
		// Started, finished and plan rows use check-in semantics: the count comes from checked
		// users and the attend button sends CHECKIN.
		holder.useCheckin = started || isOld || holder.isPlan;
		holder.isChecked = cursor.getShort(myStatusIdx) == 3;
		holder.remotePostId = cursor.getLong(postPostIdIdx);
		holder.userId = cursor.getLong(userIdIdx);
		holder.isAction = false;
		holder.name = cursor.getString(eventNameIds);
		holder.text = cursor.getString(textIds);		
		bindAvatar(cursor, holder, id, isPrivate, isNew, kind, isOld);
		bindTitle(cursor, holder, isPrivate, isInviteOnly);
		bindTime(cursor, holder, started, isOld, time);
		bindPlace(cursor, holder);
		String owner = cursor.getString(userNameIdx);
		setOrHide(owner, holder.owner);		
		bindStats(cursor, holder, started, isOld);
		bindImage(cursor, holder, kind);
		bindDivider(cursor, holder);
	}

	private void bindDivider(Cursor cursor, final Holder holder) {
		// The first row never shows the divider above it.
		boolean first = cursor.isFirst();
		holder.divider.setVisibility(first ? View.GONE : View.VISIBLE);
		if(showDate) {
			long time;
			if(orderByCreateTime) {
				time = cursor.getLong(dateIdx);
			} else {
				time = cursor.getLong(startDateIdx) != 0 ? cursor.getLong(startDateIdx) : cursor.getLong(dateIdx);
			}
			if(mergeOldGroups) {
				// With merging, any past day is raised to now, so all old posts fall into today's
				// group; for example a post from last week is cut to today's date.
				time = Utils.cutTime(Math.max(time, System.currentTimeMillis()));
			} else {
				time = Utils.cutTime(time);
			}
			Long postDate = postsDates.get(holder.postId);
			// The header is hidden when another post already claimed this day; the same post
			// rebinding with its own recorded day still passes and shows it.
			if(postsDates.containsValue(time) && (postDate == null || time != postDate)) {
				holder.date.setVisibility(View.GONE);
			} else {
				if(postDate == null || time != postDate) {
					postsDates.put(holder.postId, time);
				}
				if(Utils.isToday(time)) {
					holder.date.setText("TODAY");
					// TODAY is recorded but not shown when old groups are merged or the row is
					// first, so the topmost group has no header.
					if(mergeOldGroups || first) {
						holder.date.setVisibility(View.GONE);
						return;
					}
				} else if(Utils.isTomorrow(time)) {
					holder.date.setText("TOMORROW");
				} else {
					holder.date.setText(dateFormat.dateFormatDateMonthEEEE(time).toUpperCase());
				}
				holder.date.setVisibility(View.VISIBLE);
			}
		} else {
			holder.date.setVisibility(View.GONE);
		}
	}
	
	private void bindImage(Cursor cursor, final Holder holder, int kind) {
		// Image source order is first, second, third post image, then the event cover, then a map
		// image from the place coordinates.
		String img = cursor.getString(postImage1IconIdx);
		if(TextUtils.isEmpty(img)) {
			img = cursor.getString(postImage2IconIdx);
		}
		if(TextUtils.isEmpty(img)) {
			img = cursor.getString(postImage3IconIdx);
		}	
		if(TextUtils.isEmpty(img)) {
			img = cursor.getString(postCoverIdx);
		}		
		if(TextUtils.isEmpty(img)) {
			float lat = cursor.getFloat(placeLatIdx);
			float lon = cursor.getFloat(placeLonIdx);
			// Coordinates that are zero on either axis are treated as missing, and the kind's
			// cover icon is used instead.
			if(lat != 0.0 && lon != 0.0) {
				img = ImageUtils.getGoogleUrl(lat, lon);
			}
		} 
		if(!TextUtils.isEmpty(img)) {
			final ImageCache.ImageCacheTag tag = holder.eventImg.getCacheTag();
			// The image is rebound only when the view's cached URL differs, so scrolling back to
			// the same row does not reload it.
			if(tag == null || tag.url == null || !tag.url.equals(img)) { 
				holder.eventImg.setImageDrawable(eventPlaceHolder);
				getImageBinder().bindImageNotAsync(ImageUtils.getEventRoundedImage(img), holder.eventImg);						
			}
		} else {						
			holder.eventImg.setImageDrawable(getResources().getDrawable(CoverUtils.getCoverRoundedIconResId(kind)));
		}
	}
	
	private void bindStats(Cursor cursor, final Holder holder, boolean started, boolean isOld) {
		cursor.getLong(visitHistoryTimeIdx);
		String count = null;
		// Example: accepted count 3 with attended set shows 2; accepted 1 with attended set gives
		// 0 and hides the whole count block.
		int cnt = cursor.getInt(holder.useCheckin ? checkedPeopleCountIdx : acceptedPeopleCountIdx);
		if(holder.attended) {
			cnt--;
		}
		if(cnt > 0) {
			count = String.valueOf(cnt);
		}
		setOrHide(count, holder.peopleCount, holder.peopleCountBlock);
	}

	private void bindPlace(Cursor cursor, final Holder holder) {
		// Place text falls back from place name to place address to the post's free place string.
		String place = cursor.getString(namePlaceIdx);
		if(TextUtils.isEmpty(place)) {
			place = cursor.getString(addressPlaceIdx);
		}
		if(TextUtils.isEmpty(place)) {
			place = cursor.getString(placeStringIdx);
		}
		// The title holds the place, while the event name or text goes to placeInfo in bindTitle.
		holder.title.setText(place);
		if(holder.attended) {
			holder.title.setTextColor(getResources().getColor(R.color.event_title_active));	
		} else if(cursor.getInt(kindIdx) == 2000) {
			holder.title.setTextColor(getResources().getColor(R.color.event_title_free));	
		} else {			
			holder.title.setTextColor(getResources().getColor(R.color.event_title_normal));
		}
	}

	protected void bindTime(Cursor cursor, final Holder holder, boolean started, boolean isOld, long time) {
		// Image level 1 marks an attended row, 2 marks kind 2000 and 0 is the default, matching
		// the title colors in bindPlace.
		if(holder.attended) {
			holder.headerImg.setImageLevel(1);
		} else if(cursor.getInt(kindIdx) == 2000) {
			holder.headerImg.setImageLevel(2);
		} else {
			holder.headerImg.setImageLevel(0);
		}
		holder.time.setText(dateFormat.dateFormatTimeOnly(time));
	}
	
	protected void bindTitle(Cursor cursor, final Holder holder, boolean isPrivate, boolean isInviteOnly) {
		// Invite-only wins over private, so an invite-only private row shows level 1.
		if(isInviteOnly) {
			holder.privateImg.setImageLevel(1);
			holder.privateImg.setVisibility(View.VISIBLE);
		} else if(isPrivate) {
			holder.privateImg.setImageLevel(0);
			holder.privateImg.setVisibility(View.VISIBLE);
		} else {
			holder.privateImg.setVisibility(View.GONE);
		}
		String desc = holder.name;
		if(TextUtils.isEmpty(desc)) {			
			desc = holder.text;
		}
		setOrHide(desc, holder.placeInfo);
	}

	private void bindAvatar(Cursor cursor, final Holder holder, long id, boolean isPrivate, boolean isNew, int kind, boolean isOld) {		
		holder.updatesIndicator.setVisibility(isNew ? View.VISIBLE : View.GONE);
		getImageBinder().bindAvatar(cursor.getString(avatarIdx), holder.avatar);
		holder.meFrame.setVisibility(holder.userId == myId  ? View.VISIBLE : View.GONE);
		// The button's left compound drawable must exist, or indexing it fails.
		holder.willGo.getCompoundDrawables()[0].setLevel(holder.attended ? 1 : 0);
		// The post id tag is set on the button, while the attend listener itself reads the Holder
		// fields.
		holder.willGo.setTag(id);
		holder.willGo.setText(getResources().getString(isOld ? R.string.event_strems_finished : R.string.event_strems_will_join));
		// Finished rows swap the join button for the finished label.
		holder.willGo.setVisibility(isOld ? View.GONE : View.VISIBLE);
		holder.finished.setVisibility(isOld ? View.VISIBLE : View.GONE);
		holder.eventType.setImageLevel(getEventTypeImageLevel(kind, isPrivate));
		double lat = cursor.getDouble(placeLatIdx);
		double lon = cursor.getDouble(placeLonIdx);
		holder.distance.setText(getDistance(Utils.getDistance(myLat, myLon, lat, lon)));
	}

	private String getDistance(int dist) {
		// A distance of -1 from Utils.getDistance shows empty text.
		if (-1 == dist) {
            return "";
		}
        // getContext must implement LocaleActivitySupport, or this cast fails.
        Locale curLocale = ((LocationListFragment.LocaleActivitySupport) getContext()).getLocale();
        String distance;
		// For the UK and US locales, up to one mile shows feet, else whole miles; for example 800
		// gives 800*5280/1609 = 2625 feet and 5000 gives 3 miles. Other locales show meters below
		// 1000 and whole kilometers above, so 2500 gives 2.
		if (Locale.UK == curLocale || curLocale == Locale.US) {
			if( dist <= MILE ){
                // The multiply uses a long, so large distances do not overflow before the divide.
                distance = formatTime((int) (dist * 5280L / MILE), distanceFmtFeet);
            } else {
                distance = formatTime(dist/MILE, distanceFmtMiles);
            }
		} else {
            if( dist < 1000 ){
                distance = formatTime(dist, distanceFmtMeter);
            } else {
                distance = formatTime(dist/1000, distanceFmtKiloMeter);
            }
		}
        return distance;
	}

	private String formatTime(int dist, String prefix) {
		String strDist = String.valueOf(dist);
		StringBuilder builder = new StringBuilder();
		// When digits plus suffix exceed five characters, at most four digits are kept and the
		// suffix moves to a new line; with a two-character suffix, 250 stays on one line while
		// 1200 becomes 1200, newline, suffix.
		if (strDist.length() + prefix.length() > 5) {
			int dif = Math.min(4, strDist.length());
			builder.append(strDist.substring(0, dif)).append("\n");
		} else {
			builder.append(strDist);
		}
		builder.append(prefix);
		return builder.toString();
	}

	protected void setOrHide(String text, TextView textView, View...relativeViews) {
		// Empty text hides the view and every related view but leaves the old text in place.
		final int state = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
		if (!TextUtils.isEmpty(text)) {
			textView.setText(text);
		}
		textView.setVisibility(state);
		if(relativeViews != null) {
			for(View v : relativeViews) {
				v.setVisibility(state);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Each row gets both listeners and a new Holder; the Holder's view lookups run once here,
		// not on every bind.
		View v = super.newView(context, cursor, parent);
		v.setOnClickListener(onItemClickListener);
		v.setOnLongClickListener(onLongClickListener);
		Holder holder = new Holder();
		holder.headerImg = (ImageView) v.findViewById(R.id.started);
		holder.avatar = (RemoteImageView) v.findViewById(R.id.avatar);
		holder.meFrame = v.findViewById(R.id.avatar_me);
		holder.updatesIndicator = v.findViewById(R.id.avatar_updates);
		holder.willGo = (TextView) v.findViewById(R.id.btn_will_go);
		holder.finished = (TextView) v.findViewById(R.id.btn_finished);
		holder.time = (TextView) v.findViewById(R.id.plan_time);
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
		holder.distance = (TextView) v.findViewById(R.id.user_distance);
		holder.divider = v.findViewById(R.id.event_divider);
		holder.date = (TextView) v.findViewById(R.id.event_date);
		holder.bind();
		v.setTag(holder);
		return v;
	}
	
	@Override
	public void onScrollStateChanged(int scrollState) {		
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// A null cursor is ignored, so the adapter keeps its current cursor and indexes.
		if (cursor != null) {
			super.changeCursor(cursor);
			// Indexes are refreshed for each new cursor, since bindView reads every column through
			// them.
			findColumns(cursor);
		}
	}
	
	/**
	 * Kinds are compared with resource integers; kinds outside the range from the public default
	 * to the private coffee value, other than 2000, fall back to the generic public or private
	 * kind.
	 */
	protected int getEventTypeImageLevel(int kind, boolean isPrivate) {
		int someDef = getResources().getInteger(R.integer.event_type_some_public);
		int somePrivate = getResources().getInteger(R.integer.event_type_some_private);
		int coffeePrivate = getResources().getInteger(R.integer.event_type_coffee_private);
		int meetup = getResources().getInteger(R.integer.event_type_meetup);
		int party = getResources().getInteger(R.integer.event_type_party);
		int freeEvent = 2000;
		if(isPrivate && kind == meetup) {
			kind = getResources().getInteger(R.integer.event_type_meetup_private);
		} else if(isPrivate && kind == party) {
			kind = getResources().getInteger(R.integer.event_type_party_private);
		} else {
			if(!(kind >= someDef && kind <= coffeePrivate) && kind != freeEvent) {
				kind = isPrivate ? somePrivate : someDef;
			}
		}
		return kind;
	}

	protected void findColumns(Cursor cursor) {
		if (cursor != null) {			
			// Indexes are looked up by table and column name, so same-named columns from different
			// joined tables stay apart.
			MultiTableColumnMap map = new MultiTableColumnMap(cursor);		
			userIdIdx = map.getColumnIndex("posts", "user_id");
			postIdIdx = map.getColumnIndex("posts", "_id");
			postPostIdIdx = map.getColumnIndex("posts", "post_id");
			isPlanIdx = map.getColumnIndex("posts", "is_plan");
			eventNameIds = map.getColumnIndex("posts", "event_name");
			textIds = map.getColumnIndex("posts", "text");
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
			isInviteOnlyIdx = map.getColumnIndex("posts", "is_invite_only");
			postCoverIdx = map.getColumnIndex("posts", "event_cover");
			//places
			placeLatIdx = cursor.getColumnIndex("latitude");
			placeLonIdx = cursor.getColumnIndex("longitude");			
			//top images
			postItem1TypeIdx = map.getColumnIndex("post_img1", "type");
			postImage1IconIdx = map.getColumnIndex("post_img1", "image");
			postItem2TypeIdx = map.getColumnIndex("post_img2", "type");
			postImage2IconIdx = map.getColumnIndex("post_img2", "image");
			postItem3TypeIdx = map.getColumnIndex("post_img3", "type");
			postImage3IconIdx = map.getColumnIndex("post_img3", "image");
			//visit history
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
		}
	}
	
	private static class JoinUserIdx {
		int idIdx;
		int avatarIdx;
	}
	
	public interface PostIdHolder {
		long getPostId();
		long getRemoteId();
	}

	/**
	 * Kept as the row view's tag, so the click listeners read the bound row's ids and flags from
	 * it.
	 */
	public class Holder implements PostIdHolder {
		public long userId;
		public ImageView headerImg;
		View updatesIndicator;
		public TextView time;
		TextView title;
		RemoteImageView avatar;
		View meFrame;
		TextView willGo;
		TextView finished;
		TextView placeInfo;
		RemoteImageView eventImg;
		ImageView eventType;
		ImageView privateImg;
		View ownerBlock;
		TextView peopleCount;
		ImageView peopleCountImg;
		TextView owner;		
		View peopleCountBlock;
		TextView distance;
		View divider;
		TextView date;
		String name;
		String text;		
		long postId;
		long remotePostId;
		boolean attended;
		boolean isChecked;
		boolean useCheckin;
		boolean isAction;
		public boolean isPlan;

		/**
		 * Called once from newView, after willGo and avatar are found.
		 */
		public void bind() {
			willGo.setOnClickListener(attendEvent);
			avatar.setOnClickListener(avatarListener);
		}

		private View.OnClickListener attendEvent = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isAction blocks repeat taps until the command's ResultReceiver reports back,
				// whatever the result code.
				if(!isAction) {
					isAction = true;
					if(!isChecked) {
						// Mode choice: check-in rows send CHECKIN; otherwise an attended row sends
						// REJECT and any other sends ACCEPT.
						new EventActionCommand(postId, useCheckin ? EventActionCommand.EventActionMode.CHECKIN : attended ?
								EventActionCommand.EventActionMode.REJECT : EventActionCommand.EventActionMode.ACCEPT, new ResultReceiver(handler) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								isAction = false;
							}
						}).start(getContext());
					} else {
						// A checked-in row sends an uncheck-in with the remote post id plus the
						// bound name and text.
						new UnchekinPostCommand(remotePostId, name, text, new ResultReceiver(handler) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								isAction = false;
							}
						}).start(getContext());
					}					
				}
			}
		};

		private View.OnClickListener avatarListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserProfileActivity.start(getContext(), userId);
			}
		};

		final int serial = ++serialCounter;
		final int avatarSerial = ++serialCounter;

		@Override
		public long getPostId() {
			return postId;
		}

		@Override
		public long getRemoteId() {
			return remotePostId;
		}
	}

	@Override
	protected void onContentChanged() {
		// Clears claimed day headers before rebinding, so headers are reassigned from the new
		// data.
		postsDates.clear();	
		super.onContentChanged();
	}

	/**
	 * Turning this off hides every day header on later binds.
	 */
	public void setShowDate(boolean showDate) {
		this.showDate = showDate;
	}
	
	/**
	 * Merging folds past days into today's group, as done in bindDivider.
	 */
	public void setMergeOldGroups(boolean merge) {
		this.mergeOldGroups = merge;
	}
	
	/**
	 * With this set, rows are grouped by creation time instead of start time.
	 */
	public void setOrderByCreateTime(boolean orderByCreateTime) {
		this.orderByCreateTime = orderByCreateTime;
	}
	
}
