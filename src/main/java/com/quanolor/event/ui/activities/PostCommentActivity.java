/*
 * Lets the user write a comment on a post, attach photos and send it, or edit the text of an
 * existing comment. The two static starters put either a post id or a comment id into the intent,
 * and onCreate picks edit mode when the comment id is positive. Photos from the picker's camera or
 * gallery result are turned into rounded thumbnails off the UI thread and kept in an ordered map,
 * which setAttachments mirrors into the thumbnail row. Sending starts an update or create command
 * whose outcome reaches postReceiver, which closes the progress dialog and finishes with RESULT_OK
 * on success.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.SuperGalleryPreviewActivity;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand2;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.posts.AlphaUtils;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PostCommentActivity extends BaseActivity {
    /**
     * Extra keys carry the package name as a prefix so they stay distinct from other extras in the
     * same intent.
     */
    private static final String EXTRA_POST_ID = PostCommentActivity.class.getPackage().getName() + ".EXTRA_POST_ID";
    private static final String EXTRA_REMOTE_POST_ID = PostCommentActivity.class.getPackage().getName() + ".EXTRA_REMOTE_POST_ID";
    /**
     * Default for an absent id extra; since only a comment id above zero selects edit mode, this
     * value means create mode.
     */
    private static final long INVALID_POST_ID = -1;

    // edit extra
    private static final String EXTRA_EDIT_COMMENT_ID = PostCommentActivity.class.getPackage().getName() + ".EXTRA_EDIT_COMMENT_ID";
    /**
     * Created on the UI thread with the activity, so postReceiver runs its callback on the main
     * thread, where dismissing the dialog and touching views is allowed.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Local id of the post being commented on; stays -1 when the screen was opened through
     * startEdit.
     */
    private long postId;
    /**
     * Set while a send is in flight; postReceiver dismisses it and clears the field.
     */
    private ProgressDialog progress;
    private View postTextContainer;
    private EditText postText;
    private TextView photoText;
    private ImageView photoIcon;
    private TextView photosCount;
    private LinearLayout photosCountContainer;
    private View photoAction;
    private LinearLayout photosContainer;
    private Button save;
    /**
     * Pixel size of each attachment thumbnail, passed to makeRoundedImage.
     */
    private int imageSize;
    /**
     * Number of thumbnail slots shown and of image rows loaded in edit mode; larger totals appear
     * only as a number in the count badge.
     */
    private static final int MAX_COUNT = 4;
    // edit params
    private long localCommentId;
    private LazyImageBinderAsync2 imageBinder;
    /**
     * Total photo count stored on the edited comment, which can be larger than the MAX_COUNT
     * thumbnails loaded.
     */
    private int editPhotoCounts;

    /**
     * Opens the screen for a new comment; the caller's onActivityResult sees RESULT_OK once the
     * send succeeds.
     */
    public static void startForResult(Activity context, long postLocalId, long remoteId, int requestCode) {
        Intent intent = new Intent(context, PostCommentActivity.class);
        intent.putExtra(EXTRA_POST_ID, postLocalId);
        intent.putExtra(EXTRA_REMOTE_POST_ID, remoteId);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * The id stored here is read back as the comment to edit, not as a post id, so postId stays -1
     * in this mode.
     */
    public static void startEdit(Activity context, long postLocalId, int requestCode) {
        Intent intent = new Intent(context, PostCommentActivity.class);
        intent.putExtra(EXTRA_EDIT_COMMENT_ID, postLocalId);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDimension returns pixels as a float; the cast drops the fraction.
        imageSize = (int) getResources().getDimension(R.dimen.create_post_image_size);
        imageBinder = new LazyImageBinderAsync2(this);

        setContentView(R.layout.create_comment_activity);

        postId = getIntent().getLongExtra(EXTRA_POST_ID, INVALID_POST_ID);

        log.d("PostCommentActivity: post id: %d", postId);

        // Created before init, whose photo button click calls it.
        imagePicker = new ImagePicker(this);
        init();
        // Read only after init because both startEditMode and setNormalMode use views that init
        // looks up.
        localCommentId = getIntent().getLongExtra(EXTRA_EDIT_COMMENT_ID, INVALID_POST_ID);

        if (localCommentId > 0) {
            startEditMode(localCommentId);
        } else {
            setNormalMode();
        }
        // Save starts disabled for an empty box; in edit mode the loaded text later calls
        // checkState again.
        checkState();
    }

    /**
     * Runs two chained queries: token 1 loads the comment row for its text and photo count, then
     * token 2 loads up to MAX_COUNT image rows belonging to that comment, skipping link entities.
     */
    private void startEditMode(final long localCommentId) {
        setEditMod();
        final QuickAsyncQueryHandler editHandler = new QuickAsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // The image query is started only after the comment row is handled, so
                // editPhotoCounts is already set when setPostPhotos compares it.
                if (token == 1) {
                    setPostInfo(cursor);
                    Uri photosUri = GlomperStore.contentUri("items/images");
                    startQuery(2, null, GlomperStore.limit(photosUri, MAX_COUNT), null,
                            "root_id = " + localCommentId + " and type != 'Entity::Link'", null, null);
                } else if (token == 2) {
                    setPostPhotos(cursor);
                }
            }
        };
        Uri commentsUri = GlomperStore.contentUri("stream/posts");
        String where = "posts._id = " + localCommentId;
        editHandler.startQuery(1, null, commentsUri, null, where, null, null);
    }

    private boolean isEditMode() {
        return (localCommentId > 0);
    }

    /**
     * Each image row's url is turned into an attachment, but addAttachment fills the map only in a
     * later onPostExecute, so the row's final look is set by setAttachments through setPhotos as
     * each thumbnail arrives.
     */
    private void setPostPhotos(Cursor cursor) {
        while (cursor.moveToNext()) {
            setPostItem(cursor.getString(cursor.getColumnIndex("image")));
        }
        cursor.close();

        if (attachments.size() > 0) {
            photoIcon.setImageResource(R.drawable.ic_photo_inactive);
            photoAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            photoText.setVisibility(View.GONE);
            photosContainer.setVisibility(View.VISIBLE);
        }

        // For example, a comment with 6 stored photos shows four thumbnails and the badge text
        // "6".
        if (editPhotoCounts > MAX_COUNT) {
            photosCountContainer.setVisibility(View.VISIBLE);
            photosCount.setText(String.valueOf(editPhotoCounts));
        }

        AlphaUtils.setAlpha(photoAction, photoIcon, photosCount, photoText);
    }

    /**
     * Returns whether the text has any non-whitespace character and enables Save to match; "  "
     * gives false and a disabled button.
     */
    private boolean checkState() {
        String str = postText.getText().toString();
        boolean enable = !TextUtils.isEmpty(str.trim());
        save.setEnabled(enable);
        return enable;
    }

    /**
     * An empty cursor means no comment row was found; it is just closed and the form stays blank.
     */
    private void setPostInfo(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            editPhotoCounts = cursor.getInt(cursor.getColumnIndex("_photos_count"));
            setTextAreaActive(true);
            postText.setText(cursor.getString(cursor.getColumnIndex("text")));
            cursor.close();
            checkState();
        }
    }

    private void setPostItem(final String item) {
        // Rows with no image url are skipped, and so is an image the binder does not resolve to a
        // local file (null).
        if (!TextUtils.isEmpty(item)) {
            final Uri uri2 = Uri.parse(ImageUtils.getScaleImageUri(item, 5));
            final Uri file = imageBinder.getFile(uri2);
            if (file != null) {
                addAttachment(file);
            }
        }
    }

    /**
     * The photo button is disabled because the edit path sends only the text through
     * UpdatePostCommand.
     */
    private void setEditMod() {
        photoAction.setEnabled(false);
        save.setText(R.string.btn_edit);
        AlphaUtils.setAlpha(photoAction, photoIcon, photosCount, photoText);
    }

    private void setNormalMode() {
        // Full opacity for the photo button background in create mode.
        photoAction.getBackground().setAlpha(255);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Image binder work follows the activity's visible lifetime, starting here and stopping in
        // onStop.
        imageBinder.onStart();
    }

    @Override
    protected void onStop() {
        imageBinder.onStopWithotRecicle();
        super.onStop();
    }

    private void init() {
        RemoteImageView avatar = (RemoteImageView) findViewById(R.id.post_avatar);
        imageBinder.bindAvatar(
                Storage.getMyAvatarUrl(this),
                avatar);

        postTextContainer = findViewById(R.id.post_text_container)
        ;
        postText = (EditText) findViewById(R.id.post_text);
        // The box looks active while focused; after focus leaves it stays active only if it holds
        // text.
        postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused){
                    setTextAreaActive(true);
                }else{
                    setTextAreaActive(!TextUtils.isEmpty(postText.getText()));
                }
            }
        });
        postText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Save is re-evaluated after every change to the text.
                checkState();
            }
        });
        postText.requestFocus();
        // Keeps the soft keyboard open so the user can type at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        photoIcon = (ImageView) findViewById(R.id.post_photo_icon);
        photoText = (TextView) findViewById(R.id.post_photo_label);
        photoAction = findViewById(R.id.post_action_photo);
        photosContainer = (LinearLayout) findViewById(R.id.post_photos);
        photosCountContainer = (LinearLayout) findViewById(R.id.post_photos_count_container);
        photosCount = (TextView) findViewById(R.id.post_photos_count);
        photoAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePicker.pickImage();
            }
        });

        save = (Button) findViewById(R.id.create_post_save_button);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the text again before sending, not only through the enabled state.
                if (checkState()) {
                    postNewComment();
                }
            }
        });
    }
    
    /**
     * Swaps the container background and the text color between the active and inactive resources.
     */
    private void setTextAreaActive(boolean active){
        int backgroundRes,colorRes;
        if (active){
            backgroundRes = R.drawable.create_post_text_area_bg_active;
            colorRes      = R.color.add_post_active_text_color;
        }else{
            backgroundRes = R.drawable.create_post_text_area_bg_inactive;
            colorRes      = R.color.add_post_inactive_text_color; 
        }
        postTextContainer.setBackgroundResource(backgroundRes);
        postText.setTextColor(getResources().getColor(colorRes));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // image captured by the camera
            case ImagePicker.REQUEST_CAMERA: {
                // The camera wrote the photo to the file the picker prepared, so the attachment is
                // built from that file.
                File file = imagePicker.getCameraCaptureFile();
                Uri uri = Uri.fromFile(file);
                log.d("Image from camera: %s", uri);
                addAttachment(uri);
            }
            break;
            // image picked from the system gallery
            case ImagePicker.REQUEST_GALLERY: {
                if (data != null) {
                    Uri uri = data.getData();
                    log.d("Image from gallery: %s", uri);
                    // A gallery pick goes through the preview screen first; its answer returns
                    // under request code 0, handled below.
                    Intent intent = new Intent(this, SuperGalleryPreviewActivity.class);
                    intent.setData(uri);
                    doNotCancelServices = true;
                    startActivityForResult(intent, 0);
                }
            }
            break;

            // Result of the preview screen started just above; its data uri becomes the
            // attachment.
            case 0: {
                if (data != null) {
                    Uri uri = data.getData();
                    log.d("Image from SuperGalleryPreviewActivity: %s", uri);
                    addAttachment(uri);
                }
            }
            break;
        }
    }

    /**
     * Insertion order keeps thumbnails in the order they were added, and keying by uri makes a
     * repeated uri replace its bitmap instead of adding a second slot.
     */
    private final Map<Uri, Bitmap> attachments = new LinkedHashMap<Uri, Bitmap>();

    /**
     * Content uris get a MediaStore micro thumbnail looked up by the numeric last path segment;
     * file uris are decoded at 128x128 and center-cropped to 96x96; for any other scheme thumb
     * stays null and that is what makeRoundedImage receives.
     */
    private void addAttachment(final Uri uri) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap thumb = null;
                String scheme = uri.getScheme();
                if ("content".equals(scheme)) {
                    thumb = MediaStore.Images.Thumbnails.getThumbnail(
                            getContentResolver(), Long.valueOf(uri.getLastPathSegment()),
                            MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
                } else if ("file".equals(scheme)) {
                    Bitmap source = null;
                    try {
                        source = ImageDiskCache.getBitmap(PostCommentActivity.this, new File(uri.getSchemeSpecificPart()), 128, 128);
                        // Only the cropped copy is kept, so the decoded source is recycled in
                        // finally, also when cropping throws.
                        thumb = ThumbnailUtils.extractThumbnail(source, 96, 96);
                    } catch (Exception e) {
                        log.e(e, "Unable to create thumbnail for %s", uri);
                    } finally {
                        if (source != null) {
                            source.recycle();
                        }
                    }
                }
                return ImageDiskCache.makeRoundedImage(PostCommentActivity.this, thumb,
                        imageSize, 7);
            }

            @Override
            protected void onPostExecute(Bitmap thumb) {
                // A null result adds nothing, so the pick is dropped without a message.
                if (thumb != null) {
                    log.d("CommentView: new attachment: %s", uri);
                    // The bitmap being replaced is recycled only after the views have been rebound
                    // to the new one.
                    final Bitmap old = attachments.get(uri);
                    attachments.put(uri, thumb);
                    setAttachments();
                    if (old != null) {
                        old.recycle();
                    }
                }
            }
        }.execute();
    }

    private ImagePicker imagePicker;

    /**
     * In edit mode taps on thumbnails do nothing, so photos can't be removed there.
     */
    private final View.OnClickListener onAttachClickListsner = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (!isEditMode()) {
                onAttachmentClick(view);
            }
        }
    };

    /**
     * setAttachments stores each slot's uri as its tag; a slot with no tag is ignored.
     */
    private void onAttachmentClick(final View view) {
        final Uri uri = (Uri) view.getTag();
        if (uri != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.image_attach_rm_title)
                    .setMessage(R.string.image_attach_rm_message)
                    .setNegativeButton(R.string.image_attach_rm_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.image_attach_rm_btn_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // After removal setAttachments shifts the remaining thumbnails left
                            // and hides the freed slot.
                            final Bitmap old = attachments.remove(uri);
                            old.recycle();
                            view.setTag(null);
                            setAttachments();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Reuses the children of photosContainer by index and inflates a new slot only when none
     * exists yet. For example, with 5 attachments slots 0 to 3 are filled and the badge shows 5;
     * after dropping to 2, slots 2 and 3 are hidden.
     */
    private void setAttachments() {
        setPhotos(attachments.isEmpty());
        int i = 0;
        LayoutInflater li = LayoutInflater.from(this);
        for (Map.Entry<Uri, Bitmap> entry : attachments.entrySet()) {
            // Stops once MAX_COUNT slots are filled.
            if (MAX_COUNT < i + 1) {
                break;
            }
            View attach = photosContainer.getChildAt(i);
            if (attach == null) {
                attach = li.inflate(R.layout.create_post_control_bitmap, null);
                photosContainer.addView(attach);
                attach.setOnClickListener(onAttachClickListsner);
            } else {
                attach.setVisibility(View.VISIBLE);
            }

            ImageView imageView = (ImageView) ((RelativeLayout) attach).findViewById(R.id.create_post_control_bitmap_background);
            imageView.setBackgroundDrawable(new BitmapDrawable(entry.getValue()));
            attach.setTag(entry.getKey());
            i += 1;
        }
        // Hides slots left over from an earlier, larger set; the loop stops at the first missing
        // child because slots are only ever appended in order.
        for (int j = i; j < MAX_COUNT; j++) {
            View attach = photosContainer.getChildAt(j);
            if (attach == null) {
                break;
            } else {
                attach.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches the photo area between its empty and filled look; the count badge appears above
     * MAX_COUNT photos and in edit mode shows editPhotoCounts rather than the map size.
     */
    private void setPhotos(boolean empty) {
        if (!empty) {
            photoIcon.setImageResource(R.drawable.ic_photo_inactive);
            photoAction.setBackgroundResource(R.drawable.create_post_action_btn_active);
            photoText.setVisibility(View.GONE);
            photosContainer.setVisibility(View.VISIBLE);

            if (attachments.size() > MAX_COUNT || ((isEditMode() && editPhotoCounts > MAX_COUNT))) {
                photosCountContainer.setVisibility(View.VISIBLE);
                photosCount.setText(isEditMode()? String.valueOf(editPhotoCounts) : String.valueOf(attachments.size()));
            } else {
                photosCountContainer.setVisibility(View.GONE);
            }
        } else {
            photoIcon.setImageResource(R.drawable.ic_photo);
            photoAction.setBackgroundResource(R.drawable.create_post_action_btn_inactive);
            photoText.setVisibility(View.VISIBLE);
            photosContainer.setVisibility(View.GONE);
            photosCountContainer.setVisibility(View.GONE);
        }

        if (isEditMode()) {
            AlphaUtils.setAlpha(photoAction, photoIcon, photosCount, photoText);
        }
    }

    /**
     * True only when the trimmed text is blank and no photo is attached.
     */
    private boolean isCommentEmpty() {
        final String text = postText.getText().toString();
        return TextUtils.isEmpty(text.trim())
                && attachments.isEmpty();
    }

    /**
     * Edit mode sends the comment's local id and new text through UpdatePostCommand; create mode
     * builds the event on the UI thread, then resizes images and starts the upload command in the
     * background. Both report to postReceiver.
     */
    private void postNewComment() {
        if (isCommentEmpty()) {
            Toast.makeText(this, getString(R.string.post_comment_empty_hint), Toast.LENGTH_SHORT).show();
        } else {
            // Indeterminate dialog that can't be cancelled, so the user waits for postReceiver.
            progress = ProgressDialog.show(this, "", getString(R.string.post_sending), true, false);
            log.d("Posting new comment for %d", postId);
            if (isEditMode()) {
                new UpdatePostCommand(localCommentId, -1, "", postText.getText().toString(), postReceiver).start(getApplicationContext());
            } else {
                CreatePostCommand.Builder builder = new CreatePostCommand.Builder();
                builder.setText(postText.getText().toString());
                // The event is built from the current text and postId before the background task
                // starts, so later typing does not change it.
                final JSONObject event = builder.create(PostType.POST, postId, getApplicationContext());

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void[] voids) {
                        // Resizing does disk work, so it runs here and not on the UI thread.
                        Uri[] uris = resizeImages();
                        new CreatePostWithAttachmentsCommand2(event, uris, postReceiver).start(getApplicationContext());
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Copies the map's keys into an array in insertion order.
     */
    private Uri[] getAtatchments() {
        Set<Uri> uris = attachments.keySet();
        Uri[] result = new Uri[uris.size()];
        uris.toArray(result);
        return result;
    }

    /**
     * Each attachment is resized within the upload bounds without cropping, saved as a jpg in the
     * cache folder, and its entry replaced by that file's uri; when the folder is missing or
     * resizing throws, the original uri stays.
     */
    private Uri[] resizeImages() {
        ImageDiskCache imageCache = new ImageDiskCache(this);
        Uri[] uris = getAtatchments();
        for (int i = 0; i < uris.length; i++) {
            Uri imageUri = uris[i];
            File folderFile = ImageUtils.getCacheFolder(getApplicationContext());
            if (folderFile == null || !folderFile.exists()) {
                continue;
            }
            try {
                File file = imageCache.resizeAndSaveWithoutCrop(imageUri, ImageUtils.UPLOAD_IMAGE_W, ImageUtils.UPLOAD_IMAGE_H, new File(folderFile, "glomper_" + System.currentTimeMillis() + ".jpg"));
                uris[i] = Uri.fromFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Released once every image has been processed.
        imageCache.destroy();
        return uris;
    }

    /**
     * Reports success to the starting activity and closes the screen.
     */
    private void onCommentPosted() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shared by both commands; it closes the dialog for any result, and on failure the activity
     * stays open with the text kept so the user can retry.
     */
    private final ResultReceiver postReceiver = new ResultReceiver(uiHandler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
            // 4096 signals a successful command
            if (ServiceCommand.RESULT_OK == resultCode) {
                onCommentPosted();
            } else {
                Toast.makeText(PostCommentActivity.this, getString(R.string.post_send_fail_hint), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
