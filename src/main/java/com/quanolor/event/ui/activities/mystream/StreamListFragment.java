/*
 * Shows the user's post stream as a list whose header holds a horizontally scrolling cover
 * gallery, counters for friends, events and photos, and a stories and share control. create stores
 * the stream mode in the arguments, and onActivityCreated wires the views according to that mode
 * and to whether the layout has a stories button. onResume starts async loads of the user's cover
 * and of the available covers and registers two content observers, which onPause unregisters.
 * UserCoverLoader sets cover and coverLoaded, ImageLoader refills coversCollection, and
 * selectCurrentCover moves the gallery to the matching entry; once coverLoaded is true, each
 * gallery selection is saved as the user's cover.
 */
package com.quanolor.event.ui.activities.mystream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.network.commands.util.FriendsUtil;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.ProviderHelper;
import com.quanolor.event.store.Storage;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.ImageViewActivity;
import com.quanolor.event.ui.activities.InvitePeopleActivity;
import com.quanolor.event.ui.activities.contacts.FriendsListActivity;
import com.quanolor.event.ui.activities.events.CreateStoryActivity;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.story.StoriesCatalogActivity;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.user.UserCoverActivity;
import com.quanolor.event.ui.controls.BigView;
import com.quanolor.event.ui.controls.CounterControl;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.ui.util.AnimationHelper;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class StreamListFragment extends AbsAutoRefreshListFragment implements
	CreatePanelView.CreatePanelSupportedFragment
{

    /**
     * Request code for the cover chooser opened by a long press on the gallery; onActivityResult
     * reads the "cover" extra only for this code with RESULT_OK.
     */
    public static final int REQ_CODE_COVER = 1;
    private CreatePanelView createPanelView;
    private CounterControl friendsCounter;
    private CounterControl eventsCounter;
    private CounterControl photosCounter;
    /**
     * True only in NORMAL mode when the layout lacks btn_stories; loadNewEvents and
     * loadNewFriendsAndPhotos do nothing while it is false.
     */
    private boolean hasCounters;

    /**
     * Stream gallery name prefix: selectCurrentCover rewrites profile gallery names to it, and
     * ImageLoader reports it through getCoverPrefix.
     */
    public static final String COVER_PREFIX = "my_stream_gallery_";
    /**
     * Default drawable covers that seed the gallery before ImageLoader replaces them, and the pool
     * for a random cover when the user has none; gallery positions follow this list's order, not
     * the numeric suffixes.
     */
    public static final List<String> COVERS_ONLY = Arrays.asList(
	    "drawable/my_stream_gallery_3",
	    "drawable/my_stream_gallery_4",
	    "drawable/my_stream_gallery_5",
	    "drawable/my_stream_gallery_6", "drawable/my_stream_gallery_7",
	    "drawable/my_stream_gallery_8", "drawable/my_stream_gallery_9",
	    "drawable/my_stream_gallery_10", "drawable/my_stream_gallery_11",
	    "drawable/my_stream_gallery_12", "drawable/my_stream_gallery_13",
	    "drawable/my_stream_gallery_14", "drawable/my_stream_gallery_15",
	    "drawable/my_stream_gallery_16", "drawable/my_stream_gallery_17",
	    "drawable/my_stream_gallery_18", "drawable/my_stream_gallery_19",
	    "drawable/my_stream_gallery_2", "drawable/my_stream_gallery_20",
	    "drawable/my_stream_gallery_21",
	    "drawable/my_stream_gallery_1");

    /**
     * Backing list of CoverAdapter; it is refilled and searched only while holding its own lock.
     */
    private List<String> coversCollection = new ArrayList<String>();

    /**
     * Shared generator used to pick a fallback cover; the static block draws and discards one
     * value when the class loads.
     */
    private static Random random = new Random();

    /**
     * Current cover name, set from the user row, from the cover chooser result or from a random
     * fallback; it may carry the profile prefix that selectCurrentCover maps.
     */
    private String cover;
    private Gallery photoBgs;
    private CoverAdapter coverAdapter;
    /**
     * Stays false until the first user cover query returns a cursor; until then gallery selections
     * are not saved.
     */
    private boolean coverLoaded;


    private StatisticsLoader statisticsLoader;
    /**
     * Read in onActivityCreated, so it is set before onResume uses it for the cover loads and
     * saves.
     */
    private long myId;

    static {
	random.nextInt(COVERS_ONLY.size());
    }

    /**
     * Creates fragment instance
     */
    public static StreamListFragment create(final Context context) {
	// Same as the two-argument create with NORMAL mode.
	return create(context, StreamMode.NORMAL);
    }

    /**
     * Creates fragment instance
     */
    public static StreamListFragment create(final Context context,
	    final StreamMode mode) {
	StreamListFragment fragment = new StreamListFragment();

	final Bundle args = new Bundle();
	// The mode is stored as its enum name; the stream id is always 1 and the group flag is always
	// true, whatever the mode.
	args.putString(StreamListFragment.ARG_FEED_MODE_ENUM, mode.name());
	args.putLong(StreamListFragment.ARG_STREAM_ID_LONG, 1);
	args.putBoolean(StreamListFragment.ARG_IS_GROUP_BOOL, true);
	fragment.setArguments(args);

	return fragment;
    }

    @Override
    protected ScrollableAdapter creaetAdapter() {
	// Built without a cursor; clicks on item buttons go to the inherited likeListener.
	final MyPostStreamAdapter adapter = new MyPostStreamAdapter(
		getActivity(), null, true, getImageBinder());
	adapter.setOnStreamItemButtonsClickListener(likeListener);
	adapter.setImageBinder(getImageBinder());
	return adapter;
    }

    @Override
    protected int getLayout() {
	return R.layout.my_stream_activity;
    }

    @Override
    protected String getOrder() {
	// Newest event first; posts with the same event_last_id are ordered by descending _id.
	return "posts.event_last_id DESC, posts._id DESC";
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// The popular nearby stream is marked as ended right away.
	if (getMode() == StreamMode.POPULAR_NEARBY) {
	    setEndOfStream();
	}
	setNoItemsText(getMode() == StreamMode.FAV_STORIES
		|| getMode() == StreamMode.FRIENDS_STORIES ? R.string.stream_no_stories
		: R.string.stream_no_posts);

	myId = Storage.getUserLongId(getActivity());

	createPanelView = (CreatePanelView) getView().findViewById(
		R.id.create_panel_view);

	// The header is added before initCoverGallery looks up the gallery by id, so a gallery inside
	// this header can be found.
	getListView().addHeader(
		View.inflate(getActivity(), R.layout.my_stream_photo_block,
			null));
	getListView().setLoadingView(
		getView().findViewById(R.id.screen_progress_block));

	// Must run after createPanelView is assigned, because initCoverGallery passes that panel to
	// the delegate.
	initCoverGallery();

	// Created here so that loadNewEvents, called from onResume and the observers, has a handler to
	// query with.
	statisticsLoader = new StatisticsLoader();

	((BaseActivity) getActivity()).initMenuButton();

	friendsCounter = ((CounterControl) getView().findViewById(
		R.id.friends_count));
	eventsCounter = ((CounterControl) getView()
		.findViewById(R.id.events_count));
	photosCounter = ((CounterControl) getView()
		.findViewById(R.id.photos_count));

	// init invite button
	getView().findViewById(R.id.btn_stream_invite).setOnClickListener(
		new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			InvitePeopleActivity.startInviteList(getActivity());
		    }
		});

	// In any other mode, stories and the share icon are hidden and the title is changed;
	// hasCounters stays false, so the counters get no listeners and no data.
	if (getMode() != StreamMode.NORMAL) {
	    getView().findViewById(R.id.btn_stories).setVisibility(View.GONE);
	    getView().findViewById(R.id.lifestream_share_logo_icon)
		    .setVisibility(View.GONE);
	    ((TextView) getView().findViewById(R.id.title))
		    .setText(R.string.menu_popular_nearby);
	} else {
	    final View stories = getView().findViewById(R.id.btn_stories);
	    // The layout variant decides the header: with a stories button the counters are hidden,
	    // and without one the counters become active.
	    if (stories != null) {
		initStroriesButtons();
		friendsCounter.setVisibility(View.GONE);
		eventsCounter.setVisibility(View.GONE);
		photosCounter.setVisibility(View.GONE);
	    } else {

		hasCounters = true;
		// A click inserts into the visit history URI with no values, which the comment below
		// treats as clearing the event counter, then opens friends' events.
		eventsCounter.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			// Just clear event counter
			statisticsLoader.startInsert(0, null,
				GlomperStore
					.contentUri("user_visit_history_subscription"),
				null);

			((EventsApplication) getActivity().getApplication())
				.getActivityNavigator().runActivity(
					getActivity(), MenuEnum.FRIENDS_EVENTS);
		    }
		});

		friendsCounter.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			// The new friends count is reset before the list opens, so the next refresh shows the
			// total instead of "+n".
			Storage.resetNewFriendsMeCount(getActivity());
			FriendsListActivity.startFriendsList(getActivity());
		    }
		});

		photosCounter.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			Storage.resetNewPhotosCount(getActivity());
			ImageViewActivity.runSubscriptionFriendsPhotos(getActivity());
		    }
		});
	    }
	}
    }

    /**
     * Wires the stories button and the share icon; the share text block slides in only while
     * Storage says it has not been shown.
     */
    private void initStroriesButtons() {
	getView().findViewById(R.id.btn_stories).setOnClickListener(
		new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			StoriesCatalogActivity.runActivity(getActivity(),
				StreamMode.STORIES);
		    }
		});

	final BigView bigView = (BigView) getView().findViewById(
		R.id.lifestream_share_text_block);
	final View.OnClickListener onClick = new View.OnClickListener() {
	    @Override
	    public void onClick(final View paramView) {
		onShareClick(bigView);
	    }
	};

	final View icon = getView().findViewById(
		R.id.lifestream_share_logo_icon);
	icon.setOnClickListener(onClick);

	if (!Storage.isShareShown(getActivity())) {
	    // The block's first child is the clickable text, and the animation runs on that child.
	    bigView.getChildAt(0).setOnClickListener(onClick);
	    bigView.setVisibility(View.VISIBLE);
	    bigView.getChildAt(0).startAnimation(
		    AnimationHelper.shareAnimationRightToLeft());
	}
    }

    private void onShareClick(final View text) {
	// If the text is visible, it animates out first and the story form opens when the animation
	// ends; otherwise the form opens at once.
	if (text.isShown()) {
	    final Animation anim = AnimationHelper
		    .shareAnimationRightToLeftBack();
	    anim.setAnimationListener(new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(final Animation animation) {
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
		}

		@Override
		public void onAnimationEnd(final Animation animation) {
		    text.setVisibility(View.GONE);
		    final Intent intent = new Intent(getActivity(),
			    CreateStoryActivity.class);
		    // Started from the activity with REQ_CREATE_FORM, so the result goes to the activity
		    // rather than to this fragment.
		    getActivity().startActivityForResult(intent,
			    CreatePanelView.REQ_CREATE_FORM);
		}
	    });
	    text.startAnimation(anim);
	} else {
	    final Intent intent = new Intent(getActivity(),
		    CreateStoryActivity.class);
	    getActivity().startActivityForResult(intent,
		    CreatePanelView.REQ_CREATE_FORM);
	}
	// Marked as shown straight away, before any animation ends, so the block does not slide in at
	// the next init.
	Storage.saveShareShown(getActivity());
    }

    protected void initCoverGallery() {
	photoBgs = ((Gallery) getView().findViewById(R.id.my_stream_photo_bg));
	// The gallery and the create panel are handed to the owning activity as its scrollable area.
	getDelegate().setScrollableArea(photoBgs, createPanelView);

	// Each call appends the defaults to the backing list.
	coversCollection.addAll(COVERS_ONLY);

	photoBgs.setAdapter(coverAdapter = new CoverAdapter(getActivity(),
		coversCollection));
	photoBgs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

	    @Override
	    public boolean onItemLongClick(final AdapterView<?> parent,
		    final View view, final int position, final long id) {
		// A long press on any item opens the cover chooser for the current user.
		UserCoverActivity.startActivity(getActivity(),
			Storage.getUserLongId(getActivity()), REQ_CODE_COVER);
		return true;
	    }
	});
	photoBgs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    @Override
	    public void onItemSelected(AdapterView<?> view, View view2,
		    int position, long id) {
		// Sending new cover only if loading cover completed.
		if (coverLoaded) {
		    // Reads the gallery's selected position instead of the position argument, then saves
		    // that name for myId through a new ImageLoader.
		    String cover = coverAdapter.getItem(view.getSelectedItemPosition());
		    log.d("CoverGallery: OnItemSelected(): cover=%s", cover);
		    new ImageLoader().save(myId, cover);
		}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
	    }
	});
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
	    final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if ((requestCode == REQ_CODE_COVER) && (resultCode == Activity.RESULT_OK)) {
	    // Only stored here; the gallery moves to it at the next selectCurrentCover call.
	    cover = data.getStringExtra("cover");
	}
    }

    protected StreamFragmentownerDelegate getDelegate() {
	// The host activity must implement StreamFragmentownerDelegate, or this cast throws
	// ClassCastException.
	return (StreamFragmentownerDelegate) getActivity();
    }

    @Override
    public void onContentChanged() {
	// Refreshes all counters whenever the base class reports changed content.
	super.onContentChanged();
	loadNewEvents();
	loadNewFriendsAndPhotos();
    }

    @Override
    public void onResume() {
	// The loads and counter refreshes are started and the observers registered before
	// super.onResume; friend notifications include descendant URIs, and user notifications cover
	// only the exact URI.
	new UserCoverLoader().loadUser(myId);
	new ImageLoader().loadImages();
	loadNewEvents();
	loadNewFriendsAndPhotos();

	getActivity().getContentResolver().registerContentObserver(
		FriendsUtil.URI_NOTIFY, true, friendsUtilObserver);

	getActivity().getContentResolver().registerContentObserver(
		GlomperStore.contentUri("users/user"), false,
		usersObserver);

	super.onResume();
    }

    @Override
    public void onPause() {
	// Unregistering here pairs with the registration in onResume, so no callbacks run while the
	// fragment is paused.
	getActivity().getContentResolver().unregisterContentObserver(
		friendsUtilObserver);
	getActivity().getContentResolver().unregisterContentObserver(
		usersObserver);
	super.onPause();
    }

    /**
     * Handles the events count query: column 0 is the total and column 1 the new count.
     */
    private class StatisticsLoader extends QuickAsyncQueryHandler {

	public StatisticsLoader() {
	    super(getActivity().getContentResolver());
	}

	@Override
	protected void onQueryComplete(final int token, final Object cookie,
		final Cursor cursor) {
	    super.onQueryComplete(token, cookie, cursor);
	    int eventsCount = 0;
	    int eventsNewCount = 0;
	    // An empty result leaves both at zero, which hides the events counter.
	    if (cursor.moveToFirst()) {
		eventsCount = cursor.getInt(0);
		eventsNewCount = cursor.getInt(1);
	    }
	    cursor.close();

	    updateEventCounter(eventsCount, eventsNewCount);
	}
    };

    private void loadNewEvents() {
	if (hasCounters) {
	    // Counts friends' posts that are events, further narrowed by the provider's typed list
	    // restriction.
	    statisticsLoader.startQuery(
		    0,
		    null,
		    GlomperStore.contentUri("events/friends"),
		    null,
		    "posts.is_event = 1" + " and "
			    + ProviderHelper.getTypedListRestricition(), null,
		    null);
	}
    }

    private void updateEventCounter(final int events, final int newEvents) {
	updateCounter(eventsCounter, events, newEvents);
    }

    private void loadNewFriendsAndPhotos() {

	// Observers may fire after the fragment has left its activity, so the Storage reads are
	// skipped then.
	if (getActivity() != null) {
	    if (hasCounters) {
		int friendsCount = Storage.getFriendsCount(getActivity());
		int friendsNewCount = Storage.getNewFriendsMeCount(getActivity());
		int photosCount = Storage.getPhotosCount(getActivity());
		int photosNewCount = Storage.getNewPhotosCount(getActivity());

		updateCounter(friendsCounter, friendsCount, friendsNewCount);
		updateCounter(photosCounter, photosCount, photosNewCount);
	    }
	}
    }

    /**
     * A positive new count wins and shows "+n"; otherwise a zero total hides the control. For
     * example, total 12 with 3 new shows "+3", 12 with 0 new shows "12", and 0 with 0 is hidden.
     */
    private static void updateCounter(final CounterControl control,
	    final int count, final int newCount) {

	if (newCount > 0) {
	    control.setVisibility(View.VISIBLE);
	    control.setCount("+"+String.valueOf(newCount));
	} else {
	    if (count == 0) {
		control.setVisibility(View.GONE);
	    } else {
		control.setVisibility(View.VISIBLE);
		control.setCount(String.valueOf(count));
	    }
	}
    }

    /**
     * Reads the cover column of the current user's row.
     */
    private class UserCoverLoader extends QuickAsyncQueryHandler {

	public UserCoverLoader() {
	    super(getActivity().getContentResolver());
	}

	@Override
	protected void onQueryComplete(final int token, final Object cookie,
		final Cursor cursor) {
	    // A null cursor leaves coverLoaded false, so gallery selections are still not saved.
	    if (cursor != null) {
		coverLoaded = true;

		// With no row, cover keeps its earlier value, such as one from the chooser result.
		if (cursor.moveToFirst()) {
		    cover = cursor.getString(cursor
			    .getColumnIndex("cover"));
		}
		cursor.close();

		// With no stored cover, a random default from COVERS_ONLY is picked.
		if (cover == null) {
		    cover = COVERS_ONLY.get(random.nextInt(COVERS_ONLY.size()));
		}
		selectCurrentCover();

	    }
	}

	public void loadUser(final long userId) {
	    startQuery(0, null, GlomperStore.contentUri("users/user"),
		    new String[] { "cover" },
		    "_id = ?",
		    new String[] { String.valueOf(userId) }, null);
	}
    }

    /**
     * Recomputes the friends and photos counters from Storage on any friends notification.
     */
    private final ContentObserver friendsUtilObserver = new ContentObserver(
	    handler) {
	@Override
	public void onChange(final boolean selfChange) {
	    log.d("FriendsUtil: onChange()");
	    loadNewFriendsAndPhotos();
	}
    };

    /**
     * A change to the user row reloads only the events counter, not the cover.
     */
    private final ContentObserver usersObserver = new ContentObserver(handler) {
	@Override
	public void onChange(boolean selfChange) {
	    loadNewEvents();
	}
    };

    /**
     * Loads the covers available under COVER_PREFIX in "desc" order and passes them to
     * updateGalleryAdapter.
     */
    private class ImageLoader extends UserCoverActivity.AbsImageLoader {

	public ImageLoader() {
	    super(getActivity().getContentResolver());
	}

	@Override
	protected void onImageLoaded(final ArrayList<String> currentCovers) {

	    updateGalleryAdapter(currentCovers);
	}

	@Override
	protected String orderBy() {
	    return "desc";
	}

	@Override
	public String getCoverPrefix() {
	    return COVER_PREFIX;
	}
    }

    private void updateGalleryAdapter(final ArrayList<String> currentCovers) {
	synchronized (coversCollection) {
	    // Contents are replaced in place because the adapter holds this same list.
	    coversCollection.clear();
	    coversCollection.addAll(currentCovers);
	}
	coverAdapter.notifyDataSetChanged();
	// The new list can shift positions, so the current cover is selected again.
	selectCurrentCover();
    }

    /**
     * Maps a profile cover to its stream counterpart, for example
     * "drawable/user_profile_gallery_5" to "drawable/my_stream_gallery_5"; it does nothing if the
     * name is not in the list or is already selected.
     */
    protected void selectCurrentCover() {
	if (cover != null) {
	    // Profile gallery covers map onto the stream gallery covers
	    String tmpCover = cover.replace(
		    "user_profile_gallery_",
		    COVER_PREFIX);
	    synchronized (coversCollection) {
		int position = coversCollection.indexOf(tmpCover);
		if (position != -1) {
		    if (photoBgs.getSelectedItemPosition() != position) {
			photoBgs.setSelection(position);
		    }
		}
	    }
	}
    }

    /**
     * Resource id 0 is passed because getView builds every view itself.
     */
    private class CoverAdapter extends ArrayAdapter<String> {

	public CoverAdapter(Context context, List<String> collection) {
	    super(context, 0, collection);
	}

	@Override
	public View getView(int position, View conver, ViewGroup parent) {
	    RemoteImageView image;
	    // A recycled view is reused as a RemoteImageView.
	    if (conver == null) {
		image = new RemoteImageView(getContext(), false);
	    } else {
		image = (RemoteImageView) conver;
	    }

	    String cover = getItem(position);

	    // Names with "drawable/" are resolved as resource names in this package; any other name is
	    // bound from its stream cover URL.
	    if (cover.startsWith("drawable/")) {
		int drawable = getResources().getIdentifier(cover, null,
			getContext().getPackageName());
		image.setImageResource(drawable);
	    } else {
		getImageBinder().bindLocalImageNotAsync(
			ImageUtils.getStreamCoverUrl(cover), image);
	    }

	    return image;

	}

    }

    @Override
    public String getFilter() {
	// This stream applies no filter.
	return null;
    }

    @Override
    public boolean isCreatePanelOpened() {
	// createPanelView is null before onActivityCreated, so both panel methods check for it.
	return createPanelView != null && createPanelView.isOpened();
    }

    @Override
    public void closeCreatePanel() {
	if (createPanelView != null) createPanelView.close();
    }
}
