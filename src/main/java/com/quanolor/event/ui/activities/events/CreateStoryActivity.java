/*
 * Screen for composing a story post, or for showing an existing post with its option controls
 * disabled, built from a title field plus cover, date, location, friends, privacy and cross-post
 * controls. Each control is an inner class bound to its own views; the cover, date, location and
 * friends controls share a base class that swaps inactive and active views and launches a picker
 * activity, whose result returns through onActivityResult. checkState enables saving only for a
 * real, non-blank title and, for non-public posts, a loaded friends group id. Saving builds a post
 * command from every control's state and starts it; the result receiver closes the screen on
 * success.
 */
package com.quanolor.event.ui.activities.events;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.SuperGalleryPreviewActivity;
import com.quanolor.event.Utils;
import com.quanolor.event.network.PostPrivacy;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand2;
import com.quanolor.event.network.commands.users.PrecreateFBUser;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.posts.AlphaUtils;
import com.quanolor.event.ui.activities.posts.EventLocationActivity;
import com.quanolor.event.ui.activities.posts.PostFriendsActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.RemoteImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;

public class CreateStoryActivity extends BaseActivity {

	/**
	 * Token that lets CreatePostLoader route the friends-group lookup to loadFriendsGroupId when
	 * the query completes.
	 */
	private static final int GROUPS_TOKEN = 1;
	private static final int FRIENDS_GROUP_KIND = 0;
	
	public static final String ARG_EDIT_POST_ID = "ARG_EDIT_POST_ID";

	/**
	 * Local id of the post being shown; it stays -1 when the extra is absent, and only a positive
	 * value selects edit mode.
	 */
	private long localEditId;
	/**
	 * Stays -1 until the groups query returns a row; while it is -1, checkState rejects any
	 * non-public post because formatCommand would add this id as the target group.
	 */
	private long friendsGroupId = -1l;
	/**
	 * Set when a save starts and cleared in handleResultOfPostCommand, so repeated taps on save
	 * cannot start a second command while one is running.
	 */
	private boolean commandExecuting;


	private LazyImageBinderAsync2 imageBinder;
	private DateToDescription dateFmt;

	private PrivacyControl privacyControl;
	private FriendsControl friendsControl;
	private LocationControl locationControl;
	private CoverControl coverControl;
	private DateControl dateControl;
	private ShareControl shareControl;
	
	private EditText storyName;
	
	private View focusGrabber;
	private View storyNameContainer;
	private View saveButton;

	private CreatePostCommand.Builder postBuilder;
	private CreatePostLoader createPostLoader;

	private ProgressDialog progress = null;
	private ImagePicker imagePicker;

