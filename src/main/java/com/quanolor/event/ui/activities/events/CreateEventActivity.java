/*
 * Builds an event post from a form (title, description, kind, place, date range, companions, cover
 * image, privacy and cross-post toggles) and sends it, or, when started with a positive local post
 * id, loads that post and sends an update of its kind, name and text. Picker screens return
 * through onActivityResult, which hands each result to the inner CreatePostHelper; the helper
 * writes the shared fields (statusIndex, placeId, friends, startTime/endTime, statusTextLocation)
 * and calls the set* methods that restyle each action row. Boolean view tags carry state: on the
 * two text fields true means a hint is shown instead of user input, on the toggle buttons the tag
 * is the on/off state. On save, formatCommand copies the fields into a fresh
 * CreatePostCommand.Builder and executeCommand runs the network command, whose ResultReceiver
 * callback dismisses the progress dialog and, on success, finishes with RESULT_OK.
 */
package com.quanolor.event.ui.activities.events;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.network.commands.users.PrecreateFBUser;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.posts.AlphaUtils;
import com.quanolor.event.ui.activities.posts.EventKindActivity;
import com.quanolor.event.ui.activities.posts.EventLocationActivity;
import com.quanolor.event.ui.activities.posts.PostFriendsActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.adapters.EventTypeStripAdapter;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.view.MeasurableLayout;
import com.quanolor.event.utils.view.RemoteImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * One OnClickListener serves the save button, the share toggles, the lock and every action row;
 * onClick dispatches on the view id.
 */
public class CreateEventActivity extends BaseActivity implements View.OnClickListener {

    /** Tense of the event, derived from its start time */
    private enum Tenses { NONE, FUTURE, PAST, PRESENT };

    /**
     * Intent extra with the local _id of the post to edit; onCreate reads it with a default of -1
     * and only a value above 0 selects edit mode.
     */
    public static final String ARG_EDIT_POST_ID = "ARG_EDIT_POST_ID";

    /**
     * Kind value used as the selection argument of the groups query; the _id of the matching group
     * becomes friendsGroupId, the audience of private posts.
     */
    private static final int FRIENDS_GROUP_KIND = 0;

    /**
     * Token of the groups query, matched again in CreatePostLoader.onQueryComplete to route the
     * cursor to loadFriendsGroupId.
     */
    private static final int GROUPS_TOKEN = 1;
    private static final int MAX_COUNT = 4;

    public static final int NOT_IN_FUZZY_DATE = 100;

    private LinearLayout photosContainer;
    private CreatePostHelper createPostHelper;
    private CreatePostLoader createPostLoader;
    private ImagePicker imagePicker;

    /**
     * Rebuilt from scratch by formatCommand on every save; executeCommand then reads kind, name
     * and text from it or turns it into JSON.
     */
    private CreatePostCommand.Builder postBuilder;

    /** Resource (ID) of default (static) cover */
    private int coverResId;
    /** Uri of attached image */
    private String attachmentUri;
    /** Uri of default (dynamic) cover */
    private String coverUri;
    /**
     * Loads the user's avatar and resolves cached cover files for edit mode; started and stopped
     * together with the activity in onStart and onStop.
     */
    private LazyImageBinderAsync2 imageBinder;
    private boolean isTextEntered;
    /**
     * Rounded thumbnail of the attached image shown in the cover slot; addAttachment recycles the
     * replaced bitmap and onDestroy recycles the last one.
     */
    private Bitmap attachment;
    /**
     * Pixel size read from a dimension resource and passed to makeRoundedImage for both default
     * covers and attachment thumbnails.
     */
    private int imageSize;

    /** Views */
    private EditText eventName;
    private EditText eventText;
    private TextView locationText;
    private ImageView locationIcon;
    private TextView locationLabel;
    private ImageView status;
    private TextView statusLabel;
    private TextView statusText;
    private ImageView dateIcon;
    private TextView dateLabel;
    private TextView dateText;
    private ImageView withIcon;
    private TextView withLabel;
    private TextView withText;
    private ImageView photoIcon;
    private TextView photoText;
    private View selectStatusAction;
    private View locationAction;
    private View dateAction;
    private View withAction;
    private View photoAction;
    private ImageView nameIndicator;
    private View shareLayout;
    private ImageButton shareFacebook;
    private ImageButton shareGoogle;
    private ImageButton shareTwitter;
    private ImageButton shareVkontakte;
    private TextView createPostLock;
    private View focusGrabber;
    private View postTextContainer;
    private View saveButton;
    /**
     * Turns the picked start and end times into the text of the date row (see
     * CreatePostHelper.pickTime).
     */
    private DateToDescription dateFmt;

    /**
     * Event range in epoch milliseconds, written only by CreatePostHelper.pickTime; onClick passes
     * them to the date picker only when both are non-zero.
     */
    private long startTime, endTime;
    /**
     * Index into dateTemplates chosen for the current range; setDate shows a generic label for the
     * last index and the template text for the others.
     */
    private int dateTemplateId;
    /**
     * Loaded in onCreate before setToday runs, because setDate indexes into it on the first
     * pickTime call.
     */
    private String[] dateTemplates;

    /**
     * Sent back to the location picker as "last_filter"; pickLocation resets it to -1 when a place
     * with a positive id is chosen.
     */
    private int lastLocationFilter;
    /**
     * Id of the picked event kind; also the image level of the kind icon and the key CoverUtils
     * uses to choose the default cover. initUi replaces the initial 1 with the first id of
     * event_kinds_all_ids.
     */
    private int statusIndex = 1;
    /**
     * Stays -1 until the groups query returns a row; while it is -1 a private post cannot be saved
     * (see the save branch of onClick).
     */
    private long friendsGroupId = -1;
    private int editPhotoCounts;
    /**
     * Blocks a second save while a command is running; set in onClick and cleared in
     * handleResultOfPostCommand on both success and failure.
     */
    private boolean commandExecuting;

    private StatusUtils statusUtil;
    /**
     * Display text of the picked kind, shown in the kind row label and copied into statusText by
     * updateStatusText.
     */
    public String statusAction = "";
    /**
     * Derived from startTime by CreatePostHelper.setTense; formatCommand adds the owner as an
     * invitee only for FUTURE, otherwise as a checked user.
     */
    public Tenses statusTense = Tenses.PRESENT;
    /**
     * Place name shown in the location row and sent as the post's place name; pickLocation sets it
     * to "" when no place id is given.
     */
    public String statusTextLocation = "";
    /**
     * Display names for the "with" row, turned into one line by StatusUtils.getStatusWith; in edit
     * mode a "more" entry is appended when the post has further companions.
     */
    public ArrayList<String> statusTextFriends = new ArrayList<String>(3);
    public ArrayList<String> statusTextGroupsNames = new ArrayList<String>();
    /**
     * Starts from the stored default privacy; afterwards changed only through
     * CreatePostHelper.pickPrivacy, which keeps it equal to the negation of the lock button's tag.
     */
    private boolean postIsPublic = true;
    /**
     * Picked place id; formatCommand sends any value below 1 as -1, so 0 and -1 both mean no
     * place.
     */
    private long placeId = -1;

    /** IDs of checked friends */
    public HashSet<Long> friends = new HashSet<Long>();

	/**
	 * Non-cancelable dialog shown by executeCommand; handleResultOfPostCommand dismisses it and
	 * sets it back to null.
	 */
	private ProgressDialog progress = null;

