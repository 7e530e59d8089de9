/*
 * Asks the server for specific subscription posts by their ids, then stores and reports the
 * response through the parent's fetch flow.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

public class GetSubscriptionPostsCommand extends GetSubscriptionCommand {
    public static final Parcelable.Creator<GetSubscriptionPostsCommand> CREATOR = new Parcelable.Creator<GetSubscriptionPostsCommand>() {
        public GetSubscriptionPostsCommand[] newArray(int size) {
            return new GetSubscriptionPostsCommand[size];
        }

        public GetSubscriptionPostsCommand createFromParcel(Parcel source) {
            return new GetSubscriptionPostsCommand(source.readString(), (ResultReceiver) source.readParcelable(GetSubscriptionPostsCommand.class.getClassLoader()));
        }
    };
    private final String ids;

    /**
     * Passes recent true and limit 0 to the parent, and sendNotify defaults to true, so the result
     * is handled as a forward page.
     */
    public GetSubscriptionPostsCommand(String ids, ResultReceiver receiver) {
        super(true, 0, receiver);
        this.ids = ids;
    }

    public void execute(Context context) {
        super.execute(context);
    }

    /**
     * Sends only the ids parameter, without since, limit, my_state or types.
     */
    protected String getRequestUrl(Context context) {
        Uri.Builder builder = getUriBuilder(context);
        builder.appendPath("posts").appendPath("subscription").appendQueryParameter("ids", this.ids);
        return builder.build().toString();
    }

    /**
     * Writes only ids and receiver, in the order createFromParcel reads them.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ids);
        dest.writeParcelable(this.receiver, flags);
    }
}
