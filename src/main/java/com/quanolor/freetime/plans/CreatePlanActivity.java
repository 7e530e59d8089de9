/*
 * Builds a new plan post or edits an existing one. The screen collects a kind, text, date range,
 * place or nearby city, privacy, invited friends, cover and cross-post flags, and sends them
 * through a network command. Small controller objects each own one widget and hold the user's
 * picks, which checkState and formatCommand read back; picker screens return through
 * onActivityResult, which routes each request code to the matching controller. In edit mode the
 * post row is loaded asynchronously and poured into the same controllers. A save click fills a
 * CreatePostCommand.Builder, then starts an update or create command whose ResultReceiver callback
 * ends the screen on success.
 */
package com.quanolor.freetime.plans;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.SuperGalleryPreviewActivity;
import com.quanolor.event.Utils;
import com.quanolor.event.location.LocationFinder;
import com.quanolor.event.network.PostPrivacy;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand2;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.network.commands.places.GetPlacesNearbyCommand;
import com.quanolor.event.network.commands.users.PrecreateFBUser;
import com.quanolor.event.network.commands.util.JsonParserHelper;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.events.CreateActivityConstants;
import com.quanolor.event.ui.activities.posts.AlphaUtils;
import com.quanolor.event.ui.activities.posts.EventLocationActivity;
import com.quanolor.event.ui.activities.posts.PostFriendsActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.controls.CreatePanelView;
import com.quanolor.event.ui.util.FbLinkHelper;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.format.DateToDescription;
import com.quanolor.event.utils.location.AddressLookup;
import com.quanolor.event.utils.location.LocationListenerAdapter;
import com.quanolor.freetime.R;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that ties the controllers together; all its state lives in fields read and written on
 * the main thread, except the cover resize, which runs in a background task.
 */
public class CreatePlanActivity extends BaseActivity {
    /**
     * Matched against the groups table's kind column to find the user's friends group; that row's
     * _id becomes friendsGroupId.
     */
    private static final int FRIENDS_GROUP_KIND = 0;

    /**
     * Query token given to CreatePostLoader so onQueryComplete can route the groups cursor back to
     * loadFriendsGroupId(Cursor).
     */
    private static final int GROUPS_TOKEN = 0x01;

    /**
     * Int extra holding the plan kind; when it is absent, onCreate falls back to -1.
     */
    public final static String ARG_KIND = "ARG_KIND";
    /**
     * Long extra with the local row id of a post to edit; any value above 0 puts the screen in
     * edit mode.
     */
    public final static String ARG_EDIT_POST_ID = "ARG_EDIT_POST_ID";

    /**
     * Maps a plan kind to a comma-separated string that is passed to GetPlacesNearbyCommand; a
     * kind with no entry, such as 2000 or -1, passes null.
     */
    private static Map<Integer, String> KIND_INDS = new HashMap<Integer, String>();

    static {
        KIND_INDS.put(1002, "1, 2, 5, 6, 7, 11, 14");
        KIND_INDS.put(1010, "2, 3, 4, 6, 8, 9, 13, 14");
        KIND_INDS.put(1013, "1, 2");
        KIND_INDS.put(1009, "2, 5, 6, 7, 11, 12, 13, 14, 15, 137");
        KIND_INDS.put(1003, "1, 2, 5, 6, 7, 11, 12, 13, 14");
        KIND_INDS.put(1012, "16, 164");
        KIND_INDS.put(1011, "17, 124, 156");
        KIND_INDS.put(1014, "28, 35, 51, 52, 61, 90, 114, 115, 116, 117, 118, 119, 154, 158");
        KIND_INDS.put(1004, "14, 17, 20, 131, 152");
        KIND_INDS.put(1007, "18");
        KIND_INDS.put(1001, "11, 18, 19");
        KIND_INDS.put(1005, "48, 49, 50");
        KIND_INDS.put(1006, "38");
    }

    private CreatePanelView createPanelView;
    /**
     * Rebuilt by formatCommand on every save click; executeCommand reads it, so formatCommand must
     * run first.
     */
    private CreatePostCommand.Builder postBuilder;
    private EditText storyName;
    private View storyNameContainer;
    private PrivacyControl privacyControl;
    private ShareControl shareControl;

    private CoverControl coverControl;

    private FriendsControl friendsControl;
    private LocationControl locationControl;
    private DateControl dateControl;

    /**
     * Set on a save click and cleared only in handleResultOfPostCommand, so further taps are
     * ignored while a send is in flight.
     */
    private boolean commandExecuting;
    private ImageView kindIcon;
    private TextView planTitle;

    private LocationFinder locator;
    private CreatePostLoader createPostLoader;

    private DateToDescription dateFmt;
    private ImagePicker imagePicker;

    /**
     * Current plan kind, from the intent, the edited row or the kind panel; 2000 gets its own
     * title and skips the automatic date picker.
     */
    private int kind;
    /**
     * Stays -1 until the groups query returns a row; while it is -1, checkState keeps save
     * disabled for any privacy other than PUBLIC.
     */
    private long friendsGroupId = -1;
    private Button saveButton;
    private View locationContainer;