	/**
	 * Local id of the edited post, or -1; isEditMode tests it for a value above 0.
	 */
	private long localEditId;
	/**
	 * Read from the edited post's event_my_status column; executeCommand passes the result of
	 * comparing it with 2 to the update command.
	 */
	private int myStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFmt = new DateToDescription(this);
        imageSize = (int) getResources().getDimension(R.dimen.create_post_image_size);

        String postTextStr = null;
        Uri imageUi = null;

        // The content view is a PostLayout so the screen receives keyboard shown/hidden callbacks;
        // every findViewById in initUi needs this inflation to have happened first.
        setContentView(new PostLayout(this));
        imageBinder = new LazyImageBinderAsync2(this);
        statusUtil = new StatusUtils();
        createPostHelper = new CreatePostHelper();
        imagePicker = new ImagePicker(this);
        // Asynchronous loader for the groups query below; its callback fills friendsGroupId and
        // closes the cursor.
        createPostLoader = new CreatePostLoader(getContentResolver());
        postIsPublic = (Storage.getDefaultPostPrivacy(this) == PostPrivacy.PUBLIC);
        dateTemplates = getResources().getStringArray(R.array.add_event_templates_date_time);

        // Query for friends's group information
        createPostLoader.startQuery(GROUPS_TOKEN, null, GlomperStore.contentUri("groups"),
                new String[] { "_id" }, "kind=?", new String[] { String
                        .valueOf(FRIENDS_GROUP_KIND) }, null);

        // initUi must run before setToday, setEditMod and setNormalMode because they all use views
        // it looks up; postTextStr and imageUi are still null here, so initUi skips the text and
        // attachment branches.
        initUi(postTextStr, imageUi);
        // Fills a default range from now to two hours later with template 0, so the date row is
        // never empty and the date picker always receives a range.
        setToday();
        // The result stays RESULT_CANCELED unless a post command succeeds, in which case
        // handleResultOfPostCommand replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // Started with a null receiver, so nothing on this screen waits for or reacts to its
        // result.
        new PrecreateFBUser(null).start(getApplicationContext());

