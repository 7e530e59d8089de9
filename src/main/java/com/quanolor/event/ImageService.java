/*
 * Loads images for started requests in the background and reports each result as a broadcast. Each
 * request carries a URL, a tag and options; a disk-cache thread checks the cache first, and on a
 * miss a network thread downloads the image and stores it in the cache. Requests for the same
 * fragment-free URL share one download: later requesters are queued on the shared line and
 * notified when it ends. Start ids sit in a queue until their work is done, and the service stops
 * itself once that queue is empty.
 */
package com.quanolor.event;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.quanolor.event.utils.HexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageService extends Service {

    private static final String TAG = "ImageService";

    public static final String ACTION_RESULT = "com.glomper.android.ImageService";
    public static final String ACTION_CACHE_UPDATED = "com.glomper.android.ImageService.CacheAction";

    // out
    public static final String KEY_RESULT_STATUS = "resultStatus";
    /**
     * Values of KEY_RESULT_STATUS. LOADING goes to a request that joined a download already
     * running. LOADED is sent on a cache hit or when a download ends, even a failed one (with no
     * path). NOT_FOUND is sent on a cache error or when there is no network.
     */
    public static final int LOADED = 2;
    public static final int LOADING = 1;
    public static final int NOT_FOUND = 3;
    /**
     * For a ScaledFile this holds its unscaled path; otherwise it holds the file's absolute path.
     * It is left out when there is no file.
     */
    public static final String KEY_UNSCALED_FILE_PATH = "filePath";
    public static final String KEY_UPDATE_COLUMN = "updateColumn";
    public static final String KEY_POST_ID = "postId";

    // in
    public static final String KEY_OPTION = "keyOptions";
    public static final String KEY_URL = "url";			// request
    public static final String KEY_TAG = "keyTag";		// tag (to identify request)


    /**
     * Runs onHandleIntent for every request, two at a time.
     */
    private ExecutorService diskCacheExecutor;
    /**
     * Downloads for every fragment other than exactly ".avatar", three at a time.
     */
    private ExecutorService internetExecutor;
    private ExecutorService avatarInternetExecutor;

    private HashMap<Integer, DownloadLine> loadingUrls = new HashMap<Integer, DownloadLine>();
    private ImageDiskCache diskCache;

    private ConnectivityManager connectivityManager;

    /**
     * Base of the resize-server URLs built in downloadImage, read from a string resource.
     */
    private Uri resizerUrlBase;

    /**
     * Start ids not yet released. Ids are removed from any thread, hence the concurrent queue.
     */
    private final ConcurrentLinkedQueue<Integer> startIdQueue = new ConcurrentLinkedQueue<Integer>();

    /**
     * Newest start id, passed to stopSelf.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        diskCacheExecutor = Executors.newFixedThreadPool(2);
        internetExecutor = Executors.newFixedThreadPool(3);
        avatarInternetExecutor = Executors.newFixedThreadPool(2);
        // The disk cache is bound to this service's context; it is destroyed again in onDestroy.
        diskCache = new ImageDiskCache(this);
        diskCache.registerReceiver(this);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        resizerUrlBase = Uri.parse(getString(R.string.host_url));
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running tasks and drops queued ones, so pending requests get no
        // broadcast once the service is destroyed.
        diskCacheExecutor.shutdownNow();
        internetExecutor.shutdownNow();
        avatarInternetExecutor.shutdownNow();
        diskCache.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; clients use the static start helpers and listen for broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (Glomper.DEBUG) Log.d("IMAGE_SERVICE", "onStartCommand: " + startId);
        // The id is queued before the task is submitted, so the task's tryToStop always finds it.
        startIdQueue.add(startId);
        lastStartId = startId;
        diskCacheExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Defaults to true so that an exception thrown from onHandleIntent still releases
                // this start id.
                boolean stop = true;
                try {
                    // Missing extras read as tag Long.MIN_VALUE and post id 0; opt is null when no
                    // options extra was put.
                    stop = onHandleIntent(startId, intent.getLongExtra(KEY_TAG, Long.MIN_VALUE),
                            intent.getStringExtra(KEY_URL), (ImageCache.Options) intent.getSerializableExtra(KEY_OPTION), 
                            intent.getStringExtra(KEY_UPDATE_COLUMN), intent.getLongExtra(KEY_POST_ID, 0));
                } catch (Exception e) {
                    // Ignore
                }
                if (stop) tryToStop(startId);
            }

        });
        // If the process is killed, undelivered requests are not redelivered.
        return START_NOT_STICKY;
    }

    private void tryToStop(int startId) {
        // stopSelf runs only when every start id seen so far has been released, so one finished
        // request cannot stop the service while others are still loading. The last id is read
        // before the check, so a start arriving after it keeps the service (stopSelf ignores it).
        final int last = lastStartId;
        startIdQueue.remove(startId);
        if (Glomper.DEBUG) Log.d("IMAGE_SERVICE", "tryToStop: " + startId + "; more counts: " + startIdQueue.size());
        if (startIdQueue.size() == 0) {
            if (Glomper.DEBUG) Log.d("IMAGE_SERVICE", "!stop");
            stopSelf(last);
        }
    }

    /**
     * Returns true when the request has been fully answered here and its start id can be released.
     * Returns false when a DownloadRunnable now owns the id and releases it itself.
     */
    private boolean onHandleIntent(int startId, long tag, String url, ImageCache.Options opt, String updateColumn, long postId) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }

        // URLs with a "file" prefix are reported LOADED at once with their path, without checking
        // the disk cache or whether the file exists.
        if (url.startsWith("file")) {
            sendNotify(tag, url, new File(Uri.parse(url).getPath()), LOADED, updateColumn);
            return true;
        } else {
            Uri imgUri = Uri.parse(url);

            File image = null;
            try {
                image = diskCache.getImage(imgUri);
            } catch (IOException e) {
                Log.e(TAG, "error here: ", e);

                // image is still null here, so the NOT_FOUND broadcast carries no path.
                sendNotify(tag, url, image, NOT_FOUND, updateColumn);
                return true;
            }

            if (image != null) {
                sendNotify(tag, url, image, LOADED, updateColumn);
                return true;
            } else {
                // A cache miss with no network is answered NOT_FOUND right away instead of being
                // queued.
                if (hasNetworkConnection()) {
                    addToDownloadQueue(startId, tag, imgUri, opt, updateColumn, postId);
                    return false;	// stay running: busy
                }
                else {
                    sendNotify(tag, url, null, NOT_FOUND, updateColumn);
                    return true;
                }
            }
        }
    }

    private void addToDownloadQueue(int startId, long tag, Uri imgUri, ImageCache.Options opt, String updateColumn, long postId) {
        // Dropping the fragment makes the fragment variants of one resource share a single
        // download key.
        String urlImg = imgUri.buildUpon().fragment(null).toString();

        synchronized (loadingUrls) {
            Integer hash = urlImg.hashCode();
            // The running download releases only its own start id, so this request's id is
            // released here. The requester gets LOADING now, and LOADED later under its own URL,
            // fragment included.
            if (loadingUrls.containsKey(hash)) {
                // Already downloading, but we need to call notify
                String url = imgUri.toString();
                DownloadLine entity = loadingUrls.get(hash);
                entity.add(tag, url, updateColumn);
                sendNotify(tag, url, null, LOADING, updateColumn);
                tryToStop(startId);
                if (Glomper.DEBUG) Log.d("IMAGE_SERVICE", "add to loading line: " + url + "; " + hash + "; " + urlImg);
                return;
            }
            // The new line starts with no waiters; the first requester's tag and column travel in
            // the DownloadRunnable instead.
            loadingUrls.put(hash, new DownloadLine(urlImg));
        }

        if (Glomper.DEBUG) Log.d("IMAGE_SERVICE", "try to load: " + urlImg);
        // Only the exact ".avatar" fragment uses the avatar pool; ".avatar_x2" and the other
        // variants go to the general pool.
        if (".avatar".equals(imgUri.getFragment())) {
            avatarInternetExecutor.execute(new DownloadRunnable(startId, tag, imgUri, urlImg, opt, updateColumn, postId));
        } else {
            internetExecutor.execute(new DownloadRunnable(startId, tag, imgUri, urlImg, opt, updateColumn, postId));
        }
    }

    /**
     * Broadcasts one result. Every broadcast is followed by a cache-updated broadcast unless a
     * column to update was given.
     */
    private void sendNotify(long tag, String url, File file, int status, String columnUpdateUrl) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RESULT);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_TAG, tag);
        intent.putExtra(KEY_RESULT_STATUS, status);
        if (file != null) {
            if (file instanceof ScaledFile) {
                intent.putExtra(KEY_UNSCALED_FILE_PATH, ((ScaledFile) file).getUnscaledPath());
            } else {
                intent.putExtra(KEY_UNSCALED_FILE_PATH, file.getAbsolutePath());
            }
        }
        sendBroadcast(intent);

        if (TextUtils.isEmpty(columnUpdateUrl)) {
            sendUpdateCacheNotify(url);
        }
    }

    private void sendUpdateCacheNotify(String url) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CACHE_UPDATED);
        intent.putExtra(KEY_URL, url);
        sendBroadcast(intent);
    }

    /**
     * Returns null when the uri is null, has no host, or the download or store throws; otherwise
     * returns the file the disk cache produced.
     */
    private File downloadImage(Uri imgUri, boolean resize, int width, String updateColumn, long postId) {
        File file = null;
        if (imgUri != null) {
            long now = System.currentTimeMillis();
            String fullImgUrl = imgUri.buildUpon().fragment(null).toString();
            if (TextUtils.isEmpty(fullImgUrl) == false && TextUtils.isEmpty(imgUri.getHost()) == false) {
                if (Glomper.DEBUG) Log.d("IMAGE_SERVICE", "download: " + fullImgUrl + "; " + imgUri);

                String url = fullImgUrl;
                // Poster images are fetched from their own URL without scaling.
                if (".poster".equals(imgUri.getFragment())) {
                    // lets do not scale event poster

                } else if (resize && imgUri.getHost().equals(EventsApplication.getApplication().getHostOnly())) {
                    // local image: let's resize it, because it is from local resize server
                    String imageUrl = fullImgUrl;
                    // Builds the resize request. For example, with width 320 the result is
                    // base/resized_images/c<hex SHA-256 of the full URL>_w320.jpg?url=<image
                    // url>&width=320. The digest is taken before any trimming below.
                    Uri.Builder builder = resizerUrlBase.buildUpon()
                            .appendPath("resized_images")
                            .appendPath("c" + getUrlSha256Digest(fullImgUrl) + "_w" + width + ".jpg");

                    // When the string ends with this marker, the last
                    // ImageCache.FRAGMENT_GALLERY_LENGTH characters are cut off before it is used
                    // as the url parameter.
                    if (imageUrl.endsWith("#.scaleX_1")) {
                        int pos = imageUrl.length() - ImageCache.FRAGMENT_GALLERY_LENGTH;
                        imageUrl = imageUrl.substring(0, pos);
                    }
                    url = builder
                            .appendQueryParameter("url", imageUrl)
                            .appendQueryParameter("width", Integer.toString(width)).build().toString();
                }

                InputStream inputStream = null;
                try {
                    inputStream = new URL(url).openStream();

                    // The storage call is chosen by fragment, and imgUri is passed with its
                    // fragment still on, while the stream comes from the possibly resized url.
                    if (".avatar".equals(imgUri.getFragment()) || ".avatar_x2".equals(imgUri.getFragment()) 
                            || ".avatar_x1_5_2".equals(imgUri.getFragment())
                            || ".avatar_4j".equals(imgUri.getFragment())) {
                        if (Glomper.DEBUG) Log.d("IMAGE_SERVICE", "add avatar: " + url);
                        file = diskCache.putAvatar(imgUri, inputStream);
                    } else if (".poster".equals(imgUri.getFragment())) {
                        file = diskCache.putPoster(imgUri, inputStream);
                    } else if (".event_stream_cover".equals(imgUri.getFragment())) {
                        file = diskCache.putEventCover(imgUri, inputStream);
                    } else {
                        // Only this general path passes the resize flag on to the cache.
                        file = diskCache.putImage(imgUri, inputStream, resize);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Cannot download " + url, ex);
                    // Ignore
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) { /* Ignore*/ }
                    }
                }

                // Sizes are recorded only after a successful store, because updateImageSize reads
                // the stored file back.
                if (file != null) {
                    updateImageSize(fullImgUrl, updateColumn, postId);
                }
            }
        }

        return (file);
    }

    /**
     * Reads the cached file for the fragment-free URL and measures it. It then writes width and
     * height through ImageProviderHelper, and also updates the given column for postId when
     * updateColumn is non-empty. If the cache lookup or the decode fails, nothing is written.
     */
    private void updateImageSize(String url, String updateColumn, long postId) {
        File tmp = null;
        try {
            tmp = diskCache.getImage(Uri.parse(url));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (tmp == null) {
            return;
        }

        FileInputStream in = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        try {
            in = new FileInputStream(tmp);
            // With inJustDecodeBounds set, only the image header is read to fill outWidth and
            // outHeight; no bitmap is allocated.
            opts.inJustDecodeBounds = true;
            // The local file should be OK for this, or we got a problem
            BitmapFactory.decodeFileDescriptor(in.getFD(), null, opts);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) { /* Ignore*/ }
            }
        }

        ImageProviderHelper.updateImageSize(this, url, opts.outWidth, opts.outHeight);
        if (!TextUtils.isEmpty(updateColumn)) {
            ImageProviderHelper.updateImageCache(this, updateColumn, url, postId, opts.outWidth, opts.outHeight);
        }
    }

    /**
     * A queued requester of a shared download. Equality uses tag and url only, so a second request
     * with the same tag and URL but another column is not added to the HashSet; the first entry
     * and its column are kept.
     */
    private static class DownloadEntity {
        public DownloadEntity(long tag, String url, String updateColumn) {
            this.url = url;
            this.tag = tag;
            this.cacheColumn = updateColumn;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (tag ^ (tag >>> 32));
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            DownloadEntity other = (DownloadEntity) obj;
            if (tag != other.tag) return false;
            if (url == null) {
                if (other.url != null) return false;
            } else if (!url.equals(other.url)) return false;
            return true;
        }
        String url;
        long tag;
        String cacheColumn;
    }

    /**
     * One in-flight download. Equality is by the hash of its fragment-free URL, which matches its
     * key in loadingUrls.
     */
    private static class DownloadLine {

        public DownloadLine(String url) {
            hash = url.hashCode();
        }

        /**
         * The set is created on first use, so requestedUrls stays null when no one joined the
         * download.
         */
        void add(long tag, String orgUrl, String updateColumn) {
            if (requestedUrls == null) {
                requestedUrls = new HashSet<DownloadEntity>();
            }
            requestedUrls.add(new DownloadEntity(tag, orgUrl, updateColumn));
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            DownloadLine other = (DownloadLine) obj;
            if (hash != other.hash) return false;
            return true;
        }
        int hash;
        Set<DownloadEntity> requestedUrls;
    }

    /**
     * Carries the first requester's data for one download and finishes the whole line: it notifies
     * everyone waiting and then releases its start id.
     */
    private class DownloadRunnable implements Runnable {
        DownloadRunnable(int startId, long tag, Uri imgUri, String urlImg, 
                ImageCache.Options opt, String updateColumn, long postId) {
            this.tag = tag;
            this.uri = imgUri;
            this.opt = opt;
            this.updateColumn = updateColumn;
            this.postId = postId;
            this.urlImg = urlImg;
            this.startId = startId;
        }

        @Override
        public void run() {
            File file = null;
            try {
                // Any Throwable, including a failure reading opt, leaves file null, and the
                // waiters are still notified.
                file = downloadImage(uri, opt.resize, opt.width, updateColumn, postId);
            } catch (Throwable e) {
                Log.e(TAG, "error here: ", e);
            }
            // Removing the line and notifying its waiters under the same lock that
            // addToDownloadQueue takes means no request can join after the notifications have gone
            // out. A request arriving afterwards starts a new download.
            synchronized (loadingUrls) {
                DownloadLine entity = loadingUrls.remove(urlImg.hashCode());
                // Status is LOADED even when file is null; the broadcast then has no path extra.
                sendNotify(tag, uri.toString(), file, LOADED, updateColumn);
                if (entity != null && entity.requestedUrls != null) {
                    for (DownloadEntity s : entity.requestedUrls) {
                        sendNotify(s.tag, s.url, file, LOADED, s.cacheColumn);
                    }
                }
            }
            // Released only after all notifications, so the service cannot stop before waiters are
            // told.
            tryToStop(startId);
        }

        private long tag;
        private Uri uri;
        private ImageCache.Options opt;
        private String updateColumn;
        private long postId;
        private String urlImg;
        private int startId;
    }

    protected boolean hasNetworkConnection() {
        // False when there is no active network or it is not connected.
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Requests a stream image using ImageCache.OPTS_STREAM_IMG. An empty URL starts nothing.
     */
    public static void startLoadStreamImage(Context context, long tag, String imgUrl) {
        if (!TextUtils.isEmpty(imgUrl)) {
            Intent intent = new Intent(context, ImageService.class);
            intent.putExtra(ImageService.KEY_URL, imgUrl);
            intent.putExtra(ImageService.KEY_OPTION, ImageCache.OPTS_STREAM_IMG);
            intent.putExtra(ImageService.KEY_TAG, tag);
            context.startService(intent);
        }
    }

    /**
     * Same as startLoadStreamImage, but with options chosen by the caller.
     */
    public static void startLoadImage(Context context, long tag, String imgUrl, ImageCache.Options opts) {
        if (!TextUtils.isEmpty(imgUrl)) {
            Intent intent = new Intent(context, ImageService.class);
            intent.putExtra(ImageService.KEY_URL, imgUrl);
            intent.putExtra(ImageService.KEY_OPTION, opts);
            intent.putExtra(ImageService.KEY_TAG, tag);
            context.startService(intent);
        }
    }

    /**
     * Adds a column and post id. A non-empty column suppresses the cache-updated broadcast and
     * makes the column update for postId after download.
     */
    public static void startLoadStreamImageExt(Context context, long tag, String imgUrl, String cacheUpdateColumtUrl, long postId) {
        if (!TextUtils.isEmpty(imgUrl)) {
            Intent intent = new Intent(context, ImageService.class);
            intent.putExtra(ImageService.KEY_URL, imgUrl);
            intent.putExtra(ImageService.KEY_OPTION, ImageCache.OPTS_STREAM_IMG);
            intent.putExtra(ImageService.KEY_UPDATE_COLUMN, cacheUpdateColumtUrl);
            intent.putExtra(ImageService.KEY_POST_ID, postId);
            intent.putExtra(ImageService.KEY_TAG, tag);
            context.startService(intent);
        }
    }

    /**
     * One digest per thread, because MessageDigest keeps internal state and several download
     * threads can hash at once.
     */
    private final ThreadLocal<MessageDigest> sha256 = new ThreadLocal<MessageDigest>() {

        @Override
        protected MessageDigest initialValue() {
            try {
                return MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Cannot get SHA-256 digest", e);
            }
        }

        @Override
        public MessageDigest get() {
            MessageDigest digest = super.get();
            // Reset clears any input left from an earlier use on this thread before it is handed
            // out.
            digest.reset();
            return (digest);
        }

    };

    /**
     * Returns the hex form of the SHA-256 of the URL's UTF-8 bytes; the resize file name is built
     * from it.
     */
    private String getUrlSha256Digest(String url) {
        try {
            return HexUtils.toHexString(this.sha256.get().digest(url.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // Should never happen
            throw new RuntimeException("Should not happen, no UTF-8", e);
        }
    }

}