    /**
     * Local id of the post being edited, or -1 for a new plan; isEditMode tests it.
     */
    private long localEditId;
    /**
     * Filled from event_my_status when editing; executeCommand passes myStatus != 2 to
     * UpdatePostCommand.
     */
    private int myStatus;
    /**
     * Non-null only while the sending dialog is shown; handleResultOfPostCommand dismisses it and
     * clears it.
     */
    private ProgressDialog progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_plan_activity);
        createPanelView = (CreatePanelView) findViewById(R.id.create_panel_view);
        // Puts the kind panel into its editing presentation before anything opens it.
        createPanelView.editMode();
        // locationListener is a field initializer, so it already exists when the activity is
        // constructed, before onCreate.
        locator = new LocationFinder(this, locationListener);
        kind = getIntent().getIntExtra(ARG_KIND, -1);
        dateFmt = new DateToDescription(this);
        imagePicker = new ImagePicker(this);
        createPostLoader = new CreatePostLoader(getContentResolver());
        // Set up front so that leaving by back or any path other than a successful send reports a
        // cancel to the caller.
        setResult(android.app.Activity.RESULT_CANCELED);
        // Fire-and-forget: the null argument means no receiver, so its outcome is not observed
        // here.
        new PrecreateFBUser(null).start(getApplicationContext());

        // Must run before the mode setup and checkState below, because they use the controllers
        // and saveButton that initUI creates.
        initUI();
        // The answer arrives later through CreatePostLoader; its callback calls checkState again,
        // which can enable save once the group id is known.
        loadFriendsGroupId();
        // In case of editing
        localEditId = getIntent().getLongExtra(ARG_EDIT_POST_ID, -1);
        // In edit mode the post row is queried asynchronously, so setPostInfo overwrites the
        // defaults from initUI only after the query completes.
        if (localEditId > 0) {
            setEditMod();
            QuickAsyncQueryHandler handler = new QuickAsyncQueryHandler(getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    setPostInfo(cursor);
                }
            };
            // The selection string embeds the numeric id directly; the joined stream view lets
            // setPostInfo read both post and place columns.
            handler.startQuery(0, null, GlomperStore.contentUri("stream/view"), null,
                    "posts._id = " + localEditId, null, null);
        } else
            setNormalMode();

        // Sets the initial enabled state of save; with no place and no city name yet, it starts
        // disabled.
        checkState();

        // New plans other than kind 2000 open the date and place picker at once; its result comes
        // back through onActivityResult.
        if (!isEditMode() && kind != 2000) {
            dateControl.onActionClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen re-requests the keyboard, resumes location updates and reuses
        // a recent last-known fix.
        showKeyboard();
        locator.onResume();
        // updateLocation ignores a null fix, so an empty result simply leaves the city name unset.
        updateLocation(locator.getLastKnownLocation(10, 10 * 60 * 1000));
        if (getLocation() != null) {
            // Started with a null receiver, so the nearby places are not read in this class.
            new GetPlacesNearbyCommand(getLocation(), true, KIND_INDS.get(kind), null)
                    .start(CreatePlanActivity.this);
        }
    }

    @Override
    protected void onPause() {
        // Location updates are stopped before the superclass pause, mirroring onResume.
        locator.onPause();
        super.onPause();
    }

    /**
     * The keyboard request is queued on storyName with a 300 ms delay, so it runs later on the UI
     * thread rather than during the current call.
     */
    private void showKeyboard() {
        storyName.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(storyName, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    /**
     * HIDE_IMPLICIT_ONLY matches the SHOW_IMPLICIT request in showKeyboard, so a keyboard the user
     * opened explicitly stays up.
     */
    protected void hideKeyboard(TextView v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Looks up the group whose kind is FRIENDS_GROUP_KIND and asks only for its _id; the result is
     * handled by the Cursor overload below.
     */
    private void loadFriendsGroupId() {
        createPostLoader.startQuery(GROUPS_TOKEN, null, GlomperStore.contentUri("groups"),
                new String[]{"_id"}, "kind=?", new String[]{String.valueOf(FRIENDS_GROUP_KIND)},
                null);
    }

    private boolean isEditMode() {
        return localEditId > 0;
    }

    private void initUI() {
        locationContainer = findViewById(R.id.story_location_container);
        // Tapping the location container opens the date picker, which also carries the current
        // place id and name.
        locationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dateControl.onActionClick();
            }
        });
        kindIcon = (ImageView) findViewById(R.id.create_plan_kind_icon);
        planTitle = (TextView) findViewById(R.id.create_plan_title);

        privacyControl = new PrivacyControl();
        // The stored default replaces the PUBLIC value that PrivacyControl starts with.
        privacyControl.setPrivacy(Storage.getDefaultPostPrivacy(this));

        friendsControl = new FriendsControl();
        friendsControl.setActive(false);
        locationControl = new LocationControl();
        locationControl.setActive(false);
        dateControl = new DateControl();

        coverControl = new CoverControl();
        // Depends on kind, which onCreate reads from the intent before calling initUI.
        coverControl.setDefaultCover();

        // Must follow the creation of locationControl, because setToday calls updateText, which
        // reads locationControl.placeName.
        dateControl.setToday();
        shareControl = new ShareControl();
        storyName = (EditText) findViewById(R.id.story_text);

        storyNameContainer = findViewById(R.id.story_text_container);
        // A TRUE tag marks the text as placeholder; setTextAreaActive and formatCommand read this
        // flag to tell it from real content.
        storyName.setTag(true);
        // Gaining focus clears the placeholder; losing focus with empty text puts the placeholder
        // back.
        storyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setTextAreaActive(true);
                } else {
                    setTextAreaActive(!TextUtils.isEmpty(storyName.getText()));
                }
            }
        });
        // Every text change re-evaluates the save button; the text itself is not part of the rule
        // in checkState.
        storyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkState();
            }
        });

        saveButton = (Button) findViewById(R.id.create_event_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // checkState is re-run here so a click is refused unless the rule still holds, and
                // the flag blocks a second send.
                if (!commandExecuting && checkState()) {
                    commandExecuting = true;
                    formatCommand();
                    executeCommand();
                    resetFocus();
                }
            }
        });

        // Both the icon and the title open the kind panel.
        kindIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runEditKind();
            }
        });
        planTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runEditKind();
            }
        });

        updatePlanTitle();
    }

    /**
     * The new kind updates only the title and icon; the cover and the nearby-places category
     * already in use are not recomputed here.
     */
    private void runEditKind() {
        hideKeyboard(storyName);
        createPanelView.openForEdit(this.kind, new CreatePanelView.OnKindSelectedListener() {
            @Override
            public void onKindSelected(int kind) {
                CreatePlanActivity.this.kind = kind;
                updatePlanTitle();
                showKeyboard();
            }
        });
    }

    private void updatePlanTitle() {
        // The kind value is used directly as the drawable level, so the icon's level-list must
        // have an entry for each kind.
        kindIcon.setImageLevel(kind);
        planTitle.setText(kind == 2000
                ? R.string.create_plan_available_title
                : R.string.create_plan_common_title);
    }

    private void resetFocus() {
    }

    /**
     * Save is allowed when privacy is PUBLIC or the friends group id is known, and a city name or
     * place name exists. Example: FRIENDS privacy with friendsGroupId -1 stays disabled even with
     * a place, until loadFriendsGroupId(Cursor) stores the id and calls this again.
     */
    private boolean checkState() {
        boolean ok = (privacyControl.privacy == PostPrivacy.PUBLIC || -1 != friendsGroupId)
                && (!TextUtils.isEmpty(dateControl.cityName)
                || !TextUtils.isEmpty(locationControl.placeName));
        saveButton.setEnabled(ok);
        return ok;
    }

    /**
     * Edit mode locks cover, friends, sharing and privacy and relabels the save button; the date
     * and place controls are not touched here.
     */
    private void setEditMod() {
        coverControl.setEnabled(false);
        friendsControl.setEnabled(false);
        shareControl.setEnabled(false);
        privacyControl.setEnabled(false);
        saveButton.setText(R.string.btn_edit);
    }

    private void setNormalMode() {
        coverControl.setEnabled(true);
        dateControl.setEnabled(true);
        friendsControl.setEnabled(true);
        locationControl.setEnabled(true);
        shareControl.setEnabled(true);
        privacyControl.setEnabled(true);
        locationContainer.setEnabled(true);
    }

    /**
     * Runs when the edit query completes; with no row it closes the cursor and leaves the new-plan
     * defaults in place.
     */
    private void setPostInfo(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // The view joins several tables, so columns are looked up by table and column name rather
        // than by bare name.
        MultiTableColumnMap map = new MultiTableColumnMap(cursor);
        myStatus = cursor.getInt(map.getColumnIndex("posts", "event_my_status"));

        kind = cursor.getInt(map.getColumnIndex("posts", "kind"));
        updatePlanTitle();

        int postPublicInd = map.getColumnIndex("posts", "is_public");
        int postInviteInd = map.getColumnIndex("posts", "is_invite_only");
        // The invite flag wins over the public flag: invite 1 gives INVITE whatever the public
        // flag is, invite 0 with public 1 gives PUBLIC, and both 0 give FRIENDS.
        privacyControl.setPrivacy(cursor.getInt(postInviteInd) == 1 ? PostPrivacy.INVITE
                : (cursor.getInt(postPublicInd) == 1 ? PostPrivacy.PUBLIC : PostPrivacy.FRIENDS));

        // Set story text - description
        storyName.setTag(Boolean.FALSE);
        // With the tag already FALSE, this call only sets the color and does not clear anything,
        // so the loaded text is treated as real content by formatCommand.
        setTextAreaActive(true);
        storyName.setText(cursor.getString(map.getColumnIndex("posts", "text")));

        // Set place
        String placeName;
        // A positive joined place id means a known place whose name is used; otherwise the
        // free-text place_string is used. For example, place id 0 with place_string "Park" gives
        // pickLocation(0, "Park", 0, 0).
        long placeId = cursor.getLong(map.getColumnIndex("places_table", "_id"));
        if (placeId > 0) {
            placeName = cursor.getString(map.getColumnIndex("places_table", "name"));
        } else {
            placeName = cursor.getString(map.getColumnIndex("posts", "place_string"));
        }
        if (!TextUtils.isEmpty(placeName)) {
            // The coordinates passed here are zero; pickLocation does not use them.
            locationControl.pickLocation(placeId, placeName, 0, 0);
        }

        // Set date
        long startTime = cursor.getLong(map.getColumnIndex("posts", "start_date"));
        long endTime = cursor.getLong(map.getColumnIndex("posts", "end_date"));
        long postCreationTime = cursor.getLong(map.getColumnIndex("posts", "created_at"));
        // The loaded range is stored with template id 5, which is later sent to the date picker.
        dateControl.pickTime(startTime, endTime, 5);

        // Set Friends
        HashSet<Long> ids = new HashSet<Long>();
        // Checked and accepted ids are merged into one set, so an id in both lists appears once.
        ids.addAll(JsonParserHelper.idsToSet(
                cursor.getString(map.getColumnIndex("posts", "event_checked_user_ids"))));
        ids.addAll(JsonParserHelper.idsToSet(
                cursor.getString(map.getColumnIndex("posts", "event_accepted_user_ids"))));

        // Closed only after the last column read; any further reads must come before this.
        cursor.close();

        if (ids.size() > 0) {
            // The same set serves as the selection and the fixed friends sent to the friends
            // picker.
            friendsControl.pickFriends(ids, ids);
        }

        checkState();
    }

    /**
     * The active color is applied in both branches; only the text and tag change. Any setText here
     * also fires the text watcher and so checkState.
     */
    private void setTextAreaActive(boolean active) {
        storyName.setTextColor(
                getResources().getColor(R.color.create_plan_text_color_active));
        if (active) {
            // Unboxing assumes the tag is never null; initUI and setPostInfo always set it before
            // focus can change.
            boolean isDefault = (Boolean) storyName.getTag();
            if (isDefault) {
                storyName.setTag(false);
                storyName.setText("");
            }
        } else {
            storyName.setTag(true);
            storyName.setText(R.string.create_plan_desc);
        }
    }

    /**
     * Only the first row is used; an empty result leaves friendsGroupId at -1. The cursor is
     * closed by CreatePostLoader, not here.
     */
    private void loadFriendsGroupId(Cursor cursor) {
        if (cursor.moveToFirst()) {
            friendsGroupId = cursor.getLong(cursor.getColumnIndex("_id"));
            log.d("CreatePostActivity: friendsGroupId=%d", friendsGroupId);
            checkState();
        }
    }

    private void executeCommand() {
        // The dialog is indeterminate and not cancelable, so it stays until
        // handleResultOfPostCommand dismisses it.
        progress = ProgressDialog.show(this, "", getString(R.string.post_sending), true, false);

        if (isEditMode()) {
            // Place ids below 1 are sent as 0, for example -1 becomes 0, with the free-text place
            // name alongside.
            new UpdatePostCommand(localEditId, kind, postBuilder.getName(), postBuilder.getText(),
                    false, dateControl.startTime, dateControl.endTime,
                    locationControl.placeId < 1 ? 0 : locationControl.placeId,
                    locationControl.placeName, null, myStatus != 2, reciever)
                    .start(getApplicationContext());
        } else {
            // Built on the main thread before any background work, so the task below only reads
            // the finished JSON.
            final JSONObject event = postBuilder.create(PostType.PLAN, this);

            // A built-in cover travels as a url inside the JSON (see formatCommand), so no
            // attachment is sent.
            if (coverControl.isDefault()) {
                CreatePostWithAttachmentsCommand2 command = new CreatePostWithAttachmentsCommand2(
                        event, new Uri[0], reciever);
                command.start(getApplicationContext());
            } else {
                // A custom cover must be resized first, so the resize and the command start both
                // run off the main thread; the result still reaches reciever on the main thread.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void[] params) {
                        Uri[] uris = resizeImages();
                        CreatePostWithAttachmentsCommand2 command = new CreatePostWithAttachmentsCommand2(
                                event, uris, reciever);
                        command.start(getApplicationContext());
                        return null;
                    }
                };
                task.execute();
            }
        }
    }

    /**
     * Returns an empty array when there is no cover, otherwise one uri: either the resized copy
     * or, if resizing is skipped or fails, the original uri.
     */
    private Uri[] resizeImages() {
        Uri[] imageUris;
        if (coverControl.coverUri == null) {
            imageUris = new Uri[0];
        } else {
            Uri imageUri = Uri.parse(coverControl.coverUri);
            String glomperHost = getResources().getString(R.string.host_url);
            // A uri starting with the app's host url string is sent unchanged; any other uri is
            // resized into the cache folder.
            if (!coverControl.coverUri.startsWith(glomperHost)) {
                ImageDiskCache diskCache = new ImageDiskCache(this);
                File cacheFolder = ImageUtils.getCacheFolder(getApplicationContext());
                if (cacheFolder != null && cacheFolder.exists()) {
                    try {
                        // The current time in the name keeps each resized file distinct.
                        File file = new File(cacheFolder,
                                "glomper_" + System.currentTimeMillis() + ".jpg");
                        File resizedFile = diskCache.resizeAndSaveWithoutCrop(imageUri,
                                ImageUtils.UPLOAD_IMAGE_W, ImageUtils.UPLOAD_IMAGE_H, file);

                        // Reached only if the resize returns without throwing; on an exception the
                        // original uri is kept.
                        imageUri = Uri.fromFile(resizedFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Released whether or not a file was written.
                diskCache.destroy();
            }

            imageUris = new Uri[]{imageUri};
        }
        return imageUris;
    }

    /**
     * Clearing commandExecuting first lets the user retry after a failure; on success the
     * RESULT_OK set here replaces the earlier cancel.
     */
    private void handleResultOfPostCommand(boolean succeed) {
        commandExecuting = false;

        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

        if (succeed) {
            setResult(android.app.Activity.RESULT_OK);
            finish();
        } else {
            Toast.makeText(CreatePlanActivity.this, "Not posted", Toast.LENGTH_LONG).show();
        }
    }

    private void formatCommand() {
        // A TRUE tag means the field shows the placeholder, so an empty body is sent instead of
        // that text.
        String storyBody = Boolean.TRUE.equals(storyName.getTag())
                ? "" : storyName.getText().toString();

        postBuilder = new CreatePostCommand.Builder();

        postBuilder.setText(storyBody);
        postBuilder.setCrossPost("fb", shareControl.isFbSharing())
                .setCrossPost("twitter", shareControl.isTwSharing());

        // Only a built-in cover url goes into the post; a custom cover is sent as an attachment by
        // executeCommand instead.
        postBuilder.setCoverUri(coverControl.isDefault() ? coverControl.coverUri : null);
        // FRIENDS adds the friends group, the two nearby variants add it plus a push distance from
        // integer resources, INVITE sets invite-only, and PUBLIC adds nothing.
        if (privacyControl.privacy == PostPrivacy.FRIENDS) {
            postBuilder.addGroup(friendsGroupId);
        } else if (privacyControl.privacy == PostPrivacy.FRIENDS_3M
                || privacyControl.privacy == PostPrivacy.FRIENDS_5M) {
            postBuilder.addGroup(friendsGroupId);
            postBuilder.setPushDistance(getResources().getInteger(
                    privacyControl.privacy == PostPrivacy.FRIENDS_3M
                            ? R.integer.privacy_friends_nearby_3
                            : R.integer.privacy_friends_nearby_5));
        } else if (privacyControl.privacy == PostPrivacy.INVITE) {
            postBuilder.setInviteOnly(true);
        }
        postBuilder.setKind(kind);
        if (!friendsControl.friends.isEmpty()) {
            for (Long friendId : friendsControl.friends) {
                postBuilder.addCheckedUser(friendId);
            }
        }

        // The owner is always set from stored user id.
        postBuilder.setOwnerId(Storage.getUserLongId(this));

        // A start time in the future adds the owner as invited; a start now or in the past adds
        // the owner as checked in.
        if (Utils.isFuture(dateControl.startTime)) {
            postBuilder.addInvites(Storage.getUserLongId(this));
        } else {
            postBuilder.addCheckedUser(Storage.getUserLongId(this));
        }
        postBuilder.setCreateDate(new Date());
        postBuilder.setStartDate(new Date(dateControl.startTime));
        postBuilder.setEndDate(new Date(dateControl.endTime));

        // Ids below 1 are sent as -1, meaning no known place.
        postBuilder.setPlace(locationControl.placeId < 1 ? -1 : locationControl.placeId);

        // Without a known place, the typed place name is used, falling back to the city from
        // reverse geocoding; with a known place, no name is set.
        if (locationControl.placeId < 1) {
            if (TextUtils.isEmpty(locationControl.placeName)) {
                postBuilder.setPlaceName(dateControl.cityName);
            } else {
                postBuilder.setPlaceName(locationControl.placeName);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, including a cancel, returns early, so a dismissed picker leaves the
        // current picks unchanged.
        if (resultCode != android.app.Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case ImagePicker.REQUEST_CAMERA:
                // The camera writes into the file supplied by imagePicker, so the result intent is
                // not read.
                Uri cameraUri = Uri.fromFile(imagePicker.getCameraCaptureFile());
                log.d("Image from camera: %s", cameraUri);
                coverControl.setCover(cameraUri.toString());
                break;
            case ImagePicker.REQUEST_GALLERY:
                if (data != null) {
                    // The gallery pick goes through a preview step before it becomes the cover;
                    // the flag is set first, before that screen starts.
                    doNotCancelServices = true;
                    SuperGalleryPreviewActivity.start(this, data.getData());
                }
                break;
            // Request code 0 delivers an image uri in data, which becomes a custom cover.
            case 0:
                if (data != null) {
                    Uri galleryUri = data.getData();
                    log.d("Image from SuperGalleryPreviewActivity: %s", galleryUri);
                    coverControl.setCover(galleryUri.toString());
                }
                break;
            case ImagePicker.REQUEST_COVER:
                if (data != null && data.getExtras() != null) {
                    coverControl.setCover(data.getExtras());
                }
                break;
            case CreateActivityConstants.PICK_FRIENDS:
                if (data != null) {
                    friendsControl.pickFriends(data);
                } else {
                    // A null intent clears the selection to an empty set.
                    friendsControl.pickFriends(new HashSet<Long>());
                }
                break;
            case CreateActivityConstants.PICK_LOCATION:
                if (data != null) {
                    locationControl.pickLocation(data);
                }
                break;
            case CreateActivityConstants.PICK_TIME:
                if (data != null) {
                    dateControl.pickTime(data);
                }
                break;
            // A combined result updates both date and place from the same extras.
            case CreateActivityConstants.PICK_TIME_AND_LOCATION:
                if (data != null) {
                    dateControl.pickTime(data);
                    locationControl.pickLocation(data);
                }
                break;
        }
    }

    private boolean isCity() {
        return locationControl.placeId == EventLocationActivity.CITY_ID
                || (locationControl.placeId == -1L
                && !TextUtils.isEmpty(dateControl.cityName));
    }

    /**
     * Entry point for editing a stored post by its local row id.
     */
    public static void edit(Context context, long localId) {
        Intent intent = new Intent(context, CreatePlanActivity.class);
        intent.putExtra(ARG_EDIT_POST_ID, localId);
        context.startActivity(intent);
    }

    /**
     * Entry point for creating a plan of the given kind.
     */
    public static void start(Context context, int kind) {
        Intent intent = new Intent(context, CreatePlanActivity.class);
        intent.putExtra(ARG_KIND, kind);
        context.startActivity(intent);
    }

    private void updateLocation(Location location) {
        // Skipped once a place name exists, so a fix never overrides a picked place with a city.
        if (location != null && TextUtils.isEmpty(locationControl.placeName)) {
            new AddressLookup(this) {
                @Override
                protected void onPostExecute(List<Address> addresses) {
                    if (addresses != null && addresses.size() > 0) {
                        // The first address's locality becomes the city name; an empty or null
                        // result leaves it unchanged.
                        dateControl.cityName = addresses.get(0).getLocality();
                        dateControl.updateText();
                        // This is the location control's own checkState, which only updates its
                        // icon.
                        locationControl.checkState();
                    }
                }
            }.execute(location);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open kind panel and restores the keyboard; only a second back
        // leaves the screen.
        if (createPanelView.isOpened()) {
            createPanelView.close();
            showKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Holds the chosen start and end times, the city name from reverse geocoding and the picker
     * template id, and renders them with the place into one summary text.
     */
    private class DateControl {
        private TextView timeAndLocation;
        public long endTime;
        private String cityName;
        public long startTime;
        private int dateTemplateId;

        public DateControl() {
            timeAndLocation = (TextView) findViewById(R.id.create_plan_time_and_location);
        }

        /**
         * Passes the current place and range to the picker; the result comes back through
         * onActivityResult.
         */
        public void onActionClick() {
            PlanDateActvity.startActivity(CreatePlanActivity.this,
                    locationControl.placeId, locationControl.placeName,
                    startTime, endTime, dateTemplateId);
        }

        /**
         * Starts now and ends two hours later; Calendar rolls past midnight, so 23:30 gives an end
         * of 01:30 the next day. Template id 0 is stored.
         */
        public void setToday() {
            Calendar startTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            endTime.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY) + 2);
            pickTime(startTime.getTimeInMillis(), endTime.getTimeInMillis(), 0);
        }

        /**
         * Missing extras read as 0 through the Bundle getters.
         */
        public void pickTime(Intent result) {
            pickTime(result.getExtras().getLong("start_date_extra"),
                    result.getExtras().getLong("end_date_extra"),
                    result.getExtras().getInt("template_id_extra"));
        }

        public void pickTime(long startTime, long endTime, int templateId) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.dateTemplateId = templateId;
            updateText();
        }

        public void updateText() {
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(startTime);
            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(endTime);

            CharSequence desc;
            // The earlier time is always passed first, so a reversed range is still described in
            // order.
            if (endDate.before(startDate)) {
                desc = dateFmt.dateToDescription(endDate, startDate);
            } else {
                desc = dateFmt.dateToDescription(startDate, endDate);
            }

            CharSequence startTimeStr;
            // A start today is shown in the tiny time format; any other day shows the date only.
            if (Utils.isToday(startTime)) {
                startTimeStr = dateFmt.dateFormatTiny(startTime);
            } else {
                startTimeStr = dateFmt.dateFormatDateOnlySmall(startTime);
            }
            String text = String.format("%s from %s", desc, startTimeStr);
            // A named place other than the city entry gives "<desc> from <start> at <place>";
            // otherwise a city name gives "... in <city>"; with neither, the whole text is blank
            // even though a date is set.
            if (!TextUtils.isEmpty(locationControl.placeName)
                    && locationControl.placeId != EventLocationActivity.CITY_ID) {
                text = String.format("%s at %s", text, locationControl.placeName);
            } else {
                if (!TextUtils.isEmpty(cityName)) {
                    text = String.format("%s in %s", text, cityName);
                } else {
                    text = "";
                }
            }
            timeAndLocation.setText(text);
        }

        public void setEnabled(boolean b) {

        }
    }

    /**
     * Holds the cover as a uri string; a positive coverResId marks a built-in cover, zero marks a
     * user image.
     */
    private class CoverControl extends StateControl {
        private int coverResId;
        private String coverUri;

        public CoverControl() {
            super(R.id.create_plan_action_cover);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onActionClick() {
            // The current resource id is handed to the picker.
            imagePicker.pickCover(coverResId);
        }

        public void setCover(Bundle extras) {
            int coverResId = extras != null ? extras.getInt("cover_res_id_extra") : 0;
            int coverId = extras != null ? extras.getInt("cover_id_extra") : 0;
            // Only a positive cover id changes the cover; a missing or zero id leaves the previous
            // cover in place.
            if (coverId > 0) {
                setCover(CoverUtils.buildDefaultCoverUrl(getResources(), coverId), coverResId);
            }
        }

        public void setCover(String coverUri) {
            // A resource id of 0 makes isDefault false, which routes the cover through
            // resizeImages as an attachment.
            setCover(coverUri, 0);
        }

        public void setCover(String coverUri, int coverResId) {
            this.coverUri = coverUri;
            this.coverResId = coverResId;
            setActive(true);
        }

        /**
         * Derives both ids from the current kind and sets them through the Bundle path, so a kind
         * with no positive cover id keeps no cover.
         */
        public void setDefaultCover() {
            Bundle extras = new Bundle();
            extras.putInt("cover_res_id_extra", CoverUtils.getCoverIconResId(kind));
            extras.putInt("cover_id_extra", CoverUtils.getCoverId(kind));
            setCover(extras);
        }

        public boolean isDefault() {
            return coverResId > 0;
        }
    }

    /**
     * friends is the current selection; fixedFriends, once set, is kept and sent to the picker on
     * each open.
     */
    private class FriendsControl extends StateControl {
        private HashSet<Long> friends = new HashSet<Long>();
        private HashSet<Long> fixedFriends;

        public FriendsControl() {
            super(R.id.create_plan_action_people);
        }

        @Override
        public boolean isEmpty() {
            return friends.isEmpty();
        }

        public void pickFriends(Intent result) {
            // A result without the "friends" extra clears the selection.
            if (!result.hasExtra("friends")) {
                friends = new HashSet<Long>();
                setActive(false);
            } else {
                pickFriends((HashSet<Long>) result.getExtras().getSerializable("friends"));
            }
        }

        /**
         * Stores the given set itself, not a copy; the icon is active only for a non-empty set.
         */
        public void pickFriends(HashSet<Long> friends) {
            this.friends = friends;
            if (friends == null || friends.isEmpty()) {
                setActive(false);
            } else {
                setActive(true);
            }
        }

        public void pickFriends(HashSet<Long> friends, HashSet<Long> fixedFriends) {
            pickFriends(friends);

            // A null second argument keeps the previously stored fixed friends.
            if (fixedFriends != null) {
                this.fixedFriends = fixedFriends;
            }
        }

        @Override
        public void onActionClick() {
            // The current selection and the fixed friends travel as extras only when non-empty;
            // the answer returns under PICK_FRIENDS.
            Intent intent = new Intent(CreatePlanActivity.this, PostFriendsActivity.class);

            if (!friends.isEmpty()) {
                intent.putExtra("friends", friends);
            }
            if (fixedFriends != null && fixedFriends.size() > 0) {
                intent.putExtra("ARG_FIXED_FRIENDS",
                        fixedFriends);
            }
            startActivityForResult(intent, CreateActivityConstants.PICK_FRIENDS);
        }
    }

    /**
     * placeId is -1 when no known place is picked; elsewhere any id below 1 is treated as no known
     * place.
     */
    private class LocationControl extends StateControl {
        private String placeName;
        private long placeId = -1;

        public LocationControl() {
            super(R.id.create_plan_action_location);
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        public void pickLocation(Intent result) {
            // The coordinate extras are read but not used by the overload below.
            pickLocation(result.getLongExtra("place", -1), result.getStringExtra("place_name"),
                    result.getFloatExtra("langitude", 0), result.getFloatExtra("longitude", 0));
        }

        public void pickLocation(long placeId, String placeName, float langitude, float longitude) {
            this.placeId = placeId;
            this.placeName = placeName;

            // Inside this inner class the call resolves to LocationControl.checkState, so only the
            // icon is refreshed, not the save button.
            checkState();
            dateControl.updateText();
        }

        @Override
        public void onActionClick() {
            EventLocationActivity.startActivity(CreatePlanActivity.this, placeId,
                    placeName);
        }

        /**
         * The icon is active with a known id, a typed name or a geocoded city.
         */
        public void checkState() {
            setActive(placeId >= 1 || !TextUtils.isEmpty(placeName)
                    || !TextUtils.isEmpty(dateControl.cityName));
        }
    }

    /**
     * Cycles privacy on each tap: PUBLIC, FRIENDS, INVITE, FRIENDS_3M, FRIENDS_5M and back to
     * PUBLIC.
     */
    private class PrivacyControl implements View.OnClickListener {
        private TextView postPrivacy;
        private PostPrivacy privacy = PostPrivacy.PUBLIC;

        public PrivacyControl() {
            postPrivacy = (TextView) findViewById(R.id.create_plan_action_privacy);
            postPrivacy.setTextColor(getResources().getColor(R.color.create_story_privacy));
            postPrivacy.setOnClickListener(this);
            updateView();
        }

        public void setPrivacy(PostPrivacy privacy) {
            this.privacy = privacy;
            updateView();
        }

        /**
         * Disabling dims the left compound drawable and the text; the left drawable exists because
         * updateView always sets one.
         */
        public void setEnabled(boolean enabled) {
            postPrivacy.setEnabled(enabled);
            if (!enabled) {
                postPrivacy.getCompoundDrawables()[0].setAlpha(AlphaUtils.DISABLE_ALPHA);
                postPrivacy.setTextColor(postPrivacy.getTextColors().withAlpha(AlphaUtils.DISABLE_ALPHA));
            }
        }

        @Override
        public void onClick(View v) {
            switch (privacy) {
                case PUBLIC:
                    privacy = PostPrivacy.FRIENDS;
                    break;
                case FRIENDS:
                    privacy = PostPrivacy.INVITE;
                    break;
                case INVITE:
                    privacy = PostPrivacy.FRIENDS_3M;
                    break;
                case FRIENDS_3M:
                    privacy = PostPrivacy.FRIENDS_5M;
                    break;
                case FRIENDS_5M:
                    privacy = PostPrivacy.PUBLIC;
                    break;
            }
            updateView();
            resetFocus();
        }

        private void updateView() {
            switch (privacy) {
                case PUBLIC:
                    postPrivacy.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.create_story_public, 0, 0, 0);
                    postPrivacy.setText(R.string.create_story_privacy_public);
                    break;
                case FRIENDS:
                    postPrivacy.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_lock_active, 0, 0, 0);
                    postPrivacy.setText(R.string.create_story_privacy_friends);
                    break;
                case INVITE:
                    postPrivacy.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.create_story_invite, 0, 0, 0);
                    postPrivacy.setText(R.string.create_story_privacy_invite);
                    break;
                case FRIENDS_3M:
                    postPrivacy.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_lock_active, 0, 0, 0);
                    postPrivacy.setText(R.string.privacy_friends_nearby_3);
                    break;
                case FRIENDS_5M:
                    postPrivacy.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_lock_active, 0, 0, 0);
                    postPrivacy.setText(R.string.privacy_friends_nearby_5);
                    break;
            }
            // In edit mode every refresh disables and dims the control again.
            if (isEditMode())
                setEnabled(false);
        }
    }

    /**
     * Each share button keeps its on or off state as a Boolean tag, which isFbSharing and
     * isTwSharing read in formatCommand.
     */
    private class ShareControl implements View.OnClickListener {
        private ImageButton shareFacebook;
        private ImageButton shareVkontakte;
        private ImageButton shareTwitter;
        private ImageButton shareGoogle;

        public ShareControl() {
            shareFacebook = (ImageButton) findViewById(R.id.post_share_fb);
            // The tag starts inverted from the stored setting because setButtonState below flips
            // it. For example, stored true becomes tag false, then flips to true, shows the active
            // image and saves true again.
            shareFacebook.setTag(!Storage.getCrossPostFb(getApplicationContext()));
            shareFacebook.setOnClickListener(this);

            shareTwitter = (ImageButton) findViewById(R.id.post_share_tw);
            shareTwitter.setTag(!Storage.getCrossPostTw(getApplicationContext()));
            shareTwitter.setOnClickListener(this);

            setButtonState(shareFacebook);
            setButtonState(shareTwitter);
        }

        public void setEnabled(boolean enabled) {
            shareFacebook.setEnabled(enabled);
            shareTwitter.setEnabled(enabled);

            if (!enabled) {
                shareFacebook.setAlpha(AlphaUtils.DISABLE_ALPHA);
                shareTwitter.setAlpha(AlphaUtils.DISABLE_ALPHA);
            }
        }

        public boolean isFbSharing() {
            return shareFacebook != null && (Boolean) shareFacebook.getTag();
        }

        public boolean isTwSharing() {
            return shareTwitter != null && (Boolean) shareTwitter.getTag();
        }

        @Override
        public void onClick(View v) {
            // The fb toggle needs a stored access token; without one the link dialog is shown and
            // the state stays as it was.
            if (v.getId() == R.id.post_share_fb) {
                String fbAcessToken = Storage.getFBAccessToken(CreatePlanActivity.this);
                if (TextUtils.isEmpty(fbAcessToken)) {
                    FbLinkHelper.showLinkDialog(CreatePlanActivity.this);
                    return;
                } else {
                    setButtonState(shareFacebook);
                }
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
         * Flips the tag and shows the matching image; a null tag does nothing. Only the fb and
         * twitter states are saved to Storage, and edit mode dims the button.
         */
        private void setButtonState(ImageButton button) {
            Boolean state = (Boolean) button.getTag();
            if (state != null) {
                state = !state;
                button.setTag(state);
                if (button.getId() == R.id.post_share_fb) {
                    button.setImageResource(state ? R.drawable.create_plan_fb_active
                            : R.drawable.create_plan_fb_normal);
                    if (isEditMode())
                        button.setAlpha(AlphaUtils.DISABLE_ALPHA);
                    Storage.saveCrossPostFb(CreatePlanActivity.this.getApplicationContext(),
                            state);
                } else if (button.getId() == R.id.post_share_gg) {
                    button.setImageResource(state ? R.drawable.google_btn_active
                            : R.drawable.google_btn_inactive);
                    if (isEditMode())
                        button.setAlpha(AlphaUtils.DISABLE_ALPHA);
                } else if (button.getId() == R.id.post_share_tw) {
                    button.setImageResource(state ? R.drawable.create_plan_tw_active
                            : R.drawable.create_plan_tw_normal);
                    if (isEditMode())
                        button.setAlpha(AlphaUtils.DISABLE_ALPHA);
                    Storage.saveCrossPostTw(CreatePlanActivity.this.getApplicationContext(), state);
                } else if (button.getId() == R.id.post_share_vk) {
                    button.setImageResource(state ? R.drawable.vk_btn_active
                            : R.drawable.vk_btn_inactive);
                    if (isEditMode())
                        button.setAlpha(AlphaUtils.DISABLE_ALPHA);
                }
            }
        }
    }

    /**
     * Base for the image-button controllers: level 1 shows active, level 0 inactive, and a click
     * runs the subclass action.
     */
    private abstract class StateControl implements View.OnClickListener {
        protected final ImageButton view;

        public StateControl(int activeId) {
            view = (ImageButton) findViewById(activeId);
            view.setOnClickListener(this);
        }

        public void setActive(boolean active) {
            view.setImageLevel(active ? 1 : 0);
        }

        public abstract boolean isEmpty();

        @Override
        public void onClick(View v) {
            onActionClick();
            resetFocus();
        }

        public abstract void onActionClick();

        public void setEnabled(boolean enabled) {
            view.setEnabled(enabled);
            if (!enabled) {
                AlphaUtils.setAlpha(null, view, null, null);
            } else {
                // 255 is full opacity on the int alpha scale.
                view.setAlpha(255);
            }
        }
    }

    /**
     * Routes query results by token; the cursor is closed after any token, so handlers must not
     * keep it.
     */
    private class CreatePostLoader extends QuickAsyncQueryHandler {
        public CreatePostLoader(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case GROUPS_TOKEN: {
                    loadFriendsGroupId(cursor);
                    break;
                }
            }
            cursor.close();
        }
    }

    /**
     * The Handler is created when the activity is constructed on the main thread, so results for
     * both create and update arrive there.
     */
    private final ResultReceiver reciever = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // 4096 signals that the post was created
            CreatePlanActivity.this.handleResultOfPostCommand(ServiceCommand.RESULT_OK == resultCode);
        }
    };

    /**
     * Every fix repeats the city lookup and a nearby-places request for the current kind.
     */
    private final LocationListener locationListener = new LocationListenerAdapter() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);

            if (getLocation() != null) {
                new GetPlacesNearbyCommand(getLocation(), true, KIND_INDS.get(kind), null)
                        .start(CreatePlanActivity.this);
            }
        }
    };
}
