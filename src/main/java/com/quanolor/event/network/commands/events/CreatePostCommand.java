/*
 * Sends a locally composed post or event to the server's posts/create endpoint and writes the
 * reply back into the local content provider. executeOnline rewrites local ids inside the event
 * JSON to remote ones and posts it wrapped in an "events" array. It then stamps the returned
 * server ids onto local stream rows by guid, bulk-inserts the "updates" block, links the created
 * post to a place and event, and broadcasts sharing intents. While any create is running, a
 * counter and semaphore in ThreadPoolService are held. The nested Builder assembles the event JSON
 * the command takes, and the command crosses process boundaries as a Parcelable.
 */
package com.quanolor.event.network.commands.events;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.quanolor.event.R;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.network.commands.SubscriptionAdapter;
import com.quanolor.event.network.commands.tabs.GetSubscriptionPostsCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.LocalProviderManager;
import com.quanolor.event.store.Storage;
import com.quanolor.event.tw.Message;
import com.quanolor.event.ui.activities.SendTapjoyActionReciver;
import com.quanolor.event.ui.activities.ShareReciver;
import com.quanolor.event.utils.format.StatusText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostCommand extends JsonServiceCommand {
    /**
     * The stream and dot URIs only carry the "skipnotify" fragment, while the users and places
     * URIs also add tryToUpdate=1; what these mean is decided by GlomperStore.
     */
    protected static final Uri URI_USERS = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "users/user").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate","1").build();
    protected static final Uri URI_PLACES = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/place").buildUpon().fragment("skipnotify").appendQueryParameter("tryToUpdate","1").build();
    protected static final Uri URI_DOTS   = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "places/dot").buildUpon().fragment("skipnotify").build();
    protected static final Uri URI_STREAMS= Uri.withAppendedPath(GlomperStore.CONTENT_URI, "stream/posts").buildUpon().fragment("skipnotify").build();
    private static final Uri URI_IMAGES   = Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images").buildUpon().fragment("skipnotify").build();
    private static final Uri URI_CACHE    = GlomperStore.noNotifyUri("cache/stream/post");
    private static final Uri URI_IMGCACHE = GlomperStore.noNotifyUri("cache/stream/img");
	
    /**
     * executeOnline and getEvents edit this JSON in place (checked_user_ids, original_id,
     * place_id, raw_data.items), so later reads and parcels see the rewritten object.
     */
    private final JSONObject event;
    /**
     * Upload ids as decimal strings, parsed with Long.parseLong in getEvents; null means no
     * images.
     */
    private final String[] images;
    private final ResultReceiver result;
    /**
     * executeOnline overwrites this with the event's local place_id when that id resolves to a
     * positive remote id; a positive value makes the created post get linked afterward.
     */
    private long eventId = -1;

    protected CreatePostCommand(JSONObject event, String[] images, long eventId, ResultReceiver result) {
        super();
        this.event = event;
        this.images = images;
        this.result = result;
        this.eventId = eventId;
    }
    
    /**
     * With no images, getEvents leaves raw_data.items untouched.
     */
    protected CreatePostCommand(JSONObject event, long eventId, ResultReceiver result) {
        this(event, null, eventId, result);
    }

    /**
     * eventId starts at 0 here, so linking only happens if place_id resolves during executeOnline.
     */
    protected CreatePostCommand(JSONObject event, String[] images, ResultReceiver result) {
        this(event, images, 0, result);
    }

    @Override
    protected void executeOffline(Context context) {
        // Nothing is sent or stored offline, yet the caller still gets RESULT_OK.
        log.w("%s no offline support yet", getClass().getSimpleName());
        sendResult(result, RESULT_OK);
    }

    @Override
    protected void executeOnline(Context context) {
        // Start time for the elapsed-time log written in the finally block.
        long stime = System.currentTimeMillis();
        int resultCode = RESULT_OK;
        Uri.Builder builder = getUriBuilder(context);

        // The first concurrent create takes the shared semaphore, the last one releases it
        synchronized (CreatePostCommand.class) {
        // Only the first concurrent create, moving the counter from 0 to 1, acquires; the class
        // lock makes the check, the acquire and the increment one step.
        if (ThreadPoolService.createCounter == 0) {
            try {
                ThreadPoolService.createSemaphore.acquire();
                log.d("CreatePostCommand: createSemaphore Lock");
            } catch (InterruptedException e1) {
                // An interrupted acquire is only logged; the counter still goes up and the request
                // goes ahead.
                log.e(e1, " interrupted while acquire semaphore");
            }
        }
        ThreadPoolService.createCounter++;
        log.d("CreatePostCommand: createSemaphore counter=%d", ThreadPoolService.createCounter);
        }
        
        try {
            // Path segments are appended to the base builder, giving ".../posts/create".
            builder.appendPath("posts").appendPath("create");
            String url = builder.build().toString();
            log.d("CreatePostCommand: Request to %s", url);

            // optInt gives 0 when "kind" is missing; kinds 0 and 1 are left out of both sharing
            // checks below.
            int kind = event.optInt("kind");
            boolean isEvent = event.optBoolean("is_event");
            boolean fbSharing = false;
            JSONObject rawdata = event.optJSONObject("raw_data");
            boolean twSharing = false;

            if (rawdata != null) {
                JSONObject crosspost = rawdata.optJSONObject("crosspost");

                // Each flag is true only when its crosspost value is exactly 1, which is what
                // Builder.setCrossPost writes.
                fbSharing = crosspost != null && crosspost.optInt("fb") == 1;
                twSharing = crosspost != null && crosspost.optInt("twitter") == 1;
            }

            // For plain posts, each invite's user_id is appended to checked_user_ids, and the
            // array is created if missing: invites [{user_id:5},{user_id:7}] with checked [3]
            // gives [3,5,7]. Duplicates are kept.
            if (!isEvent && rawdata != null && !rawdata.isNull("invites")) {
                JSONArray invites = rawdata.getJSONArray("invites");
                JSONArray checkedIds = rawdata.optJSONArray("checked_user_ids");

                if (checkedIds == null)
                    checkedIds = new JSONArray();
                for (int i = 0; i < invites.length(); i++) {
                    long userid = invites.getJSONObject(i).getLong("user_id");
                    checkedIds.put(userid);
                }
                rawdata.put("checked_user_ids", checkedIds);
            }

            // original_id holds a local stream _id; it is swapped for that row's remote post_id,
            // or 0 when no row matches.
            if (!event.isNull("original_id")) {
                long postId = getRemotePostId(context, event.getLong("original_id"));
                event.put("original_id", postId);
            }
            
            long placeId = -1;

            // place_id is also a local row id. Only a positive mapped id replaces it, and the
            // local id is kept in eventId so the created post can be tied back to it.
            if (!event.isNull("place_id")) {
            		placeId = event.getLong("place_id");
            		placeId = LocalProviderManager.getPostIdById(context, placeId);
            		if (placeId>0) {
            			eventId = event.getLong("place_id");
            			event.put("place_id", placeId);
            		}
           	}

            HttpPost request = new HttpPost(url);
            // getEvents wraps the event as {"events":[event]} and adds image items to it; the body
            // is UTF-8 JSON.
            StringEntity eventsEntity = new StringEntity(getEvents().toString(), "UTF-8");

            eventsEntity.setContentType("application/json");
            request.setEntity(eventsEntity);
            
            // EntityUtils.toString reads the entity for the log; a StringEntity is repeatable, so
            // it can still be sent afterward.
            log.d("CreatePostCommand: JSON CP request: %s", EntityUtils.toString(eventsEntity));

            JSONObject response = getJsonObject(request);
            
            log.d("CreatePostCommand: JSON CP response: %s", response);

            // If "ids" is missing, a JSONException is thrown and the catch below turns it into
            // RESULT_EXCEPTION.
            JSONArray ids = response.getJSONArray("ids");
            ContentResolver resolver = context.getContentResolver();

            // Local rows are first matched by guid and given their server ids, and only then is
            // the server's "updates" block written.
            updateIds(context, resolver, ids);
            SubscriptionAdapter.SubscriptonValues updateData = applyUpdates(context, resolver, response.optJSONObject("updates"));

            // Only the first returned id is used, both for linking and for the share link; it
            // stays -1 when "ids" is empty.
            long createdId = -1;
            if (ids.length()>0)
                createdId = ids.getJSONObject(0).getLong("id");

            // Runs only when eventId is positive, either passed in or set from place_id above.
            if (eventId>0 && createdId!=-1)
            		assineEventIdToPost(resolver, eventId, placeId, createdId);
            

            // The broadcast goes out for the "fb" flag on events and on posts of any kind other
            // than 0 and 1.
            if (fbSharing && (isEvent ||  (kind != 0 && kind != 1)))
            	context.sendBroadcast(new Intent(SendTapjoyActionReciver.ACTION));
            	
            // Needs a non-null updateData, so no share is sent when the response has no "updates"
            // object.
            if(twSharing && updateData != null) {
                String kindText = null;
                if(kind != 1 && kind != 0) {
                    kindText = StatusText.getPostKind(context, kind);
                }
                // With createdId 42, the link is host_url followed by /posts/42.
                String link = String.format("%s/posts/%d", context.getString(R.string.host_url), createdId);
                Intent intent = new Intent(ShareReciver.SHARE_ACTION);
                String text;
                // Events with a name share that name; everything else shares "text". getString
                // throws if "text" is absent, and the result then becomes RESULT_EXCEPTION even
                // though the post was already created.
                if(isEvent && !event.isNull("name")) {
                    text = event.getString("name");
                } else {
                    text = event.getString("text");
                }
                // kindText stays null for kinds 0 and 1, so the Message carries no kind label for
                // them.
                intent.putExtra("KEY_SHARING_DATA", new Message(text, kindText, link, null));
                context.sendBroadcast(intent);
            }            
        } catch (Exception e) {
            // Any failure ends here, including HTTP, JSON and provider errors; rows already
            // written are left in place.
            resultCode = RESULT_EXCEPTION;
            log.e(e, "CreatePostCommand: Cannot load data");
        } finally {
            synchronized (CreatePostCommand.class) {
            // The counter never drops below zero. The permit is released only when the count
            // reaches zero and no permit is available, which keeps a release from adding a second
            // permit.
            if (ThreadPoolService.createCounter > 0) {
                ThreadPoolService.createCounter--;
            }
            log.d("CreatePostCommand: createSemaphore counter=%d", ThreadPoolService.createCounter);
            if (ThreadPoolService.createCounter == 0 && ThreadPoolService.createSemaphore.availablePermits() == 0) {
                ThreadPoolService.createSemaphore.release();
                log.d("CreatePostCommand: createSemaphore UnLock");
            }
            }
            log.d("CreatePostCommand: Create post - Elapsed: [%d]", (System.currentTimeMillis()-stime));
            // The result is sent on every path, with a null bundle.
            sendResult(result, resultCode, null);
        }
    }

	/**
	 * Looks up a stream row by local _id, with the id concatenated into the selection, and returns
	 * its post_id or 0 when no row matches.
	 */
	private long getRemotePostId(Context context, long localOriginalId) {
		Cursor c = context.getContentResolver().query(GlomperStore.contentUri("stream/posts"), new String[] {"post_id"}, "_id = "+localOriginalId, null, null);
		long postId = 0;
		if (c.moveToFirst()) {
			postId = c.getLong(0);
		}
		c.close();
		return postId;
	}

    /**
     * Sets place_id and event_id only when each is positive, on every stream row whose post_id
     * equals the remote id. executeOnline calls it only when eventId is positive, so event_id is
     * always written.
     */
    private void assineEventIdToPost(ContentResolver resolver, long eventId, long placeId, long remotePostId) {
        ContentValues values = new ContentValues();
        if(placeId>0) values.put("place_id", placeId);
        if(eventId>0) values.put("event_id", eventId);
        resolver.update(GlomperStore.contentUri("stream/posts"), values, "post_id = " + remotePostId, null);
    }

    /**
     * Each entry of ids carries id, last_id and guid. The matching local row gets guid cleared and
     * post_id and last_id set; when the row exists, it also gets the image count and id list.
     */
    private void updateIds(Context context, ContentResolver resolver, JSONArray ids) throws JSONException {
        int size = ids != null ? ids.length() : 0;
        StringBuilder list = new StringBuilder(size*16);

        for (int i = 0; i < size; i++) {
            ContentValues values = new ContentValues();
            JSONObject idData = ids.getJSONObject(i);
            long postId =idData.getLong("id"); 

            list.append(postId).append(',');
            values.put("guid", (String)null);
            values.put("post_id", postId);
            values.put("last_id", idData.getLong("last_id"));
            long localId = -1;
            // The _id lookup must come before the update, because the update clears guid and the
            // row could not be found by it afterward.
            Cursor c = resolver.query(URI_STREAMS, new String[] { "_id" }, "guid=?", new String[] { idData.getString("guid") }, null);
            if(c.moveToFirst()) {
                localId = c.getLong(0);
            }
            c.close();
            if(localId != -1) {
                // Image count is 0 when images is null; the list format is left to
                // LocalProviderManager.toIdsString.
                values.put("_item_count", images == null? 0: images.length);
                values.put("_items_list", LocalProviderManager.toIdsString(images));
            }
            log.d("CreatePostCommand: set %s id to %s", idData.getString("guid"), postId);
            int rows = resolver.update(URI_STREAMS, values, "guid=?", new String[] { idData.getString("guid") });
            
            // Success needs exactly one updated row; zero rows, or several rows sharing a guid,
            // are only logged.
            if (1 != rows) {
                log.d("CreatePostCommand: cannot update id for %s (online?)", idData.getString("guid"));                    	
            } else {
                // On success, listeners of items_offline_uploaded are notified, and the cached
                // post and image entries keyed by the local id are deleted.
                resolver.notifyChange(GlomperStore.contentUri("items_offline_uploaded"), null);
                resolver.delete(ContentUris.withAppendedId(GlomperStore.contentUri("cache/stream/post"), localId), null, null);
                resolver.delete(ContentUris.withAppendedId(GlomperStore.contentUri("cache/stream/img"), localId), null, null);
            }
        }
        if(size>0) {
            // Drops the trailing comma: ids 10 and 11 give "10,11".
            list.setLength(list.length()-1);
            list.toString();
        }
    }

    /**
     * Converts the "updates" JSON with SubscriptionAdapter using the inherited timestamp. It
     * bulk-inserts users, images, dots, places and posts in that order, then rebuilds the stream
     * cache from the posts. A null json returns null, which turns off the tweet share in
     * executeOnline.
     */
    private SubscriptionAdapter.SubscriptonValues applyUpdates(Context context, ContentResolver resolver, JSONObject json) throws JSONException {
        SubscriptionAdapter.SubscriptonValues values = null;
        if (json != null) {
            values = new SubscriptionAdapter(context, timestamp, true).toContentValues(json);
            log.d("CreatePostCommand: updates for %d records", values.total);
            resolver.bulkInsert(URI_USERS, values.users);
            resolver.bulkInsert(URI_IMAGES, values.items);
            resolver.bulkInsert(URI_DOTS, values.dots);
            resolver.bulkInsert(URI_PLACES, values.places);
            resolver.bulkInsert(URI_STREAMS, values.posts);
            long stime = System.currentTimeMillis();
            LocalProviderManager.rebuildStreamCache(context, values.posts, true);
            
            log.d("CreatePostCommand: cache rebuilt in %d msecs", (System.currentTimeMillis()-stime));
        }
        return values;
    }

    @Override
    protected String getApiPath() {
        // executeOnline builds its own path on the URI builder instead of using this.
        return null;
    }

    /**
     * Wraps the event as {"events":[event]}. Each image is appended to raw_data.items as
     * {"type":"Entity::Photo","id":N}: images ["12","34"] add ids 12 and 34. getJSONArray throws
     * when raw_data has no "items" and images are given, and a non-numeric image string throws
     * NumberFormatException.
     */
    private JSONObject getEvents() throws JSONException {
        JSONObject events = new JSONObject();
        JSONObject rawdata = event.optJSONObject("raw_data");
        if (rawdata==null) rawdata = new JSONObject();
        
        if (images!=null) {
	        for (int j = 0; j < images.length; j++) {
	        	// JSONArray.put returns the same array, so putting it back under "items" changes
	        	// nothing but is harmless.
	        	JSONArray items = rawdata.getJSONArray("items")
	        			.put(new JSONObject()
	        				.put("type", "Entity::Photo")
	        				.put("id", Long.parseLong(images[j])));
	        	rawdata.put("items", items);
	        }
	    }
	    event.put("raw_data", rawdata);
        JSONArray array = new JSONArray();
        array.put(event);
        events.put("events", array);
        return events;
    }

    @Override
    protected String getParams() {
        // The request carries its data in the JSON body, so no extra parameters are added.
        return "";
    }

    private class GetPosts extends GetSubscriptionPostsCommand {
        /**
         * Only forwards the ids and receiver to GetSubscriptionPostsCommand; execute adds nothing
         * to the parent's.
         */
        public GetPosts(String ids, ResultReceiver reciever) {
            super(ids, reciever);
        }
    
        @Override
        public void execute(Context context) {
            super.execute(context);
        }
    }
    
    //////////// PARCELABLE METHODS /////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is event string, image count, each image, eventId, receiver;
        // createFromParcel must read in that same order. A null array and an empty array are both
        // written as count 0.
        dest.writeString(event.toString());
        if (images!=null) {
            int size = images.length;
            dest.writeInt(size);
            for (int i=0;i<size;i++) {
                dest.writeString(images[i].toString());
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeLong(eventId);
        dest.writeParcelable(result, flags);
    }

    public static final Parcelable.Creator<CreatePostCommand> CREATOR = new Parcelable.Creator<CreatePostCommand>() {
        @Override
        public CreatePostCommand[] newArray(int size) {
            return new CreatePostCommand[size];
        }
        
        @Override
        public CreatePostCommand createFromParcel(Parcel source) {
            // Java evaluates constructor arguments left to right, so readLong runs before
            // readParcelable, matching the write order. A count of 0 comes back as null images.
            JSONObject event = JsonServiceCommand.parseJsonObject(source.readString());
            int sizeImages = source.readInt();
            String[] images = new String[sizeImages];
            for (int i = 0; i < sizeImages; i++) {
                images[i] = source.readString();
            }
            return new CreatePostCommand(
                    event,
                    ((sizeImages>0) ? images : null),
                    source.readLong(), 
                    (ResultReceiver)source.readParcelable(CreatePostCommand.class.getClassLoader())
            );
        }
    };
    
    //////////// BUILDER /////////////
    
    public static class Builder {
        /**
         * create fills and returns this same object every time, so a second call changes the JSON
         * returned by the first.
         */
        private final JSONObject retVal = new JSONObject();
        private ArrayList<Dot> dots = new ArrayList<Dot>();
        /**
         * Defaults to 1, one of the two kinds executeOnline leaves out of sharing.
         */
        private int kind = 1;
        /**
         * -1 means none; only a positive id is sent as action_object_id.
         */
        private long statusEntityId = -1;
        private RawData raw_data = new RawData();

        /**
         * Only a positive id is sent; otherwise a non-empty placeName goes as place_string.
         */
        private long place_id = -1;

        private String text;

        private String name;

        private String guid;

        private boolean is_event;

        private int original_id;

        private Date create_date;

        private Date start_date;

        private Date end_date;

        private int fuzzy_date;

        private String coverUri;

        /**
         * -1 means no user_invite object is added.
         */
        private long userId = -1;

        private String placeName;

        private int state;

        private String statusEntityString;

        public int getKind() {
            return kind;
        }
        
        public void setPushDistance(int distance) {
            raw_data.pushDistance = distance;
        }
        
        public void setInviteOnly(boolean inviteOnly) {
            raw_data.isInviteOnly = inviteOnly;
        }
        
        public String getText() {
            return text;
        }
        public String getName() {
            return name;
        }
        public void setPlaceName(String placeName) {
            this.placeName = placeName;
        }

        public JSONObject create(PostType type, Context context) {
            return create(type, 0, context);
        }
        public JSONObject create(PostType type, long originalId, Context context) {
            // Any type other than POST is an event. POST falls through to the type "Event" branch
            // below but gets is_event null.
            is_event = (type!=PostType.POST);
            try {
                // In org.json, putting null removes the key, so place_id, original_id, is_event
                // and an empty dots list end up absent rather than null.
                retVal.put("place_id", null);
                if (type==PostType.PLAN) {
                    retVal.put("type", "Plan");
                } else if (type==PostType.STORY) {
                    retVal.put("type", "Story");
                } else {
                    retVal.put("type", "Event");
                }
                if (coverUri != null) {
                    retVal.put("def_icon", coverUri);
                }
                if ((-1) != userId) {
                    JSONObject userInvite = new JSONObject();
                    userInvite.put("user_id", userId);
                    userInvite.put("state", state);
                    retVal.put("user_invite", userInvite);
                }
                
                retVal.put("unsent", 1);
                retVal.put("user_id", Storage.getUserIdFromPreference(context));
                // A new guid is made on every call and stored for getGuid; executeOnline's
                // updateIds later matches local rows by it.
                retVal.put("guid", guid=UUID.randomUUID().toString());
                retVal.put("original_id", (0 != originalId) ? Long.valueOf(originalId) : null );
                
                // The pattern gives local time with a numeric zone offset, for example
                // 2020-01-02T03:04:05+0300.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                
                if (create_date == null) {
                    // The default "now" is stored in the field, so repeated create calls reuse the
                    // first timestamp.
                    create_date = new Date();
                }
                
                retVal.put("created_at", formatter.format(create_date));
                if (start_date != null) {
                    retVal.put("start_date", formatter.format(start_date));
                }
                if (end_date != null) {
                    retVal.put("end_date", formatter.format(end_date));
                }
                retVal.put("fuzzy_date", fuzzy_date);
                
                retVal.put("raw_data", raw_data.build());
                
                retVal.put("kind", kind);
                
                if (is_event) {
                    retVal.put("is_event", true);
                } else {
                    retVal.put("is_event", null);
                }
                retVal.put("text", text);
                retVal.put("name", name);
                retVal.put("dots", dots.size()==0? null : getDots(dots));
                if (place_id>0) {
                    retVal.put("place_id", place_id);
                }else if(!TextUtils.isEmpty(placeName)){
                    retVal.put("place_string", placeName);
                }
                if (!TextUtils.isEmpty(statusEntityString)) {
                    retVal.put("action_object_name", statusEntityString);
                }
                if (statusEntityId > 0) {
                    retVal.put("action_object_id", statusEntityId);
                }
            } catch (JSONException e) {
                // A JSONException is only logged, and the partly filled object is still returned.
                log.e("Post Builder - cant create event JSONObject", e);
                e.printStackTrace();
            }
            return retVal;
        }

        /**
         * Each dot becomes latitude, longitude and radius; radius is written as its int value,
         * which is 0 for dots added without one.
         */
        private JSONArray getDots(List<Dot> dots) throws JSONException {
            JSONArray retVal = new JSONArray();
            for (Dot dot:dots) {
                JSONObject obj = new JSONObject();
                obj.put("latitude", dot.latitude);
                obj.put("longitude", dot.longitude);
                obj.put("radius", "null".equals(Integer.valueOf(dot.radius))? null: Integer.valueOf(dot.radius));
                retVal.put(obj);
            }
            return retVal;
        }

        public long getPlaceId() {
            return place_id;
        }

        public String getGuid() {
            return guid;
        }
        
        public boolean isEvent() {
            return is_event;
        }
        
        public Builder addInvites(long udserId) {
            // An invite whose id equals ownerId gets state 1 in RawData.build; all other invites
            // get 0.
            raw_data.invites.add(udserId);
            return this;
        }

        public Builder setOwnerId(long ownerId) {
            raw_data.ownerId = ownerId;
            return this;
        }

        public Builder addCheckedUser(long userId) {
            raw_data.checked_user_ids.add(userId);
            return this;
        }
        
        /**
         * Only one user_invite is kept, and a later call replaces the earlier one.
         */
        public Builder addUserInvite(long userId, int state) {
            this.userId = userId;
            this.state = state;
            return this;
        }
        public Builder addGroup(long groupId) {
            raw_data.groupsId.add(groupId);
            return this;
        }
        
        /**
         * Sets the same field as setEmocode.
         */
        public Builder addEmocode(int emocode) {
            raw_data.emocode = emocode;
            return this;
        }

        /**
         * Uses the default "Entity::Photo" type.
         */
        public Builder addAttach(int uploadId) {
            raw_data.items.add(new Attache(uploadId));
            return this;
        }
        
        public Builder addAttach(int uploadId, String type) {
            raw_data.items.add(new Attache(type, uploadId));
            return this;
        }
        
        /**
         * Sharing puts 1 under the network key; turning it off removes the key, so the flag is
         * absent rather than 0.
         */
        public Builder setCrossPost(String socialNetwork, boolean share) {
            if (share) {
                raw_data.crosspost.put(socialNetwork, 1);
            } else {
                raw_data.crosspost.remove(socialNetwork);
            }
            return this;
        }

        /**
         * r is written as the dot's radius by getDots.
         */
        public Builder addDot(double lat, double lon, int r) {
            dots.add(new Dot(lat, lon, r));
            return this;
        }
        
        public Builder addDot(double lat, double lon) {
            dots.add(new Dot(lat, lon, 0));
            return this;
        }
        
        public Builder setOriginalId(int originalId) {
            this.original_id = originalId;
            return this;
        }
        
        public Builder setEmocode(int emocode) {
            raw_data.emocode = emocode;
            return this;
        }
        
        public Builder setCreateDate(Date createDate) {
            this.create_date = createDate;
            return this;
        }
        
        public Builder setStartDate(Date startDate) {
            this.start_date = startDate;
            return this;
        }
        
        public Builder setEndDate(Date endDate) {
            this.end_date = endDate;
            return this;
        }
        public Builder setFuzzyDate(int fuzzyDate) {
            this.fuzzy_date = fuzzyDate;
            return this;
        }
        public Builder setKind(int kind) {
            this.kind = kind;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }
        public Builder setEventName(String name) {
            this.name = name;
            return this;
        }
        public Builder setPlace(long placeId) {
            this.place_id = placeId;
            return this;
        }
        
        public Builder setCoverUri(String coverUri) {
            this.coverUri = coverUri;
            return this;
        }
        
        public Builder setStatusEntity(String statusEntityString, long statusEntityId) {
            this.statusEntityString = statusEntityString;
            this.statusEntityId = statusEntityId;
            return this;
        }

        /**
         * Collects raw_data fields until create calls build.
         */
        private static class RawData {
            ArrayList<Long> invites = new ArrayList<Long>();
            ArrayList<Long> checked_user_ids = new ArrayList<Long>();
            int emocode;
            ArrayList<Attache> items = new ArrayList<CreatePostCommand.Builder.Attache>();
            Map<String, Integer> crosspost = new HashMap<String, Integer>();
            ArrayList<Long> groupsId = new ArrayList<Long>();
            long ownerId = -1;
            public boolean isInviteOnly;
            public int pushDistance;

            /**
             * Invites become {user_id, state}: owner 5 with invites [5,8] gives states 1 and 0.
             * Each item is keyed by its type, e.g. {"Entity::Photo":17}. crosspost is added only
             * when non-empty, "public" is true only when there are no groups, and isInviteOnly and
             * pushDistance are written only when set. A JSONException returns the object built so
             * far.
             */
            public JSONObject build() {
                JSONObject rawDataJson = new JSONObject();
                try {
                    JSONArray invitesObjects = new JSONArray();
                    for (long userId : invites) {
                        JSONObject invite = new JSONObject();
                        invite.put("user_id", userId);
                        invite.put("state", (userId==ownerId)? 1: 0);
                        invitesObjects.put(invite);
                    }
                    rawDataJson.put("invites", invitesObjects);
                    rawDataJson.put("checked_user_ids", new JSONArray(checked_user_ids));
                    JSONArray imgs = new JSONArray();
                    for (Attache item: items) {
                        JSONObject obj = new JSONObject();
                        obj.put(item.getType(), item.getUploadId());
                        imgs.put(obj);
                    }
                    rawDataJson.put("items", imgs);
                    if(!crosspost.isEmpty()) {
                        JSONObject crosspostJson = new JSONObject(crosspost);
                        rawDataJson.put("crosspost", crosspostJson); 
                    }
                    rawDataJson.put("groupIds", new JSONArray(groupsId));
                    rawDataJson.put("public", groupsId.isEmpty());
                    rawDataJson.put("emocode", emocode);
                    if (isInviteOnly) {
                        rawDataJson.put("isInviteOnly", isInviteOnly);
                    }
                    if (pushDistance != 0) {
                        rawDataJson.put("pushDistance", pushDistance);
                    }
                    return rawDataJson;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return rawDataJson;
            }
        }

        private static class Attache {

            private static final String DEFAULT_TYPE = "Entity::Photo";
            String type;
            int uploadId;
            Attache(String type, int uploadId) {
                this.type = type;
                this.uploadId = uploadId;
            }
            Attache(int uploadId) {
                this(DEFAULT_TYPE, uploadId);
            }
            public String getType() {
                return type;
            }
            public void setType(String type) {
                this.type = type;
            }
            public int getUploadId() {
                return uploadId;
            }
            public void setUploadId(int uploadId) {
                this.uploadId = uploadId;
            }
            /**
             * JSON form with "type" and "uploadId".
             */
            public String toString() {
                JSONObject retVal = new JSONObject();
                try {
                    retVal.put("type", type);
                    retVal.put("uploadId", uploadId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return retVal.toString();
            }
            
        }

        private static class Dot {
            final double latitude;
            final double longitude;
            final int radius;
            
            private Dot(double latitude, double longitude, int radius) {
                super();
                this.latitude = latitude;
                this.longitude = longitude;
                this.radius = radius;
            }

            /**
             * JSON form with the key "r", whereas getDots writes "radius".
             */
            public String toString() {
                JSONObject retVal = new JSONObject();
                try {
                    retVal.put("latitude", latitude);
                    retVal.put("longitude", longitude);
                    retVal.put("r", radius);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return retVal.toString();
            }
        }
    };
}
