/*
 * Binds images to views by trying an in-memory soft-reference cache, then the disk cache, and then
 * a download service. Pending work is tracked in two maps. imagesMap holds one request per view,
 * keyed by the view's hashCode. loadings groups those view tags by URL, so views waiting for the
 * same URL share one download or decode. Files on disk are decoded on a shared background
 * HandlerThread, and the result is posted to bindHandler, whose bindView serves every request
 * still waiting for that URL. Download results arrive as broadcasts to the receiver registered in
 * onStart, which onStop or onStopWithotRecicle unregisters.
 */
package com.quanolor.event.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SetFromMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quanolor.event.Glomper;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.ImageCache;
import com.quanolor.event.ImageDiskCache;
import com.quanolor.event.ImageService;
import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.ScaledFile;
import com.quanolor.event.utils.view.IRemoteImageView;
import com.quanolor.event.utils.view.RemoteDrawable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

public class LazyImageBinderAsync2 {

    private final static boolean debug = false;
    /**
     * One pending request per view tag, where the tag is the view's hashCode. A newer bind for the
     * same view replaces the older entry, so only the latest URL for a reused view can be applied.
     */
    private Map<Long, BindRequest> imagesMap = new HashMap<Long, BindRequest>();
    /**
     * Avatar URLs get their own FIFO cache of up to 100 bitmaps, separate from the 30-entry
     * general cache below.
     */
    private LimitedImageCache avatars = new LimitedImageCache(100);
    /**
     * Weakly holds every IRemoteImageView passed to a bind call, so recicleAllImages can reach
     * them without keeping collected views alive.
     */
    private Set<IRemoteImageView> imageViews = new SetFromMap<IRemoteImageView>(new WeakHashMap<IRemoteImageView, Boolean>());
    /**
     * URL to the set of view tags awaiting it. An entry means a download or decode is already in
     * flight, so later binds for that URL only join it.
     */
    private HashMap<String, DownloadLine> loadings = new HashMap<String, DownloadLine>();
    private static final GlomperLogger log = GlomperLogger.getLogger();
    private Context context;
    private ImageDiskCache imageDiskCache;
    private LimitedImageCache limitedImageCache = new LimitedImageCache();

    private Drawable avatarPlaceHodler;
    private ImageDownloadingReciver receiver;
    /**
     * One decode thread shared by all instances. It is started once when the class loads and is
     * never stopped here.
     */
    private static HandlerThread imageThread;

    private Handler decodeHanler;

    static {
        imageThread = new HandlerThread("ImageDecodeThread");
        imageThread.start();
    }

    /**
     * The no-argument Handler uses the looper of the thread that constructs this binder, so
     * bindView runs on that thread after decoding finishes elsewhere.
     */
    private Handler bindHandler = new Handler() {
        public void handleMessage(Message msg) {
            BindData data = (BindData) msg.obj;
            bindView(data.tag, data.url, data.unscaledPath, data.bitmap);
        }
    };

    /**
     * Carries a decode job from tryToDownload or the receiver to the decode thread. The decode
     * thread fills in bitmap before the job is passed back to bindHandler.
     */
    private class BindData {

        public String unscaledPath;
        public String url;
        public Bitmap bitmap;
        public long tag;

        public BindData(long tag, String url, String unscaledPath) {
            this.tag = tag;
            this.url = url;
            this.unscaledPath = unscaledPath;
        }
    }

    /**
     * decodeHanler is bound to the static decode thread's looper, so bindViewAsync and its file
     * decoding run off the constructing thread.
     */
    public LazyImageBinderAsync2(Context context) {
        this.context = context;
        this.avatarPlaceHodler = context.getResources().getDrawable(R.drawable.avatar_place_holder);
        imageDiskCache = new ImageDiskCache(context);
        decodeHanler = new Handler(imageThread.getLooper()) {
            public void handleMessage(Message msg) {
                BindData data = (BindData) msg.obj;
                bindViewAsync(data);
            }
        };
    }

    /**
     * Until this is called, download completions are not received, and requests waiting in
     * loadings stay pending.
     */
    public void onStart() {
        context.registerReceiver(receiver = new ImageDownloadingReciver(), new IntentFilter("com.glomper.android.ImageService"));
        imageDiskCache.registerReceiver(context);
    }

