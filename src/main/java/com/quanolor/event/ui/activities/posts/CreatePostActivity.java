/*
 * Collects a post on one screen and sends it as a background command. onCreate reads the intent
 * and builds the views. It then either loads the text of an existing post (edit mode) or prepares
 * a new post from shared content, the camera or the gallery. Every change that can make the post
 * sendable ends in checkState, which enables the save button. Picker screens report back through
 * onActivityResult into the pick methods, which fill the fields that send later packs into a JSON
 * post; the results of both the create and the update command arrive on receiver.
 */
package com.quanolor.event.ui.activities.posts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand2;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.events.CreateActivityConstants;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.util.FbLinkHelper;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.MultiTableColumnMap;
import com.quanolor.event.utils.adapter.TextWatcherAdapter;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a new post: text, photos, a status, friends it is with, a place and sharing to Facebook
 * and Twitter. Given an event, the post goes into that event. With an edit id only the text of
 * that post is changed.
 */
public class CreatePostActivity extends BaseActivity implements CreateActivityConstants {

    /**
     * Intent extras read in onCreate: ARG_START_PHOTO opens the image picker at once, ARG_PRIVATE
     * makes a new post need the friends group, and an ARG_EDIT_POST_ID above 0 switches to edit
     * mode.
     */
    public static final String ARG_START_PHOTO = "ARG_START_PHOTO";
    public static final String ARG_EVENT_ID = "ARG_EVENT_ID";
    public static final String ARG_EVENT_NAME = "ARG_EVENT_NAME";
    public static final String ARG_PRIVATE = "ARG_PRIVATE";
    public static final String ARG_EDIT_POST_ID = "ARG_EDIT_POST_ID";

    /**
     * Most photos per post; both the photo button and the thumbnail callback enforce it.
     */
    private static final int MAX_COUNT = 4;
    /**
     * Value of the kind column that marks the friends group in the groups table.
     */
    private static final int FRIENDS_GROUP_KIND = 0;

    /**
     * Created with the activity on the main thread, so receiver delivers command results there. It
     * is declared before receiver because field initializers run in order and receiver's needs it.
     */
    private final Handler uiHandler = new Handler();
    private ImagePicker imagePicker;
    private ProgressDialog progress;
    private EditText postText;
    private View save;
    private LinearLayout photosContainer;
    private TextView statusText;
    private TextView withText;
    private TextView locationText;
    private ImageButton shareFacebook;
    private ImageButton shareTwitter;
    /**
     * Edge in pixels of the square thumbnails, read from create_post_image_size.
     */
    private int imageSize;

    /**
     * 0 when not posting into an event; any value above 0 hides the place chooser and becomes the
     * post's place.
     */
    private long eventId;
    private boolean isPrivate;
    private long editPostId;
    /**
     * Stays -1 until loadFriendsGroupId finds the group; while it is -1 a new private post cannot
     * be saved.
     */
    private long friendsGroupId = -1;

    /**
     * Status kind sent with the post; it stays 1 until the status screen returns another.
     */
    private int kind = 1;
    private String statusEntity;
    /**
     * -1 means none; it is only sent together with a non-empty statusEntity.
     */
    private long statusEntityId = -1;
    /**
     * pickLocation stores whatever id it gets, and send uses it only when it is above 0.
     */
    private long placeId = -1;
    /**
     * Ids of the users the post is with; pickFriends replaces the whole set, and it is handed to
     * the friends screen so that screen starts from the current choice.
     */
    private HashSet<Long> friends = new HashSet<Long>();
    /**
     * Keyed by image Uri in the order of picking; the values are the thumbnails shown.
     */
    private final Map<Uri, Bitmap> attachments = new LinkedHashMap<Uri, Bitmap>();

