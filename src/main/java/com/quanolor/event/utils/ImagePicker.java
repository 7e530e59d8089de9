/*
 * Starts the camera, gallery or cover-picker activities for the owner activity through
 * startActivityForResult, and keeps one temporary folder on external storage for captured and
 * processed images. The two dialogs only turn a tapped row into one of those launches; nothing is
 * returned to the caller here, since every result reaches the owner's onActivityResult. For
 * REQUEST_CAMERA the owner reads the picture from getCameraCaptureFile(), because EXTRA_OUTPUT
 * directs the camera to write there. getTempDir and clearCahe are static, so code without a picker
 * instance can find or empty the same folder.
 */
package com.quanolor.event.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.events.EventCoverActivity;

import java.io.File;

/**
 * Gets an image for its owner activity from the camera, the gallery or, for covers, the built-in
 * covers. The results arrive in the owner's onActivityResult under the request codes below: the
 * camera writes to getCameraCaptureFile(), the gallery returns the image in the data Uri, and the
 * cover picker returns EventCoverActivity's extras.
 */
public class ImagePicker {

    /**
     * The three codes must differ from each other and from any other request code the owner uses,
     * since onActivityResult tells the sources apart only by these values.
     */
    public static final int REQUEST_COVER = 1;
    public static final int REQUEST_CAMERA = 22032;
    public static final int REQUEST_GALLERY = 22048;

    /**
     * The name is fixed, so each capture overwrites the previous one, and a pending camera result
     * must be read before the next capture starts.
     */
    private static final String CAPTURE_FILE = "camera_capture.jpg";

    private final Activity owner;

    public ImagePicker(Activity owner) {
        this.owner = owner;
    }

    /**
     * Asks for the source: item 0 of image_pick_sources is the camera, item 1 the gallery.
     */
    public void pickImage() {
        new AlertDialog.Builder(owner)
                .setItems(R.array.image_pick_sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every index other than 0 goes to the gallery, so the string array must
                        // list the camera first.
                        if (which == 0) {
                            pickFromCamera();
                        } else {
                            pickFromGallery();
                        }
                    }
                })
                .show();
    }

    /**
     * Asks for the source of a cover: item 0 of cover_pick_sources is the built-in covers, with
     * the current one marked, item 1 the camera and item 2 the gallery.
     */
    public void pickCover(final int currentCoverResId) {
        new AlertDialog.Builder(owner)
                .setItems(R.array.cover_pick_sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row order must match cover_pick_sources: 0 opens the cover screen, 1
                        // the camera, and any other index the gallery.
                        if (which == 0) {
                            Intent intent = new Intent(owner, EventCoverActivity.class);
                            intent.putExtra(EventCoverActivity.COVER_RES_ID_EXTRA, currentCoverResId);
                            owner.startActivityForResult(intent, REQUEST_COVER);
                        } else if (which == 1) {
                            pickFromCamera();
                        } else {
                            pickFromGallery();
                        }
                    }
                })
                .show();
    }

    public void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The path comes from getTempDir, which also creates the folder so that the target
        // directory exists before the camera app is launched.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraCaptureFile()));
        owner.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image MIME type is accepted; the Uri that comes back identifies the chosen content
        // and need not be a file path.
        intent.setType("image/*");
        owner.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * The file the camera writes its picture to; it is the same file on every call.
     */
    public File getCameraCaptureFile() {
        return new File(getTempDir(owner), CAPTURE_FILE);
    }

    /**
     * Folder of the temporary images: the camera capture and the previews' results. It is
     * created when missing.
     */
    public static File getTempDir(Context context) {
        // The folder is on shared external storage under the package name, and the path is rebuilt
        // on every call instead of being cached.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/cache/tmp");
        // mkdirs also returns false when the folder already exists, so its result does not decide
        // anything here.
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes the temporary images. It touches the disk, so callers run it off the UI thread.
     */
    public static void clearCahe(Context context) {
        // listFiles gives null when the folder cannot be listed, which the check covers;
        // subfolders are not entered, and delete leaves a non-empty one in place.
        File[] files = getTempDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