    /**
     * Full teardown: the general cache's bitmaps are recycled and every tracked view is recycled
     * and cleared. The avatar cache is only emptied, not recycled.
     */
    public void onStop() {
        avatars.clear();
        imageDiskCache.destroy();
        loadings.clear();
        imagesMap.clear();
        limitedImageCache.clearAndRecicle();

        recicleAllImages();

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Same teardown as onStop, but it recycles nothing and leaves the avatar cache and tracked
     * views alone, so images already on screen stay drawable.
     */
    public void onStopWithotRecicle() {
        imageDiskCache.destroy();
        imagesMap.clear();
        loadings.clear();
        limitedImageCache.clear();

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

    }

    public void onDestroy() {
        onStop();
    }

    /**
     * Each view is recycled, its drawable is cleared, and it is removed from the weak set through
     * the iterator, which avoids modifying the set while iterating.
     */
    private void recicleAllImages() {
        for (Iterator<IRemoteImageView> imgIt = imageViews.iterator(); imgIt.hasNext();) {
            IRemoteImageView imageView = imgIt.next();
            imageView.recycle();
            imageView.setImageDrawable(null);
            imgIt.remove();
        }
        System.gc();
    }

    /**
     * put overwrites any earlier request for this tag, which is how a rebind cancels interest in
     * the previous URL.
     */
    private void addReq(long tag, String url, IRemoteImageView image, Runnable callBack) {
        if (Glomper.DEBUG)
            Log.d("LAZY_BINDER", "addReq tag = " + tag + "; " + url + "; " + image);

        imagesMap.put(Long.valueOf(tag), new BindRequest(url, image, callBack));
    }

    /**
     * The tag must be computed the same way as in the bind methods (hashCode) so the right pending
     * request is dropped.
     */
    private void remove(IRemoteImageView img) {
        long tag = img.hashCode();

        if (Glomper.DEBUG) {
            Log.d("LAZY_BINDER", "remove tag = " + tag + "; " + img);
        }
        imagesMap.remove(Long.valueOf(tag));
    }

    /**
     * Uses the 1.5x avatar URL and its larger placeholder. An empty URL only sets the placeholder
     * and leaves any pending request in place.
     */
    public void bindAvatarX1_5(String url, IRemoteImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.avatar_place_holder_1_5));
        } else
            bindAvatarWithFragment(ImageUtils.getAvatarX1_5Url(url), imageView,
                    context.getResources().getDrawable(R.drawable.avatar_place_holder_1_5), true);
    }

    public void bindAvatar(String url, IRemoteImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageDrawable(avatarPlaceHodler);
        } else
            bindAvatarWithFragment(ImageUtils.getAvatarUrl(url), imageView, avatarPlaceHodler, true);
    }

    public void bindAvatarAsync(String url, IRemoteImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageDrawable(avatarPlaceHodler);
        } else
            bindAvatarWithFragment(ImageUtils.getAvatarUrl(url), imageView, avatarPlaceHodler, false);
    }

    /**
     * On an avatar cache hit, the view's pending request is removed first, so a later completion
     * for an older URL cannot overwrite the avatar. On a miss, the work goes to the synchronous or
     * asynchronous bind, and the placeholder is shown only while the image is still pending (true
     * returned).
     */
    private void bindAvatarWithFragment(String url, IRemoteImageView imageView, Drawable holder, boolean sync) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageDrawable(holder);
            return;
        }
        imageViews.add(imageView);
        Bitmap bt = avatars.getBitmap(url);
        if (bt != null) {
            if (Glomper.DEBUG)
                Log.d("LAZY_BINDER", "avatare ser : ; " + url + "; " + imageView);
            remove(imageView);
            imageView.setImageDrawable(new RemoteDrawable(bt, url));
            return;
        }
        boolean addReq;
        if (sync)
            addReq = bindImageNotAsync(url, imageView, ImageCache.OPTS_AVATAR);
        else
            addReq = bindImage(url, imageView, ImageCache.OPTS_AVATAR);
        if (addReq)
            imageView.setImageDrawable(holder);
    }

    public boolean bindImageNotAsync(String url, IRemoteImageView imageView) {
        return bindImageNotAsync(url, imageView, ImageCache.OPTS_STREAM_IMG);
    }

    public boolean bindImage(String url, IRemoteImageView imageView) {
        return bindImage(url, imageView, ImageCache.OPTS_STREAM_IMG);
    }

    /**
     * Returns false when the image was set straight from memory, and true when it is still to come
     * or the URL is empty. On a miss, the request is recorded, then either joins an existing load
     * line or starts a new one.
     */
    public boolean bindImage(String url, IRemoteImageView imageView, ImageCache.Options option) {
        if (TextUtils.isEmpty(url)) {
            remove(imageView);
            return true;
        }
        long tag = imageView.hashCode();
        imageViews.add(imageView);

        Bitmap bt;
        // Avatar URLs are looked up in the avatar cache and others in the general cache, matching
        // where bindView and tryToDecodeAndSetImage store them.
        if (ImageUtils.isAvatarUrl(url)) {
            bt = avatars.getBitmap(url);
        }
        else {
            bt = limitedImageCache.getBitmap(url);
        }

        if (bt != null) {
            setupImageDrawable(imageView, url, imageDiskCache.getUnscaledPath(url), bt);
            return false;
        }

        // The request must be recorded before the line is joined or started, so that removeRequest
        // can find it by tag when the result arrives.
        addReq(tag, url, imageView, null);
        DownloadLine line;
        // Example: views A and B bind the same URL. A creates the line and starts the load, and
        // B's tag is only added here. When the result comes, bindView serves both.
        synchronized (loadings) {
            line = loadings.get(url);
            if (line != null) {
                line.add(tag);
                return true;
            }
        }

        loadings.put(url, new DownloadLine(url, tag));
        tryToDownload(tag, url, option);
        return true;
    }

    /**
     * A disk miss, including an IOException, starts the download service. A disk hit posts a
     * decode job instead. For a ScaledFile, the path it reports as unscaled becomes the cache
     * tag's path rather than the scaled file's own path.
     */
    private void tryToDownload(final long tag, final String url, ImageCache.Options option) {
        File f = null;
        try {
            f = imageDiskCache.getImage(Uri.parse(url));
        } catch (IOException e) {
        }
        if (f == null) {
            if (Glomper.DEBUG)
                Log.d("LAZY_BINDER", "startService:" + url);
            ImageService.startLoadImage(context, tag, url, option);
        }
        else if (f.getClass() == ScaledFile.class) {
            decodeHanler.obtainMessage(0, new BindData(tag, url, ((ScaledFile) f).getUnscaledPath())).sendToTarget();
        }
        else
            decodeHanler.obtainMessage(0, new BindData(tag, url, f.getAbsolutePath())).sendToTarget();
    }

    /**
     * Unlike bindImage, this looks only in the general cache and then decodes any disk file on the
     * calling thread. It falls back to the download path only when no file exists.
     */
    public boolean bindImageNotAsync(final String url, IRemoteImageView imageView, ImageCache.Options option) {
        long tag = imageView.hashCode();
        if (Glomper.DEBUG)
            Log.d("LAZY_BINDER", "!!!notasync!!!: " + url);
        if (TextUtils.isEmpty(url)) {
            remove(imageView);
            return true;
        }
        imageViews.add(imageView);

        Bitmap bt;

        bt = limitedImageCache.getBitmap(url);

        if (bt != null) {
            if (Glomper.DEBUG)
                Log.d("LAZY_BINDER", "notasync: from cache: " + url);
            setupImageDrawable(imageView, url, imageDiskCache.getUnscaledPath(url), bt);
            return false;
        }

        addReq(tag, url, imageView, null);
        DownloadLine line;
        synchronized (loadings) {
            line = loadings.get(url);
            if (line != null) {
                line.add(tag);
                return true;
            }
        }

        // True whenever a file was found, even if decoding produced no bitmap. In that case the
        // method returns without starting a download.
        boolean binded = tryToDecodeAndSetImage(url, imageView);

        if (binded)
            return false;

        loadings.put(url, new DownloadLine(url, tag));
        tryToDownload(tag, url, option);
        return true;
    }

    /**
     * Tries only memory and disk for this view. It records no request and never starts a download.
     */
    public boolean bindLocalImageNotAsync(String url, IRemoteImageView imageView) {
        if (TextUtils.isEmpty(url))
            return false;
        boolean binded = false;
        imageViews.add(imageView);

        Bitmap bt = limitedImageCache.getBitmap(url);

        if (bt != null) {
            if (Glomper.DEBUG)
                Log.d("LAZY_BINDER", "notasync: from cache: " + url);
            setupImageDrawable(imageView, url, imageDiskCache.getUnscaledPath(url), bt);
        }
        else binded = tryToDecodeAndSetImage(url, imageView);
        return binded;
    }

    /**
     * ImageView variant: sets the bitmap directly, with no RemoteDrawable, no cache tag and no
     * view tracking, so recicleAllImages never reaches these views.
     */
    public boolean bindLocalImageNotAsync(String url, ImageView imageView) {
        if (TextUtils.isEmpty(url))
            return false;
        boolean binded = false;
        Bitmap bt = limitedImageCache.getBitmap(url);

        if (bt != null) {
            if (Glomper.DEBUG)
                Log.d("LAZY_BINDER", "notasync: from cache: " + url);
            imageView.setImageBitmap(bt);
        }
        else binded = tryToDecodeAndSetImage(url, imageView);
        return binded;
    }

    /**
     * Looks up the URL's disk file and decodes it on the calling thread. If a bitmap results, it
     * is shown and cached. Any Throwable is caught and yields false. An OutOfMemoryError also
     * empties the general cache and requests a GC before returning.
     */
    private boolean tryToDecodeAndSetImage(final String url, IRemoteImageView imageView) {
        boolean binded = false;
        try {
            final Uri uri = Uri.parse(url);

            File f = imageDiskCache.getImage(uri);
            if (f != null && f.exists()) {
                Bitmap bitmap = ImageUtils.decodeBitmap(f);
                if (bitmap != null) {
                    if (f.getClass() == ScaledFile.class) {
                        setupImageDrawable(imageView, url, ((ScaledFile) f).getUnscaledPath(), bitmap);
                    }
                    else
                        setupImageDrawable(imageView, url, f.getAbsolutePath(), bitmap);

                    // The bitmap is cached after being shown, so later binds of this URL hit
                    // memory instead of disk.
                    if (ImageUtils.isAvatarUrl(url))
                        avatars.add(url, bitmap);
                    else
                        limitedImageCache.add(url, bitmap);
                }

                binded = true;
            }
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                limitedImageCache.clear();
                System.gc();
            }
            e.printStackTrace();
        }
        return binded;
    }

    /**
     * Same disk decode as the IRemoteImageView version, but the bitmap is set directly on a plain
     * ImageView.
     */
    private boolean tryToDecodeAndSetImage(final String url, ImageView imageView) {
        boolean binded = false;
        try {
            final Uri uri = Uri.parse(url);

            File f = imageDiskCache.getImage(uri);
            if (f != null && f.exists()) {
                Bitmap bitmap = ImageUtils.decodeBitmap(f);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (ImageUtils.isAvatarUrl(url))
                        avatars.add(url, bitmap);
                    else
                        limitedImageCache.add(url, bitmap);
                }

                binded = true;
            }
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                limitedImageCache.clear();
                System.gc();
            }
            e.printStackTrace();
        }
        return binded;
    }

    /**
     * Runs on bindHandler's thread. It takes every request still waiting for the URL. If none
     * remain, nothing references the decoded bitmap, so it is recycled. If bitmap is null, the
     * requests are still drained, but their views are left unchanged.
     */
    protected void bindView(long tag, String url, final String unscaledPath, Bitmap bitmap) {
        List<BindRequest> reqs = removeRequest(url);
        if (reqs == null || reqs.size() == 0) {
            if (bitmap != null)
                bitmap.recycle();
            return;
        }
        if (bitmap != null) {
            if (ImageUtils.isAvatarUrl(url))
                avatars.add(url, bitmap);
            else
                limitedImageCache.add(url, bitmap);

            // All waiting views share the same bitmap. Callbacks run even when the view has been
            // collected.
            for (BindRequest req : reqs) {
                if (req.imageView != null && req.imageView.get() != null) {
                    setupImageDrawable(req.imageView.get(), url, unscaledPath, bitmap);
                }
                if (req.callBack != null)
                    req.callBack.run();
            }
        }
    }

    /**
     * Removes the URL's line and returns the requests that still want this URL, removing them from
     * imagesMap too. Example: tag 7 joined the line for U1 and was then rebound to U2, so
     * imagesMap[7].url is U2. It is skipped here and its U2 request stays. Returns null when no
     * line exists.
     */
    private List<BindRequest> removeRequest(String url) {
        List<BindRequest> reqs = null;
        DownloadLine line = loadings.remove(url);
        if (line == null)
            return reqs;
        reqs = new ArrayList<BindRequest>(line.relatives.size());
        BindRequest req;
        for (Long tag : line.relatives) {
            req = imagesMap.get(tag);
            if (req != null && req.url.equals(url)) {
                reqs.add(req);
                imagesMap.remove(tag);
            }
        }
        return reqs;
    }

    /**
     * Clearing the pending request first stops a slower result for an older URL from replacing
     * this image. The cache tag records both the URL and the unscaled path.
     */
    private void setupImageDrawable(IRemoteImageView imageView, String url, String unscaledPath, Bitmap bitmap) {
        if (imageView == null)
            return;

        remove(imageView);
        long tag = imageView.hashCode();
        if (Glomper.DEBUG)
            Log.d("LAZY_BINDER", "setupImage: " + url + "; tag = " + tag + ";" + unscaledPath + "; " + imageView);
        imageView.setImageDrawable(new RemoteDrawable(bitmap, url));
        imageView.setCacheTag(new ImageCache.ImageCacheTag(url, unscaledPath));
        if (!imageView.isShown()) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the decode thread. It looks up the file again by URL and posts back even on a miss,
     * with a null bitmap, so bindView still removes the URL's line.
     */
    private void bindViewAsync(BindData data) {
        File f = null;
        try {
            f = imageDiskCache.getImage(Uri.parse(data.url));
        } catch (IOException e) {
        }
        if (f != null && f.exists()) {
            data.bitmap = ImageUtils.decodeBitmap(f);
            bindHandler.obtainMessage(0, data).sendToTarget();
        }
        else
            bindHandler.obtainMessage(0, data).sendToTarget();
    }

    /**
     * Handles download-service broadcasts. Broadcasts for which ImageUtils.isSendAnswer is false
     * are ignored.
     */
    private class ImageDownloadingReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String url = intent.getStringExtra("url");
            final String unscaledPath = intent.getStringExtra("filePath");
            // Defaults to Long.MIN_VALUE when absent. Requests are matched by URL in bindView, not
            // by this tag.
            long tag = intent.getLongExtra("keyTag", Long.MIN_VALUE);
            int resultCode = intent.getIntExtra("resultStatus", 0);

            // 1 = progress update, 3 = download failed
            if (!ImageUtils.isSendAnswer(url) || resultCode == 1)
                return;

            if (resultCode == 3) {
                // The line and its matching requests are dropped, and the affected views keep
                // whatever they currently show.
                removeRequest(url);
                return;
            }

            // Any other status is treated as a finished download. The file is decoded on the
            // decode thread, and the filePath extra becomes the unscaled path.
            decodeHanler.obtainMessage(0, new BindData(tag, url, unscaledPath)).sendToTarget();
        }
    }

    /**
     * Holds the view weakly, so a pending request does not keep a discarded view alive.
     */
    protected static class BindRequest {
        private final String url;
        private final WeakReference<IRemoteImageView> imageView;
        private final Runnable callBack;

        public BindRequest(String url, IRemoteImageView imageView, Runnable callBack) {
            this.url = url;
            this.imageView = new WeakReference<IRemoteImageView>(imageView);
            this.callBack = callBack;
        }
    }

    /**
     * FIFO cache of at most length URLs whose bitmaps are held by soft references. Eviction
     * follows insertion order, and reads do not refresh an entry's position.
     */
    private static class LimitedImageCache {

        private Queue<String> urls = new LinkedList<String>();
        private Map<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();
        private int length;

        private LimitedImageCache(int length) {
            this.length = length;
        }

        public LimitedImageCache() {
            this(30);
        }

        /**
         * A URL already present is ignored, so the first bitmap stored for it is kept. When full,
         * the oldest URL is evicted first. Example with length 30 and 30 entries: one is polled
         * and its reference cleared, then the new one makes 30 again.
         */
        public synchronized void add(String url, Bitmap bt) {
            if (urls.contains(url))
                return;

            if (urls.size() == length) {
                String old = urls.poll();
                if (old != null) {
                    SoftReference<Bitmap> softReference = bitmaps.remove(old);
                    clearRef(url, softReference);
                }
            }

            urls.add(url);
            bitmaps.put(url, new SoftReference<Bitmap>(bt));
        }

        /**
         * An entry whose bitmap the GC has collected is removed from both the queue and the map,
         * and null is returned.
         */
        public synchronized Bitmap getBitmap(String url) {
            SoftReference<Bitmap> ref = bitmaps.get(url);
            if (ref == null)
                return null;
            if (ref != null && ref.get() == null) {
                urls.remove(url);
                bitmaps.remove(url);
            }
            return ref.get();
        }

        /**
         * Drops the references without recycling the bitmaps, so views still showing them keep
         * working.
         */
        public synchronized void clear() {
            urls.clear();
            for (SoftReference<Bitmap> ref : bitmaps.values())
                clearRef(ref);
            bitmaps.clear();
        }

        private synchronized void clearRef(SoftReference<Bitmap> ref) {
            clearRef(null, ref);
        }

        private synchronized void clearRef(String url, SoftReference<Bitmap> ref) {
            if (ref != null)
                ref.clear();
        }

        /**
         * Recycles every cached bitmap still reachable, then empties the cache.
         */
        public synchronized void clearAndRecicle() {
            urls.clear();
            for (SoftReference<Bitmap> ref : bitmaps.values()) {
                if (ref != null && ref.get() != null)
                    ref.get().recycle();
            }
            bitmaps.clear();
        }
    }

    /**
     * Set of view tags waiting for one URL. The HashSet counts a view that joins twice only once.
     * Equality and hashCode use only the URL's hash.
     */
    private static class DownloadLine {
        Set<Long> relatives;
        int hash;

        public DownloadLine(String url, long tag) {
            this.hash = url.hashCode();
            add(tag);
        }

        void add(long tag) {
            if (relatives == null)
                relatives = new HashSet<Long>();
            relatives.add(tag);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return (true);
            if (obj == null)
                return (false);
            if (getClass() != obj.getClass())
                return (false);
            DownloadLine other = (DownloadLine) obj;
            if (hash != other.hash)
                return false;
            return (true);
        }
    }

    /**
     * Stores the image under a new cover name built from the current time in milliseconds. Returns
     * null when the disk cache refuses it.
     */
    public Uri saveToCollection(Uri uri) {
        Uri wantedName = Uri.parse("cover://cover_" + System.currentTimeMillis());
        if (!imageDiskCache.putCover(uri, wantedName))
            wantedName = null;
        return wantedName;
    }

    /**
     * Deletes the profile, stream and grid size variants derived from the cover URI.
     */
    public void removeCover(String file) {
        Uri cover = Uri.parse(file);
        imageDiskCache.remove(ImageUtils.getProfileCoverUrl(cover));
        imageDiskCache.remove(ImageUtils.getStreamCoverUrl(cover));
        imageDiskCache.remove(ImageUtils.getCoverGridUrl(cover));
    }

    /**
     * Returns a file URI for the disk-cache entry, or null on a miss or an IOException.
     */
    public Uri getFile(Uri uri) {
        try {
            File f = imageDiskCache.getImage(uri);
            if (f != null)
                return Uri.fromFile(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
