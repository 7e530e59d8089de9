/*
 * Lets a user choose a profile cover from a grid. The grid starts with two fixed drawable tiles,
 * camera and gallery, followed by covers read from the "covers/user" content URI. All provider
 * access goes through AbsImageLoader, an async query handler; its callbacks rebuild the shared
 * coversCollection and refresh CoverAdapter. The current cover is read from the user's row and
 * shown with a blue frame. Tapping a cover writes it to the user's row and finishes with it as the
 * COVER extra. Camera or gallery images are first copied by the image binder and inserted as new
 * covers. A long press deletes a cover after a confirmation and moves the user to a neighbouring
 * cover if the deleted one was current.
 */
package com.quanolor.event.ui.activities.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.CoverUtils;
import com.quanolor.event.utils.ImagePicker;
import com.quanolor.event.utils.LazyImageBinderAsync2;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserCoverActivity extends TaskManagerActivity implements AdapterView.OnItemClickListener {
    /**
     * Prefix used in grid entries for built-in covers; the result and the user's row use
     * PROFILE_PREFIX in its place.
     */
    public static final String COVER_PREVIEW_PREFIX = "cover_profile_preview_";
    public static final String PROFILE_PREFIX = "user_profile_gallery_";
    /**
     * Entries with this prefix are drawable resource names, looked up by getIdentifier; all other
     * entries are image URIs.
     */
    private static final String INNER_PREFIX = "drawable/";
    public static final String USER_ID = "user_id";
    public static final String COVER = "cover";

    /**
     * Always the first two grid entries, so position 0 is the camera tile and position 1 is the
     * gallery tile.
     */
    private static final List<String> BUTTONS = Arrays.asList(
            INNER_PREFIX + "cover_make_photo",
            INNER_PREFIX + "cover_from_gallery"
    );

    private GridView coverGrid;
    /**
     * Backing list shared with CoverAdapter; updateAdapter rewrites it under a lock.
     */
    private List<String> coversCollection = new ArrayList<String>();
    private CoverAdapter coverAdapter;
    private ImagePicker imagePicker;
    private long userId;
    private LazyImageBinderAsync2 imageBinder;
    private int imageSize;
    /**
     * Current cover, kept in preview-prefix form so getView can compare it with grid entries.
     */
    private String userCover;

    /**
     * Starts the activity for a result, with the user id under USER_ID.
     */
    public static void startActivity(Activity context, long userId, int requestCode) {
        Intent intent = new Intent(context, UserCoverActivity.class);
        intent.putExtra(USER_ID, userId);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_cover_activity);

        // If the extra is missing the id falls back to 0.
        userId = getIntent().getLongExtra(USER_ID, 0);
        imagePicker = new ImagePicker(this);
        imageBinder = new LazyImageBinderAsync2(this);
        coverGrid = (GridView) findViewById(R.id.event_cover_grid);
        coverAdapter = new CoverAdapter(this, coversCollection);
        coverGrid.setAdapter(coverAdapter);
        coverGrid.setOnItemClickListener(this);
        imageSize = (int) getResources().getDimension(R.dimen.cover_grid_item_size);
        // This loader overrides onQueryComplete, so it reads column 0 ("cover") of the user's row
        // rather than building a cover list.
        new ImageLoader() {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // An empty cursor leaves userCover null, so nothing is highlighted.
                if (cursor.moveToFirst()) {
                    setUserCover(cursor.getString(0));
                }
                cursor.close();
            }
        }.loadUserCover(userId);
        // Both queries run asynchronously and their results may arrive in either order; each one
        // refreshes the adapter itself.
        new ImageLoader().loadImages();
        coverGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                boolean handled = true;
                // the two buttons and the last remaining cover cannot be deleted
                if (position == 0 || position == 1 || adapterView.getCount() == 3) {
                    handled = false;
                } else {
                    // With at least four entries, the replacement is the cover after the deleted
                    // one, or the one before it when the last is deleted. For example, with count
                    // 5 and position 4, next is position 3; count-2 is never a button, because
                    // count 3 has already been ruled out.
                    String cover = (String) adapterView.getItemAtPosition(position);
                    String next;
                    if (position == adapterView.getCount() - 1) {
                        next = (String) adapterView.getItemAtPosition(adapterView.getCount() - 2);
                    } else {
                        next = (String) adapterView.getItemAtPosition(position + 1);
                    }
                    onDeleteCover(cover, next);
                }
                // Returning false lets the long press fall through, so it is not consumed.
                return handled;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back also reports the current cover, converted to the profile prefix; when userCover is
        // null no result is set.
        setResult(userCover);
        super.onBackPressed();
    }

    private void onDeleteCover(final String cover, final String next) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cover_remove);
        builder.setMessage(R.string.cover_ask);
        builder.setPositiveButton(R.string.cover_btn_remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The delete starts before the reassignment; when the deleted cover was current,
                // userCover is updated only after the user row update completes.
                removeCover(cover);
                if (cover.equals(userCover)) {
                    new ImageLoader() {

                        @Override
                        protected void onUpdateComplete(int token, Object cookie, int result) {
                            setUserCover(next);
                        }
                    }.save(userId, next);
                }
            }
        });
        builder.setNegativeButton(R.string.cover_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.show();
    }

    private void setUserCover(String cover) {
        // Passed through CoverUtils.replaceCoverPrefix with the preview prefix so it can be
        // compared with grid entries.
        userCover = CoverUtils.replaceCoverPrefix(cover, COVER_PREVIEW_PREFIX);
        coverAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes the row whose "file" equals cover; once done, the binder drops that cover and the
     * list is reloaded.
     */
    private void removeCover(final String cover) {
        ImageLoader loader = new ImageLoader() {
            @Override
            protected void onDeleteComplete(int token, Object cookie, int result) {
                imageBinder.removeCover(cover);
                loadImages();
            }
        };
        loader.removeCover(cover);
    }

    @Override
    protected void onStart() {
        super.onStart();
        imageBinder.onStart();
    }

    @Override
    protected void onStop() {
        // The binder is stopped in onStop, started in onStart and released in onDestroy, so it
        // follows the activity lifecycle.
        imageBinder.onStopWithotRecicle();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        imageBinder.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage;
            switch (requestCode) {
                case ImagePicker.REQUEST_CAMERA:
                    // The camera result is read from the capture file the picker holds, not from
                    // data.
                    selectedImage = Uri.fromFile(imagePicker.getCameraCaptureFile());
                    new SaveImageToGallery().execute(selectedImage);
                    break;
                case ImagePicker.REQUEST_GALLERY:
                    // A gallery result needs data with an image URI; without it nothing is saved.
                    if (data != null) {
                        selectedImage = data.getData();
                        new SaveImageToGallery().execute(selectedImage);
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the list as BUTTONS followed by covers, so positions 0 and 1 always stay the two
     * tiles.
     */
    private void updateAdapter(ArrayList<String> covers) {
        synchronized (coversCollection) {
            coversCollection.clear();
            coversCollection.addAll(BUTTONS);
            coversCollection.addAll(covers);
        }
        coverAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 opens the camera and position 1 the gallery; any other position picks that
        // cover.
        if (position == 0) {
            imagePicker.pickFromCamera();
        } else if (position == 1) {
            imagePicker.pickFromGallery();
        } else {
            String cover = (String) adapterView.getItemAtPosition(position);
            // The update runs asynchronously while the activity finishes right away with the
            // chosen cover.
            new ImageLoader().save(userId, cover);
            goFinish(cover);
        }
    }

    /**
     * Replaces COVER_PREVIEW_PREFIX with PROFILE_PREFIX; for example
     * "drawable/cover_profile_preview_x" becomes "drawable/user_profile_gallery_x". When cover is
     * null the result is left unchanged.
     */
    private void setResult(String cover) {
        if (cover != null) {
            cover = cover.replace(COVER_PREVIEW_PREFIX, PROFILE_PREFIX);
            Intent intent = new Intent();
            intent.putExtra(COVER, cover);
            setResult(Activity.RESULT_OK, intent);
        }
    }

    private void goFinish(String cover) {
        setResult(cover);
        finish();
    }

    /**
     * Copies a picked image into the cover collection in the background, records it as a user
     * cover, then selects it.
     */
    private class SaveImageToGallery extends AsyncTask<Uri, Void, Uri> {
        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = ProgressDialog.show(UserCoverActivity.this, null, getString(R.string.saving_cover));
        }

        @Override
        protected Uri doInBackground(Uri... uris) {
            Uri externalUri = uris[0];
            // A null return means the copy failed; then nothing is inserted and onPostExecute
            // shows an error toast.
            Uri internalUri = imageBinder.saveToCollection(externalUri);
            if (internalUri == null) {
                return null;
            } else {
                ContentValues values = new ContentValues();
                values.put("file", internalUri.toString());
                // The stored "file" value is the copied image's URI, so loadImages lists it among
                // the covers.
                getContentResolver().insert(GlomperStore.contentUri("covers/user"), values);
                return internalUri;
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            progress.dismiss();
            if (uri == null) {
                Toast.makeText(UserCoverActivity.this, R.string.err_save_cover, Toast.LENGTH_SHORT).show();
            } else {
                log.d("CoverGallery: OnItemSelected(): cover=%s", uri.toString());
                // The new cover becomes the user's cover, and the activity finishes with it as the
                // result.
                new ImageLoader().save(userId, uri.toString());
                goFinish(uri.toString());
            }
        }
    }

    private class CoverAdapter extends ArrayAdapter<String> {

        public CoverAdapter(Context context, List<String> coversCollection) {
            super(context, 0, coversCollection);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RemoteImageView imageView;
            // Recycled views are reused; only new ones get their size set from imageSize.
            if (convertView == null) {
                imageView = new RemoteImageView(UserCoverActivity.this);
                RemoteImageView.setupSizeParams(imageView, imageSize, imageSize);
            } else {
                imageView = (RemoteImageView) convertView;
            }

            imageView.setGravity(Gravity.LEFT);
            String item = getItem(position);
            // Only the entry equal to userCover gets the blue frame.
            imageView.setBackgroundResource(item.equals(userCover) ? R.drawable.image_frame_blue : R.drawable.image_frame);
            imageView.setBackgroundColor(Color.YELLOW);
            if (item.startsWith(INNER_PREFIX)) {
                // The entry is a resource name such as "drawable/cover_make_photo", resolved in
                // this package.
                int coverId = getResources().getIdentifier(item, null, getPackageName());
                imageView.setImageResource(coverId);
            } else {
                // Non-drawable entries are image URIs, loaded through ImageUtils.getCoverGridUrl.
                imageBinder.bindLocalImageNotAsync(ImageUtils.getCoverGridUrl(item), imageView);
            }
            return imageView;
        }
    }

    /**
     * Binds the loader to this activity's content resolver, and sends loaded lists into the grid.
     */
    private class ImageLoader extends AbsImageLoader {

        public ImageLoader() {
            super(getContentResolver());
        }

        @Override
        protected void onImageLoaded(ArrayList<String> covers) {
            updateAdapter(covers);
        }

        @Override
        public String getCoverPrefix() {
            // Same as the stored prefix, so built-in entries reach the grid unchanged.
            return COVER_PREVIEW_PREFIX;
        }
    }

    /**
     * Async provider access for covers. Query results become a list passed to onImageLoaded;
     * subclasses choose the prefix and may override the callbacks.
     */
    public static abstract class AbsImageLoader extends QuickAsyncQueryHandler {

        public AbsImageLoader(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            ArrayList<String> covers = new ArrayList<String>();
            while (cursor.moveToNext()) {
                String cover = cursor.getString(0);
                // Only drawable entries have COVER_PREVIEW_PREFIX replaced by the subclass prefix;
                // URI entries are kept as stored.
                if (cover.startsWith(INNER_PREFIX)) {
                    cover = cover.replace(COVER_PREVIEW_PREFIX, getCoverPrefix());
                }
                covers.add(cover);
            }
            cursor.close();
            onImageLoaded(covers);
        }

        /**
         * Lists every cover's "file" column in _ID order; orderBy gives the direction.
         */
        public void loadImages() {
            startQuery(0, null,
                    GlomperStore.contentUri("covers/" + "user"),
                    new String[]{"file"}, null, null, BaseColumns._ID + " " + orderBy());
        }

        public void save(long userId, String cover) {
            // Built-in covers are stored under the profile prefix, keeping the text after the last
            // underscore. "drawable/cover_profile_preview_x" is saved as
            // "drawable/user_profile_gallery_x".
            if (cover.startsWith(INNER_PREFIX)) {
                String coverId = cover.substring(cover.lastIndexOf("_") + 1);
                cover = "drawable/" + PROFILE_PREFIX + coverId;
            }
            ContentValues values = new ContentValues();
            values.put("cover", cover);
            startUpdate(0, null,
                    GlomperStore.contentUri("users/" + "user"),
                    values,
                    BaseColumns._ID + " = ?", new String[]{String.valueOf(userId)});
        }

        /**
         * Reads only the "cover" column of the row whose _ID is userId.
         */
        public void loadUserCover(long userId) {
            startQuery(0, null,
                    GlomperStore.contentUri("users/" + "user"),
                    new String[]{"cover"},
                    BaseColumns._ID + " = ?", new String[]{String.valueOf(userId)},
                    null);
        }

        protected String orderBy() {
            // Ascending by default, so the oldest covers come first; subclasses can override this.
            return "asc";
        }

        protected abstract void onImageLoaded(ArrayList<String> covers);

        public void removeCover(String cover) {
            // Deletes every row whose "file" column matches cover exactly.
            startDelete(0, null, GlomperStore.contentUri("covers/" + "user"), "file = ?", new String[]{cover});
        }

        public abstract String getCoverPrefix();
    }
}
