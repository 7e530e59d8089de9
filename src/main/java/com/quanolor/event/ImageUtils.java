/*
 * Builds variant image URLs by attaching a fixed fragment marker, such as ".avatar" or
 * ".scaleX_2", to a base URL, and getRawUrl strips the fragment again. The String overloads append
 * "#" plus the marker only to non-empty input, so null or "" comes back unchanged. The Uri
 * overloads replace whatever fragment the Uri already had. Display-dependent view sizes live in
 * static fields that init fills from dimension resources, either directly or lazily through
 * getImageViewWidth and getImageViewHeight. The remaining methods build static map URLs, decode
 * image files, pick a cache folder and request the large size of graph.facebook.com avatars.
 */
package com.quanolor.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class ImageUtils {

    /**
     * Each template takes latitude and longitude twice, once for the map center and once for the
     * marker; the two templates differ only in the requested pixel size.
     */
    private static final String GOOGLE_MAP_TEMP = "http://maps.google.com/staticmap?center=%s,%s&zoom=15&size=480x298&maptype=mobile&markers=%s,%s";
    private static final String GOOGLE_MAP_TEMP_SMALL = "http://maps.google.com/staticmap?center=%s,%s&zoom=15&size=250x134&maptype=mobile&markers=%s,%s";

    /**
     * Fragment markers that the getters below append after "#"; each String getter and its Uri
     * twin use the same marker.
     */
    public static final String FRAGMENT_AVATAR = ".avatar";
    public static final String FRAGMENT_AVATAR_4JOIN = ".avatar_4j";
    public static final String FRAGMENT_AVATAR_X2 = ".avatar_x2";
    public static final String FRAGMENT_AVATAR_X1_5 = ".avatar_x1_5_2";
    /**
     * Followed by the scale number, e.g. ".scaleX_3"; getScaleImageUri and getFragment spell the
     * same text inline rather than reading this constant.
     */
    public static final String FRAGMENT_SCALE_X = ".scaleX_";
    public static final String FRAGMENT_ROUNDED_EVENT = ".rounded_event";
    public static final String FRAGMENT_EVENT_PHOTO_BLOCK = ".event_photo_gallery";
    public static final String FRAGMENT_EVENT_STREAM_COVER = ".event_stream_cover";
    public static final String FRAGMENT_USER_PROFILE_COVER = ".profile_cover";
    public static final String FRAGMENT_MY_STREAM_COVER = ".stream_cover";
    public static final String FRAGMENT_COVER_GRID = ".cover_grid";
    public static final String FRAGMENT_POSTER = ".poster";

    public static final String POSTFIX_AVATAR = "AVT";

    public static final long TAG_AVATAR = -9223372036854775786L;
    public static final long TAG_AVATAR2 = -9223372036854775785L;
    public static final long TAG_EVENT_DETAILS_COVER = -9223372036854775787L;
    public static final long TAG_EVENT_DETAILS_COVER2 = -9223372036854775783L;
    public static final long TAG_EVENT_DETAILS_IMAGE_GALLERY = -9223372036854775796L;
    public static final long TAG_EVENT_DETAILS_IMAGE_GALLERY2 = -9223372036854775795L;
    public static final long TAG_EVENT_DETAILS_MAP = -9223372036854775788L;
    public static final long TAG_COMMENTS_VIEW = -9223372036854775803L;
    public static final long TAG_COMMENTS_VIEW2 = -9223372036854775805L;
    public static final long TAG_POSTER = -9223372036854775784L;
    public static final long TAG_PROVIDER_IMAGE_REQ = -9223372036854775797L;

    public static final int POST_STREAM_POST_ITEMS_COUNT = 4;
    public static final int POST_STREAM_COMMENT_ITEMS_COUNT = 5;
    public static final int POST_STREAM_EVENT_PHOTOS_COUNT = 5;

    public static final int IMAGE_VIEW_PADDING = 8;
    public static final int COMMENT_IMAGE_SCALE = 5;

    /**
     * Pixel sizes per scale, all 0 until init runs; getImageViewWidth and getImageViewHeight test
     * for that zero to trigger init.
     */
    private static int IMAGE_X1_WIDTH = 0;
    private static int IMAGE_X1_HEIGHT = 0;
    private static int IMAGE_X2_WIDTH = 0;
    private static int IMAGE_X2_HEIGHT = 0;
    /**
     * Public and set only by init, so reading it (or IMAGE_MARGIN) before any init call yields 0.
     */
    public static int IMAGE_X2_HEIGHT_SECOND = 0;
    private static int IMAGE_X3_WIDTH = 0;
    private static int IMAGE_X3_HEIGHT = 0;
    private static int IMAGE_X5_WIDTH = 0;
    private static int IMAGE_X5_HEIGHT = 0;
    public static int IMAGE_MARGIN = 0;

    /**
     * Upload target size in pixels; init raises it to 720x960 on 320 dpi screens and leaves
     * 620x940 otherwise.
     */
    public static int UPLOAD_IMAGE_W = 620;
    public static int UPLOAD_IMAGE_H = 940;

    /**
     * Reads all ten sizes through the application's Resources; getDimension returns pixels as a
     * float and the int cast drops the fraction, e.g. 101.5 becomes 101. Calling it again just
     * reloads the same values.
     */
    public static void init() {
        if (EventsApplication.getApplication().getResources().getDisplayMetrics().densityDpi == 320) {
            UPLOAD_IMAGE_W = 720;
            UPLOAD_IMAGE_H = 960;
        }

        IMAGE_X1_WIDTH = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_x1_width);
        IMAGE_X1_HEIGHT = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_x1_height);
        IMAGE_X2_WIDTH = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_x2_width);
        IMAGE_X2_HEIGHT = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_x2_height);
        IMAGE_X2_HEIGHT_SECOND = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_x2_height_second);
        IMAGE_X3_WIDTH = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_x3_width);
        IMAGE_X3_HEIGHT = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_x3_height);
        IMAGE_X5_WIDTH = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_x5_width);
        IMAGE_X5_HEIGHT = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_x5_height);
        IMAGE_MARGIN = (int) EventsApplication.getApplication().getResources().getDimension(R.dimen.image_margin);
    }

    public static int getImageViewWidth(int scale) {
        // The lazy load is keyed on the x1 width only; if that resource resolves to 0, init runs
        // again on every call.
        if (IMAGE_X1_WIDTH == 0) init();
        // Only scales 1, 2, 3 and 5 have sizes; any other value, e.g. 4, returns 0.
        return scale == 1 ? IMAGE_X1_WIDTH : scale == 2 ? IMAGE_X2_WIDTH : scale == 3 ? IMAGE_X3_WIDTH : scale == 5 ? IMAGE_X5_WIDTH : 0;
    }

    public static int getImageViewHeight(int scale) {
        if (IMAGE_X1_HEIGHT == 0) init();
        // Same mapping as getImageViewWidth, with the lazy check keyed on the x1 height.
        return scale == 1 ? IMAGE_X1_HEIGHT : scale == 2 ? IMAGE_X2_HEIGHT : scale == 3 ? IMAGE_X3_HEIGHT : scale == 5 ? IMAGE_X5_HEIGHT : 0;
    }

    public static String getScaleImageUri(String url, int scale) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + ".scaleX_" + scale;
        }
        return url;
    }

    public static String getFragment(int scale) {
        return  ".scaleX_" + scale;
    }

    public static Uri getScaleImageUri(Uri url, int scale) {
        // Uri.Builder.fragment overwrites any existing fragment, so "h/a.jpg#.avatar" becomes
        // "h/a.jpg#.scaleX_3" for scale 3.
        return url.buildUpon().fragment(".scaleX_" + scale).build();
    }

    public static String getRawUrl(String url) {
        Uri uri = Uri.parse(url);
        return uri.buildUpon().fragment(null).toString();
    }

    public static Uri getEventRoundedImage(Uri url) {
        return url.buildUpon().fragment(".rounded_event").build();
    }

    public static String getEventRoundedImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + ".rounded_event";
        }
        return url;
    }

    /**
     * Example: 52.5f and 13.4f fill the template as center=52.5,13.4 and markers=52.5,13.4. Any
     * comma in a number is turned into a dot, so the comma in the template stays the only
     * separator between the coordinates.
     */
    public static String getGoogleUrl(float _lat, float _lon) {
        String lat = String.valueOf(_lat).replace(",", ".");
        String lon = String.valueOf(_lon).replace(",", ".");
        return String.format(GOOGLE_MAP_TEMP, lat, lon, lat, lon);
    }

    /**
     * Same as getGoogleUrl but with the smaller 250x134 template.
     */
    public static String getGoogleUrlSmall(float _lat, float _lon) {
        String lat = String.valueOf(_lat).replace(",", ".");
        String lon = String.valueOf(_lon).replace(",", ".");
        return String.format(GOOGLE_MAP_TEMP_SMALL, lat, lon, lat, lon);
    }

    public static String getAvatarUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_AVATAR;
        }
        return url;
    }

    public static Uri getAvatarUrl(Uri url) {
        return url.buildUpon().fragment(FRAGMENT_AVATAR).build();
    }

    public static String getAvatar4Join(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_AVATAR_4JOIN;
        }
        return url;
    }

    public static Uri getAvatar4Join(Uri url) {
        return url.buildUpon().fragment(FRAGMENT_AVATAR_4JOIN).build();
    }

    public static String getAvatarX1_5Url(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_AVATAR_X1_5;
        }
        return url;
    }

    public static Uri getAvatarX1_5Url(Uri url) {
        return url.buildUpon().fragment(FRAGMENT_AVATAR_X1_5).build();
    }

    public static String getAvatarX2Url(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_AVATAR_X2;
        }
        return url;
    }

    public static Uri getAvatarX2Url(Uri url) {
        return url.buildUpon().fragment(FRAGMENT_AVATAR_X2).build();
    }

    /**
     * Null or empty input gives false. Otherwise this is a substring test, so any URL containing
     * ".avatar" anywhere counts, including the 4join, x2 and x1.5 markers.
     */
    public static boolean isAvatarUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.contains(FRAGMENT_AVATAR);
    }

    public static boolean isSendAnswer(String url) {
        return true;
    }
    public static String getEventPhotoBlockUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_EVENT_PHOTO_BLOCK;
        }
        return url;
    }

    public static Uri getEventPhotoBlockUrl(Uri url) {
        return url.buildUpon().fragment(FRAGMENT_EVENT_PHOTO_BLOCK).build();
    }

    public static Uri getEventStreamCoverUrl(Uri url) {
        return url.buildUpon().fragment(FRAGMENT_EVENT_STREAM_COVER).build();
    }

    public static String getEventStreamCoverUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_EVENT_STREAM_COVER;
        }
        return url;
    }

    public static Uri getProfileCoverUrl(Uri url) {
        return url.buildUpon().fragment(FRAGMENT_USER_PROFILE_COVER).build();
    }

    public static String getProfileCoverUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_USER_PROFILE_COVER;
        }
        return url;
    }

    public static Uri getStreamCoverUrl(Uri url) {
        return url.buildUpon().fragment(FRAGMENT_MY_STREAM_COVER).build();
    }

    public static String getStreamCoverUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_MY_STREAM_COVER;
        }
        return url;
    }

    public static Uri getCoverGridUrl(Uri url) {
        return url.buildUpon().fragment(FRAGMENT_COVER_GRID).build();
    }

    public static String getCoverGridUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_COVER_GRID;
        }
        return url;
    }
    public static String getPosterUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url += "#" + FRAGMENT_POSTER;
        }
        return url;
    }

    public static Uri getPosterUrl(Uri uri) {
        return uri.buildUpon().fragment(FRAGMENT_POSTER).build();
    }

    /**
     * Decodes with RGB_565, which uses two bytes per pixel and no alpha. Any Throwable, including
     * OutOfMemoryError or a null file, is swallowed and null is returned, as it also is when
     * decodeFile cannot read the image.
     */
    public static Bitmap decodeBitmap(File f) {
        Bitmap result = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();

            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            result = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);

        } catch (Throwable ignored) {
        }

        return result;
    }

    /**
     * Prefers the context's cache directory and falls back to ImageDiskCache.getCacheDir when that
     * is null or does not exist on disk.
     */
    public static File getCacheFolder(Context context) {
        File result = context.getCacheDir();
        if (result == null || !result.exists()) {
            result = ImageDiskCache.getCacheDir(context);
        }

        return result;
    }

    // type=large
    public static final String normalizeFbAvatar(String avatar) {
        // Only URLs containing "://graph.facebook.com/" are changed, and appendQueryParameter adds
        // type=large alongside any type parameter already present. Other URLs, and null or empty
        // input, come back as given.
        if (!TextUtils.isEmpty(avatar)) {
            if (avatar.contains("://graph.facebook.com/")) {
                final Uri uri = Uri.parse(avatar);
                avatar = uri.buildUpon().appendQueryParameter("type", "large").build().toString();
            }
        }
        return avatar;
    }
}