        localEditId = getIntent().getLongExtra(ARG_EDIT_POST_ID, -1);
		if (localEditId > 0) {
			// Rows are disabled and dimmed right away; the stored values arrive later when the
			// query below completes and setPostInfo fills the form.
			setEditMod();

			// load the post being edited
			QuickAsyncQueryHandler loader = new QuickAsyncQueryHandler(
					getContentResolver()) {
				@Override
				protected void onQueryComplete(int token, Object cookie,
						Cursor cursor) {
					setPostInfo(cursor);
				}
			};
			// Selects the single stream/view row of the edited post by its local id; setPostInfo
			// closes the cursor it receives on every path.
			loader.startQuery(0, null, GlomperStore.contentUri("stream/view"), null,
					"posts._id = " + localEditId, null, null);
		} else {
			// New posts get fully opaque action row backgrounds; this assumes each of these views
			// has a background drawable.
			setNormalMode();
		}
	}

    /**
     * True only when a positive post id came in the launch intent; decides between update and
     * create and whether restyled rows are dimmed again.
     */
    private boolean isEditMode() {
        return localEditId > 0;
    }

    /**
     * Disables the share toggles, the lock, the status views and all five action rows; the title
     * and description fields are left editable. AlphaUtils then dims each row's icon, label and
     * text.
     */
    private void setEditMod() {
        shareFacebook.setEnabled(false);
        shareGoogle.setEnabled(false);
        shareTwitter.setEnabled(false);
        shareVkontakte.setEnabled(false);
        selectStatusAction.setEnabled(false);
        locationAction.setEnabled(false);
        dateAction.setEnabled(false);
        withAction.setEnabled(false);
        photoAction.setEnabled(false);
        createPostLock.setEnabled(false);
        status.setEnabled(false);
        statusLabel.setEnabled(false);
        statusText.setEnabled(false);

        AlphaUtils.setAlpha(selectStatusAction, status, statusLabel, statusText);
        AlphaUtils.setAlpha(locationAction, locationIcon, locationLabel, locationText);
        AlphaUtils.setAlpha(withAction, withIcon, withLabel, withText);
        AlphaUtils.setAlpha(photoAction, photoIcon, null, photoText);
        AlphaUtils.setAlpha(dateAction, dateIcon, dateLabel, dateText);
    }

    /**
     * Sets the four row backgrounds to full alpha (255); the date row is not touched here.
     */
    private void setNormalMode() {
        selectStatusAction.getBackground().setAlpha(255);
        locationAction.getBackground().setAlpha(255);
        withAction.getBackground().setAlpha(255);
        photoAction.getBackground().setAlpha(255);
    }

    /**
     * Set UI and all non-UI state according to information provided by cursor
     */
    private void setPostInfo(Cursor c) {
        // With no row the cursor is closed and the form keeps its new-post defaults.
        if (!c.moveToFirst()) {
            c.close();
            return;
        }

        MultiTableColumnMap map = new MultiTableColumnMap(c);

        int i = map.getColumnIndex("posts", "is_public");
        // The lock's tag is set to is_public and setButtonState then flips it, so the tag ends as
        // the negation of postIsPublic, the same rule pickPrivacy keeps: true means private and
        // shows the active lock.
        createPostLock.setTag(c.getInt(i) == 1);
        setButtonState(createPostLock);
        postIsPublic = (c.getInt(i) == 1);

        // make text active
        eventText.setTag(false);
        // Both hint tags are cleared first so setTextAreaActive does not wipe the fields and the
        // stored text set below counts as user input, which formatCommand then sends.
        eventName.setTag(false);
        setTextAreaActive(true);

        i = map.getColumnIndex("posts", "text");
        eventText.setText(c.getString(i));

        i = map.getColumnIndex("posts", "event_name");
        eventName.setText(c.getString(i));

        String placeStr = "";

        // A joined place with a positive id supplies its name; otherwise the free-text
        // place_string is used. pickLocation with an id of 0 or less ignores that string and shows
        // the empty location state.
        i = map.getColumnIndex("places_table", "_id");
        long placeId = c.getLong(i);
        if (placeId > 0) {
            i = map.getColumnIndex("places_table", "name");
            placeStr = c.getString(i);
        } else {
            i = map.getColumnIndex("posts", "place_string");
            placeStr = c.getString(i);
        }
        // An empty place name skips pickLocation, so placeId and the location row keep their
        // defaults.
        if (!TextUtils.isEmpty(placeStr)) {
            createPostHelper.pickLocation(placeId, placeStr);
        }

        i = map.getColumnIndex("posts", "kind");
        int kind = c.getInt(i);
        // Linear search through the parallel id and text arrays; if the stored kind matches no id
        // the label stays "", and the last matching index wins.
        int[] statuses = getResources().getIntArray(R.array.event_kinds_all_ids);
        String statusStr = "";
        for (int j=0; j < statuses.length; j++) {
            if(statuses[j] == kind) {
                statusStr = getResources().getStringArray(R.array.event_kinds_all_text)[j];
            }
        }
        createPostHelper.pickStatus(kind, statusStr);

        HashSet<Long> set = null;
        i = map.getColumnIndex("friend1_table_name", "_id");
        long userId = c.getLong(i);
        // Companions come from at most two joined friend rows; when the first friend id is not
        // positive, friends and the "with" row are left as they were.
        if (userId > 0) {
            set = new HashSet<Long>();
            set.add(userId);
            statusTextFriends.clear();
            i = map.getColumnIndex("friend1_table_name", "full_name");
            statusTextFriends.add(c.getString(i));

            i = map.getColumnIndex("friend2_table_name", "_id");
            userId = c.getLong(i);
            if (userId > 0) {
                set.add(userId);
                i = map.getColumnIndex("friend2_table_name", "full_name");
                statusTextFriends.add(c.getString(i));
            }

            i = map.getColumnIndex("posts", "with_more_count");
            // A positive with_more_count appends "more", so two friends become three entries and
            // getStatusWith prints "first and other" rather than "first and second".
            if (c.getInt(i) > 0) {
                statusTextFriends.add("more");
            }

            this.friends = set;
            setWith(false);
        }

        i = map.getColumnIndex("posts", "event_cover");
        String coverUrl = c.getString(i);
        // The cover is looked up at scale level 5 and resolved through imageBinder to a local
        // file; only when that file exists is it attached, and its thumbnail then loads in the
        // background.
        if (!TextUtils.isEmpty(coverUrl)) {
            Uri uri = imageBinder.getFile(Uri.parse(ImageUtils
                    .getScaleImageUri(coverUrl, 5)));
            if (uri != null) {
                addAttachment(uri);
            }
        }

        // Dims the photo row again here, also when no cover file was found and addAttachment was
        // not called.
        AlphaUtils.setAlpha(photoAction, photoIcon, null, photoText);

        long start = c.getLong(map.getColumnIndex("posts", "start_date"));
        long end = c.getLong(map.getColumnIndex("posts", "end_date"));
        // Stored for executeCommand, which needs it to build the update; the start and end columns
        // feed pickTime just below.
        myStatus = c.getInt(map.getColumnIndex("posts", "event_my_status"));

        // The stored range is shown with template index 5, which setDate uses to choose the row
        // label.
        createPostHelper.pickTime(start, end, 5);

        c.close();
    }

    /**
     * Start is now and end is two hours later; a lenient Calendar rolls an hour past 23 into the
     * next day, so 23:10 gives hour 25, that is 01:10 tomorrow.
     */
    private void setToday() {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        int hours = endDate.get(Calendar.HOUR_OF_DAY) + 2;
        endDate.set(Calendar.HOUR_OF_DAY, hours);

        createPostHelper.pickTime(startDate.getTimeInMillis(), endDate.getTimeInMillis(), 0);
    }

    /**
     * Binds views and listeners, sets the initial tags that the state logic reads, and finally
     * picks the first event kind, which through pickStatus(Bundle) also sets the default cover.
     */
    private void initUi(String postTextStr, Uri imageUri) {
        focusGrabber = findViewById(R.id.focus_grabber);

        RemoteImageView avatarImg =
            (RemoteImageView) findViewById(R.id.post_avatar);
        imageBinder.bindAvatar(Storage.getMyAvatarUrl(this), avatarImg);
        saveButton = findViewById(R.id.create_event_save_button);
        saveButton.setOnClickListener(this);
        nameIndicator = (ImageView) findViewById(R.id.event_name_indicator);
        // Indicator tag true means the title counts as empty; setIndicatorState compares against
        // it and setSaveButtonState reads it to enable saving.
        nameIndicator.setTag(Boolean.valueOf(true));

        eventName = (EditText) findViewById(R.id.event_name);
        eventText = (EditText) findViewById(R.id.event_text);

        status = (ImageView) findViewById(R.id.event_type_icon);
        statusLabel = (TextView) findViewById(R.id.event_type_label);
        statusText = (TextView) findViewById(R.id.event_type_text);

        locationIcon = (ImageView) findViewById(R.id.event_location_icon);
        locationLabel = (TextView) findViewById(R.id.event_location_label);
        locationText = (TextView) findViewById(R.id.event_location_text);

        dateIcon = (ImageView) findViewById(R.id.event_date_icon);
        dateLabel = (TextView) findViewById(R.id.event_date_label);
        dateText = (TextView) findViewById(R.id.event_date_text);

        withIcon = (ImageView) findViewById(R.id.event_with_icon);
        withLabel = (TextView) findViewById(R.id.event_with_label);
        withText = (TextView) findViewById(R.id.event_with_text);

        photoIcon = (ImageView) findViewById(R.id.event_cover_icon);
        photoText = (TextView) findViewById(R.id.event_cover_label);

        selectStatusAction = findViewById(R.id.event_action_type);
        selectStatusAction.setOnClickListener(this);

        photoAction = findViewById(R.id.event_action_cover);
        photoAction.setOnClickListener(this);

        dateAction = findViewById(R.id.event_action_date);
        dateAction.setOnClickListener(this);

        locationAction = findViewById(R.id.event_action_location);
        locationAction.setOnClickListener(this);

        withAction = findViewById(R.id.event_action_with);
        withAction.setOnClickListener(this);

        shareLayout = findViewById(R.id.event_share);

        shareFacebook = (ImageButton) findViewById(R.id.post_share_fb);
        // The tag is stored as the inverse of the saved preference because setButtonState flips
        // it, leaving the tag equal to the preference, drawing the button and saving the value
        // again.
        shareFacebook.setTag(!Storage.getCrossPostFb(getApplicationContext()));
        shareFacebook.setOnClickListener(this);
        setButtonState(shareFacebook);

        shareGoogle = (ImageButton) findViewById(R.id.post_share_gg);
        // Google and VK start with tag false and are not passed through setButtonState, so they
        // keep the layout's background until first tapped.
        shareGoogle.setTag(false);
        shareGoogle.setOnClickListener(this);

        shareTwitter = (ImageButton) findViewById(R.id.post_share_tw);
        shareTwitter.setTag(!Storage.getCrossPostTw(getApplicationContext()));
        shareTwitter.setOnClickListener(this);
        setButtonState(shareTwitter);

        shareVkontakte = (ImageButton) findViewById(R.id.post_share_vk);
        shareVkontakte.setTag(false);
        shareVkontakte.setOnClickListener(this);

        createPostLock = (TextView) findViewById(R.id.create_post_lock);
        // Public by default: tag false matches postIsPublic true under the lock rule.
        createPostLock.setTag(false);
        createPostLock.setOnClickListener(this);

        postTextContainer = findViewById(R.id.event_text_container);

        // Keeps the title indicator in sync: while the title shows its hint (tag true) it counts
        // as empty, otherwise the trimmed text decides, e.g. "  " counts as empty.
        eventName.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                boolean isTitleStub = (Boolean) eventName.getTag();
                setIndicatorState(nameIndicator, isTitleStub ? true : TextUtils.isEmpty(s.toString().trim()));
            }
        });

        // Set after the watcher is attached; the hint text itself is written by
        // setTextAreaActive(false).
        eventName.setTag(true);
        // Gaining focus activates the text area and clears any hint; losing it keeps the area
        // active only if the trimmed title is non-empty, otherwise the hints return.
        eventName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isTextEntered = true;
                if(hasFocus) {
                    setTextAreaActive(true);
                } else {
                    setTextAreaActive(!TextUtils.isEmpty(eventName.getText().toString().trim()));
                }
            }
        });

        eventText.setTag(true);
        // Uses the same rule as the title field: the area stays active on focus loss only when the
        // title, not the description, has text.
        eventText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isTextEntered = true;
                if(hasFocus) {
                    setTextAreaActive(true);
                } else {
                    setTextAreaActive(!TextUtils.isEmpty(eventName.getText().toString().trim()));
                }
            }
        });

        photosContainer = (LinearLayout) findViewById(R.id.event_covers);

        // With a private default, pickPrivacy copies the lock tag (false) into postIsPublic and
        // flips the tag to true, so the lock shows as active.
        if (!postIsPublic ) {
            createPostHelper.pickPrivacy();
        }

        if (!TextUtils.isEmpty(postTextStr)) {
            eventText.setText(postTextStr);
        }

        if (imageUri != null) {
            addAttachment(imageUri);
        }

        // The first entries of the kind id and text arrays are the default kind for a new post.
        int statusType = getResources().getIntArray(R.array.event_kinds_all_ids)[0];
        String statusAction = getResources().getStringArray(R.array.event_kinds_all_text)[0];

        Bundle extras = new Bundle();
        extras.putInt("status", statusType);
        extras.putString("status_text", statusAction);

        // No cover is set yet at this point, so pickStatus(Bundle) also installs the default cover
        // for this kind.
        createPostHelper.pickStatus(extras);
    }

    /**
     * Sets post text area into active/inactive state
     * @param active is active if {@code true}, else inactive
     */
    private void setTextAreaActive(boolean active) {
        if (active) { // make text area white
            postTextContainer.setBackgroundResource(R.drawable.create_post_text_area_bg_active);
            eventText.setTextColor(getResources().getColor(R.color.add_post_active_text_color));
            if ((Boolean) eventName.getTag()) {
                eventName.setTag(false);
                eventName.setText("");
            }
            if ((Boolean) eventText.getTag()) {
                eventText.setTag(false);
                eventText.setText("");
            }
        } else { // make text area appear grey
            // Callers pass false only when the trimmed title is empty, so writing the title hint
            // loses no input; the description keeps its text unless it is empty.
            postTextContainer.setBackgroundResource(R.drawable.create_post_text_area_bg_inactive);
            eventText.setTextColor(getResources().getColor(R.color.add_post_inactive_text_color));
            eventName.setTag(true);
            eventName.setText(R.string.add_event_title_hint);
            if (TextUtils.isEmpty(eventText.getText())) {
                eventText.setTag(true);
                eventText.setText(R.string.add_event_description_hint);
            }
        }
    }

    /**
     * Formats the companion names in statusTextFriends into the one line shown in the "with" row.
     */
    public class StatusUtils {

        /**
         * Examples: [] gives "", ["A"] gives "A", ["A","B"] gives "A and B", three or four entries
         * give "A and other", five or more give "A and others"; only the first name is shown past
         * two.
         */
        private String getStatusWith() {
            StringBuilder name = new StringBuilder();

            if (statusTextFriends.isEmpty()) {
                return name.toString();

            } else {

                if (statusTextFriends.size() > 2) {
                    name.append(statusTextFriends.get(0));
                    if (statusTextFriends.size() >= 5) {
                        name.append(" and others");
                    } else {
                        name.append(" and other");
                    }

                } else if (statusTextFriends.size() == 2) {
                    name.append(statusTextFriends.get(0));
                    name.append(" and " + statusTextFriends.get(1));

                } else if (statusTextFriends.size() == 1) {
                    name.append(statusTextFriends.get(0));

                }

                return name.toString();
            }
        }
    }

    @Override
    protected void onStop() {
        // Pairs with imageBinder.onStart in onStart, so image binding stops while the screen is
        // not visible.
        imageBinder.onStopWithotRecicle();
        super.onStop();
    }

    @Override
    protected void onStart() {
        imageBinder.onStart();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // look up nearby places
        lookupPlaceId();
    }

    /**
     * Must run before executeCommand, which reads postBuilder; the builder is new on every save,
     * so nothing from an earlier attempt carries over.
     */
    private void formatCommand() {
        postBuilder = new CreatePostCommand.Builder();

        // Guarantees a cover: with neither an attachment nor a default cover, the default for the
        // current statusIndex sets coverUri.
        if (!isCoverSet()) {
        	setDefaultCover();
        }

        // Tags still true mean the fields show hint text, which is sent as "" rather than as
        // content.
        boolean isTextStub = (Boolean) eventText.getTag();
        boolean isTitleStub = (Boolean) eventName.getTag();

        // text & title
        postBuilder.setText(isTextStub ? "" : eventText.getText().toString());
        postBuilder.setEventName(isTitleStub ? "" : eventName.getText().toString());

        // cross post
        postBuilder.setCrossPost("fb", (Boolean) shareFacebook.getTag());
        postBuilder.setCrossPost("twitter", (Boolean) shareTwitter.getTag());

        // cover
        postBuilder.setCoverUri(coverUri);

        // event kind (status index); private posts of kind 1000 become 1008
        if (statusIndex == EventTypeStripAdapter.SOME_EVENT_KIND && !postIsPublic) {
            statusIndex = EventTypeStripAdapter.SOME_PRIVATE_EVENT_KIND;
        }
        postBuilder.setKind(statusIndex);

		/* current location */
        if (getLocation() != null) {
            postBuilder.addDot(getLocation().getLatitude(), getLocation().getLongitude());
        }

        // friends group id
        if (!postIsPublic) {
            postBuilder.addGroup(friendsGroupId);
        }

        // friends
        if (friends != null && !friends.isEmpty()) {
            for (Long id : friends) {
                postBuilder.addCheckedUser(id);
            }
        }
        postBuilder.setOwnerId(Storage.getUserLongId(this));

        // inviting myself
        if (statusTense.equals(Tenses.FUTURE)) {
            postBuilder.addInvites(Storage.getUserLongId(this));
        } else {
            postBuilder.addCheckedUser(Storage.getUserLongId(this));
        }

        // create date
        postBuilder.setCreateDate(new Date());
        postBuilder.setStartDate(new Date(startTime));
        postBuilder.setEndDate(new Date(endTime));

        // place id and name  if set
        postBuilder.setPlace(placeId < 1 ? -1 : placeId);
        postBuilder.setPlaceName(statusTextLocation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
	        switch (requestCode) {
	            case ImagePicker.REQUEST_COVER:
	                if (null != data && null != data.getExtras()) {
	                    setCover(data.getExtras());
	                }
	                break;
	            case CreateActivityConstants.PICK_LOCATION:
	                if (null != data) {
	                    createPostHelper.pickLocation(data);
	                }
	                break;
	            case CreateActivityConstants.PICK_FRIENDS:
	                // Names and ids are cleared first so the new selection replaces the old one;
	                // without a data intent the "with" row keeps its previous look.
	                statusTextFriends.clear();
	                if (null != friends) {
	                    friends.clear();
	                }
	                if (null != data) {
	                    createPostHelper.pickFriends(data);
	                }
	                break;
	            case ImagePicker.REQUEST_CAMERA:
	            	// The camera writes to the file ImagePicker prepared, so no data intent is
	            	// needed to find the image.
	            	Uri imageCamera = Uri.fromFile(imagePicker.getCameraCaptureFile());
	                log.d("Image from camera: %s", imageCamera);
	                addAttachment(imageCamera);
	                break;
	            case ImagePicker.REQUEST_GALLERY:
	            	if (null != data) {
	                    // The picked image is not attached directly; it goes through
	                    // SuperGalleryPreviewActivity, and doNotCancelServices is set true before
	                    // that screen starts.
	                    doNotCancelServices = true;
	                    SuperGalleryPreviewActivity.start(this, data.getData());
	            	}
	                break;
	            case 0:
	                // A Uri returned in the data of request code 0 is attached as the cover image;
	                // the log labels it as coming from the preview screen.
	                if (null != data) {
	                    Uri imagePreview = data.getData();
	                    log.d("Image from SuperGalleryPreviewActivity: %s", imagePreview);
	                    addAttachment(imagePreview);
	                }
	                break;
	            case CreateActivityConstants.PICK_STATUS:
	                if (null != data && null != data.getExtras()) {
	                    createPostHelper.pickStatus(data.getExtras());
	                }
	                break;
	            case CreateActivityConstants.PICK_TIME:
	                if (null != data ) {
		                createPostHelper.pickTime(data);
	                }
	                break;
	        }
        }
    }

    @Override
    protected void onDestroy() {
        // The attachment bitmap is recycled and dropped, then ImagePicker's cache is cleared on a
        // background thread so it does not block the main thread.
        super.onDestroy();

        // recycle bitmaps
        if (null != attachment) {
            attachment.recycle();
        }
        attachment = null;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ImagePicker.clearCahe(getApplicationContext());
                return null;
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only statusIndex is saved, under the same "status" key that restoreState reads.
        outState.putInt("status", statusIndex);
    }

    /**
     * Restores statusIndex from a saved bundle and shows it as the kind icon's image level; a null
     * bundle leaves both unchanged.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            statusIndex = savedInstanceState.getInt("status");
            status.setImageLevel(statusIndex);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.post_share_fb) {
            setButtonState(shareFacebook);

        } else if (view.getId() == R.id.post_share_gg) {
            setButtonState(shareGoogle);

        } else if (view.getId() == R.id.post_share_tw) {
            setButtonState(shareTwitter);

        } else if (view.getId() == R.id.post_share_vk) {
            setButtonState(shareVkontakte);

        } else if (view.getId() == R.id.create_post_lock) {
            createPostHelper.pickPrivacy();

        } else if (view.getId() == R.id.create_event_save_button) {
            // Saving needs the post to be public or the friends group to be known, and no command
            // may be running.
            if ((postIsPublic || -1 != friendsGroupId) && !commandExecuting) {
                commandExecuting = true;
                formatCommand();
                executeCommand();
            }
        } else if (view.getId() == R.id.event_action_type) {
            // pick a status
            Intent intent = new Intent(this, EventKindActivity.class);
            intent.putExtra("status", statusIndex);
            startActivityForResult(intent, CreateActivityConstants.PICK_STATUS);
        } else if (view.getId() == R.id.event_action_cover) {
            // The current cover resource id goes to the picker, which answers with REQUEST_COVER.
            imagePicker.pickCover(coverResId);

        } else if (view.getId() == R.id.event_action_date) {
            // pick an event date
            Intent intent = new Intent(this, EventDateActivity.class);
            // The range is passed only when both ends are set; since setToday runs in onCreate,
            // this is normally the case.
            if (startTime != 0 && endTime != 0) {
                intent.putExtra("start_date_extra", startTime);
                intent.putExtra("end_date_extra", endTime);
                intent.putExtra("template_id_extra", dateTemplateId);
            }
            startActivityForResult(intent, CreateActivityConstants.PICK_TIME);
        } else if (view.getId() == R.id.event_action_location) {
            // pick a location
            Intent intent = new Intent(this, EventLocationActivity.class);
            intent.putExtra("last_filter", lastLocationFilter);
            intent.putExtra("place", placeId);
            startActivityForResult(intent, CreateActivityConstants.PICK_LOCATION);

        } else if (view.getId() == R.id.event_action_with) {
            Intent intent = new Intent(this, PostFriendsActivity.class);
            if (friends != null && !friends.isEmpty()) {
                // The HashSet goes into the intent as a Serializable extra, and
                // pickFriends(Intent) reads it back the same way.
                intent.putExtra("friends", friends);
            }
            startActivityForResult(intent, CreateActivityConstants.PICK_FRIENDS);
        }

        focusGrabber.requestFocus();
        focusGrabber.requestFocusFromTouch();
    }

    /**
     * Switches two button states: focused/not focused and vice versa
     * Everything depend on ID - local business logic, tag structure should be
     * used carefully in other activities
     *
     * @param button
     *            is a reference to button which is changing it's state
     */
    private void setButtonState(View button) {
        Boolean state = (Boolean) button.getTag();
        if (null != state) {
            state = !state;
            button.setTag(state);

            if (button.getId() == R.id.post_share_fb) {
                button.setBackgroundResource(state ? R.drawable.facebook_btn_active :
                		R.drawable.facebook_btn_inactive);
                if (isEditMode()) {
                    // In edit mode the freshly set background is dimmed again, since
                    // setBackgroundResource replaced the dimmed drawable.
                    button.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
                }
                 Storage.saveCrossPostFb(getApplicationContext(), state);
            } else if (button.getId() == R.id.post_share_gg) {
                button.setBackgroundResource(state ? R.drawable.google_btn_active :
                        R.drawable.google_btn_inactive);
                if (isEditMode()) {
                    button.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
                }
            } else if (button.getId() == R.id.post_share_tw) {
                button.setBackgroundResource(state ? R.drawable.twitter_btn_active :
                		R.drawable.twitter_btn_inactive);
                if (isEditMode()) {
                    button.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
                }
                Storage.saveCrossPostTw(getApplicationContext(), state);
            } else if (button.getId() == R.id.post_share_vk) {
                button.setBackgroundResource(state ? R.drawable.vk_btn_active :
                		R.drawable.vk_btn_inactive);
                if (isEditMode()) {
                    button.getBackground().setAlpha(AlphaUtils.DISABLE_ALPHA);
                }
            } else if (button.getId() == R.id.create_post_lock) {
                // The lock is a TextView whose left compound drawable and text color both show the
                // state; in edit mode both are dimmed after being set.
                TextView textView = (TextView) button;
                textView.setCompoundDrawablesWithIntrinsicBounds(state ? R.drawable.ic_lock_active
                        : R.drawable.ic_lock_inactive, 0, 0, 0);
                textView.setTextColor(getResources().getColor(state ? R.color.add_post_button_active_text_color
                        : R.color.add_post_button_inactive_text_color));
                if (isEditMode()) {
                	textView.getCompoundDrawables()[0].setAlpha(AlphaUtils.DISABLE_ALPHA);
                	textView.setTextColor(textView.getTextColors().withAlpha(AlphaUtils.DISABLE_ALPHA));
                }
            }
        }
    }

    /**
     * Acts only when the state changes, so typing does not reload drawables on every key; the
     * indicator's tag must be a non-null Boolean, which initUi sets, or unboxing throws
     * NullPointerException.
     */
    private void setIndicatorState(View indicator, boolean state) {
        Boolean oldState = (Boolean) indicator.getTag();
        if (state != oldState.booleanValue()) {
            indicator.setTag(state);
            indicator.setBackgroundResource(state ? R.drawable.ic_empty_field_indicator_active : R.drawable.ic_empty_field_indicator_inactive);
            setSaveButtonState();
        }
    }

    /**
     * Saving is allowed exactly when the title indicator says the title is not empty; setEnabled
     * is called only on a change.
     */
    private void setSaveButtonState() {
        boolean isTitleStub = (Boolean) nameIndicator.getTag();
        boolean enabled = !isTitleStub;
        if (saveButton.isEnabled() != enabled) {
        	saveButton.setEnabled(enabled);
        }
    }

    public void updateStatusText() {
        statusText.setText(statusAction);
    }

    /**
     * Sends the prepared post: updates it in edit mode, otherwise resizes the
     * attachment and creates a new event.
     */
    private void executeCommand() {
        // Arguments true and false make the dialog indeterminate and non-cancelable, so the user
        // cannot dismiss it while the command runs.
        progress = ProgressDialog.show(this, "", getString(R.string.post_sending), true, false);
        if(isEditMode()) {
            // The update says whether I go (as CreatePlanActivity does), else it would leave the event.
            new UpdatePostCommand(localEditId, postBuilder.getKind(), postBuilder.getName(), postBuilder.getText(),
                    false, 0, 0, 0, null, null, myStatus != 2, reciever)
                .start(getApplicationContext());
        } else {
            // The JSON is built on the main thread from the builder; the image resize and the
            // command start then run off the main thread.
            final JSONObject event = postBuilder.create(PostType.EVENT, this); // formats whole json object
            // resize the image, then send the post
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    Uri[] uris = resizeImages();
                    // The command reports to reciever, whose Handler was created with the
                    // activity, so handleResultOfPostCommand runs on that thread even though start
                    // is called from the background.
                    new CreatePostWithAttachmentsCommand2(event, uris, reciever).start(getApplicationContext());
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Returns no Uri without an attachment, otherwise exactly one; if the cache folder is missing
     * or resizing throws, the original attachment Uri is sent unresized.
     */
    private Uri[] resizeImages() {
        Uri[] uris;
        if (attachmentUri == null) {
            uris = new Uri[0];
        } else {
            Uri uri;
            // The resized copy is written under a timestamped name in the cache folder, and the
            // disk cache is destroyed after both the success and the failure path.
            ImageDiskCache imageCache = new ImageDiskCache(this);
            uri = Uri.parse(attachmentUri);
            File f = ImageUtils.getCacheFolder(getApplicationContext());
            if (f != null && f.exists()) {
                try {
                    File resized = imageCache
                            .resizeAndSaveWithoutCrop(
                                    uri,
                                    ImageUtils.UPLOAD_IMAGE_W,
                                    ImageUtils.UPLOAD_IMAGE_H,
                                    new File(f, "glomper_" + System
                                            .currentTimeMillis() + ".jpg"));
                    uri = Uri.fromFile(resized);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            imageCache.destroy();
            uris = new Uri[] { uri };
        }
        return uris;
    }

    /**
     * The Handler is created when the activity is constructed, so results are delivered on the
     * activity's main looper.
     */
    final private ResultReceiver reciever = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // 4096 signals a successful post
            handleResultOfPostCommand(ServiceCommand.RESULT_OK == resultCode);
        }
    };

	/**
	 * Inflates the screen layout into itself and reacts to the soft keyboard: while it is shown
	 * the share bar and cover strip are hidden to give the text more room.
	 */
	private class PostLayout extends MeasurableLayout {
		public PostLayout(Context context) {
			super(context);
	        LayoutInflater.from(context).inflate(R.layout.create_event_activity, this);
		}

		@Override
		public void onSoftKeyboardShown(boolean shown) {
			if (shown) {
				shareLayout.setVisibility(View.GONE);
				photosContainer.setVisibility(View.GONE);
				isTextEntered = false;
			} else {
				shareLayout.setVisibility(View.VISIBLE);
				// When the keyboard hides, the cover strip comes back only if a cover or
				// attachment is set, matching what setPhotos shows.
				if (isCoverSet()) {
					photosContainer.setVisibility(View.VISIBLE);
				} else {
					photosContainer.setVisibility(View.GONE);
				}
			}

			super.onSoftKeyboardShown(shown);
		}
	}

    /**
     * Clears the in-flight flag first, so after a failure the user can tap save again; success
     * sets RESULT_OK and closes the screen.
     */
    private void handleResultOfPostCommand(boolean succeeded) {
        commandExecuting = false;
        if (null != progress) {
        	progress.dismiss();
            progress = null;
        }

        if (succeeded) {
            setResult(RESULT_OK);
            finish();
        } else {
        	Toast.makeText(this, "Not posted", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up nearby places for the current location. If no location is set,
     * does nothing.
     */
    private void lookupPlaceId() {
        log.d("Looking up places for location %s", getLocation());

        if (getLocation() != null) {
            // Started with null arguments for its callbacks, so this screen does not read the
            // nearby places result itself.
            new GetPlacesNearbyCommand(getLocation(), true, null, null).start(this);
        }
    }

    /**
     * True when either an attached image or a default cover URL is set; setCoverUri makes sure at
     * most one of them is non-null.
     */
    private boolean isCoverSet() {
    	return (attachmentUri != null || coverUri != null);
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // look up nearby places
        lookupPlaceId();
    }

    /**
     * Sets default (static) cover for status and:
     * <ul>
     * <li>ensures its visibility</li>
     * <li>attaches URL of dynamic cover. </li>
     * </ul>
     *
     */
    private void setDefaultCover() {
    	Bundle extras = new Bundle();
        // Both ids come from CoverUtils for the current kind and use the same bundle keys as a
        // cover picker result, so setCover(Bundle) handles both sources.
        extras.putInt("cover_res_id_extra", CoverUtils.getCoverIconResId(statusIndex));
        extras.putInt("cover_id_extra", CoverUtils.getCoverId(statusIndex));

        setCover(extras);
    }

    /**
     * Resets the picked event kind.
     */
    private void clearState() {
        statusIndex = -1;
        statusAction = null;
        setStatus(true);
    }

    /**
     * Filled state shows the kind selector drawable at level statusIndex with the kind label;
     * empty state shows the prompt text. In edit mode the row is dimmed again after its drawables
     * are replaced.
     */
    private void setStatus(boolean isEmpty) {
        if (!isEmpty) {
            status.setImageResource(R.drawable.event_kind_selector);
            selectStatusAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(statusAction);
            statusText.setVisibility(View.GONE);
            status.setImageLevel(statusIndex);
        } else {
            status.setImageResource(R.drawable.ic_event_type_active);
            selectStatusAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            statusLabel.setVisibility(View.GONE);
            statusText.setText(R.string.add_event_type_label);
            statusText.setVisibility(View.VISIBLE);
        }

	    changeActionLabelStyle(statusText, isEmpty);
	    if (isEditMode()) {
	    	AlphaUtils.setAlpha(selectStatusAction, status, statusLabel, statusText);
	    }
    }

    /**
     * Filled state shows the names from StatusUtils.getStatusWith; empty state shows the prompt,
     * and edit mode dims the row again.
     */
    private void setWith(boolean isEmpty) {
        if (!isEmpty) {
            withIcon.setImageResource(R.drawable.ic_group_inactive);
            withAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            withLabel.setVisibility(View.VISIBLE);
            withText.setText(statusUtil.getStatusWith());
        } else {
            withIcon.setImageResource(R.drawable.ic_group);
            withAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            withLabel.setVisibility(View.GONE);
            withText.setText(R.string.add_post_with_label);
        }

        changeActionLabelStyle(withText, isEmpty);
        if (isEditMode()) {
        	AlphaUtils.setAlpha(withAction, withIcon, withLabel, withText);
        }
    }

    /**
     * Filled state shows statusTextLocation; empty state shows the prompt, and edit mode dims the
     * row again.
     */
    private void setLocation(boolean isEmpty) {
        if (!isEmpty) {
            locationIcon.setImageResource(R.drawable.ic_location_inactive);
            locationAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            locationLabel.setVisibility(View.VISIBLE);
            locationText.setText(statusTextLocation);
        } else {
            locationIcon.setImageResource(R.drawable.ic_location);
            locationAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            locationLabel.setVisibility(View.GONE);
            locationText.setText(R.string.add_post_location_label);
        }

        changeActionLabelStyle(locationText, isEmpty);
        if (isEditMode()) {
        	AlphaUtils.setAlpha(locationAction, locationIcon, locationLabel, locationText);
        }
    }

    /**
     * templateId must be a valid index into dateTemplates; the last index shows the generic "when"
     * label and the others their template text, e.g. setToday's 0 shows dateTemplates[0].
     */
    private void setDate(String description, int templateId, boolean noDate) {
        if (!noDate) {
        	dateText.setTextColor(getResources().getColorStateList(R.color.add_post_active_label_color));
        	dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.add_post_action_text_size));
        	dateIcon.setImageResource(R.drawable.picker_date_time_inactive);
            dateAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            if (templateId == dateTemplates.length-1) {
            	dateLabel.setText(R.string.create_when_label);
            } else {
            	dateLabel.setText(dateTemplates[templateId]);
            }
            dateLabel.setVisibility(View.VISIBLE);
            dateText.setText(description);
        } else {
            dateIcon.setImageResource(R.drawable.picker_date_time);
            dateAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            dateLabel.setVisibility(View.GONE);
            dateText.setText(R.string.add_event_date_label);
            dateText.setTextColor(getResources().getColor(R.color.add_post_inactive_label_color));
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.add_post_action_label_size));
        }

        changeActionLabelStyle(dateText, noDate);
        if (isEditMode()) {
        	AlphaUtils.setAlpha(dateAction, dateIcon, dateLabel, dateText);
        }
    }

    /**
     * Switches the photo row between filled and empty and shows or hides the cover strip with it,
     * dimming again in edit mode.
     */
    private void setPhotos(boolean isEmpty) {
        if (!isEmpty) {
        	photoIcon.setImageResource(R.drawable.ic_photo_inactive);
            photoAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
        	photoText.setVisibility(View.GONE);
            photosContainer.setVisibility(View.VISIBLE);
        } else {
        	photoIcon.setImageResource(R.drawable.ic_photo);
            photoAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            photoText.setVisibility(View.VISIBLE);
        	photosContainer.setVisibility(View.GONE);
        }

        if (isEditMode()) {
        	AlphaUtils.setAlpha(photoAction, photoIcon, null, photoText);
        }
    }

    /**
     * Styles an action's text either as a value or as an empty-state label.
     *
     * @param label
     *            is a TextView with label text
     * @param isEmpty
     *            if {@code true} is set, the method sets view into
     *            "no-data" state.
     */
    private void changeActionLabelStyle(TextView label, boolean isEmpty) {
        if (!isEmpty) {
        	label.setTextColor(getResources().getColorStateList(R.color.add_post_active_label_color));
        	label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.add_post_action_text_size));
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) label.getLayoutParams();
            params.setMargins(0, (int)getResources().getDimension(R.dimen.add_post_action_text_margin), 0, 0);
            label.setLayoutParams(params);
        } else {
        	label.setTextColor(getResources().getColor(R.color.add_post_inactive_label_color));
        	label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.add_post_action_label_size));
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) label.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            label.setLayoutParams(params);
        }
    }

	/**
	 * Handles only the groups token, and closes every cursor it receives after dispatching it, so
	 * loadFriendsGroupId must not close it.
	 */
	private class CreatePostLoader extends QuickAsyncQueryHandler {
		public CreatePostLoader(ContentResolver cr) {
			super(cr);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case GROUPS_TOKEN:
				loadFriendsGroupId(cursor);
				break;
			}

			cursor.close();
		}
	}

	@SuppressWarnings("synthetic-access")
	private void loadFriendsGroupId(Cursor cursor) {
		if (cursor.moveToFirst()) {
			friendsGroupId = cursor.getLong(cursor.getColumnIndex("_id"));
			log.d("CreatePostActivity: friendsGroupId=%d", friendsGroupId);
		}
	}

	/**
	 * Shows the attachment bitmap in the single cover slot, the first child of photosContainer,
	 * inflating that slot the first time; with no bitmap the slot is hidden.
	 */
	private void setCover() {
		setPhotos(attachment == null);

		View child = photosContainer.getChildAt(0);

		if (attachment == null) {
			if (child != null) {
				child.setVisibility(View.GONE);
			}
		} else {
			if (child == null) {
				LayoutInflater li = LayoutInflater.from(this);
				child = li.inflate(R.layout.create_post_control_bitmap, null);
				photosContainer.addView(child);
			} else {
				child.setVisibility(View.VISIBLE);
			}

			RelativeLayout container = (RelativeLayout) child;

			((ImageView) container
					.findViewById(R.id.create_post_control_bitmap_background))
					.setBackgroundDrawable(new BitmapDrawable(attachment));
		}
	}

	/**
	 * A cover resource id of 0, also when the bundle is null, means no cover: the slot is hidden
	 * and both URIs are cleared. Otherwise the resource is drawn rounded into the slot and its
	 * default cover URL replaces any attached image URI.
	 */
	private void setCover(Bundle data) {
		coverResId = (null != data) ? data.getInt("cover_res_id_extra") :
				0;
		int coverId = (null != data) ? data.getInt("cover_id_extra") :
				0;

		setPhotos(coverResId == 0);

		View child = photosContainer.getChildAt(0);

		if (coverResId == 0) {
			if (child != null) {
				child.setVisibility(View.GONE);
			}
			setCoverUri(true, null);
		} else {
			if (child == null) {
				LayoutInflater li = LayoutInflater.from(this);
				child = li.inflate(R.layout.create_post_control_bitmap, null);
				photosContainer.addView(child);
			} else {
				child.setVisibility(View.VISIBLE);
			}

			Bitmap b = ImageDiskCache.makeRoundedImage(this, BitmapFactory
					.decodeResource(getResources(), coverResId), imageSize,
					7);
			RelativeLayout container = (RelativeLayout) child;
			((ImageView) container
					.findViewById(R.id.create_post_control_bitmap_background))
					.setBackgroundDrawable(new BitmapDrawable(b));

			setCoverUri(true, CoverUtils.buildDefaultCoverUrl(getResources(),
					coverId));
		}
	}

    /**
     * Update's cover URI: dynamic (default) or static (posted)
     *
     * @param isDefaultCover
     *            if {@code true} is passed, cover is considered as default
     *            (dynamic), else posted (static)
     */
    private void setCoverUri(boolean isDefaultCover, String uri) {
        if (isDefaultCover) {
            coverUri = uri;
            attachmentUri = null;
        } else {
            coverUri = null;
            attachmentUri = uri;
        }
    }

    /**
     * Builds the thumbnail in the background: a content Uri uses MediaStore's micro thumbnail with
     * the last path segment as the image id, a file Uri is decoded within 128x128 and
     * center-cropped to 96x96. Only a non-null result replaces the shown attachment and its URI.
     */
    private void addAttachment(final Uri uri) {
        // load attachment thumbnail
        new AsyncTask<Void, Void, Bitmap>() {
			@Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap thumb = null;
                String scheme = uri.getScheme();

                if ("content".equals(scheme)) {
                    String id = uri.getLastPathSegment();
                    thumb =
                        MediaStore.Images.Thumbnails.getThumbnail(
                                getContentResolver(),
                                Long.valueOf(id),
                                MediaStore.Images.Thumbnails.MICRO_KIND,
                                new BitmapFactory.Options());
                } else if ("file".equals(scheme)) {
                    Bitmap bmp = null;
                    try {
                        bmp = ImageDiskCache.getBitmap(CreateEventActivity.this, new File(uri.getSchemeSpecificPart()), 128, 128);
                        thumb = ThumbnailUtils.extractThumbnail(bmp, 96, 96);
                    } catch(Exception e) {
                        log.e(e, "Unable to create thumbnail for %s", uri);
                    } finally {
                        // The intermediate bitmap is recycled in finally, also when decoding or
                        // cropping throws.
                        if(bmp != null) {
                            bmp.recycle();
                        }
                    }
                }

                return ImageDiskCache.makeRoundedImage(CreateEventActivity.this,
                        thumb, imageSize,
                        7);
            }

			@Override
            protected void onPostExecute(Bitmap attBmp) {
                if (attBmp != null) {
                    log.d("CommentView: new attachment: %s", uri);
                    Bitmap oldBitmap = attachment;
                    attachment = attBmp;
                    setCoverUri(false, uri.toString());

                    // The new bitmap is shown before the old one is recycled, so the slot never
                    // draws a recycled bitmap.
                    setCover();

                    if (oldBitmap != null) {
                        oldBitmap.recycle();
                    }
                }
            }
        }.execute();

    }

    /**
     * eventId must be the local post _id above 0, otherwise the screen opens in create mode.
     */
    public static void startEdit(Context context, long eventId) {
        Intent intent = new Intent(context, CreateEventActivity.class);
        intent.putExtra(ARG_EDIT_POST_ID, eventId);
        context.startActivity(intent);
    }

	/**
	 * Applies picker results and loaded values to the activity's fields and then restyles the
	 * matching action row.
	 */
	private class CreatePostHelper {

		@SuppressWarnings("unchecked")
		public void pickFriends(Intent data) {
			if (!data.hasExtra("friends")) {
				friends = null;
				setWith(true);
			} else {
				pickFriends((HashSet<Long>) data.getExtras().getSerializable("friends"));
			}
		}

		/**
		 * Names are queried synchronously on the calling thread with the ids joined into an IN
		 * clause; the names appear in cursor order, and an empty or null set shows the empty row.
		 */
		public void pickFriends(HashSet<Long> data) {
			statusTextFriends.clear();
			friends = data;

			if (data == null || data.isEmpty()) {
				setWith(true);
			} else {
				Cursor c = getContentResolver().query(
						GlomperStore.contentUri("users/user"), new String[] { "full_name" },
						"_id in (" + Utils.toString(data) + ")", null, null);

				while (c.moveToNext()) {
					statusTextFriends.add(c.getString(0));
				}
				c.close();
				setWith(false);
			}
		}

		public void pickStatus(Bundle extras) {
			// A missing "status" extra falls back to kind 0.
			statusIndex = extras.getInt("status", 0);
			statusAction = extras.getString("status_text");
			setStatus(false);

			if (!isCoverSet()) {
				setDefaultCover();
			}

			// A kind result may also carry a place; its id and name then replace the current
			// location and the location row is shown as filled.
			if (extras.containsKey("place")) {
				statusTextLocation = null;
				long placeId = extras.getLong("place", -1);
				statusTextLocation = extras.getString("place_name");
				CreateEventActivity.this.placeId = placeId;
				setLocation(false);
			}
		}

		/**
		 * Sets only the kind and its label; unlike the Bundle variant it never installs a default
		 * cover or touches the location.
		 */
		public void pickStatus(int status, String statusText) {
			statusIndex = status;
			statusAction = statusText;
			setStatus(false);
		}

		public void pickLocation(Intent data) {
			pickLocation(data.getLongExtra("place", -1), data
					.getStringExtra("place_name"));
		}

		/**
		 * A positive id stores the place and its name; otherwise the place is cleared, and if the
		 * kind is 2 with a label set, the kind falls back to 1 with an empty label and the empty
		 * kind prompt.
		 */
		public void pickLocation(long placeId, String placeStr) {
			statusTextLocation=null;
			CreateEventActivity.this.placeId = placeId;

			if (placeId > 0) {
				statusTextLocation = placeStr;
				lastLocationFilter = -1;
				setLocation(false);
			} else {
				log.d("Glomper","places are deattached");
				log.d("Glomper", "Old status (action): " + statusAction);

				statusTextLocation = "";
				if (statusAction!=null && 2 == statusIndex) {
					statusAction = "";
					statusIndex = 1;
					statusText.setText("");
					setStatus(true);
				}

				setLocation(true);

				log.d("Glomper", "New status (action): " + statusAction);
				log.d("Glomper", "New status : " + statusText.getText());

			}
		}

		/**
		 * Missing range or template extras are read as 0.
		 */
		public void pickTime(Intent data) {
			pickTime(data.getExtras().getLong("start_date_extra"),
					data.getExtras().getLong("end_date_extra"), data
							.getExtras()
							.getInt("template_id_extra"));
		}

		/**
		 * The tense is updated before the text is built; for a range within one day the end shows
		 * only its time, otherwise both ends show date and time, joined by " - ".
		 */
		public void pickTime(long start, long end, int templateId) {
			startTime = start;
			endTime = end;
			dateTemplateId = templateId;
			setTense(startTime);
			String dateTimeDesctiptionInfo;
			boolean isOneDayEvent = Utils.isSameDay(start, end);
			dateTimeDesctiptionInfo = dateFmt.dateFormatForPickTime2(startTime) + " - " + (isOneDayEvent?dateFmt.dateFormatTimeOnly(endTime):dateFmt.dateFormatForPickTime2(endTime));
			setDate(dateTimeDesctiptionInfo, dateTemplateId, false);
		}

		/**
		 * Compares to the millisecond with the current time, so PRESENT results only when the
		 * start equals now exactly.
		 */
		private void setTense(long startTime) {
			Date now = new Date();
			Date theDate = new Date(startTime);

			if (theDate.after(now)) {
				statusTense = Tenses.FUTURE;
			} else if (theDate.before(now)) {
				statusTense = Tenses.PAST;
			} else {
				statusTense = Tenses.PRESENT;
			}
		}

		/**
		 * Copies the lock tag into postIsPublic before flipping it, which keeps the tag equal to
		 * the negation of postIsPublic: a tag of false (public) makes the post private and the
		 * lock active.
		 */
		public void pickPrivacy() {
			Boolean state = (Boolean) createPostLock.getTag();
			postIsPublic = state;

			setButtonState(createPostLock);
		}
	}

}
