/*
 * Holds a request for a stream's feed, with a count capped at 100 plus updates and offset values,
 * and sends it as a GET through the URL from getCommandUrl, whose path is "/streams/<id>/feed".
 * The elapsed time is logged with the thread id, and offline execution only logs a warning.
 */
package com.quanolor.event.network.commands.streams;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanolor.event.network.JsonServiceCommand;

import org.apache.http.client.methods.HttpGet;

public class GetStreamFeedCommand extends JsonServiceCommand {


    private static final int MAX_FEED_COUNT = 100;
    
    /**
     * Reads back through the constructor, so a parcel with a count above MAX_FEED_COUNT throws
     * here too; Java evaluates the arguments left to right, matching the write order string,
     * count, updates, offset.
     */
    public static final Parcelable.Creator<GetStreamFeedCommand> CREATOR = new Parcelable.Creator<GetStreamFeedCommand>() {

        public GetStreamFeedCommand createFromParcel(Parcel source) {
            return new GetStreamFeedCommand(source.readString(), source.readInt(), source.readInt(), source.readInt());
        }

        @Override
        public GetStreamFeedCommand[] newArray(int size) {
            return new GetStreamFeedCommand[size];
        }
    };
    private static final String FEED_PREFIX = "/streams/%s/feed";

    private String streamId;
    private int count;
    private int updates;
    private int offset;

    public GetStreamFeedCommand(String streamId, int count, int updates, int offset) {

        // Only the upper bound is checked: count 100 is accepted and 101 throws.
        if (count > MAX_FEED_COUNT) {
            throw new  IllegalArgumentException("Feed [count] param can't be grater than " + MAX_FEED_COUNT);
        }
        
        this.streamId = streamId;
        this.count = count;
        this.updates = updates;
        this.offset = offset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(streamId);
        dest.writeInt(count);
        dest.writeInt(updates);
        dest.writeInt(offset);
    }

    @Override
    protected String getApiPath() {
        return String.format(FEED_PREFIX, streamId);
    }

    @Override
    protected void executeOffline(Context context) {
        log.w("%s no offline support yet", getClass().getSimpleName());
    }

    @Override
    protected void executeOnline(Context context) {
        long stime = System.currentTimeMillis();

        try {
            String url = this.getCommandUrl(context);
            log.d("Request to %s", url);
            HttpGet request = new HttpGet(url);
            getJsonArray(request);
            log.d("JSON response: %s", "NOT RESPONSE. STUB");            
            
        } catch (Exception e) {
            log.e(e, "Cannot load data");
        } finally {
            // The first value is the elapsed milliseconds, the second the id of the thread that
            // ran the request.
            log.d("Elapsed %s millis [%d]",
                    (System.currentTimeMillis() - stime), Thread
                            .currentThread().getId());
        }
    }

}