    /**
     * Layout of the screen; it must hold the views looked up in onCreate, the status row being
     * optional.
     */
    protected int getLayoutId() {
        return R.layout.create_post_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Anything but a successful send, such as leaving with back, reports cancelled to the
        // caller.
        setResult(RESULT_CANCELED);

        imageSize = (int) getResources().getDimension(R.dimen.create_post_image_size);
        imagePicker = new ImagePicker(this);

        Intent intent = getIntent();
        eventId = intent.getLongExtra(ARG_EVENT_ID, 0L);
        isPrivate = intent.getBooleanExtra(ARG_PRIVATE, false);
        // 0 when absent, which isEditMode treats as a new post.
        editPostId = intent.getLongExtra(ARG_EDIT_POST_ID, 0L);

        initUi(intent.getStringExtra(ARG_EVENT_NAME));

        // Edit mode skips the group lookup and shared content, since only the text is sent.
        if (isEditMode()) {
            loadPost();
        } else {
            if (isPrivate) {
                // Asynchronous; save stays disabled for this private post until the query returns
                // a group.
                loadFriendsGroupId();
            }
            if (intent.getBooleanExtra(ARG_START_PHOTO, false)) {
                // The picked image comes back through onActivityResult.
                imagePicker.pickImage();
            }
            // A share from another app (ACTION_SEND, see the manifest) brings its text or image.
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                postText.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
                Uri shared = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (shared != null) {
                    addAttachment(shared);
                }
            }
        }
        // Sets the button for the starting state before any asynchronous load finishes; e.g. a
        // share carrying only text enables save at once, while a shared image waits for its
        // thumbnail.
        checkState();
    }

    private void initUi(String eventName) {
        TextView title = (TextView) findViewById(R.id.post_title);
        if (!TextUtils.isEmpty(eventName)) {
            title.setText(eventName);
        }

        postText = (EditText) findViewById(R.id.post_text);
        postText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-evaluates whether the post can be sent.
                checkState();
            }
        });

        photosContainer = (LinearLayout) findViewById(R.id.post_photos);
        findViewById(R.id.post_action_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps at the limit are ignored; thumbnails still being made are not counted here,
                // so addAttachment checks again.
                if (attachments.size() < MAX_COUNT) {
                    imagePicker.pickImage();
                }
            }
        });

        View selectStatus = findViewById(R.id.post_select_status);
        // The status row is optional in the layout; without it statusText stays null, which
        // loadPost checks.
        if (selectStatus != null) {
            statusText = (TextView) findViewById(R.id.post_status_text);
            selectStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CreatePostActivity.this, PostStatusActivity.class);
                    intent.putExtra(PostStatusActivity.STATUS_EXTRA, kind);
                    // Inside an event the event is the place, so no check-in is offered.
                    intent.putExtra(PostStatusActivity.ARG_ALLOW_CHECKIN, eventId <= 0);
                    startActivityForResult(intent, PICK_STATUS);
                }
            });
        }

        withText = (TextView) findViewById(R.id.post_with_text);
        findViewById(R.id.post_action_add_friend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreatePostActivity.this, PostFriendsActivity.class);
                // The current set is handed over so the friends screen opens with it selected.
                intent.putExtra(PostFriendsActivity.FRIENDS_EXTRA, friends);
                startActivityForResult(intent, PICK_FRIENDS);
            }
        });

        locationText = (TextView) findViewById(R.id.post_location_text);
        View location = findViewById(R.id.post_action_location);
        // A post inside an event takes the event as its place.
        location.setVisibility(eventId > 0 ? View.GONE : View.VISIBLE);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CreatePostActivity.this, PostLocationActivity.class), PICK_LOCATION);
            }
        });

        View.OnClickListener onShare = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing to Facebook needs a linked account.
                if (v == shareFacebook && TextUtils.isEmpty(Storage.getFBAccessToken(CreatePostActivity.this))) {
                    FbLinkHelper.showLinkDialog(CreatePostActivity.this);
                } else {
                    // The tag, set by setShareState before any click, holds the current Boolean,
                    // so a tap flips it.
                    setShareState((ImageButton) v, !(Boolean) v.getTag());
                }
            }
        };
        shareFacebook = (ImageButton) findViewById(R.id.post_share_fb);
        shareFacebook.setOnClickListener(onShare);
        // The initial state comes from the saved preference, which setShareState writes back.
        setShareState(shareFacebook, Storage.getCrossPostFb(this));
        shareTwitter = (ImageButton) findViewById(R.id.post_share_tw);
        shareTwitter.setOnClickListener(onShare);
        setShareState(shareTwitter, Storage.getCrossPostTw(this));

        save = findViewById(R.id.create_post_save_button);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // progress is non-null while a send is running, so repeated taps do not send
                // twice.
                if (checkState() && progress == null) {
                    send();
                }
            }
        });
    }

    /**
     * The tag holds whether the post is shared there; the choice is kept as the new default.
     */
    private void setShareState(ImageButton button, boolean share) {
        // send casts this tag to Boolean to set cross-posting, so it must always be set here
        // first.
        button.setTag(share);
        if (button == shareFacebook) {
            button.setBackgroundResource(share ? R.drawable.facebook_btn_active : R.drawable.facebook_btn_inactive);
            // Saved on every change, including the one at start-up, so the next post opens with
            // the same choice.
            Storage.saveCrossPostFb(getApplicationContext(), share);
        } else {
            button.setBackgroundResource(share ? R.drawable.twitter_btn_active : R.drawable.twitter_btn_inactive);
            Storage.saveCrossPostTw(getApplicationContext(), share);
        }
    }

    private boolean isEditMode() {
        return editPostId > 0;
    }

    /**
     * A post needs text or a photo; a post in a private event also needs the friends group, which
     * it is shown to.
     */
    private boolean checkState() {
        // Example: text of only spaces and no photo gives false; a photo alone gives true, unless
        // the post is new and private and friendsGroupId is still -1.
        boolean ok = (!TextUtils.isEmpty(postText.getText().toString().trim()) || !attachments.isEmpty())
                && (isEditMode() || !isPrivate || friendsGroupId != -1);
        // The button mirrors the result, and the save handler also uses the returned value.
        save.setEnabled(ok);
        return ok;
    }

    private void loadFriendsGroupId() {
        new QuickAsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // Only the first matching group is used; with none, friendsGroupId stays -1 and
                // saving stays blocked.
                if (cursor.moveToFirst()) {
                    friendsGroupId = cursor.getLong(0);
                }
                cursor.close();
                // Rechecked because the save button may now be enabled.
                checkState();
            }
        }.startQuery(0, null, GlomperStore.contentUri("groups"), new String[] {"_id"}, "kind=?",
                new String[] {String.valueOf(FRIENDS_GROUP_KIND)}, null);
    }

    /**
     * Edit mode shows the post's text; photos, status, friends, place and sharing stay as they
     * were posted.
     */
    private void loadPost() {
        // Controls for fields that an edit does not send are disabled.
        findViewById(R.id.post_action_photo).setEnabled(false);
        findViewById(R.id.post_action_add_friend).setEnabled(false);
        findViewById(R.id.post_action_location).setEnabled(false);
        // The status row exists only when the layout has it, and statusText is set only in that
        // case.
        if (statusText != null) {
            findViewById(R.id.post_select_status).setEnabled(false);
        }
        shareFacebook.setEnabled(false);
        shareTwitter.setEnabled(false);
        new QuickAsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor.moveToFirst()) {
                    // The stream view joins tables, so the text column is looked up by table and
                    // column name.
                    MultiTableColumnMap map = new MultiTableColumnMap(cursor);
                    // Only the first row for the post id is read; with no row the text stays empty
                    // and save stays disabled.
                    postText.setText(cursor.getString(map.getColumnIndex("posts", "text")));
                }
                cursor.close();
                checkState();
            }
        }.startQuery(0, null, GlomperStore.contentUri("stream/view"), null, "posts._id = ?",
                new String[] {String.valueOf(editPostId)}, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves every field as it was.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case ImagePicker.REQUEST_CAMERA:
                // The camera writes to the picker's capture file, so the result's data is not
                // read.
                addAttachment(Uri.fromFile(imagePicker.getCameraCaptureFile()));
                break;
            case ImagePicker.REQUEST_GALLERY:
                if (data != null) {
                    // Keeps the services running while the preview covers this screen.
                    doNotCancelServices = true;
                    SuperGalleryPreviewActivity.start(this, data.getData());
                }
                break;
            // A result with request code 0 brings an image Uri that is added as an attachment.
            case 0:
                if (data != null) {
                    addAttachment(data.getData());
                }
                break;
            case PICK_STATUS:
                if (data != null) {
                    pickStatus(data);
                }
                break;
            case PICK_FRIENDS:
                if (data != null) {
                    // The friends screen returns the whole new set, which replaces the old one.
                    pickFriends((HashSet<Long>) data.getSerializableExtra(PostFriendsActivity.FRIENDS_EXTRA));
                }
                break;
            case PICK_LOCATION:
                if (data != null) {
                    pickLocation(data.getLongExtra(PostLocationActivity.PLACE_EXTRA, -1),
                            data.getStringExtra(PostLocationActivity.PLACE_EXTRA_NAME));
                }
                break;
        }
    }

    /**
     * The status screen returns the kind and its text, and for some kinds an entity (what is
     * watched, read...) or the place checked in at.
     */
    private void pickStatus(Intent data) {
        // The defaults match the field defaults: kind 1 and entity id -1.
        kind = data.getIntExtra(PostStatusActivity.STATUS_EXTRA, 1);
        statusEntity = data.getStringExtra(PostSelectEntityActivity.ENTITY_TEXT_EXTRA);
        statusEntityId = data.getLongExtra(PostSelectEntityActivity.ENTITY_ID_EXTRA, -1);
        String text = data.getStringExtra(PostStatusActivity.STATUS_TEXT_EXTRA);
        // statusText is non-null here, since this is reached only from the status row. Example:
        // the text "Watching" with the entity "a film" shows "Watching a film"; with no entity,
        // only the text is shown.
        statusText.setText(TextUtils.isEmpty(statusEntity) ? text : text + " " + statusEntity);
        // A check-in returned by the status screen overrides any place picked before.
        if (data.hasExtra(PostLocationActivity.PLACE_EXTRA)) {
            pickLocation(data.getLongExtra(PostLocationActivity.PLACE_EXTRA, -1),
                    data.getStringExtra(PostLocationActivity.PLACE_EXTRA_NAME));
        }
    }

    /**
     * Shows the names of the friends picked; an empty or missing set clears them.
     */
    private void pickFriends(HashSet<Long> picked) {
        // The set is kept as returned and later passed back to the friends screen.
        friends = picked == null ? new HashSet<Long>() : picked;
        ArrayList<String> names = new ArrayList<String>();
        // The query is skipped for an empty set, which leaves the names empty and clears the text.
        if (!friends.isEmpty()) {
            Cursor c = getContentResolver().query(GlomperStore.contentUri("users/user"), new String[] {"full_name"},
                    "_id in (" + Utils.toString(friends) + ")", null, null);
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
            c.close();
        }
        // Ids with no user row add no name.
        withText.setText(TextUtils.join(", ", names));
    }

    /**
     * A place id of 0 or less detaches the place.
     */
    private void pickLocation(long id, String name) {
        // Stored even when not above 0; send then leaves the place out.
        placeId = id;
        locationText.setText(id > 0 ? name : "");
    }

    /**
     * Makes a rounded thumbnail off the UI thread; an image that cannot be read is left out.
     */
    private void addAttachment(final Uri uri) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    // An unreadable uri throws here, and the catch turns that into no thumbnail.
                    InputStream in = getContentResolver().openInputStream(uri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of each side; e.g. a 4000x3000 photo comes out at about
                    // 1000x750, which is enough for a thumbnail and uses far less memory.
                    options.inSampleSize = 4;
                    Bitmap source = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    if (source == null) {
                        return null;
                    }
                    // Crops the centre to a square of imageSize before rounding.
                    Bitmap thumb = ThumbnailUtils.extractThumbnail(source, imageSize, imageSize);
                    return ImageDiskCache.makeRoundedImage(CreatePostActivity.this, thumb, imageSize, 7);
                } catch (Exception e) {
                    log.e(e, "CreatePostActivity: cannot read %s", uri);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap thumb) {
                // The limit is checked again because several decodes can be in flight; with three
                // photos shown and two pending, only the first to finish is added.
                if (thumb != null && attachments.size() < MAX_COUNT) {
                    // A Uri added twice keeps one entry and its original place in the order, with
                    // its thumbnail replaced.
                    attachments.put(uri, thumb);
                    showAttachments();
                    checkState();
                }
            }
        }.execute();
    }

    /**
     * One create_post_control_bitmap per photo; a tap on one removes it.
     */
    private void showAttachments() {
        // The strip is rebuilt from the map each time, so its order matches the order of picking.
        photosContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Map.Entry<Uri, Bitmap> entry : attachments.entrySet()) {
            View attach = inflater.inflate(R.layout.create_post_control_bitmap, photosContainer, false);
            ((ImageView) attach.findViewById(R.id.create_post_control_bitmap_background))
                    .setBackgroundDrawable(new BitmapDrawable(getResources(), entry.getValue()));
            // Captured per row so the tap removes this entry even after the map changes.
            final Uri uri = entry.getKey();
            attach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachments.remove(uri);
                    showAttachments();
                    checkState();
                }
            });
            photosContainer.addView(attach);
        }
        // Hidden when empty so a blank strip takes no space.
        photosContainer.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void send() {
        // Not cancelable; it stays until receiver dismisses it, and while it exists the save
        // button does nothing.
        progress = ProgressDialog.show(this, "", getString(R.string.post_sending), true, false);
        if (isEditMode()) {
            // Edit mode sends only the post id and the new text.
            new UpdatePostCommand(editPostId, -1, "", postText.getText().toString(), receiver)
                    .start(getApplicationContext());
            return;
        }

        CreatePostCommand.Builder builder = new CreatePostCommand.Builder();
        builder.setText(postText.getText().toString());
        builder.setKind(kind);
        if (!TextUtils.isEmpty(statusEntity)) {
            builder.setStatusEntity(statusEntity, statusEntityId);
        }
        // A post inside an event has the event as its place.
        if (eventId > 0) {
            builder.setPlace(eventId);
        } else if (placeId > 0) {
            builder.setPlace(placeId);
        }
        for (Long friend : friends) {
            builder.addCheckedUser(friend);
        }
        // checkState allows a new private post only once friendsGroupId is found, so a real id is
        // added here.
        if (isPrivate) {
            builder.addGroup(friendsGroupId);
        }
        // The tags hold the states last set by setShareState.
        builder.setCrossPost("fb", (Boolean) shareFacebook.getTag())
                .setCrossPost("twitter", (Boolean) shareTwitter.getTag());
        // The JSON is built on the UI thread while the view state is read; only resizing and
        // starting the command move to the background.
        final org.json.JSONObject post = builder.create(PostType.POST, getApplicationContext());
        // A separate array, so resizing can replace its entries without touching attachments.
        final Uri[] images = attachments.keySet().toArray(new Uri[attachments.size()]);

        // Resizing touches the disk, so it runs off the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new CreatePostWithAttachmentsCommand2(post, resizeImages(images), receiver).start(getApplicationContext());
                return null;
            }
        }.execute();
    }

    /**
     * Writes an upload-sized JPEG of each image into the cache folder; an image that cannot be
     * resized is sent as it is.
     */
    private Uri[] resizeImages(Uri[] uris) {
        // One cache helper serves all the images and is released after the loop.
        ImageDiskCache imageCache = new ImageDiskCache(this);
        File folder = ImageUtils.getCacheFolder(getApplicationContext());
        for (int i = 0; i < uris.length; i++) {
            // Without a usable cache folder the loop stops, and the remaining images keep their
            // original Uris.
            if (folder == null || !folder.exists()) {
                break;
            }
            try {
                // The index keeps file names apart when several images are written in the same
                // millisecond.
                File file = imageCache.resizeAndSaveWithoutCrop(uris[i], ImageUtils.UPLOAD_IMAGE_W, ImageUtils.UPLOAD_IMAGE_H,
                        new File(folder, "glomper_" + System.currentTimeMillis() + "_" + i + ".jpg"));
                // The entry is replaced only after a successful write; a failed image keeps its
                // original Uri.
                uris[i] = Uri.fromFile(file);
            } catch (Exception e) {
                log.e(e, "CreatePostActivity: cannot resize %s", uris[i]);
            }
        }
        imageCache.destroy();
        // The same array, now pointing at resized files wherever that worked.
        return uris;
    }

    private final ResultReceiver receiver = new ResultReceiver(uiHandler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared on every result, so after a failure the user can tap save again.
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
            // 4096 signals a successful command
            if (ServiceCommand.RESULT_OK == resultCode) {
                // Only a successful command reports OK to the caller.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(CreatePostActivity.this, R.string.post_send_fail_hint, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the picker's cached files off the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ImagePicker.clearCahe(getApplicationContext());
                return null;
            }
        }.execute();
    }
}
