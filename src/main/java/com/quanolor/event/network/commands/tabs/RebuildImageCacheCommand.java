/*
 * Asks the image service to load a batch of images and blocks the calling thread until one
 * broadcast per request has arrived or two minutes pass. executeOnline registers a broadcast
 * receiver, starts one load per ImageFetchRequest, then waits on a latch that the receiver counts
 * down. The command and its requests are Parcelable and are rebuilt from a parcel in the same
 * field order they were written.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.ImageService;
import com.quanolor.event.network.HttpServiceCommand;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RebuildImageCacheCommand extends HttpServiceCommand {
    private static final ClassLoader classLoader = RebuildImageCacheCommand.class.getClassLoader();

    /**
     * Reads the layout that writeToParcel writes: a count, then that many requests, each loaded
     * with this class's class loader so the nested type resolves.
     */
    public static final Parcelable.Creator<RebuildImageCacheCommand> CREATOR
            = new Parcelable.Creator<RebuildImageCacheCommand>() {
        @Override
        public RebuildImageCacheCommand[] newArray(int size) {
            return new RebuildImageCacheCommand[size];
        }

        @Override
        public RebuildImageCacheCommand createFromParcel(Parcel source) {
            int size = source.readInt();
            ImageFetchRequest[] ifr = new ImageFetchRequest[size];
            for (int i = 0; i < size; i++) {
                ifr[i] = source.readParcelable(classLoader);
            }
            return new RebuildImageCacheCommand(ifr);
        }
    };

    private final ImageFetchRequest[] requests;

    /**
     * Created anew on each executeOnline run with one count per request; the receiver counts it
     * down while the calling thread waits on it.
     */
    private CountDownLatch latch;

    /**
     * Set by executeOnline before any fetchImage call reads it.
     */
    private Context context;

    public RebuildImageCacheCommand(ImageFetchRequest[] requests) {
        this.requests = requests;
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
    }

    @Override
    protected void executeOnline(Context context) {
        long stime = System.currentTimeMillis();
        this.context = context;
        int size = requests.length;
        // With no requests the count is zero, so the await below returns at once.
        latch = new CountDownLatch(size);

        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        // Any broadcast with the filtered action counts down once, whichever
                        // request it came from.
                        latch.countDown();
                    }
                };

        // Registered before the loads start so that a load finishing quickly is not missed.
        context.registerReceiver(receiver, new IntentFilter("com.glomper.android.ImageService.CacheAction"));
        for (ImageFetchRequest ifr : requests) {
            fetchImage(ifr);
        }
        try {
            // The boolean result is ignored, so a timeout ends the command just like a full count;
            // for example, three requests with one reply still return after two minutes.
            latch.await(2, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            log.w(e, "");
        }
        // Reached after the wait on every path, including an interrupt, which is only logged.
        context.unregisterReceiver(receiver);
        log.d("RebuildStreamCacheCommand: finished [%d] in %d millis", size, (System.currentTimeMillis() - stime));
    }

    private void fetchImage(ImageFetchRequest request) {
        ImageService.startLoadStreamImageExt(context, Long.MAX_VALUE, request.imageUrl, request.columnUrl, request.postId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requests.length);
        for (ImageFetchRequest ifr : requests) {
            dest.writeParcelable(ifr, flags);
        }
    }

    /**
     * One image to load, with the post it belongs to and two URLs, parceled as long, string,
     * string and read back in that order.
     */
    static class ImageFetchRequest implements Parcelable {

        public static final Parcelable.Creator<ImageFetchRequest> CREATOR
                = new Parcelable.Creator<ImageFetchRequest>() {
            @Override
            public ImageFetchRequest[] newArray(int size) {
                return new ImageFetchRequest[size];
            }

            @Override
            public ImageFetchRequest createFromParcel(Parcel source) {
                return new ImageFetchRequest(
                        source.readLong(),
                        source.readString(),
                        source.readString());
            }
        };

        final long postId;
        final String imageUrl;
        final String columnUrl;

        public ImageFetchRequest(long postId, String imageUrl, String columnUrl) {
            this.postId = postId;
            this.imageUrl = imageUrl;
            this.columnUrl = columnUrl;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(postId);
            dest.writeString(imageUrl);
            dest.writeString(columnUrl);
        }
    }
}