	/**
	 * Receives the outcome of the post command started in executeCommand; any result code other
	 * than RESULT_OK counts as a failure.
	 */
	private final ResultReceiver reciever = new ResultReceiver(new Handler()) {
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			handleResultOfPostCommand(resultCode == ServiceCommand.RESULT_OK ? true : false);
		}
	};

	/**
	 * Order matters here: the controls and save button must exist before loadFriendsGroupId or the
	 * edit query can call checkState, and the result defaults to cancelled so leaving without
	 * saving reports RESULT_CANCELED.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_story_activity);
		dateFmt = new DateToDescription(this);
		
		imageBinder = new LazyImageBinderAsync2(this);
		imagePicker = new ImagePicker(this);

		createPostLoader = new CreatePostLoader(getContentResolver());

		setResult(Activity.RESULT_CANCELED);
		new PrecreateFBUser(null).start(getApplicationContext());
		initUI();
		loadFriendsGroupId();
		
		// A positive id disables every option control and loads the post asynchronously from the
		// joined stream view; setPostInfo then fills the controls from the single matching row.
		localEditId = getIntent().getLongExtra(ARG_EDIT_POST_ID , -1);
		if(localEditId>0){
			setEditMod();
			new QuickAsyncQueryHandler(getContentResolver()) {
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					setPostInfo(cursor);
				};
			}.startQuery(0, null, GlomperStore.contentUri("stream/view"), null, "posts._id = " + localEditId ,
					null, null);
		}else{
			setNormalMode();
		}
		// Runs once up front so the save button starts at the level that matches the hint-only
		// title.
		checkState();
	}

	/**
	 * Asks for the _id of groups whose kind is 0; the answer arrives on a background-query
	 * callback and lands in loadFriendsGroupId(Cursor).
	 */
	private void loadFriendsGroupId() {
		createPostLoader.startQuery(GROUPS_TOKEN, null, GlomperStore.contentUri("groups"), new String[] {
				"_id" }, "kind=?",
				new String[] { String.valueOf(FRIENDS_GROUP_KIND) }, null);	
	}
	
	protected void onStop() {
		imageBinder.onStopWithotRecicle();
		super.onStop();
	};

	protected void onStart() {
		imageBinder.onStart();
		super.onStart();
	};
	
	/**
	 * Edit mode is fixed at creation from the intent extra and is also consulted when privacy and
	 * share buttons redraw, so that their disabled look survives a redraw.
	 */
	private boolean isEditMode(){
		return  localEditId > 0;
	}

	/**
	 * Builds every control, then starts with a default cover and a two-hour slot from now, while
	 * friends and location begin inactive.
	 */
	private void initUI() {
		focusGrabber = findViewById(R.id.focus_grabber);
		RemoteImageView avatar = (RemoteImageView) findViewById(R.id.post_avatar);
		imageBinder.bindAvatar( Storage.getMyAvatarUrl(this), avatar);

		privacyControl = new PrivacyControl();
		friendsControl = new FriendsControl();
		friendsControl.setActive(false);

		locationControl = new LocationControl();
		locationControl.setActive(false);

		dateControl = new DateControl();

		coverControl = new CoverControl();
		coverControl.setDefaultCover();
		
		dateControl.setToday();
		
		shareControl = new ShareControl();

		storyName = (EditText) findViewById(R.id.story_text);
		storyNameContainer  = findViewById(R.id.story_text_container);
		
		// the tag is true while the field shows the hint instead of user text
		storyName.setTag(true);
		// Gaining focus always clears the hint; losing focus keeps the active look only if real
		// text remains, otherwise the hint comes back and the tag returns to true.
		storyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					setTextAreaActive(true);
				}else{
					setTextAreaActive(!TextUtils.isEmpty(storyName.getText()));
				}
			}
		});
		
		// Every edit, including the programmatic ones in setTextAreaActive and setPostInfo,
		// re-runs validation so the save button level tracks the current text.
		storyName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				checkState();
			}			
		});		
		
		saveButton = findViewById(R.id.create_event_save_button);
		// On the save button, level 1 marks the disabled look and level 0 the ready look;
		// checkState keeps it in step.
		saveButton.getBackground().setLevel(1);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkState runs again here so a click on a disabled-looking button does nothing.
				if (commandExecuting || !checkState())
					return;

				// The flag is set before the command is built so the guard above holds for the
				// whole time the command and its background resize run.
				commandExecuting = true;
				formatCommand();
				executeCommand();
				
				resetFocus();
			}
		});
	}
	
	/**
	 * Moves focus to an invisible grabber view so the title field loses focus, which lets its
	 * focus listener restore the hint when the field is empty.
	 */
	private void resetFocus(){
		focusGrabber.requestFocus();
		focusGrabber.requestFocusFromTouch();
	}

	/**
	 * Returns whether the post may be saved and sets the save button level to match.
	 */
	private boolean checkState() {
		
		boolean isTitleStub = (Boolean) storyName.getTag();
		String storyNameStr = storyName.getText().toString();
	
		// By operator precedence the post is invalid when it is non-public with no friends group
		// loaded, or the field shows the hint, or the text is blank after trimming. Example:
		// FRIENDS privacy, friendsGroupId -1 and title "Trip" gives false; the same with PUBLIC
		// gives true.
		boolean isValid = (privacyControl.privacy != PostPrivacy.PUBLIC) && friendsGroupId == -1 
				|| isTitleStub || TextUtils.isEmpty(storyNameStr.trim()) ? false : true;

		saveButton.getBackground().setLevel(isValid ? 0 :1);
		return isValid;
	}
	
	/**
	 * Edit mode disables every option control, so only the title can change; each setEnabled also
	 * dims its control's images and text.
	 */
	private void setEditMod(){
		coverControl.setEnabled(false);
		dateControl.setEnabled(false);
		friendsControl.setEnabled(false);
		locationControl.setEnabled(false);
		shareControl.setEnabled(false);
		privacyControl.setEnabled(false);
	}
	
	private void setNormalMode(){
		coverControl.setEnabled(true);
		dateControl.setEnabled(true);
		friendsControl.setEnabled(true);
		locationControl.setEnabled(true);
		shareControl.setEnabled(true);
		privacyControl.setEnabled(true);
	}
	
	/**
	 * Fills the controls from the first row of the stream view query and closes the cursor; an
	 * empty result leaves the form in its default state.
	 */
	private void setPostInfo(Cursor c) {

		if (!c.moveToFirst()) {
			c.close();
			return;
		}

		// The view joins several tables, so columns are resolved by table and column name rather
		// than by name alone.
		MultiTableColumnMap map = new MultiTableColumnMap(c);
		int publicIdx = map.getColumnIndex("posts", "is_public");
		
		privacyControl.setPrivacy( c.getInt(publicIdx)  == 1 ? PostPrivacy.PUBLIC : PostPrivacy.FRIENDS );
		
		// Clearing the hint flag first means setTextAreaActive will not wipe the text, and the
		// stored event name replaces the field content directly.
		storyName.setTag(false);
		setTextAreaActive(true);
		storyName.setText(c.getString(map.getColumnIndex("posts", "event_name")));

		String placeString = null;
		float lat = 0;
		float lon = 0;
		
		// A positive place id means a known place with coordinates from the joined dot table;
		// otherwise the free-text place string is used with lat and lon left at 0, so no map image
		// is fetched.
		long placeId = c.getLong(map.getColumnIndex("places_table", "_id"));
		if(placeId > 0){
			lat = c.getFloat(map.getColumnIndex("dot_table", "latitude"));
			lon = c.getFloat(map.getColumnIndex("dot_table", "longitude"));
			placeString = c.getString(map.getColumnIndex("places_table", "name"));
		}else{
			placeString = c.getString(map.getColumnIndex("posts", "place_string"));
		}
		
		if (!TextUtils.isEmpty(placeString) ) {
			locationControl.pickLocation(placeId, placeString, lat, lon);
		}

		long startAt = c.getLong(map.getColumnIndex("posts", "start_date"));
		long endAt = c.getLong(map.getColumnIndex("posts", "end_date"));
		long createdAt = c.getLong(map.getColumnIndex("posts", "created_at"));
		// Template id 5 is passed as the date template for a loaded post.
		dateControl.pickTime( startAt , endAt , 5);
	
		String acceptedUsers =  null;
		// For an event that has started or is old, the friends shown are the checked-in users; for
		// a future event they are the accepted users.
		if(Utils.isStarted( startAt , endAt , createdAt ) ||  Utils.isOld(endAt, createdAt )  ){
			acceptedUsers = c.getString( map.getColumnIndex("posts", "event_checked_user_ids"));
		}else{
			acceptedUsers = c.getString( map.getColumnIndex("posts", "event_accepted_user_ids"));
		}
		// The cursor is closed before pickFriends, which runs its own users query.
		c.close();
		
		if(!TextUtils.isEmpty( acceptedUsers)){
			HashSet<Long> friends = JsonParserHelper.idsToSet(acceptedUsers);
			friendsControl.pickFriends(friends);
		}
		
		checkState();
	}

	/**
	 * Base for the controls with an inactive view, an active view and a tappable action view; any
	 * of the first two may be null and is then skipped by setActive.
	 */
	private abstract class StateControl implements View.OnClickListener {
		protected final View inactiveView;
		protected final View activeView;
		protected final View actionView;

		public StateControl(View inactiveView, View activeView, View actionView) {
			this.inactiveView = inactiveView;
			this.activeView = activeView;
			this.actionView = actionView;
			if (this.actionView != null) {
				this.actionView.setOnClickListener(this);
			}

		}

		public abstract boolean isEmpty();

		public abstract void onActionClick();

		public void setActive(boolean active) {
			if (inactiveView != null) {
				inactiveView.setVisibility(active ? View.GONE : View.VISIBLE);
			}
			if (activeView != null) {
				activeView.setVisibility(active ? View.VISIBLE : View.GONE);
			}
			if (actionView != null) {
				// The action view's background uses level 1 for the active state and level 0 for
				// the inactive one.
				actionView.getBackground().setLevel(active ? 1 : 0);
			}
		}

		@Override
		public void onClick(View v) {
			// Every tap launches the subclass action and then drops focus from the title field.
			onActionClick();
			resetFocus();
		}
		
		/**
		 * Requires a non-null action view. Disabling dims the first ImageView of the inactive view
		 * with its second child's text, and the first ImageView found in the active view,
		 * searching one nested group deep; enabling only restores the action background to full
		 * opacity.
		 */
		public void setEnabled(boolean enabled){
			actionView.setEnabled(enabled);
			if(! enabled){
				if(inactiveView!=null){
					((ImageView)((ViewGroup)inactiveView).getChildAt(0)).setAlpha(AlphaUtils.DISABLE_ALPHA);
					TextView text = (TextView)((ViewGroup)inactiveView).getChildAt(1);
					text.setTextColor(text.getTextColors().withAlpha(AlphaUtils.DISABLE_ALPHA));
				}
				
				ImageView img = null;
				if(activeView!=null){
					View v = ((ViewGroup)activeView).getChildAt(0);
					if(v != null && v instanceof ImageView){
						img = (ImageView)v;
					}else if(v instanceof ViewGroup){
						v = ((ViewGroup)v).getChildAt(0);
						if(v != null && v instanceof ImageView){
							img = (ImageView)v;
						}
					}
				}
				
				AlphaUtils.setAlpha(actionView, img, null, null);
			}else{
				actionView.getBackground().setAlpha(255);
			}					
		}
	}

	/**
	 * Holds the post privacy and shows it as icon plus label on one text view; privacy starts as
	 * PUBLIC.
	 */
	private class PrivacyControl implements View.OnClickListener {

		private PostPrivacy privacy = PostPrivacy.PUBLIC;
		private TextView postPrivacy;

		public PrivacyControl() {
			postPrivacy = (TextView) findViewById(R.id.create_post_lock);
			postPrivacy.setTextColor(getResources().getColor(R.color.create_story_privacy));
			postPrivacy.setOnClickListener(this);
			updateView();
		}

		public void setPrivacy(PostPrivacy privacy) {
			this.privacy = privacy;
			updateView();
		}
		
		/**
		 * Disabling dims the left compound drawable and the text colour; enabling does not restore
		 * them.
		 */
		public void setEnabled( boolean enabled){
			postPrivacy.setEnabled(enabled);
			if(!enabled){
				postPrivacy.getCompoundDrawables()[0].setAlpha(AlphaUtils.DISABLE_ALPHA);
				postPrivacy.setTextColor(  postPrivacy.getTextColors().withAlpha(AlphaUtils.DISABLE_ALPHA));
			}
		}

		@Override
		public void onClick(View v) {
			// Taps toggle only between PUBLIC and FRIENDS; any other value, such as INVITE, is
			// left unchanged by a tap.
			switch (privacy) {
			case PUBLIC:
				privacy = PostPrivacy.FRIENDS;
				break;
			case FRIENDS:
				privacy = PostPrivacy.PUBLIC;
				break;
			default:
				break;
			}
			updateView();
			
			resetFocus();
		}

		/**
		 * Replacing the compound drawable discards any alpha set earlier, so in edit mode
		 * setEnabled(false) is applied again to keep the disabled look.
		 */
		private void updateView() {
			switch (privacy) {
			case PUBLIC:
				postPrivacy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.create_story_public, 0, 0, 0);
				postPrivacy.setText(R.string.create_story_privacy_public);
				break;
			case FRIENDS:
				postPrivacy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_active, 0, 0, 0);
				postPrivacy.setText(R.string.create_story_privacy_friends);
				break;
			case INVITE:
				postPrivacy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.create_story_invite, 0, 0, 0);
				postPrivacy.setText(R.string.create_story_privacy_invite);
				break;
			default:
				break;
			}
			
			if(isEditMode()){
				setEnabled(false);
			}			
		}
	}

	/**
	 * Facebook and Twitter cross-post toggles whose on/off state is kept as a Boolean tag on each
	 * button and saved to Storage on every change.
	 */
	private class ShareControl implements View.OnClickListener {

		private ImageButton shareFacebook;
		private ImageButton shareGoogle;
		private ImageButton shareTwitter;
		private ImageButton shareVkontakte;

		public ShareControl() {
			shareFacebook = (ImageButton) findViewById(R.id.post_share_fb);
			// The tag is stored inverted because setButtonState flips it below, which leaves the
			// tag equal to the saved preference and also applies the matching background.
			shareFacebook.setTag(!Storage.getCrossPostFb( getApplicationContext()));
			shareFacebook.setOnClickListener(this);

			shareTwitter = (ImageButton) findViewById(R.id.post_share_tw);
			shareTwitter.setTag(!Storage.getCrossPostTw( getApplicationContext()) );
			shareTwitter.setOnClickListener(this);
			
			setButtonState(shareFacebook);
			setButtonState(shareTwitter);
		}
		
		public void setEnabled( boolean enabled){
			shareFacebook.setEnabled(enabled);
			shareTwitter.setEnabled(enabled);
			
			if(!enabled){
				shareFacebook.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
				shareTwitter.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
			}
		}

		/**
		 * Read by formatCommand to set the cross-post flags for "fb" and "twitter".
		 */
		public boolean isFbSharing() {
			return shareFacebook != null && (Boolean) shareFacebook.getTag();
		}

		public boolean isTwSharing() {
			return shareTwitter != null && (Boolean) shareTwitter.getTag();
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.post_share_fb) {
				setButtonState(shareFacebook);
			} else if (v.getId() == R.id.post_share_gg) {
				setButtonState(shareGoogle);
			} else if (v.getId() == R.id.post_share_tw) {
				setButtonState(shareTwitter);
			} else if (v.getId() == R.id.post_share_vk) {
				setButtonState(shareVkontakte);
			}
			
			resetFocus();
		}

		/**
		 * Flips the Boolean tag, redraws the button's active or inactive background, dims it again
		 * in edit mode since the new background has full alpha, and persists the Facebook or
		 * Twitter choice; a button without a tag is ignored.
		 */
		private void setButtonState(View button) {
			Boolean state = (Boolean) button.getTag();
			if (state == null) {
				return;
			}
			state = !state;
			button.setTag(state);

			if (button.getId() == R.id.post_share_fb) {
				button.setBackgroundResource(state ? R.drawable.facebook_btn_active : R.drawable.facebook_btn_inactive);
				if(isEditMode()){
					button.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
				}
				Storage.saveCrossPostFb(getApplicationContext(), state);
			} else if (button.getId() == R.id.post_share_gg) {
				button.setBackgroundResource(state ? R.drawable.google_btn_active : R.drawable.google_btn_inactive);
				if(isEditMode()){
					button.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
				}
			} else if (button.getId() == R.id.post_share_tw) {
				button.setBackgroundResource(state ? R.drawable.twitter_btn_active : R.drawable.twitter_btn_inactive);
				if(isEditMode()){
					button.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
				}
				Storage.saveCrossPostTw(getApplicationContext(), state);
			} else if (button.getId() == R.id.post_share_vk) {
				button.setBackgroundResource(state ? R.drawable.vk_btn_active : R.drawable.vk_btn_inactive);
				if(isEditMode()){
					button.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
				}
			}
		}
	}

	/**
	 * Tracks the chosen cover as a URI plus a resource id; a positive resource id marks a built-in
	 * cover, which formatCommand sends as a URI while other covers are uploaded as an attachment.
	 */
	private class CoverControl extends StateControl {

		private TextView label;
		private String coverUri;
		private int coverResId;
		
		public CoverControl() {
			// There is no inactive view, so setActive only shows the active view and sets the
			// action background level.
			super(null, findViewById(R.id.story_action_cover_active), findViewById(R.id.story_action_cover));
			label  = (TextView) findViewById(R.id.story_cover_label);
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void onActionClick() {
			// The current resource id is passed so the picker knows which built-in cover is
			// selected.
			imagePicker.pickCover(coverResId);
		}

		/**
		 * Only a positive cover id changes the cover; a missing bundle or a zero id leaves the
		 * current cover in place.
		 */
		public void setCover(Bundle extras) {
			int coverResId = extras != null ? extras.getInt("cover_res_id_extra") : 0;
			int coverId = extras != null ? extras.getInt("cover_id_extra") : 0;
			
			if(coverId > 0){
				setCover(CoverUtils.buildDefaultCoverUrl(getResources(), coverId), coverResId);
			}
		}
	
		/**
		 * Used for camera and gallery images; resource id 0 makes isDefault false, so the image is
		 * uploaded.
		 */
		public void setCover(String coverUri) {
			setCover(coverUri, 0);
		}
		
		public void setCover(String coverUri, int coverResId){			
			this.coverUri = coverUri;
			this.coverResId = coverResId;
			
			setActive(true);
		}

		/**
		 * Selects built-in cover number 1 through the same bundle path a cover pick returns.
		 */
		public void setDefaultCover() {
			Bundle extras = new Bundle();
			extras.putInt("cover_res_id_extra", CoverUtils.getCoverIconResId(1));
			extras.putInt("cover_id_extra", CoverUtils.getCoverId(1));						
			setCover(extras);
		}

		public boolean isDefault() {
			return coverResId > 0;
		}
		
		@Override
		public void setEnabled( boolean enabled){
			super.setEnabled(enabled);
			if(!enabled){
				label.setTextColor(getResources().getColor(R.color.create_story_action_disabled));
			}else{
				label.setTextColor(getResources().getColor(R.color.create_story_action_active));
			}
		}
		
	}

	/**
	 * Tracks the picked place id and name and shows a map image for known coordinates; placeId -1
	 * means no known place.
	 */
	private class LocationControl extends StateControl {
		private long placeId;
		private final TextView locationText;

		private final View mapHolder;
		private final LinearLayout mapContainer;
		private final ImageView mapView;
		private String placeName;

		/**
		 * Builds the map ImageView in code and hides it, so the holder view shows until a map
		 * bitmap arrives.
		 */
		public LocationControl() {
			super(findViewById(R.id.story_action_location_inactive), findViewById(R.id.story_action_location_active),
					findViewById(R.id.story_action_location));

			locationText = (TextView) activeView.findViewById(R.id.create_story_location_text);
			mapHolder = activeView.findViewById(R.id.create_story_map_hodler);
			mapContainer = (LinearLayout) activeView.findViewById(R.id.create_story_map_container);
			mapView = new ImageView(CreateStoryActivity.this);

			mapContainer.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mapView.setVisibility(View.GONE);

		}

		public boolean isEmpty() {
			return false;
		}

		/**
		 * Unpacks the location picker's result; a missing place extra becomes -1 and missing
		 * coordinates become 0.
		 */
		public void pickLocation(Intent data) {
			pickLocation(data.getLongExtra("place", -1),
					data.getStringExtra("place_name"), data.getFloatExtra("langitude", 0),
					data.getFloatExtra("longitude", 0));
		}

		/**
		 * Example: placeId 0 with name "Park" stores -1 yet stays active as a free-text place;
		 * placeId -1 always deactivates. Any previous map is hidden first, and a new one is
		 * fetched only for a non -1 id with both coordinates non-zero.
		 */
		public void pickLocation(long placeId, String placeName, float lat, float lon) {
			this.placeName = placeName;
			if (-1 != placeId) {
				if (placeId > 0) {
					this.placeId = placeId;
				} else {
					this.placeId = -1;
				}
				setActive(this.placeId != -1 || !TextUtils.isEmpty(this.placeName));
			} else {
				this.placeId = -1;
				setActive(false);
			}

			if (TextUtils.isEmpty(this.placeName)) {
				locationText.setText("");
			} else {
				locationText.setText(placeName);
			}
						
			setMap(null);
			if (placeId != -1 && lat != 0 && lon != 0) {			
				new LoadGoogleMapImage( lat, lon).execute();
			}
		}

		/**
		 * Passes the current name as the search filter and the current id so the picker can reopen
		 * on the same place.
		 */
		public void onActionClick() {
			final Intent intent = new Intent(CreateStoryActivity.this, EventLocationActivity.class);
			intent.putExtra("last_filter", placeName);
			intent.putExtra("place", placeId);
			startActivityForResult(intent, CreateActivityConstants.PICK_LOCATION);
		}
		
		/**
		 * A null bitmap, as from a failed download, shows the holder view; a bitmap replaces the
		 * holder with the map.
		 */
		public void setMap(Bitmap result) {
			if(result == null){
				mapView.setVisibility(View.GONE);
				mapHolder.setVisibility(View.VISIBLE);
				return;
			}
			
			mapView.setImageDrawable(new BitmapDrawable(result));
			mapHolder.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds the event start and end in epoch milliseconds plus the picker's template id, and
	 * renders them as a time range and a compact date label.
	 */
	private class DateControl extends StateControl {
		private long startTime;
		private long endTime;
		private int dateTemplateId;

		private final String[] dateTemplates;
		private final TextView labelTextView;
		private final TextView startTimeView;
		private final TextView endTimeView;

		
		public DateControl() {
			super(findViewById(R.id.story_action_when_inactive),
					findViewById(R.id.story_action_when_active),findViewById(R.id.story_action_when));

			this.dateTemplates = getResources().getStringArray(R.array.add_event_templates_date_time);
			this.labelTextView = (TextView) actionView.findViewById(R.id.create_story_when_text);
			this.startTimeView = (TextView) actionView.findViewById(R.id.create_story_time_start);
			this.endTimeView = (TextView) actionView.findViewById(R.id.create_story_time_end);
			
		}

		public boolean isEmpty() {
			return false;
		}

		/**
		 * Unpacks the date picker's result; missing extras read as 0.
		 */
		public void pickTime(Intent data) {
			pickTime(data.getExtras().getLong("start_date_extra"), data.getExtras().getLong("end_date_extra"),
					data.getExtras().getInt("template_id_extra"));

		}

		/**
		 * The label picks a format by span: a same-day range shows one date, a same-month range
		 * shows the month once with both day numbers, and any longer range shows month and date on
		 * both ends.
		 */
		public void pickTime(long start, long end, int templateId) {
			startTime = start;
			endTime = end;
			dateTemplateId = templateId;

			boolean sameDay = Utils.isSameDay(start, end);
			boolean sameMonth = Utils.isSameMonth(start, end);
			startTimeView.setText(dateFmt.dateFormatTimeOnly(startTime) + " - ");
			endTimeView.setText(dateFmt.dateFormatTimeOnly(endTime));
			
			if (sameDay) {
				labelTextView.setText(dateFmt.dateFormatDateOnlySmall(startTime));
			} else if (sameMonth) {
				labelTextView.setText(dateFmt.dateFormatStripMonth(startTime) + " " + dateFmt.dateFormatStripDate(startTime) + "-"
						+ dateFmt.dateFormatStripDate(endTime));
			} else {
				labelTextView.setText(dateFmt.dateFormatMonthAndDate(startTime) + "-" + dateFmt.dateFormatMonthAndDate(endTime));
			}
			setActive(true);
		}

		/**
		 * Starts now and ends two hours later; Calendar rolls an hour past 23 into the next day,
		 * so 23:10 gives an end of 01:10 the following day.
		 */
		public void setToday() {
			Calendar startDate = Calendar.getInstance();			
			Calendar endDate = Calendar.getInstance();
			endDate.set(Calendar.HOUR_OF_DAY, endDate.get(Calendar.HOUR_OF_DAY)+2);
			pickTime(startDate.getTimeInMillis(), endDate.getTimeInMillis(), 0);
		}

		public void onActionClick() {
			final Intent intent = new Intent(CreateStoryActivity.this, EventDateActivity.class);
			// The current range is passed only when both ends are set, which lets the picker start
			// from it.
			if (startTime != 0 && endTime != 0) {
				intent.putExtra("start_date_extra", startTime);
				intent.putExtra("end_date_extra", endTime);
				intent.putExtra("template_id_extra", dateTemplateId);
			}
			startActivityForResult(intent, CreateActivityConstants.PICK_TIME);
		}
	}

	/**
	 * Holds the selected friend ids and previews up to eight avatars in two rows of four, with a
	 * count label.
	 */
	private class FriendsControl extends StateControl {
		private final LinearLayout line1;
		private final LinearLayout line2;
		private final TextView friendsCount;
		private final Drawable holder;

		private HashSet<Long> friends = new HashSet<Long>();

		public FriendsControl() {
			super( findViewById(R.id.story_action_with_inactive), findViewById(R.id.story_action_with_active), findViewById(R.id.story_action_with));

			int usersMargin = (int)getResources().getDimension(R.dimen.create_story_users_margin);
			int imageSize = (int)getResources().getDimension(R.dimen.create_story_user_size);
			
			line1 = (LinearLayout) activeView.findViewById(R.id.create_story_users_line1);
			line2 = (LinearLayout) activeView.findViewById(R.id.create_story_users_line2);
			holder = getResources().getDrawable(R.drawable.empty);

			initUserLine(line1, imageSize, usersMargin);
			initUserLine(line2, imageSize, usersMargin);

			friendsCount = (TextView) actionView.findViewById(R.id.create_story_with_text);
		}

		/**
		 * Adds four fixed-size avatar slots to a row; pickFriends later fills them by index.
		 */
		public void initUserLine(LinearLayout line, int imageSize, int margin) {
			for (int i = 0; i < 4; i++) {

				RemoteImageView img = new RemoteImageView(CreateStoryActivity.this, false, true, 4);
				RemoteImageView.setupStreamImageParams(img, imageSize, imageSize, margin,
						holder, 0);

				img.setBackgroundResource(R.drawable.create_story_users_border);

				line.addView(img);
				((ViewGroup.MarginLayoutParams) img.getLayoutParams()).setMargins(0, 0, margin, 0);
			}
		}

		public boolean isEmpty() {
			return friends.isEmpty();
		}

		public void pickFriends(Intent data) {
			if (data.hasExtra("friends")) {
				pickFriends((HashSet<Long>) data.getExtras().getSerializable("friends"));
			} else {
				// A missing extra clears the selection to an empty set, which onActionClick and
				// formatCommand read through friends.isEmpty().
				friends = new HashSet<Long>();
				setActive(false);
			}
		}

		/**
		 * Slots 0 to 3 come from the first row and 4 to 7 from the second, each at index i % 4;
		 * slot 5, for example, is child 1 of the second row. Rows past the query's results get the
		 * placeholder, and the count uses the whole set, so 12 friends show 8 avatars and a count
		 * of 12.
		 */
		public void pickFriends(HashSet<Long> friends) {
			this.friends = friends;
			if (friends != null && !friends.isEmpty()) {
				Cursor c = getContentResolver().query(GlomperStore.limit("users/user", 8), new String[] { "avatar" },
						"_id in (" + Utils.toString(friends) + ")", null, null);

				for (int i = 0; i < 8; i++) {
					LinearLayout line = i > 3 ? line2 : line1;
					RemoteImageView img = (RemoteImageView) line.getChildAt(i % 4);
					if (c.moveToNext()) {
						// When bindImage returns true the slot shows the placeholder drawable.
						if (imageBinder.bindImage( ImageUtils.getAvatar4Join(c.getString(0)), img)) {
							img.setImageDrawable(holder);
						}
					} else {
						img.setImageDrawable(holder);
					}

				}
				c.close();
				friendsCount.setText(getResources().getQuantityString(R.plurals.create_story_friends_text,
						friends.size(), friends.size()));
				setActive(true);
			} else {
				setActive(false);
			}
		}

		/**
		 * The current selection is passed only when non-empty; an empty result comes back through
		 * onActivityResult and clears the control.
		 */
		public void onActionClick() {
			final Intent intent = new Intent(CreateStoryActivity.this, PostFriendsActivity.class);
			if (!friends.isEmpty()) {
				intent.putExtra("friends", friends);
			}
			startActivityForResult(intent, CreateActivityConstants.PICK_FRIENDS);
		}
	}
	
	/**
	 * Downloads a map image for the given coordinates off the UI thread and hands it, rounded to
	 * the map size, to the location control.
	 */
	private class LoadGoogleMapImage extends AsyncTask<Void, Void, Bitmap> {
		private float lat;
		private float lon;
		private int sizeW;
		private int sizeH;

		LoadGoogleMapImage( float lat, float lon) {
			this.lat = lat;
			this.lon = lon;
			
			// The target size is read from resources in the constructor, which runs on the UI
			// thread before execute.
			sizeW = (int)getResources().getDimension(R.dimen.create_story_map_size_w);
			sizeH = (int)getResources().getDimension(R.dimen.create_story_map_size_h);
		}

		/**
		 * Any URL or I/O error leaves the bitmap null, and the finally block closes the stream on
		 * every path.
		 */
		protected Bitmap doInBackground(Void... params) {
			String url = ImageUtils.getGoogleUrlSmall( lat, lon);
			InputStream stream = null;
			Bitmap bt = null;

			try {
				stream = new URL(url).openStream();
				bt = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Rounds the corners with radius 5 at the map dimensions; a null bitmap skips this and
			// reaches setMap as null.
			return bt == null ? null : ImageDiskCache.makeRoundedImage(CreateStoryActivity.this, bt, sizeW, sizeH, 5);
		}

		protected void onPostExecute(Bitmap result) {
			locationControl.setMap(result);
		}
	}

	/**
	 * Copies the state of every control into a new command builder; it must run before
	 * executeCommand, which reads postBuilder.
	 */
	private void formatCommand() {
		final String storyNameStr = storyName.getText().toString();
		
		postBuilder = new CreatePostCommand.Builder();

		postBuilder.setEventName(storyNameStr);
		postBuilder.setText("");

		postBuilder.setCrossPost("fb", shareControl.isFbSharing()).setCrossPost("twitter", shareControl.isTwSharing());
		// Only a built-in cover is sent by URI; any other cover goes through executeCommand as an
		// attachment, so this stays null.
		postBuilder.setCoverUri( coverControl.isDefault() ? coverControl.coverUri : null);
		
		// Non-public posts target the friends group loaded at start, which checkState required to
		// be present.
		if (privacyControl.privacy != PostPrivacy.PUBLIC) {
			postBuilder.addGroup(friendsGroupId);
			postBuilder.setKind(getResources().getInteger(R.integer.event_type_some_private));
		} else {
			postBuilder.setKind(getResources().getInteger(R.integer.event_type_some_public));
		}

		if (!friendsControl.friends.isEmpty()) {
			for (Long id : friendsControl.friends) {
				postBuilder.addCheckedUser(id);
			}
		}

		postBuilder.setOwnerId( Storage.getUserLongId(this));
		
		// The owner is added as invited for an event that starts in the future, and as checked in
		// otherwise.
		if( Utils.isFuture( dateControl.startTime)){
			postBuilder.addInvites( Storage.getUserLongId(this));	
		}else{
			postBuilder.addCheckedUser( Storage.getUserLongId(this));
		}

		postBuilder.setCreateDate(new Date());
		postBuilder.setStartDate(new Date(dateControl.startTime));
		postBuilder.setEndDate(new Date(dateControl.endTime));

		postBuilder.setPlace(locationControl.placeId);
		// A free-text place has no id, so its name is sent instead.
		if (locationControl.placeId == -1) {
			postBuilder.setPlaceName(locationControl.placeName);
		}
	}

	/**
	 * Background query handler for the lookups started by this screen; results go back by token.
	 */
	private class CreatePostLoader extends QuickAsyncQueryHandler {

		public CreatePostLoader(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
				case GROUPS_TOKEN:
					loadFriendsGroupId(cursor);
					break;
			}
			// The cursor is closed here for every token, so loadFriendsGroupId must read what it
			// needs before returning.
			cursor.close();
		}
	}

	/**
	 * Shows a non-cancellable progress dialog, builds the story JSON, and starts the upload;
	 * handleResultOfPostCommand dismisses the dialog when the receiver fires.
	 */
	private void executeCommand() {
		progress = ProgressDialog.show(this, "", getString(R.string.post_sending), true, false);

		final JSONObject event = postBuilder.create(PostType.STORY, this);

		// A built-in cover needs no upload, so the command starts at once with no attachments;
		// otherwise the cover is resized on a background thread first, since resizing reads and
		// writes files.
		if (coverControl.isDefault()) {
			new CreatePostWithAttachmentsCommand2(event, new Uri[0], reciever).start(getApplicationContext());
		} else {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {			
					Uri[] images = resizeImages();
					new CreatePostWithAttachmentsCommand2(event, images, reciever).start(getApplicationContext());
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * Returns the attachments to upload: none without a cover, the URI as-is when it already
	 * points at the configured host, and otherwise a resized copy.
	 */
	private Uri[] resizeImages(){
		Uri[] images;
		if (coverControl.coverUri == null) {
			images = new Uri[0];
		} else {
			Uri coverUri = Uri.parse(coverControl.coverUri);
			final String host_url = getResources().getString(R.string.host_url);
			if (coverControl.coverUri.startsWith(host_url)) {				
				images = new Uri[] { coverUri };
			} else {
				final ImageDiskCache imageCache = new ImageDiskCache(this);
				File folderToSave = ImageUtils.getCacheFolder(getApplicationContext());
				if (folderToSave != null && folderToSave.exists()) {
					try {
						// The copy is scaled to the upload size without cropping and saved to the
						// cache folder as a timestamped JPEG; a missing folder or an error keeps
						// the original URI.
						coverUri = Uri.fromFile(imageCache.resizeAndSaveWithoutCrop(coverUri, ImageUtils.UPLOAD_IMAGE_W, ImageUtils.UPLOAD_IMAGE_H, new File(folderToSave,
								"glomper_" + System.currentTimeMillis() + ".jpg")));
					} catch (Exception e) {
						e.printStackTrace();
						// stay with the same coverUri
					}
				}
				imageCache.destroy();
				images = new Uri[] { coverUri };
			}
		}
		return images;
	}

	/**
	 * Clears the running flag so save works again after a failure; success returns RESULT_OK to
	 * the caller and closes the screen, and failure shows a toast and keeps the form.
	 */
	private void handleResultOfPostCommand(boolean succeed) {
		commandExecuting = false;

		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

		if (succeed) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, "Not posted", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With no friends group row, friendsGroupId stays -1 and non-public posts cannot be saved;
	 * otherwise validation re-runs now that the id is known.
	 */
	private void loadFriendsGroupId(Cursor c) {
		if (!c.moveToFirst()) {
			return;
		}

		friendsGroupId = c.getLong(c.getColumnIndex("_id"));
		log.d("CreatePostActivity: friendsGroupId=%d", friendsGroupId);
		checkState();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, so cancelling any picker keeps the current
		// values.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Request 0 is the result of SuperGalleryPreviewActivity, started from the gallery
				// case below; its data URI becomes the cover and is uploaded.
				case 0:
					if(data != null){
						final Uri uri = data.getData();
						log.d("Image from SuperGalleryPreviewActivity: %s", uri);
						coverControl.setCover(uri.toString());
					}
					break;
					
				case ImagePicker.REQUEST_COVER:
					if(data != null && data.getExtras() != null){
						coverControl.setCover(data.getExtras());
					}
					break;
				case ImagePicker.REQUEST_CAMERA:
					// The camera result is read from the picker's capture file, not from the
					// returned intent.
					final Uri uri = Uri.fromFile(imagePicker.getCameraCaptureFile());
					log.d("Image from camera: %s", uri);
					coverControl.setCover(uri.toString());
					break;
				case ImagePicker.REQUEST_GALLERY:
					if(data != null ){
						doNotCancelServices = true;
						SuperGalleryPreviewActivity.start(CreateStoryActivity.this, data.getData());
					}
					break;
				case CreateActivityConstants.PICK_FRIENDS:
					if(data!=null){
						friendsControl.pickFriends(data);
					}else{
						// A result with no data clears the friends selection.
						friendsControl.pickFriends(new HashSet<Long>());
					}
					break;
				case CreateActivityConstants.PICK_TIME:
					if(data!=null){
						dateControl.pickTime(data);
					}
					break;
				case CreateActivityConstants.PICK_LOCATION:
					if(data!=null){
						locationControl.pickLocation(data);
					}
					break;
			}
		}
	}

	/**
	 * Activating clears the hint only while the tag marks it as a hint, so real text is kept;
	 * deactivating always puts the hint back and marks it so. The tag changes before setText
	 * because setText triggers checkState, which reads the tag.
	 */
	private void setTextAreaActive(boolean active){
		if(active){
			storyNameContainer.setBackgroundResource(R.drawable.create_post_text_area_bg_active);
			storyName.setTextColor(getResources().getColor(R.color.add_post_active_text_color));
			if((Boolean) storyName.getTag()){
				storyName.setTag(false);
				storyName.setText("");
			}
		}else{
			storyNameContainer.setBackgroundResource(R.drawable.create_post_text_area_bg_inactive);
			storyName.setTextColor(getResources().getColor(R.color.add_post_inactive_text_color));
			storyName.setTag(true);
			storyName.setText(R.string.create_story_description_hint);
		}
	}

	/**
	 * Opens this screen for an existing post; a positive local id puts it in edit mode.
	 */
	public static void edit( Context context, long localId){
		Intent intent = new Intent(context, CreateStoryActivity.class);
		intent.putExtra(ARG_EDIT_POST_ID, localId);
		context.startActivity(intent);
	}
	
}
