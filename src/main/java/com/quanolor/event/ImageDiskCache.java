/*
 * Stores images as files on disk, named by an MD5 of their URI, and builds the resized, cropped,
 * rounded and circular variants the app displays. Incoming bytes arrive through the putImage-style
 * methods, which write the raw file, decode it downsampled to the screen size, apply the EXIF
 * rotation, and then write one file per variant under URIs that differ from the original only by
 * fragment. Files go to a directory on external storage while it is mounted and to the app's
 * internal cache directory otherwise; a receiver added by registerReceiver and removed by destroy
 * tracks mount changes. After each raw write, a check limited to one run per period starts a
 * background thread that deletes the oldest non-avatar files once the directory grows past a size
 * limit.
 */
package com.quanolor.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.quanolor.event.store.Storage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Instances hold per-context state: the mount flag, the cache directory and the time of the last
 * space check. The static helpers need no instance and can be used on their own for bitmap work.
 */
public class ImageDiskCache {

    /**
     * The URI schemes getExif(Context, Uri) checks to choose between a MediaStore query and an
     * EXIF read.
     */
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    /**
     * Every cache file name starts with this prefix, and purge and clear only delete files that
     * carry it.
     */
    private static final String PFX = "IDC";
    private static final int USED_STORAGE_PURGE_LIMIT = 90;
    /**
     * Byte threshold that purgeIfNeeded compares with the total size of the files in the cache
     * directory.
     */
    private static final int PURGE_USED_SPACE_LIMIT = 250 * 1024 * 1024; // 250Mb
    /**
     * Extra bytes freed beyond the overshoot to leave headroom: with 300 MB used, the 50 MB over
     * the limit plus this 100 MB means purge is asked to free 150 MB.
     */
    private static final int PURGE_USED_SPACE_BUFFER = 100 * 1024 * 1024; // 100Mb
    /**
     * Minimum gap between space checks. The last check time is kept in Storage, so the gap also
     * holds across process restarts.
     */
    private static final long PURGE_PERIOD_MILLIS = 15 * 60 * 1000; // 15 min
    protected static final GlomperLogger log = GlomperLogger.getLogger();

    private static final String TAG = "ImageDiskCache";

    /**
     * MessageDigest keeps internal state, so each thread gets its own instance; digest() resets it
     * after each call, which lets one instance be reused for many file names.
     */
    private final ThreadLocal<MessageDigest> md5Digest = new ThreadLocal<MessageDigest>() {

        @Override
        protected MessageDigest initialValue() {
            try {
                return MessageDigest.getInstance("MD5");
            } catch (final NoSuchAlgorithmException e) {
                // MD5 is an algorithm every Java platform must provide, so its absence is treated
                // as unrecoverable.
                throw new RuntimeException("Broken VM, no MD5", e);
            }
        }
    };


