/*
 * Shows an event's post stream with a header block of event details above it: title, time, place,
 * people and photo counters, an action button and an image gallery. onActivityCreated binds the
 * header views and starts an async query of the event row. EventDetailsLoader.onQueryComplete
 * fills shared fields such as userId, useCheckin, lat/lon and remoteEventId, then calls updateUi
 * and reloadImages. ImagesListLoader joins item id lists from matching stream posts, loadImages
 * queries those images, and setupImageAdapter picks the gallery adapter. A content observer
 * registered from onStart to onStop re-runs the event query on change, and status taps send event
 * commands while isAction blocks overlapping requests.
 */
package com.quanolor.event.ui.activities.events;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.Glomper;
import com.quanolor.event.ImageCache;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.commands.events.EventActionCommand;
import com.quanolor.event.network.commands.events.UnchekinPostCommand;
import com.quanolor.event.network.commands.post.GetSubscriptionPostCommentsCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.ScheduledHandler;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.PostStreamAdapter;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.controls.CounterControl;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;

/**
 * Built through create(). getBaseActivity and getDelegate cast the host activity, so the host must
 * be both a BaseActivity and a StreamFragmentownerDelegate.
 */
public class EventPostsListFragment extends AbsAutoRefreshListFragment
		implements CreatePanelView.CreatePanelSupportedFragment {

	/**
	 * Bundle key for the local event id. That id feeds the adapter exclusions, the observer uri
	 * and both the event and images queries.
	 */
	private static final String ARG_EVENT_ID = "eventId";
	/**
	 * Bundle key for the server-side post id. The stored value is replaced by the post_id column
	 * once the event query returns a row.
	 */
	private static final String ARG_EVENT_REMOTE_ID = "REMOTE_ID";
	/**
	 * Bundle key for the PostType name. onActivityCreated parses it with valueOf, so the string
	 * must match an enum constant exactly.
	 */
	private static final String ARG_TYPE = "IS_TYPE";
	private CreatePanelView createPanelView;
	private long eventId;
	private long remoteEventId;
	/**
	 * Owner of the event, read from the user_id column. It is compared with the stored current
	 * user id to pick the share visibility, the button background and the join text.
	 */
	private long userId;

	private ImageView myStatusIcon;
	private View actionBlockView;
	private ImageView actionIcon;
	private TextView actionText;
	
	/**
	 * Read from the kind column and used only to choose the default cover when there is no cover
	 * url and no location.
	 */
	private int eventKind;
	private int peopleCount;
	/**
	 * Once non-empty this keeps its value across calls to setupImageAdapter, and the gallery then
	 * uses CoverImagaAdapter instead of ImageAdapter.
	 */
	private String coverUrl;
	/**
	 * Comma-joined image ids from ImagesListLoader. Keeping them lets onResume re-run the image
	 * query straight away before the ids are recomputed.
	 */
	private String imagesIds;
	/**
	 * True while an event command is in flight. changeStatus and undoWillGoStatus do nothing until
	 * the command's result callback clears it, whatever the result code.
	 */
	private boolean isAction;
	/**
	 * Id list handed to UsersListActivity, chosen by collectUsersIds from either the accepted or
	 * the checked user ids.
	 */
	private String usersList;
	private ImageView privateIcon;
	private PostType eventType;
	private String name;
	private long startTime;
	private long endTime;
	private long createTime;
	/**
	 * Computed in two stages in onQueryComplete: the first stage picks the counter and user list,
	 * and the widened second stage drives the action button.
	 */
	private boolean useCheckin;
	/**
	 * commentBlock and marginView are looked up only for PLAN, and btnShare only for STORY and
	 * PLAN. They stay null otherwise, hence the null checks in updateUi.
	 */
	private View commentBlock;
	private View marginView;
	private View btnShare;
	private View noActivity;

	/**
	 * Started in onStart and stopped in onStop. On refresh it asks the host's stream manager to
	 * reload this fragment, and skips the call once the fragment has no activity.
	 */
	private ScheduledHandler updateListHandler = new ScheduledHandler() {
		@Override
		protected void onRefresh() {
			if (getDelegate() != null) {
				getDelegate().getStreamManager().refresh(EventPostsListFragment.this);
			}
		}
	};

	/**
	 * The stream arguments describe an event feed: stream id -1, group flag true, and the event id
	 * as the user-ids string. For example, create(42, 1001, PostType.PLAN) stores user ids "42",
	 * event id 42, remote id 1001 and type "PLAN".
	 */
	public static EventPostsListFragment create(long eventId, long remoteId, PostType type) {
		EventPostsListFragment fg = new EventPostsListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FEED_MODE_ENUM, StreamMode.EVENT_FEED.name());
		args.putLong(ARG_STREAM_ID_LONG, -1);
		args.putBoolean(ARG_IS_GROUP_BOOL, true);
		args.putString(ARG_USER_IDS_STRING, Long.toString(eventId));
		args.putLong(ARG_EVENT_ID, eventId);
		args.putLong(ARG_EVENT_REMOTE_ID, remoteId);
		args.putString(ARG_TYPE, type.name());
		fg.setArguments(args);
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isListenScroll() {
		return true;
	}

	/**
	 * Throws ClassCastException if the host is not a BaseActivity.
	 */
	public BaseActivity getBaseActivity() {
		return ((BaseActivity) getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The type is parsed first because the header wiring below branches on it.
		eventType = PostType.valueOf(getArguments().getString(ARG_TYPE));
		dateFormat = new DateToDescription(getActivity());
		getListView().addHeader(View.inflate(getActivity(), R.layout.event_details_photo_block,
				null));
		getListView().setLoadingView(getView().findViewById(R.id.screen_progress_block));
		getBaseActivity().initMenuButton();
		eventId = getArguments().getLong(ARG_EVENT_ID);
		remoteEventId = getArguments().getLong(ARG_EVENT_REMOTE_ID);
		// Both the local and the remote event ids are then registered on the adapter as excluded
		// place ids.
		noActivity = getView().findViewById(R.id.no_activity_img);
		((PostStreamAdapter) getAdapter()).addExceptPlaceId(eventId);
		((PostStreamAdapter) getAdapter()).addExceptPlaceId(remoteEventId);

		placeHodlerDrawable = getResources().getDrawable(R.drawable.event_details_photo_place_holder);
		photoGallery = (Gallery) getView().findViewById(R.id.photo_gallery);
		getBaseActivity().setScrollableArea(photoGallery);
		title = (TextView) getView().findViewById(R.id.event_title);
		time = (TextView) getView().findViewById(R.id.event_time);
		privateIcon = (ImageView) getView().findViewById(R.id.private_icon);
		adress = (TextView) getView().findViewById(R.id.event_address);
		peopleCounter = (CounterControl) getView().findViewById(R.id.people_count);
		photoCounter = (CounterControl) getView().findViewById(R.id.photo_count);
		myStatusIcon = (ImageView) getView().findViewById(R.id.event_my_status_icon);
		actionIcon = (ImageView) getView().findViewById(R.id.event_action_icon);
		actionText = (TextView) getView().findViewById(R.id.event_action_text);
		infoView = getView().findViewById(R.id.photo_block_info);
		photosView = getView().findViewById(R.id.photo_block_gallery);
		infoMap = (RemoteImageView) getView().findViewById(R.id.event_info_map);
		infoCover = (RemoteImageView) getView().findViewById(R.id.event_info_cover);
		eventInfoTtext = (TextView) getView().findViewById(R.id.event_info_text);
		getView().findViewById(R.id.go_to_navigation).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				invokeGoogleMaps();
			}
		});
		btnInfo = getView().findViewById(R.id.bt_info);
		// Starts hidden. updateUi shows it once the event has coordinates or text.
		btnInfo.setVisibility(View.GONE);
		btnInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggles between the info block and the photo gallery
				boolean b;
				// Each tap flips the selected state and shows either the info block or the
				// gallery, never both.
				v.setSelected(b = !v.isSelected());
				infoView.setVisibility(b?View.VISIBLE:View.GONE);
				photosView.setVisibility(b?View.GONE:View.VISIBLE);
			}
		});
		myStatusIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				undoWillGoStatus();
				
			}
		});
		peopleCounter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startUserList();
				
			}
		});
		actionBlockView = getView().findViewById(R.id.action_block);
		actionBlockView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				changeStatus();
			}
		});
		photoCounter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The image viewer opens only after loadImages has stored a non-empty id list.
				if (!TextUtils.isEmpty(imagesIds)) {
					ImageViewActivity.start(getActivity(), imagesIds);
				}
			}
		});
		// STORY and PLAN hide the photo counter and wire the share button. For STORY,
		// updatePhotosCount can show the counter again when images exist, since it only skips
		// PLAN.
		if (eventType==PostType.STORY || eventType==PostType.PLAN) {
			photoCounter.setVisibility(View.GONE);
			btnShare = getView().findViewById(R.id.some_button);
			btnShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					sharePlan();
					
				}
			});
		}
		// Only PLAN has the comment block and the margin view that updateActionComponent toggles.
		if (eventType==PostType.PLAN) {
			commentBlock = getView().findViewById(R.id.plan_comment_block);
			commentBlock.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					createPanelView.runCreatePost(0);
				}
			});
			marginView = getView().findViewById(R.id.plan_margin_view);
		}
		// Assigned before loadEventInfo because updateUi, run when the query completes, calls
		// setEvent on it.
		createPanelView = (CreatePanelView) getView().findViewById(R.id.create_panel_view);
		loadEventInfo();
	}
	
	private void sharePlan() {
		
		// The link joins the host_url resource with the remote id; for remote id 1001 it ends in
		// "/posts/1001". The event title becomes the subject line.
		String link = String.format("%s/posts/%d", getString(R.string.host_url), remoteEventId);
		String msg = getString(R.string.share_plan_msg)+"\n"+link;
		
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);    
	    
	    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title.getText());
	    shareIntent.setType("text/plain");  
	    getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.share_plan_title))); 
	}

	@Override
	public long getRemotePostId() {
		return remoteEventId;
	}

	private void startUserList() {
		// Does nothing until collectUsersIds has stored a non-empty list.
		if (!TextUtils.isEmpty(usersList)) {
			UsersListActivity.runActivity(getActivity(), usersList);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		updateListHandler.onStart();
		registerObserver();
	}

	@Override
	public void onResume() {
		// PLAN rechecks the empty-activity image. Known image ids are queried again at once, then
		// reloadImages recomputes the ids from the posts table.
		super.onResume();
		if (eventType==PostType.PLAN) {
			checkNoActivity();
		}
		if (imagesIds!=null) {
			loadImages(imagesIds);
		}
		reloadImages();
		
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		if (eventType==PostType.PLAN) {
			checkNoActivity();
		}
		reloadImages();
	}
	
	/**
	 * The placeholder shows only when the adapter holds exactly one row and that row's comment
	 * count column is 0, or when the cursor cannot move to its first row. With zero rows or two or
	 * more rows it is hidden. For example, a single row with 0 comments shows the image.
	 */
	private void checkNoActivity() {
		
		boolean b = false;
		if (getAdapter().getCount()==1) {
			Cursor c = getAdapter().getCursor();
			if (c.moveToFirst()) {
				b = c.getInt(((PostStreamAdapter) getAdapter()).actualCommentsIdx)==0;
			} else {
				b = true;
			}
		}
		noActivity.setVisibility(b?View.VISIBLE:View.GONE);
	
	}
	
	/**
	 * Guarded because it is also called from query callbacks that may arrive after detach.
	 */
	private void reloadImages() {
		if (getActivity()!=null) {
			new ImagesListLoader(getActivity().getContentResolver()).loadEventImages(eventId);
		}
	}

	@Override
	public void onStop() {
		// The observer is dropped before super.onStop while getActivity is still available to
		// reach the ContentResolver.
		unregisterObserver();
		updateListHandler.onStop();
		super.onStop();
	}

	/**
	 * Builds a directions URL from the current location to the event's lat/lon. It shows a toast
	 * and returns when there is no location, and shows another toast if starting the view intent
	 * throws.
	 */
	private void invokeGoogleMaps() {
		Location loc = getBaseActivity().getLocation();
		if (loc == null) {
			Toast.makeText(getActivity(), R.string.can_not_get_location_err, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Both ends are formatted by Utils.convertToGoogleCoord, with the device coordinates
		// narrowed to float first.
		String saddr = Utils.convertToGoogleCoord((float) loc.getLatitude())
				+ "," + Utils.convertToGoogleCoord((float) loc.getLongitude());
		String daddr = Utils.convertToGoogleCoord(lat) + "," + Utils.convertToGoogleCoord(lon);
		String googleMaps = String
				.format("http://maps.google.com/maps?saddr=%s&daddr=%s", saddr, daddr);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMaps));
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Can't load Google Maps application", Toast.LENGTH_SHORT)
					.show();
		}

	}

	private EventDetailsObserver observer;

	/**
	 * Any previous observer is removed first, so repeated onStart calls never leave two
	 * registered. Passing false limits notifications to this exact post uri, not its descendants.
	 */
	private void registerObserver() {
		unregisterObserver();
		observer = new EventDetailsObserver();
		Uri uri = GlomperStore.contentUri("stream/posts", eventId);
		getActivity().getContentResolver().registerContentObserver(uri, false, observer);

	}

	/**
	 * Nulling the field makes a second call a no-op.
	 */
	private void unregisterObserver() {
		if (observer != null) {
			getActivity().getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
	}

	private TextView title;
	private TextView time;
	private TextView adress;
	private CounterControl peopleCounter;
	private String text;
	private CounterControl photoCounter;
	private RemoteImageView infoMap;
	private RemoteImageView infoCover;
	private TextView eventInfoTtext;
	private DateToDescription dateFormat;
	/**
	 * lat and lon come from the event row. A value of 0 for both is treated as having no location
	 * in updateUi and setupImageAdapter.
	 */
	private float lon;
	private float lat;
	private Gallery photoGallery;

	/**
	 * Runs from the query callback and returns early once detached. name and text are stored for
	 * UnchekinPostCommand, which needs them.
	 */
	private void updateUi(String title, String text, boolean isPrivate, boolean inviteOnly,
			String adress, int peopleCount, long time, int status) {
		if (getActivity() == null) return;

		this.name = title;
		this.text = text;
		this.peopleCount = peopleCount;
		if (commentBlock!=null) {
			commentBlock.setVisibility(View.VISIBLE);
		}
		if (btnShare!=null) {
			// Share is shown for public events, or for private ones owned by the current user.
			// This method never hides it again.
			if (!isPrivate || (isPrivate && userId==Storage.getUserLongId(getActivity().getApplicationContext()))) {
				btnShare.setVisibility(View.VISIBLE);
			}
		}
		// The panel title falls back to the post text when the event has no name.
		createPanelView.setEvent(remoteEventId,
				TextUtils.isEmpty(title) ? text : title, isPrivate);
		privateIcon.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
		// The if chain decides the final state: invite-only gets image level 1, private gets level
		// 0, and anything else is hidden.
		if (inviteOnly) {
			privateIcon.setImageLevel(1);
			privateIcon.setVisibility(View.VISIBLE);
		} else if (isPrivate) {
			privateIcon.setImageLevel(0);
			privateIcon.setVisibility(View.VISIBLE);
		} else {
			privateIcon.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(text)) {
			eventInfoTtext.setVisibility(View.GONE);
		} else {
			eventInfoTtext.setText(text);
		}
		// PLAN puts "<time> at <address>" in the title view, and puts the weekday-and-date text
		// followed by the name (or the text) in the address view.
		if (eventType==PostType.PLAN) {
			this.title.setText(String.format("%s at %s",dateFormat.dateFormatTimeOnly(time), adress));
			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(dateFormat.dateFormatDateMonthEEE(time));
			// The span covers only what has been appended so far, so only the date part is drawn
			// white.
			sb.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, sb.length(), 0);
			sb.append(" ");
			sb.append(TextUtils.isEmpty(title)?text:title);
			this.adress.setText(sb, TextView.BufferType.SPANNABLE);
		} else {
			this.title.setText(title);
			this.adress.setText(adress);
			this.time.setVisibility(View.VISIBLE);
			// Utils.isFullDateFormat decides whether the time part is shown with the date.
			this.time.setText(Utils.isFullDateFormat(time) ? dateFormat.dateFormatMyDateTime(time)
					: dateFormat.dateFormatMyDateOnly(time));
		}
		updatePeopleCounter();
		updateActionComponent(status);
		
		// The info toggle is hidden only when there are neither coordinates nor text.
		if (lat==0 && lon==0 && TextUtils.isEmpty(text)) {
			btnInfo.setVisibility(View.GONE);
		} else {
			btnInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * PLAN keeps its photo counter hidden. For other types a count of 0 hides the counter.
	 */
	private void updatePhotosCount(int cnt) {
		if (eventType != PostType.PLAN) {
			if (cnt != 0) {
				photoCounter.setCount(String.valueOf(cnt));
				photoCounter.setVisibility(View.VISIBLE);
			} else {
				photoCounter.setVisibility(View.GONE);
			}
		}
	}

	private void updatePeopleCounter() {
		if (peopleCount != 0) {
			peopleCounter.setCount(String.valueOf(peopleCount));
			peopleCounter.setVisibility(View.VISIBLE);
		} else {
			peopleCounter.setVisibility(View.GONE);
		}
	}

	/**
	 * From status 1 it sends REJECT with the local id. From status 3 it sends an uncheckin with
	 * the remote id, name and text. Both paths switch to status 2 and redraw before the server
	 * answers. Any other status does nothing.
	 */
	private void undoWillGoStatus() {
		if (!isAction) {
			if (eventStatus == 1) {
				setProgress(true);
				isAction = true;
				EventActionCommand cmd = new EventActionCommand(eventId,
						EventActionCommand.EventActionMode.REJECT, new ResultReceiver(new Handler()) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								setProgress(false);
								isAction = false;
							}
						});
				cmd.start(getActivity());
				eventStatus = 2;
				updateActionComponent(eventStatus);
			} else if (eventStatus == 3) {
				setProgress(true);
				isAction = true;
				UnchekinPostCommand cmd = new UnchekinPostCommand(remoteEventId,
						name, text, new ResultReceiver(new Handler()) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								setProgress(false);
								isAction = false;
							}
						});
				cmd.start(getActivity());
				eventStatus = 2;
				updateActionComponent(eventStatus);
			}
		}
	}

	/**
	 * Status last drawn by updateActionComponent, also changed ahead of server replies by
	 * changeStatus and undoWillGoStatus.
	 */
	private int eventStatus;

	/**
	 * Stores the status, then styles the button. PLAN uses one background level and its own icon
	 * mapping, and hides the whole action block when Utils.isOld holds. Other types pick the icon,
	 * text and my-status icon from the status and useCheckin. A status outside 1 to 3 leaves the
	 * previous icon and text in place.
	 */
	private void updateActionComponent(int status) {
		eventStatus = status;
		actionIcon.setVisibility(View.VISIBLE);
		actionBlockView.setVisibility(View.VISIBLE);
		if (eventType == PostType.PLAN) {
			marginView.setVisibility(View.VISIBLE);
			myStatusIcon.setVisibility(View.GONE);
			actionBlockView.getBackground().setLevel(1);
			actionText.setText(getActionTextForJoin());
			switch (status) {
				case 1:
				case 3:
					actionIcon.setImageLevel(3);
					break;
				case 2:
					actionIcon.setImageLevel(0);
					break;

			}
			// Hides the block even though the icon and text were just set.
			if (Utils.isOld(endTime, createTime)) {
				marginView.setVisibility(View.GONE);
				actionBlockView.setVisibility(View.GONE);
			}
		} else {

			// The my-status icon is shown for status 3 always, and for statuses 1 and 2 only when
			// useCheckin is set.
			switch (status) {
				case 1:
					if (useCheckin) {

						myStatusIcon.setImageLevel(0);
						myStatusIcon.setVisibility(View.VISIBLE);
						actionIcon.setImageLevel(1);
						actionBlockView.getBackground().setLevel(1);
						actionText.setText(R.string.event_action_checkin);
					} else {
						myStatusIcon.setVisibility(View.GONE);
						actionIcon.setImageLevel(3);
						actionBlockView.getBackground().setLevel(getActionBgLevel());
						actionText.setText(getActionTextForJoin());

					}
					break;
				case 2:
					if (useCheckin) {

						myStatusIcon.setVisibility(View.VISIBLE);
						myStatusIcon.setImageLevel(2);
						actionIcon.setImageLevel(1);
						actionBlockView.getBackground().setLevel(1);
						actionText.setText(R.string.event_action_checkin);
					} else {
						myStatusIcon.setVisibility(View.GONE);
						actionBlockView.getBackground().setLevel(getActionBgLevel());
						actionIcon.setImageLevel(0);
						actionText.setText(getActionTextForJoin());
					}
					break;
				case 3:
					myStatusIcon.setImageLevel(1);
					myStatusIcon.setVisibility(View.VISIBLE);
					actionIcon.setImageLevel(2);
					actionBlockView.getBackground().setLevel(2);
					actionText.setText(R.string.event_action_post_something);
					break;

			}

		}

	}

	/**
	 * Level 1 when the current user owns the event, otherwise 0.
	 */
	private int getActionBgLevel() {
		return userId == Storage.getUserLongId(getActivity().getApplicationContext()) ? 1 : 0;
	}

	/**
	 * Checked in order: STORY, then PLAN, then ownership, then the general join text.
	 */
	private int getActionTextForJoin() {
		return eventType == PostType.STORY ? R.string.story_follow
				: eventType == PostType.PLAN ? R.string.plan_will_join
						: userId == Storage.getUserLongId(getActivity().getApplicationContext()) ? R.string.event_action_me_will_go
								: R.string.event_action_will_join;
	}

	/**
	 * Status 3 un-checks-in for PLAN, and otherwise opens the create panel with the check-in
	 * status value. Status 1 without check-in rejects. Otherwise status 1 checks in to 3, and
	 * status 2 accepts to 1 without check-in or checks in to 3 with it. For example, PLAN always
	 * has useCheckin set, so a tap at status 2 sends CHECKIN and draws 3, and a second tap
	 * un-checks-in back to 2.
	 */
	private void changeStatus() {
		if (!isAction) {
			if (eventStatus == 3) {
				if (eventType==PostType.PLAN) {
					undoWillGoStatus();
				} else {
					createPanelView.runCreatePost(getResources().getInteger(
							R.integer.status_check_in));
				}
			} else if (eventStatus == 1 && !useCheckin) {
				undoWillGoStatus();
			} else {
				// A status outside 1 and 2 matches no case and is only redrawn.
				switch (eventStatus) {
					case 1:
						setProgress(true);
						isAction = true;
						new EventActionCommand(eventId, EventActionCommand.EventActionMode.CHECKIN,
								new ResultReceiver(new Handler()) {
									@Override
									protected void onReceiveResult(int resultCode, Bundle resultData) {
										setProgress(false);
										isAction = false;
									}
								}).start(getActivity());
						eventStatus = 3;
						break;
					case 2:
						if (!useCheckin) {
							setProgress(true);
							isAction = true;
							new EventActionCommand(eventId, EventActionCommand.EventActionMode.ACCEPT,
									new ResultReceiver(new Handler()) {
										@Override
										protected void onReceiveResult(int resultCode,
												Bundle resultData) {

											setProgress(false);
											isAction = false;
										}
									}).start(getActivity());
							eventStatus = 1;
						} else {
							setProgress(true);
							isAction = true;
							new EventActionCommand(eventId, EventActionCommand.EventActionMode.CHECKIN,
									new ResultReceiver(new Handler()) {
										@Override
										protected void onReceiveResult(int resultCode,
												Bundle resultData) {

											setProgress(false);
											isAction = false;
										}
									}).start(getActivity());
							eventStatus = 3;
						}
						break;
				}
				updateActionComponent(eventStatus);

			}
		}
	}

	/**
	 * The Handler is created on the thread that builds the observer, which is the main thread in
	 * onStart, so onChange and the re-query start there.
	 */
	private class EventDetailsObserver extends ContentObserver {

		public EventDetailsObserver() {
			super(new Handler());

		}

		@Override
		public void onChange(boolean selfChange) {
			loadEventInfo();
		}
	}

	/**
	 * Skipped once detached, because the loader needs the activity's ContentResolver.
	 */
	private void loadEventInfo() {
		if (getActivity() == null) return;
		new EventDetailsLoader().loadEvent(eventId);
	}

	/**
	 * Each call creates a new one-shot handler, and its single callback applies the event row to
	 * the fields and the header.
	 */
	private class EventDetailsLoader extends QuickAsyncQueryHandler {
		public EventDetailsLoader() {
			super(getActivity().getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// The cursor holds columns from several tables, such as posts and places_table, so
			// they are looked up by table and column name.
			MultiTableColumnMap cm = new MultiTableColumnMap(cursor);
			String title = null;
			String text = null;
			String addr = null;
			int peopleCount = 0;
			int checkedPeopleCount = 0;
			// Defaults used when the query returns no row. The shared fields are reset too, so
			// values from an earlier result do not survive an empty one.
			int eventMyStatus = 2;
			boolean isPrivate = false;
			boolean inviteOnly = false;
			startTime = 0;
			endTime = 0;
			createTime = 0;
			String usersIds = null;
			String checkedIds = null;
			userId = 0;
			useCheckin = false;
			boolean checked = false;
			int cc = 0;
			int lcc = 0;
			if (cursor.moveToFirst()) {
				// Replaces the remote id passed in the arguments with the row's post_id.
				remoteEventId = cursor.getInt(cm.getColumnIndex("posts", "post_id"));
				cc = cursor.getInt(cm.getColumnIndex("posts", "comments_count"));
				lcc = cursor.getInt(cm.getColumnIndex("posts", "_local_comments_count"));
				text = cursor.getString(cm.getColumnIndex("posts", "text"));
				title = cursor.getString(cm.getColumnIndex("posts", "event_name"));
				isPrivate = cursor.getShort(cm.getColumnIndex("posts",
						"is_public")) != 1;
				inviteOnly = cursor.getShort(cm.getColumnIndex("posts",
						"is_invite_only")) == 1;
				peopleCount = cursor.getInt(cm
						.getColumnIndex("posts", "accepted_user_count"));
				checkedPeopleCount = cursor.getInt(cm.getColumnIndex("posts",
						"event_checked_user_count"));
				userId = cursor.getLong(cm.getColumnIndex("posts", "user_id"));
				coverUrl = cursor.getString(cm
						.getColumnIndex("posts", "event_cover"));
				eventKind = cursor.getInt(cm.getColumnIndex("posts", "kind"));
				startTime = cursor.getLong(cm.getColumnIndex("posts", "start_date"));
				endTime = cursor.getLong(cm.getColumnIndex("posts", "end_date"));
				createTime = cursor.getLong(cm.getColumnIndex("posts", "created_at"));
				addr = cursor.getString(cm.getColumnIndex("places_table", "name"));

				// The address falls back from the place name to the place address, then to the
				// post's place_string.
				if (TextUtils.isEmpty(addr)) {
					addr = cursor.getString(cm.getColumnIndex("places_table", "address"));
				}
				if (TextUtils.isEmpty(addr)) {
					addr = cursor.getString(cm
							.getColumnIndex("posts", "place_string"));
				}
				eventMyStatus = cursor.getInt(cm.getColumnIndex("posts",
						"event_my_status"));
				// Unlike the other columns, latitude and longitude are looked up by bare name on
				// the cursor.
				lat = cursor.getFloat(cursor.getColumnIndex("latitude"));
				lon = cursor.getFloat(cursor.getColumnIndex("longitude"));
				usersIds = cursor.getString(cm.getColumnIndex("posts",
						"event_accepted_user_ids"));
				checkedIds = cursor.getString(cm.getColumnIndex("posts",
						"event_checked_user_ids"));
				// First stage: true when the event has started, is old, or is a PLAN.
				useCheckin = Utils.isStarted(startTime, endTime, createTime)
						|| Utils.isOld(endTime, createTime) || eventType == PostType.PLAN;
				checked = eventMyStatus == 3;
				if (Glomper.DEBUG) {
					log.d("EventPostsListFragment: _id=%d, post_id=%d, totalPostsCount=%d, sowPostsCount=%d",
							cursor.getLong(cm.getColumnIndex("posts", "_id")), cursor
									.getLong(cm.getColumnIndex("posts", "post_id")),
							cursor.getLong(cm.getColumnIndex("user_visit_history_table",
									"events_total_count")), cursor
									.getLong(cm.getColumnIndex("user_visit_history_table",
											"events_sow_count")));
				}
			}
			// Every value is read before this point, because the cursor is not used again.
			cursor.close();
			// comments exist on the server but none are stored locally yet
			if (cc!=0 && lcc==0 && getActivity()!=null) {
				// The progress indicator stays on until the comments command reports back.
				setProgress(true);
				GetSubscriptionPostCommentsCommand cmd = new GetSubscriptionPostCommentsCommand(remoteEventId, 
						new ResultReceiver(handler) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								setProgress(false);
							}
						});
				cmd.start(getActivity().getApplicationContext());
				
			}
			// Falls back to the creation time when there is no start time.
			long realTime = startTime == 0 ? createTime : startTime;
			// The user list and the counter both use the first-stage flag. A started event lists
			// the checked ids and shows the checked count, while a future one uses the accepted
			// ids and count.
			collectUsersIds(usersIds, checkedIds, useCheckin);

			int num = useCheckin ? checkedPeopleCount : peopleCount;
			// The widened flag adds the case where the user's status is 3 or
			// Utils.isHourBeforeStart holds. For example, a future event with status 2 still shows
			// accepted people, but its button offers check-in once the hour check is true.
			useCheckin = checked || useCheckin
					|| Utils.isHourBeforeStart(startTime, endTime);
			updateUi(title, text, isPrivate, inviteOnly, addr, num, realTime, eventMyStatus);
			reloadImages();
		}

		/**
		 * A null id list leaves the previous usersList untouched.
		 */
		private void collectUsersIds(String usersIds, String checkedIds, boolean useCheckin) {
			if (!useCheckin) {
				if (usersIds != null) {
					EventPostsListFragment.this.usersList = usersIds;
				}
			} else {
				if (checkedIds != null) {
					EventPostsListFragment.this.usersList = checkedIds;
				}
			}
		}

		/**
		 * Token 0, no cookie, and no projection, selection or sort, so every column of the view is
		 * returned.
		 */
		public void loadEvent(long eventId) {
			Uri uri = GlomperStore.contentUri("stream/view", eventId);
			startQuery(0, null, uri, null, null, null, null);
		}

	}

	/**
	 * Applies an image query result. It closes the cursor if detached; otherwise it updates the
	 * count, hands the cursor to the activity to manage, and passes it to the gallery.
	 */
	private class ImageAsyncQueryHandler extends QuickAsyncQueryHandler {

		public ImageAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (getActivity() == null) {
				cursor.close();
				return;
			}
			updatePhotosCount(cursor.getCount());
			getActivity().startManagingCursor(cursor);
			setupImageAdapter(cursor);
		}
	}

	/**
	 * Both the parameter and the field take the id list. An empty list sets the count to 0 and
	 * clears the gallery on the UI thread. Otherwise the ids are placed in an IN clause with a
	 * photo type filter, newest first; for "12,15" the selection is "_id in (12,15) AND
	 * type='Entity::Photo'".
	 */
	private void loadImages(String imagesIds) {
		imagesIds = this.imagesIds = imagesIds;
		if (getActivity() == null) return;
		if (TextUtils.isEmpty(imagesIds)) {
			updatePhotosCount(0);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setupImageAdapter(null);
				}
			});

		} else {
			String selection = "_id in (" + imagesIds + ") AND type='Entity::Photo'";
			ImageAsyncQueryHandler queryHandler = new ImageAsyncQueryHandler(getActivity().getContentResolver());
			queryHandler.startQuery(0, null, URI_IMAGES_BASE, null, selection, null, "_id DESC");
		}

	}

	/**
	 * Builds the image id list from the posts tied to the event.
	 */
	private class ImagesListLoader extends QuickAsyncQueryHandler {

		public ImagesListLoader(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			StringBuilder ids = new StringBuilder();
			while (cursor.moveToNext()) {
				// Column 1 is _items_list, following the projection order in loadEventImages.
				String itemIds = cursor.getString(1);
				if (!TextUtils.isEmpty(itemIds)) {
					// Empty lists are skipped and the rest are joined with commas; rows "3,4", ""
					// and "7" give "3,4,7".
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append(itemIds);
				}
			}
			cursor.close();
			loadImages(ids.toString());
		}

		public void loadEventImages(long eventId) {
			// Matches posts whose event_id, _id or place_id equals the local id, plus place_id
			// equal to the remote id when that is non-zero. For local 42 and remote 1001 this
			// gives "event_id = 42 or _id = 42 or place_id = 42 or place_id = 1001".
			String selection = "event_id" + " = " + eventId + " or " + "_id"
					+ " = " + eventId + " or " + "place_id" + " = " + eventId
					+ (remoteEventId == 0 ? "" : " or " + "place_id" + " = " + remoteEventId );
			startQuery(0, null, GlomperStore.contentUri("stream/posts"),
					new String[] { "_item_count", "_items_list" }, selection, null, null);

		}

	}

	private static final Uri URI_IMAGES_BASE = Uri.withAppendedPath(GlomperStore.CONTENT_URI,
			"items/images");

	/**
	 * Returns null when detached, which the refresh handler checks for.
	 */
	protected StreamFragmentownerDelegate getDelegate() {
		return (StreamFragmentownerDelegate) getActivity();
	}

	@Override
	protected int getLayout() {
		return R.layout.event_posts_list;
	}

	@Override
	protected ScrollableAdapter creaetAdapter() {
		PostStreamAdapter adapt = new PostStreamAdapter(getActivity(), null, true, getImageBinder());
		adapt.setOnStreamItemButtonsClickListener(innerListener);
		return adapt;
	}

	private PostStreamAdapter.OnStreamItemButtonsClickListener innerListener = new PostStreamAdapter.OnStreamItemButtonsClickListener() {

		@Override
		public void onLikeClick(View view, long id, boolean m) {
		}

		@Override
		public void onItemClick(View view, long id) {

		}

		@Override
		public void onCommentslick(View view, long id) {

		}
	};

	@Override
	public String getFilter() {

		return null;
	}

	private Drawable placeHodlerDrawable;
	private View btnInfo;
	private View photosView;
	private View infoView;

	private void setupImageAdapter(Cursor imagesCursor) {
		// When there is no cover url, a null cursor or one with at most one row takes a static map
		// url if both coordinates are non-zero, or else the default cover for eventKind. With two
		// or more rows coverUrl is left unchanged.
		infoCover.setVisibility(View.GONE);
		if (TextUtils.isEmpty(coverUrl)) {
			if (imagesCursor == null || imagesCursor.getCount() <= 1) {
				if (lat != 0 && lon != 0) {
					coverUrl = ImageUtils.getGoogleUrl(lat, lon);
				} else {
					coverUrl = CoverUtils.getDefaultCoverUrl(getResources(), eventKind);
				}
			} else {
				if (imagesCursor.moveToFirst()) {
					String img = imagesCursor.getString(imagesCursor.getColumnIndex("image"));
					if (!TextUtils.isEmpty(img)) {
					}
				}
			}
		}
		// With coordinates the map block shows a map image over the placeholder. Without them the
		// full-size cover view shows coverUrl and the map block is hidden.
		if (lat != 0 && lon != 0) {
			getView().findViewById(R.id.event_map_block).setVisibility(View.VISIBLE);
			String uri = ImageUtils.getGoogleUrl(lat, lon);
			infoMap.setImageDrawable(placeHodlerDrawable);
			getImageBinder().bindImageNotAsync(ImageUtils.getEventPhotoBlockUrl(uri),
					infoMap);
		} else {
			RemoteImageView infoCoverFull = (RemoteImageView) getView().findViewById(
					R.id.event_info_cover_fulll);
			getImageBinder().bindImageNotAsync(ImageUtils.getEventPhotoBlockUrl(coverUrl),
					infoCoverFull);
			getView().findViewById(R.id.event_map_block).setVisibility(View.GONE);
			infoCover.setVisibility(View.GONE);
		}
		// An empty cover url uses ImageAdapter alone, and otherwise the cover adapter is used. An
		// existing adapter of the same class only swaps its cursor. For example, with no cover and
		// three image rows, the gallery shows rows two and three.
		if (TextUtils.isEmpty(coverUrl)) {
			if (photoGallery.getAdapter() == null
					|| photoGallery.getAdapter().getClass() != ImageAdapter.class) {
				photoGallery.setAdapter(new ImageAdapter(getActivity(), imagesCursor));
			} else {
				((ImageAdapter) photoGallery.getAdapter()).changeCursor(imagesCursor);
			}
		} else {
			if (photoGallery.getAdapter() == null
					|| photoGallery.getAdapter().getClass() != CoverImagaAdapter.class) {
				photoGallery.setAdapter(new CoverImagaAdapter(getActivity(), imagesCursor));
			} else {
				((CoverImagaAdapter) photoGallery.getAdapter()).changeCursor(imagesCursor);
			}
		}
	}

	/** Gallery adapter that shows the cover image first, then the event images. */
	private class CoverImagaAdapter extends BaseAdapter {

		/**
		 * Wrapped adapter that supplies every item after position 0, so positions here are one
		 * higher than in it.
		 */
		ImageAdapter adapter;

		public CoverImagaAdapter(Context context, Cursor imagesCursor) {
			adapter = new ImageAdapter(context, imagesCursor);
		}

		public void changeCursor(Cursor imagesCursor) {
			adapter.changeCursor(imagesCursor);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The extra item is the cover. Three image rows give two ImageAdapter items, so this
			// returns three.
			return adapter.getCount() + 1;
		}

		@Override
		public Object getItem(int pos) {
			// Position 0 has no data object.
			return pos == 0 ? null : adapter.getItem(pos - 1);
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup root) {
			RemoteImageView view;
			if (convertView == null) {
				view = new RemoteImageView(getActivity(), false);
			} else {
				view = ((RemoteImageView) convertView);
			}
			// The cover is rebound only when the view's cache tag does not already record
			// coverUrl, which avoids reloading on every scroll.
			if (pos == 0) {
				ImageCache.ImageCacheTag tag = view.getCacheTag();
				String url = ImageUtils.getEventPhotoBlockUrl(coverUrl);
				if (tag == null || !coverUrl.equals(tag.url)) {
					view.setImageDrawable(placeHodlerDrawable);
					getImageBinder().bindImageNotAsync(url, view);
				}
			} else {
				try {
					// The position is passed on one step lower; a failure here is swallowed and the
					// reused or new view is returned without an image bound.
					view = (RemoteImageView) adapter.getView(pos - 1, convertView, root);
				} catch (Exception e) {
				}
			}
			return view;
		}

		@Override
		public int getItemViewType(int position) {

			return 1;
		}

	}

	/** Cursor adapter over the event images that skips the first row. */
	private class ImageAdapter extends CursorAdapter {

		/**
		 * Column of the image url, refreshed by findColumns whenever a non-null cursor arrives.
		 */
		private int imageUrlIdx;

		public ImageAdapter(Context context, Cursor cursor) {
			// The false flag turns off automatic requery, so new data arrives only through
			// changeCursor.
			super(context, cursor, false);
			findColumns(cursor);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Columns are resolved before the swap. A null cursor keeps the previous index.
			findColumns(cursor);
			super.changeCursor(cursor);
		}

		@Override
		public int getCount() {
			// The first row is never shown, so one row gives 0 items and an empty cursor stays at
			// 0.
			int n = super.getCount();
			return n == 0 ? 0 : n - 1;
		}

		@Override
		public Object getItem(int position) {

			// Every position-based call adds one, keeping getItem, getItemId, view type and
			// getView on the same shifted row.
			return super.getItem(position + 1);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position + 1);
		}

		@Override
		public int getItemViewType(int position) {

			return super.getItemViewType(position + 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// CursorAdapter moves to the shifted row, then calls newView or bindView.
			return super.getView(position + 1, convertView, parent);
		}

		private void findColumns(Cursor cursor) {
			if (cursor != null) {
				imageUrlIdx = cursor.getColumnIndex("image");
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return new RemoteImageView(context, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The stored url is converted to the photo-block form, and the placeholder plus a new
			// bind happen only when the view's cache tag holds a different url.
			String url = cursor.getString(imageUrlIdx);
			RemoteImageView img = (RemoteImageView) view;
			ImageCache.ImageCacheTag tag = img.getCacheTag();
			url = ImageUtils.getEventPhotoBlockUrl(url);
			if (tag == null || !url.equals(tag.url)) {
				img.setImageDrawable(placeHodlerDrawable);
				getImageBinder().bindImageNotAsync(url, img);
			}

		}
	}

	@Override
	public boolean isCreatePanelOpened() {
		// Safe before onActivityCreated, when the panel is still null.
		return createPanelView != null && createPanelView.isOpened();
	}

	@Override
	public void closeCreatePanel() {
		if (createPanelView != null) createPanelView.close();
	}

}