    /**
     * Screen width in pixels, used with maxHeight as the decode bound in the instance
     * getBitmap(File).
     */
    private final int maxWidth;
    /**
     * Body of the daemon thread that checkFreeSpace starts. Any exception is caught and logged, so
     * a failed purge only costs one cleanup run.
     */
    private final Runnable purgeRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                purgeIfNeeded();
            } catch (final Exception e) {
                Log.e(TAG, "Cannot purge cache dir", e);
            }
        }
    };

    private final int maxHeight;

    private final Context context;

    /**
     * Lets destroy call unregisterReceiver only after registerReceiver has run; unregistering a
     * receiver that was never registered throws IllegalArgumentException.
     */
    private boolean registered = false;

    /**
     * Keeps sdCardAvailable current. On mount it recreates the cache directory, because the newly
     * mounted volume may not contain it.
     */
    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                sdCardAvailable = true;
                cacheDir.mkdirs();
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                sdCardAvailable = false;
            }
        }
    };
    /**
     * Fixed external path from getCacheDir(Context). It is created only while media is mounted,
     * because it cannot be made otherwise.
     */
    private File cacheDir;
    /**
     * Read by getImage, isEnabled and clear; set in the constructor and by the media receiver.
     * getImageFile and purgeIfNeeded query the storage state directly instead of reading this
     * flag.
     */
    private boolean sdCardAvailable;

    /**
     * Wall-clock milliseconds of the last purge trigger, loaded from Storage here and saved again
     * by checkFreeSpace.
     */
    private long lastSpaceCheckTmstmp;

    public ImageDiskCache(Context context) {
        this.context = context;
        this.sdCardAvailable = isSdCardAvailable();
        this.cacheDir = getCacheDir(context);
        if (sdCardAvailable) {
            cacheDir.mkdirs();
        }

        // The display's pixel size bounds every decode done through getBitmap(File), so originals
        // are never held at a resolution larger than the screen.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        maxWidth = dm.widthPixels;
        maxHeight = dm.heightPixels;

        this.lastSpaceCheckTmstmp = Storage.getLastSpaceCheck(context);
    }

    /**
     * Safe to call more than once, because the flag is cleared before unregistering.
     */
    public void destroy() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(mediaStateReceiver);
        }
    }

    public boolean isEnabled() {
        return sdCardAvailable;
    }

    /**
     * Returns the cached file for the URI, or null when external media is not mounted or the file
     * does not exist. When the fragment is one that ImageUtils.isSendAnswer accepts, it also looks
     * up the URI without a fragment and wraps both paths in a ScaledFile. The recursion stops
     * after one level, because the inner URI has no fragment.
     */
    public File getImage(Uri uri) throws IOException {
        if (sdCardAvailable) {
            File image = getImageFile(uri).file;
            if (image.exists()) {
                if (uri.getFragment() != null && ImageUtils.isSendAnswer(uri.getFragment())) {
                    File org = getImage(uri.buildUpon().fragment(null).build());
                    if (org != null) {
                        image = new ScaledFile(image.getAbsolutePath(), org.getAbsolutePath());
                    }
                }

                return image;
            }
        }
        return null;
    }

    /**
     * Decodes the original with downsampling and rotation, writes every variant, and pairs the
     * variant chosen by the fragment with the original path. When no variant is chosen (empty
     * fragment or a failed save), both paths in the ScaledFile point at the original. Returns null
     * only if decoding fails.
     */
    public ScaledFile resizeAndSaveImage(Uri uri, File original) throws IOException {
        Bitmap bt = getBitmap(original);
        if (bt == null) {
            return null;
        } else {
            File scaledFile = resizeAndSaveImage(uri, bt);
            if (scaledFile == null) {
                return new ScaledFile(original.getAbsolutePath(), original.getAbsolutePath());
            } else {
                return new ScaledFile(scaledFile.getAbsolutePath(), original.getAbsolutePath());
            }
        }
    }

    /**
     * Moves the cached original and each known variant from the old URI's file names to the new
     * URI's. If the base file is missing it stops at once. Because &= does not short-circuit,
     * every variant rename is attempted even after one fails, and the result is true only when all
     * of them existed.
     */
    public boolean renameLocalCopy(Uri old, String newUri) {
        Uri uri = Uri.parse(newUri);
        boolean success = renameLocalCopy(old, uri);
        if (!success) {
            return false;
        }
        success &= renameLocalCopy(old, uri, ".event_photo_gallery");
        success &= renameLocalCopy(old, uri, ".rounded_event");
        success &= renameLocalCopy(old, uri, ".event_stream_cover");
        // Scales 1, 2, 3 and 5 are the ones resizeAndSave writes in resizeAndSaveImage.
        success &= renameLocalCopy(old, uri, ImageUtils.getFragment(1));
        success &= renameLocalCopy(old, uri, ImageUtils.getFragment(2));
        success &= renameLocalCopy(old, uri, ImageUtils.getFragment(3));
        success &= renameLocalCopy(old, uri, ImageUtils.getFragment(5));
        return success;
    }

    /**
     * The same fragment goes on both sides, so each variant's hashed name maps onto the matching
     * variant of the new URI.
     */
    private boolean renameLocalCopy(Uri old, Uri newUri, String scale) {
        Uri oldScale = old.buildUpon().fragment(scale).build();
        Uri newScale = newUri.buildUpon().fragment(scale).build();
        return renameLocalCopy(oldScale, newScale);
    }

    /**
     * Returns true when the source file exists, and in that case renames it to the file keyed by
     * newUri. The value that renameTo returns does not change the result.
     */
    private boolean renameLocalCopy(Uri old, Uri newUri) {
        ImageFile imageFile = getImageFile(old);
        ImageFile newFile = getImageFile(newUri);
        boolean success = false;
        if (imageFile.file != null && imageFile.file.exists()) {
            success = true;
            imageFile.file.renameTo(newFile.file);
        }
        return success;
    }

    private Bitmap getBitmap(File original) throws IOException {
        return getBitmap(context, original, maxWidth, maxHeight);
    }

    /**
     * Returns null for a null file. The stream is closed before the EXIF read, which reopens the
     * file by path; rotateBitmap then recycles the unrotated bitmap whenever it rotates.
     */
    public static Bitmap getBitmap(Context context, File original, int maxWidth, int maxHeight) throws IOException {
        if (original == null) {
            return null;
        }
        FileInputStream is = new FileInputStream(original);
        FileDescriptor fd = is.getFD();
        Bitmap bt = ImageDiskCache.getBitmap(fd, maxWidth, maxHeight);
        is.close();
        int rotate = ImageDiskCache.getExif(context, original);
        bt = ImageDiskCache.rotateBitmap(bt, maxWidth, maxHeight, rotate);
        return bt;
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with
     * inSampleSize so oversized images are subsampled while loading. Example: a 4000x3000 image
     * with a 1080x1920 bound is wider than it is tall, so inSampleSize = 4000 / 1080 = 3. A null
     * descriptor returns null.
     */
    public static Bitmap getBitmap(FileDescriptor fileDescriptor, int maxWidth, int maxHeight) throws IOException {
        Bitmap bt = null;
        if (fileDescriptor != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);

            if (opts.outHeight > maxHeight || opts.outWidth > maxWidth) {
                // Only the longer side picks the sample factor; Math.max keeps it at least 1 when
                // that side is already within its bound.
                if (opts.outHeight > opts.outWidth) {
                    opts.inSampleSize = Math.max(1, opts.outHeight / maxHeight);
                } else {
                    opts.inSampleSize = Math.max(1, opts.outWidth / maxWidth);
                }
            }
            opts.inJustDecodeBounds = false;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            // RGB_565 uses two bytes per pixel instead of four and drops alpha, which is
            // acceptable for photos that are masked or re-encoded later.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            bt = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);
        }
        return bt;
    }

    /**
     * Writes seven variants from one source bitmap and then recycles it, so the caller must not
     * use bt afterwards. Each helper recycles only the intermediate bitmaps it makes, never bt,
     * which is why bt can be passed to all of them. The return value is chosen by the fragment: an
     * empty fragment gives null, known prefixes give their variant, suffixes X_2, X_3 and X_5 give
     * those scales, and any other fragment falls back to scale 1.
     */
    public File resizeAndSaveImage(Uri uri, Bitmap bt) throws IOException {
        if (bt == null) {
            return null;
        } else {
            String origScale = uri.getFragment();
            File photoGalleryImage;
            File eventStreamCover = null;
            File roundedImage = null;
            File xscale1, xscale2, xscale3, xscale5;
            photoGalleryImage = resize2EventPhotoBlock(uri, bt);
            eventStreamCover = resize2EventStreamCover(uri, bt);
            roundedImage = makeRoundedImage(uri, bt);
            xscale1 = resizeAndSave(bt, 1, uri);
            xscale2 = resizeAndSave(bt, 2, uri);
            xscale3 = resizeAndSave(bt, 3, uri);
            xscale5 = resizeAndSave(bt, 5, uri);

            // Errors from recycling are swallowed, because every variant has already been written.
            try {
                bt.recycle();
            } catch (Exception e) {
            }

            if (TextUtils.isEmpty(origScale)) {
                return null;
            } else if (origScale.startsWith(".event_stream_cover")) {
                return eventStreamCover;
            } else if (origScale.startsWith(".rounded_event")) {
                return roundedImage;
            } else if (origScale.startsWith(".event_photo_gallery")) {
                return photoGalleryImage;
            } else if (origScale.endsWith("X_2")) {
                return xscale2;
            } else if (origScale.endsWith("X_3")) {
                return xscale3;
            } else if (origScale.endsWith("X_5")) {
                return xscale5;
            } else {
                return xscale1;
            }
        }
    }

    /**
     * Cover version with only the three layout variants. A fragment it does not know returns null,
     * and putEventCover then falls back to the original path.
     */
    public File resizeAndSaveCover(Uri uri, Bitmap bt) throws IOException {
        if (bt == null) {
            return null;
        } else {
            String origScale = uri.getFragment();
            File photoGalleryImage;
            File eventStreamCover = null;
            File roundedImage = null;
            photoGalleryImage = resize2EventPhotoBlock(uri, bt);
            eventStreamCover = resize2EventStreamCover(uri, bt);
            roundedImage = makeRoundedImage(uri, bt);
            try {
                bt.recycle();
            } catch (Exception e) {
            }
            if (TextUtils.isEmpty(origScale)) {
                return null;
            } else if (origScale.startsWith(".event_stream_cover")) {
                return eventStreamCover;
            } else if (origScale.startsWith(".rounded_event")) {
                return roundedImage;
            } else if (origScale.startsWith(".event_photo_gallery")) {
                return photoGalleryImage;
            } else {
                return null;
            }
        }
    }

    /**
     * Scales the image to cover the full display width by the photo block height, then
     * center-crops the overflow. The result is saved as JPEG and its bitmap recycled.
     */
    private File resize2EventPhotoBlock(Uri uri, Bitmap bt) {
        int requredH = (int) context.getResources().getDimension(R.dimen.event_photo_block_height);
        int requredW = EventsApplication.getDisplayWidth();

        int[] sizes = getResizeSize(requredW, requredH, bt.getWidth(), bt.getHeight());

        Bitmap bt1 = resizeForThumbnail(bt, sizes[0], sizes[1]);

        // A crop flag of 1 means the scaled image is larger than the target in at least one
        // dimension. extractThumbnail can return its input unchanged, so the identity checks keep
        // the caller's bt and the bitmap about to be used from being recycled.
        if (sizes[2] == 1) {
            Bitmap bt2 = ThumbnailUtils.extractThumbnail(bt1, requredW, requredH);
            if (bt1 != bt2 && bt1 != bt) {
                bt1.recycle();
            }
            bt1 = bt2;
        }

        return saveImageJPG(ImageUtils.getEventPhotoBlockUrl(uri), bt1, true);
    }

    /**
     * The target width is the display width minus the padding on both sides. The corners are
     * rounded and the result saved as PNG, so the transparent corners survive encoding.
     */
    private File resize2EventStreamCover(Uri uri, Bitmap bt) {
        int requredH = (int) context.getResources().getDimension(R.dimen.event_stream_cover_height);
        int requredW = EventsApplication.getDisplayWidth();
        int padding = (int) context.getResources().getDimension(R.dimen.event_stream_cover_padding);
        requredW = requredW - padding * 2;
        int round = (int) context.getResources().getDimension(R.dimen.img_event_corner);

        int[] sizes = getResizeSize(requredW, requredH, bt.getWidth(), bt.getHeight());

        Bitmap bt1 = resizeForThumbnail(bt, sizes[0], sizes[1]);

        if (sizes[2] == 1) {
            Bitmap bt2 = ThumbnailUtils.extractThumbnail(bt1, requredW, requredH);
            if (bt1 != bt2 && bt1 != bt) {
                bt1.recycle();
            }
            bt1 = bt2;
        }

        // getRoundedCornerBitmap returns a new bitmap, so the cropped intermediate can be recycled
        // here unless it is the caller's source.
        Bitmap resizedImage = getRoundedCornerBitmap(context, bt1, round);
        if (bt1 != bt) {
            bt1.recycle();
        }
        return saveImagePNG(ImageUtils.getEventStreamCoverUrl(uri), resizedImage, true);
    }

    /**
     * Square rounded variant whose side length and corner radius come from dimension resources.
     */
    private File makeRoundedImage(Uri uri, Bitmap bt) {
        int requredW = (int) context.getResources().getDimension(R.dimen.img_event_raunded);
        int round = (int) context.getResources().getDimension(R.dimen.img_event_corner);
        Uri toUri = ImageUtils.getEventRoundedImage(uri);
        return makeRoundedImage(toUri, bt, requredW, round);
    }

    /**
     * Scales and crops to a square of side requredW, masks the corners with radius round, and
     * saves it as a PNG file. The source bitmap is left for the caller.
     */
    private File makeRoundedImage(Uri toUri, Bitmap bt, int requredW, int round) {

        int[] sizes = getResizeSize(requredW, requredW, bt.getWidth(), bt.getHeight());

        Bitmap bt1 = resizeForThumbnail(bt, sizes[0], sizes[1]);

        if (sizes[2] == 1) {
            Bitmap bt2 = ThumbnailUtils.extractThumbnail(bt1, requredW, requredW);
            if (bt1 != bt2 && bt1 != bt) {
                bt1.recycle();
            }
            bt1 = bt2;
        }

        Bitmap resizedImage = getRoundedCornerBitmap(context, bt1, round);
        if (bt1 != bt) {
            bt1.recycle();
        }
        return saveImagePNG(toUri, resizedImage, true);
    }


    /**
     * Square shortcut for the method below.
     */
    public static Bitmap makeRoundedImage(Context context, Bitmap bt, int requredW, int round) {
        return makeRoundedImage(context, bt, requredW, requredW, round);
    }

    /**
     * Same scale-crop-round steps as the private overload, but returns the bitmap instead of
     * saving it. The caller owns the result, bt is not recycled, and a null bt gives null.
     */
    public static Bitmap makeRoundedImage(Context context, Bitmap bt, int requredW, int requredH, int round) {
        Bitmap result = null;
        if (bt == null) {
            return result;
        }
        int[] sizes = getResizeSize(requredW, requredH, bt.getWidth(), bt.getHeight());
        Bitmap bt1 = resizeForThumbnail(bt, sizes[0], sizes[1]);
        if (sizes[2] == 1) {
            Bitmap bt2 = ThumbnailUtils.extractThumbnail(bt1, requredW, requredH);
            if (bt1 != bt2 && bt1 != bt) {
                bt1.recycle();
            }
            bt1 = bt2;
        }
        result = getRoundedCornerBitmap(context, bt1, round);
        if (bt1 != bt) {
            bt1.recycle();
        }
        return result;
    }



    /**
     * Crops to a square of side requredW and masks it to an inscribed circle. PNG keeps the area
     * outside the circle transparent.
     */
    private File makeCircleImage(Uri toUri, Bitmap bt, int requredW) {
        int[] sizes = getResizeSize(requredW, requredW, bt.getWidth(), bt.getHeight());

        Bitmap bt1 = resizeForThumbnail(bt, sizes[0], sizes[1]);

        if (sizes[2] == 1) {
            Bitmap bt2 = ThumbnailUtils.extractThumbnail(bt1, requredW, requredW);
            if (bt1 != bt2 && bt1 != bt) {
                bt1.recycle();
            }
            bt1 = bt2;
        }

        Bitmap resizedImage = getCircleBitmap(context, bt1);
        if (bt1 != bt) {
            bt1.recycle();
        }
        return saveImagePNG(toUri, resizedImage, true);
    }

    /**
     * Scale and center-crop only, with no mask, so JPEG is used.
     */
    private File makeUserCoverImage(Uri toUri, Bitmap bt, int requredW, int requredH) {
        int[] sizes = getResizeSize(requredW, requredH, bt.getWidth(), bt.getHeight());

        Bitmap bt1 = resizeForThumbnail(bt, sizes[0], sizes[1]);

        if (sizes[2] == 1) {
            Bitmap bt2 = ThumbnailUtils.extractThumbnail(bt1, requredW, requredH);
            if (bt1 != bt2 && bt1 != bt) {
                bt1.recycle();
            }
            bt1 = bt2;
        }
        return saveImageJPG(toUri, bt1, true);
    }

    public static int[] getResizeSize(float requredW, float requredH, float realWidth, float realHeight) {
        return getResizeSize(requredW, requredH, realWidth, realHeight, true);
    }

    /**
     * Returns {width, height, cropFlag}. The scale factor k fits the longer source side to its
     * target; if the other side then falls short, both are scaled up again so the target is fully
     * covered. Example: target 500x500 with source 800x400 gives k = 0.625 and 500x250, and since
     * 250 < 500 this becomes 1000x500 with cropFlag 1. Target 1080x400 with source 2000x1000 gives
     * 1080x540 with cropFlag 1, because 540 > 400.
     */
    public static int[] getResizeSize(float requredW, float requredH, float realWidth, float realHeight, boolean enlarge) {
        float k;
        if (realWidth > realHeight) {
            k = requredW / realWidth;
        } else {
            k = requredH / realHeight;
        }
        // With enlarging turned off and k above 1, the source size is returned unchanged, so the
        // image is never upscaled.
        if (!enlarge && k > 1) {
            return new int[] {
                    (int) realWidth,
                    (int) realHeight,
                    realWidth > requredW || realHeight > realHeight ? 1 : 0
            };
        } else {
            // Truncating to int before the float math matches the pixel sizes that are later
            // passed to the bitmap.
            float newRealWidth = (int) (realWidth * k);
            float newRealHeight = (int) (realHeight * k);

            //Crop true/false
            boolean tc = false;
            if (newRealWidth < requredW) {
                newRealHeight *= requredW / newRealWidth;
                newRealWidth = requredW;
            } else if (newRealHeight < requredH) {
                newRealWidth *= requredH / newRealHeight;
                newRealHeight = requredH;
            }

            if (newRealWidth > requredW || newRealHeight > requredH) {
                tc = true;
            }
            return new int[] {
                    (int) newRealWidth,
                    (int) newRealHeight,
                    tc == true ? 1 : 0
            };
        }
    }

    /**
     * Draws an opaque rounded rectangle on a transparent ARGB canvas, then draws the bitmap with
     * SRC_IN so that only pixels inside the shape are kept. The corners stay transparent. The
     * paint colour only needs to be opaque, and the input bitmap is not recycled.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, int pixels) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawARGB(0, 0, 0, 0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Same mask technique with a circle of radius width / 2 centred on the bitmap. It inscribes
     * properly only in a square bitmap, which is what makeCircleImage supplies.
     */
    public static Bitmap getCircleBitmap(Context context, Bitmap bitmap) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawARGB(0, 0, 0, 0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * The target size for each scale comes from ImageUtils. clearMemory is true only when bt1 is a
     * new bitmap, so the shared source survives for the next scale in resizeAndSaveImage.
     */
    private File resizeAndSave(Bitmap bt, final int scale, Uri uri) {
        int requredW = ImageUtils.getImageViewWidth(scale);
        int requredH = ImageUtils.getImageViewHeight(scale);

        int[] sizes = getResizeSize(requredW, requredH, bt.getWidth(), bt.getHeight());

        Bitmap bt1 = resizeForThumbnail(bt, sizes[0], sizes[1]);

        if (sizes[2] == 1) {
            Bitmap bt2 = ThumbnailUtils.extractThumbnail(bt1, requredW, requredH);
            if (bt1 != bt2 && bt1 != bt) {
                bt1.recycle();
            }
            bt1 = bt2;
        }

        return saveImageJPG(ImageUtils.getScaleImageUri(uri, scale), bt1, bt1 != bt);
    }

    /**
     * Decodes from the content resolver with a bound 1.5 times the target; for example, a 400x300
     * target allows up to 600x450. For a decoded image wider than it is tall, the target width and
     * height are swapped before the resize.
     */
    public File resizeAndSaveWithoutCrop(Uri uri, int requredW, int requredH, File saveTo) {

        float k = 1.5f;
        int maxW = (int) (requredW * k);
        int maxH = (int) (requredH * k);

        Bitmap bt = getBitmapFromContentResolver(uri, maxW, maxH);
        if (bt == null) {
            return null;
        }
        return bt.getWidth() > bt.getHeight() ?
                resizeAndSaveWithoutCrop(bt, requredH, requredW, saveTo, true)
                : resizeAndSaveWithoutCrop(bt, requredW, requredH, saveTo, true);
    }

    /**
     * Never upscales (enlarge is false), writes JPEG at quality 100 to the given file, and
     * recycles the bitmap that was written when rcyle is true. That bitmap can be bt itself if no
     * scaling or crop was needed.
     */
    public static File resizeAndSaveWithoutCrop(Bitmap bt, int requredW, int requredH, File saveTo, boolean rcyle) {

        final int[] sizes = getResizeSize(requredW, requredH,
                bt.getWidth(), bt.getHeight(), false);

        Bitmap bt1 = resizeForThumbnail(bt, sizes[0], sizes[1]);

        if (sizes[2] == 1) {
            Bitmap bt2 = ThumbnailUtils.extractThumbnail(bt1, requredW, requredH);
            if (bt1 != bt2 && bt1 != bt) {
                bt1.recycle();
            }
            bt1 = bt2;
        }

        return saveImage(saveTo, bt1, rcyle, Bitmap.CompressFormat.JPEG, 100);
    }



    /**
     * Scales with a matrix and filtering. Bitmap.createBitmap can return the source itself when
     * the matrix is identity, which is why callers compare the result with their input before
     * recycling.
     */
    public static Bitmap resizeForThumbnail(final Bitmap realImage, int newWidth, int newHeight) {

        Matrix matrix = new Matrix();

        float scaleWidth = ((float) newWidth) / realImage.getWidth();
        float scaleHeight = ((float) newHeight) / realImage.getHeight();

        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), matrix, true);
    }


    /**
     * PNG is lossless, so the quality argument has no effect.
     */
    private File saveImagePNG(final Uri uri, Bitmap image, boolean clearMemory) {
        return saveImage(uri, image, clearMemory, Bitmap.CompressFormat.PNG, 100);
    }

    private File saveImageJPG(final Uri uri, Bitmap image, boolean clearMemory) {
        return saveImage(uri, image, clearMemory, Bitmap.CompressFormat.JPEG, 85);
    }

    /**
     * Writes to the file keyed by the URI and returns it, or null on any failure; Throwable also
     * catches OutOfMemoryError. When clearMemory is true the bitmap is recycled in finally, even
     * after a failed write.
     */
    private File saveImage(final Uri uri, Bitmap image, boolean clearMemory, Bitmap.CompressFormat format, int quality) {
        File file = null;
        if (image != null) {
            ImageFile imageFile = getImageFile(uri);
            try {
                FileOutputStream fos = new FileOutputStream(imageFile.file);
                try {
                    image.compress(format, quality, fos);
                } finally {
                    fos.close();
                }
                file = imageFile.file;
            } catch (Throwable e) {
                Log.e(TAG, "save bitmap error: ", e);
            } finally {
                if (clearMemory) {
                    image.recycle();
                }
            }
        }
        return file;
    }

    /**
     * Same as the URI overload but writes to an explicit file; result is reset to null on failure
     * so callers can tell.
     */
    public static File saveImage(File file, Bitmap image, boolean clearMemory, Bitmap.CompressFormat format, int quality) {
        File result = file;
        if (image == null) {
            result = null;
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(result);
                try {
                    image.compress(format, quality, fos);
                } finally {
                    fos.close();
                }
            } catch (Throwable e) {
                Log.e(TAG, "save bitmap error: ", e);
                result = null;
            } finally {
                if (clearMemory) {
                    image.recycle();
                }
            }
        }
        return result;
    }

    /**
     * Reads the source from the path in the URI's scheme-specific part and stores the raw copy
     * under the fragment-free target. An IOException is printed and leaves result null;
     * resizeAndSaveImage then gets a null file, getBitmap returns null, and so does this method.
     */
    public File copyImage(Uri from, Uri to, boolean resize) throws IOException {
        File result = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(from.getSchemeSpecificPart()));
            // Dropping the fragment makes the raw copy use the base name, while the fragment of to
            // still picks which variant resizeAndSaveImage returns.
            result = putImage(Uri.parse(to.buildUpon().fragment(null).toString()), fis);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (resize) {
            return resizeAndSaveImage(to, result);
        } else {
            return result;
        }
    }

    /**
     * The original is stored without a fragment, and the fragment on uri only matters for choosing
     * the variant returned after resizing.
     */
    public File putImage(Uri uri, InputStream is, boolean resize) throws IOException {
        File result = putImage(Uri.parse(uri.buildUpon().fragment(null).toString()), is);
        if (resize) {
            return resizeAndSaveImage(uri, result);
        } else {
            return result;
        }
    }

    /**
     * Stores the raw bytes, then writes only the three cover variants. It falls back to the
     * original's path when no variant matches the fragment, and returns null when the bytes cannot
     * be decoded.
     */
    public File putEventCover(Uri uri, InputStream is) throws IOException {
        File original = putImage(Uri.parse(uri.buildUpon().fragment(null).toString()), is);
        if (original != null) {
            Bitmap bt = getBitmap(original);
            if (bt == null) {
                return null;
            } else {
                File scaledFile = resizeAndSaveCover(uri, bt);
                if (scaledFile == null) {
                    return new ScaledFile(original.getAbsolutePath(), original.getAbsolutePath());
                } else {
                    return new ScaledFile(scaledFile.getAbsolutePath(), original.getAbsolutePath());
                }
            }
        }
        return null;
    }

    /**
     * Copies the stream into the cache file in 4192-byte chunks. A null stream throws at once.
     * Read or write errors propagate after the cleanup in finally.
     */
    public File putImage(Uri uri, InputStream is) throws IOException {
        if (is == null) {
            throw new IOException("Input stream is null");
        }
        final ImageFile imageFile = getImageFile(uri);
        final File image = imageFile.file;
        OutputStream os = null;
        try {
            os = new FileOutputStream(image);
            final byte settingsBuf[] = new byte[4192];
            for (int nread; (nread = is.read(settingsBuf)) != -1;) {
                os.write(settingsBuf, 0, nread);
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (final Exception e) {
                }
                // An empty result is deleted so that getImage does not report a zero-byte file as
                // cached.
                if (0 == image.length()) {
                    image.delete();
                }
            }
            if (!imageFile.external && image.exists()) {
                // Files in the internal cache directory get mode 0644, which lets group and others
                // read them.
                FileUtils.setPermissions(image.getAbsolutePath(), 0644, -1, -1);
            }
            // Runs after every write attempt, including failed ones; it returns quickly unless the
            // check period has passed.
            checkFreeSpace();
        }
        return image;
    }

    /**
     * Maps a URI string to the path of its fragment-free cache file, whether or not that file
     * exists. Null or empty input is returned unchanged.
     */
    public String getUnscaledPath(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            Uri u = Uri.parse(uri);
            u = u.buildUpon().fragment(null).build();
            return getImageFile(u).file.getAbsolutePath();
        }
        return uri;

    }

    /**
     * The name is the prefix plus the MD5 of the whole URI string, fragment included, in base 36,
     * so each variant gets its own file. BigInteger reads the digest as signed, so the text can
     * begin with a minus sign. The four avatar fragments add the AVT suffix, which purge skips.
     */
    private ImageFile getImageFile(Uri uri) {
        String postfix = "";
        if (".avatar".equals(uri.getFragment())) {
            postfix = "AVT";
        } else if (".avatar_x2".equals(uri.getFragment())) {
            postfix = "AVT";
        } else if (".avatar_x1_5_2".equals(uri.getFragment())) {
            postfix = "AVT";
        } else if (".avatar_4j".equals(uri.getFragment())) {
            postfix = "AVT";
        }
        final String filename = PFX + new BigInteger(md5Digest.get().digest(uri.toString().getBytes())).toString(36) + postfix;
        // Reads the live storage state instead of sdCardAvailable, so a file written after unmount
        // goes to the internal cache directory.
        boolean external = isSdCardAvailable();
        final File image = new File(external ? cacheDir : context.getCacheDir(), filename);
        return new ImageFile(external, image);
    }

    /**
     * Starts at most one purge per period. The timestamp is updated and saved before the thread
     * starts, so writes inside the window do not start more threads. A daemon thread does not keep
     * the process alive.
     */
    private void checkFreeSpace() {
        long now = System.currentTimeMillis();
        if (Glomper.DEBUG) {
            log.d("FreeDiskCache: checkFreeSpace()=%s now=%s, lastSpaceCheck=%s", (now - lastSpaceCheckTmstmp) > PURGE_PERIOD_MILLIS, new Date(now), new Date(lastSpaceCheckTmstmp));
        }
        if ((now - lastSpaceCheckTmstmp) > PURGE_PERIOD_MILLIS) {
            lastSpaceCheckTmstmp = now;
            Storage.saveLastSpaceCheck(context, now);
            Thread t = new Thread(purgeRunnable, "[ImageDiskCache-Purge]");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Measures whichever directory is current and frees the overshoot plus the buffer. Example:
     * 260 MB used is 10 MB over the 250 MB limit, so purge is asked to free 110 MB.
     */
    public void purgeIfNeeded() {
        File cachePath;
        if (isSdCardAvailable()) {
            cachePath = cacheDir;
        } else {
            cachePath = context.getCacheDir();
        }
        long usedSpace = getDirSize(cachePath);
        if (Glomper.DEBUG) {
            log.d("FreeDiskCache: cachePath=%s", cachePath.getAbsolutePath());
            log.d("FreeDiskCache: purgeIfNeeded()=%s, usedSpace=%dKB \\ %dKB", usedSpace > PURGE_USED_SPACE_LIMIT, (usedSpace / 1024), PURGE_USED_SPACE_LIMIT / 1024);
        }
        if (usedSpace > PURGE_USED_SPACE_LIMIT) {
            long spaceToFree = (usedSpace - PURGE_USED_SPACE_LIMIT) + PURGE_USED_SPACE_BUFFER;
            purge(spaceToFree);
        }
    }

    /**
     * Sums only the files directly in the directory; a path that is not a directory counts as
     * zero.
     */
    private long getDirSize(File cachePath) {
        long usedSpace = 0;
        if (cachePath.isDirectory()) {
            File[] cacheFiles = cachePath.listFiles();
            for (File cacheFile : cacheFiles) {
                usedSpace += cacheFile.length();
            }
        }
        return usedSpace;
    }

    /**
     * Lists the external directory from getCacheDir(Context), keeping only files with the prefix
     * that are not avatars (AVT). They are deleted oldest first until at least spaceToFree bytes
     * have been counted.
     */
    public void purge(long spaceToFree) {
        if (Glomper.DEBUG) {
            log.d("FreeDiskCache: purge(): spaceToFree=%dKB", spaceToFree / 1024);
        }
        File cacheDir = getCacheDir(context);
        File[] postalFiles = cacheDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.getName().startsWith(PFX) && !file.getName().endsWith("AVT");
            }
        });
        if (Glomper.DEBUG) {
            log.d("FreeDiskCache: purge(): avalibleFilesToDelete=%d", postalFiles.length);
        }
        Arrays.sort(postalFiles, new FileComparator());
        long freedSpace = 0;
        int filesCount = 0;
        for (File cacheFile : postalFiles) {
            if (Glomper.DEBUG) {
                log.d("FreeDiskCache: purge(): DELETE file=%s, lastModified=%s, size=%dKB", cacheFile.getName(), new Date(cacheFile.lastModified()), cacheFile.length() / 1024);
            }
            freedSpace += cacheFile.length();
            filesCount++;
            cacheFile.delete();
            // The check runs after each deletion, so the last file removed may take the total past
            // the target.
            if (freedSpace >= spaceToFree) {
                break;
            }
        }
        if (Glomper.DEBUG) {
            log.d("FreeDiskCache: purge(): deleted %d files, freedSpace=%dKB", filesCount, freedSpace / 1024);
        }
    }

    /**
     * Uses the filter callback only to delete every prefixed file; returning false means nothing
     * is collected. Runs only while external media is mounted and does not touch the internal
     * cache directory.
     */
    public void clear() {
        if (sdCardAvailable) {
            cacheDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    String fileName = pathname.getName();
                    if (fileName.startsWith(PFX)) {
                        pathname.delete();
                    }
                    return false;
                }
            });
        }
    }

    private boolean isSdCardAvailable() {
        final String extStorage = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorage);
    }

    /**
     * Builds Android/data/<package>/cache/images on external storage. The path is built, not
     * created.
     */
    public static File getCacheDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/cache/images");
    }

    /**
     * Media mount broadcasts carry a file: data URI, so the filter must declare that scheme or it
     * will not match them.
     */
    public void registerReceiver(Context context) {
        IntentFilter sdCardStateFilter = new IntentFilter();
        sdCardStateFilter.addDataScheme("file");
        sdCardStateFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdCardStateFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        context.registerReceiver(mediaStateReceiver, sdCardStateFilter);
        registered = true;
    }

    /**
     * Decodes the whole stream without a size bound and center-crops to 640x214, letting
     * extractThumbnail recycle the decoded input. It then scales to 480x161, which keeps about the
     * same 3:1 shape, so that step scales without cropping. Saved as PNG; the stream is not closed
     * here.
     */
    public File putPoster(Uri uri, InputStream is) throws IOException {
        Bitmap bt = BitmapFactory.decodeStream(is);
        if (bt == null) {
            return null;
        }
        int w = 640;
        int h = 214;

        bt = ThumbnailUtils.extractThumbnail(bt, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        Bitmap smallBmp = ImageDiskCache.resizeForThumbnail(bt, 480, 161);
        bt.recycle();
        Uri toUri = ImageUtils.getPosterUrl(uri);
        return saveImagePNG(toUri, smallBmp, true);
    }

    /**
     * Writes three circular avatar sizes and one rounded variant from a single decode, then
     * recycles it. Returns a ScaledFile for the variant named by the fragment, with both paths the
     * same; it returns null for any other fragment or a failed save.
     */
    public File putAvatar(Uri uri, InputStream is) throws IOException {
        Bitmap bt = BitmapFactory.decodeStream(is);
        if (bt == null) {
            return null;
        }

        int w = (int) context.getResources().getDimension(R.dimen.avatar_width);
        int w1_5 = (int) context.getResources().getDimension(R.dimen.avatar_x1_5_width);
        int w2 = (int) context.getResources().getDimension(R.dimen.avatar_x2_width);
        int wRounded = (int) context.getResources().getDimension(R.dimen.event_join_user_avatar);

        int round = (int) context.getResources().getDimension(R.dimen.img_event_corner);

        File scaled = makeCircleImage(ImageUtils.getAvatarUrl(uri), bt, w);
        File scaledX1_5 = makeCircleImage(ImageUtils.getAvatarX1_5Url(uri), bt, w1_5);
        File scaledX2 = makeCircleImage(ImageUtils.getAvatarX2Url(uri), bt, w2);

        File sampleScaled = makeRoundedImage(ImageUtils.getAvatar4Join(uri), bt, wRounded, round);

        bt.recycle();
        ScaledFile sf = null;

        if (".avatar_x2".equals(uri.getFragment())) {
            if (scaledX2 != null) {
                sf = new ScaledFile(scaledX2.getAbsolutePath(), scaledX2.getAbsolutePath());
            }
        } else if (".avatar_x1_5_2".equals(uri.getFragment())) {
            if (scaledX1_5 != null) {
                sf = new ScaledFile(scaledX1_5.getAbsolutePath(), scaledX1_5.getAbsolutePath());
            }
        } else if (".avatar".equals(uri.getFragment())) {
            if (scaled != null) {
                sf = new ScaledFile(scaled.getAbsolutePath(), scaled.getAbsolutePath());
            }
        } else if (".avatar_4j".equals(uri.getFragment())) {
            if (scaled != null) {
                sf = new ScaledFile(sampleScaled.getAbsolutePath(), sampleScaled.getAbsolutePath());
            }
        }
        return sf;
    }

    /**
     * Decodes once, bounded by the profile cover size, and writes three JPEG cover variants.
     * Returns true whenever decoding succeeded, even if a save fails.
     */
    public boolean putCover(Uri original, Uri uri) {

        int coverWidth = EventsApplication.getDisplayWidth();
        int coverHeightInitial = (int) context.getResources().getDimension(R.dimen.my_stream_cover_heigth);

        int profileWidth = EventsApplication.getDisplayWidth();
        int profileHeight = (int) context.getResources().getDimension(R.dimen.user_profile_cover_heigth);

        int itemSize = (int) context.getResources().getDimension(R.dimen.cover_grid_item_size);
        Bitmap bt = getBitmapFromContentResolver(original, profileWidth, profileHeight);
        if (bt == null) {
            return false;
        }

        makeUserCoverImage(ImageUtils.getProfileCoverUrl(uri), bt, profileWidth, profileHeight);
        makeUserCoverImage(ImageUtils.getStreamCoverUrl(uri), bt, coverWidth, coverHeightInitial);
        makeUserCoverImage(ImageUtils.getCoverGridUrl(uri), bt, itemSize, itemSize);

        bt.recycle();

        return true;
    }

    /**
     * Returns null if the descriptor cannot be opened. A decode error is printed and leaves image
     * null, which rotateBitmap passes through; the descriptor is closed in both cases.
     */
    private Bitmap getBitmapFromContentResolver(Uri original, int maxWidth, int maxHeight) {
        ParcelFileDescriptor parcelFileDescriptor;
        Bitmap image = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(original, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            image = getBitmap(parcelFileDescriptor.getFileDescriptor(), maxWidth, maxHeight);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            parcelFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int rotate = ImageDiskCache.getExif(context, original);
        image = ImageDiskCache.rotateBitmap(image, maxWidth, maxHeight, rotate);
        return image;
    }

    /**
     * For content URIs it reads the MediaStore orientation column, which already holds degrees.
     * For file URIs it maps the EXIF orientation tag to degrees. Any other scheme returns 0.
     */
    public static int getExif(Context context, Uri original) {
        int result = 0;
        if (original.getScheme().equals(ImageDiskCache.SCHEME_CONTENT)) {
            final String[] projection = {
                    MediaStore.Images.ImageColumns.ORIENTATION
            };
            final Cursor cursor = context.getContentResolver()
                    .query(original, projection, null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } else if (original.getScheme().equals(ImageDiskCache.SCHEME_FILE)) {
            try {
                ExifInterface exif = new ExifInterface(original.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                result = exifOrientationToDegrees(orientation);
            } catch (IOException e) {
                Log.e(TAG, "Error checking exif", e);
            }
        }
        return result;
    }

    /**
     * Reads the EXIF tag by absolute path; on read errors it logs and returns 0.
     */
    public static int getExif(Context context, File original) {
        int result = 0;
        try {
            ExifInterface exif = new ExifInterface(original.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            result = exifOrientationToDegrees(orientation);
        } catch (IOException e) {
            Log.e(TAG, "Error checking exif", e);
        }

        return result;
    }

    /**
     * Only the three pure rotations are mapped; normal, mirrored and transposed orientations all
     * give 0.
     */
    private static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Rotates only for a positive angle and then recycles the original, so callers must use the
     * returned bitmap. A null input gives null.
     */
    public static Bitmap rotateBitmap(Bitmap original, int maxWidth, int maxHeight, int rotateDegrees) {
        Bitmap bt = original;
        if (bt == null) {
            return null;
        }
        if (rotateDegrees > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegrees);
            bt = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            original.recycle();
        }
        return bt;
    }

    /**
     * Sorts by ascending modification time, so purge deletes the oldest files first. Comparing the
     * values instead of subtracting them avoids long-to-int overflow.
     */
    private class FileComparator implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            return (o1.lastModified() > o2.lastModified()) ? 1 : (o1.lastModified() < o2.lastModified()) ? -1 : 0;
        }
    }

    /**
     * Pairs a cache file with whether it sits on external storage; putImage changes permissions
     * only for internal files.
     */
    private static class ImageFile {

        private final boolean external;
        private final File file;

        public ImageFile(boolean external, File file) {
            this.external = external;
            this.file = file;
        }
    }

    private static class CacheFileEntry implements Comparable<CacheFileEntry> {

        private final long mtime;
        private final String name;

        private CacheFileEntry(long mtime, String name) {
            this.mtime = mtime;
            this.name = name;
        }

        @Override
        public int compareTo(CacheFileEntry another) {
            return (int) (mtime - another.mtime);
        }
    }

    /**
     * Deletes whatever getImage resolves, so nothing is deleted while media is unmounted. Any
     * error is printed and swallowed.
     */
    public void remove(Uri cover) {
        try {
            File f = getImage(cover);
            if (f != null) {
                f.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
