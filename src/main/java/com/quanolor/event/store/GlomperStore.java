/*
 * Defines the contract for the app's content providers: the names of tables, views and columns,
 * the relative paths routed under one authority, and helpers that build content URIs from them.
 * initStaticVariables reads two authorities and a supported-types string from resources, then
 * derives CONTENT_URI, STORAGE_CONTENT_URI and DELETE_ALL. Every URI helper except the two limit
 * overloads that take a Uri or a builder reads those static fields, so that call must come first.
 * The nested classes hold only constants, and several reuse _ID or another class's constant, so
 * one name resolves to one string. Flags travel on a URI either as its fragment (skipnotify or
 * limit:N) or as the tryToUpdate query parameter.
 */
package com.quanolor.event.store;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quanolor.event.R;

/**
 * All members are static, so the URI fields are shared process-wide. The non-final ones stay null
 * until initStaticVariables assigns them, and helpers that read them depend on that call having
 * run first.
 */
public final class GlomperStore {

	//COMMON
	public static final String  _ID               = "_id";

    public static final String  QUERY_COMMENTS    = "comments";
    public static final String  QUERY_ESSENCE     = "essence";
	public static final String  QUERY_SEARCH      = "search";
	/**
	 * Query parameter key. noNotifyUriTryToUpdate and contentUriTryToUpdate append it with the
	 * value "1".
	 */
	public static final String  QUERY_TRY_TO_UPDATE_KEY = "tryToUpdate";
	public static final String  FRAGMENT_FRIENDS  = "frineds";
	
	/**
	 * Fragment value that noNotifyUri and both TryToUpdate helpers set. A URI has only one
	 * fragment, so this cannot sit alongside a limit fragment from limit(): whichever is set last
	 * replaces the other.
	 */
	public static final String  SKIP_NOTIFY_FRAGMENT = "skipnotify";
	public static final String 	QUERY_DOWNLOAD_IMAGE =  "downloadImage";
	public static final String 	QUERY_DO_NOT_DOWNLAOD = "doNotDownload";
	
    /**
     * Read from a string resource in initStaticVariables and null until then. CONTENT_URI is
     * derived from it.
     */
    public static String AUTHORITY;

	public static String STORAGE_AUTHORITY;

	public static Uri CONTENT_URI;

	/**
	 * Base for both storageContentUri overloads. It is built from STORAGE_AUTHORITY the same way
	 * CONTENT_URI is built from AUTHORITY.
	 */
	public static Uri STORAGE_CONTENT_URI;
	
    public static Uri DELETE_ALL;
    
    /**
     * Kept as the raw resource string. No parsing happens here, so its format is left to the code
     * that reads it.
     */
    public static String SUBSRIPTION_SUPPORTED_TYPES;
    
    public static final String   URI_PATH_DELET_ALL	= "delete_all";
	
	/**
	 * Fills every non-final static field from the given Context's string resources. A second call
	 * re-reads the resources and overwrites the fields, but URIs that callers built earlier keep
	 * the old authority.
	 */
	public static void initStaticVariables(Context context){
    	
    	AUTHORITY            = context.getString(R.string.content_provider_authority);
    	STORAGE_AUTHORITY    = context.getString(R.string.storage_content_provider_authority);
		CONTENT_URI          = Uri.parse("content://" + AUTHORITY);
		STORAGE_CONTENT_URI  = Uri.parse("content://" + STORAGE_AUTHORITY);
		
    	// This assignment must stay after CONTENT_URI is set, because contentUri reads
    	// CONTENT_URI. Placed above it, the call would build on a null base.
    	DELETE_ALL 			 = contentUri(URI_PATH_DELET_ALL);
    	
    	SUBSRIPTION_SUPPORTED_TYPES    = context.getString(R.string.subsription_supported_types);
    }
	
	//PostTable
	public static final class PostTable{
		
        /**
         * Paths are relative to CONTENT_URI. Uri.withAppendedPath appends them as already-encoded
         * text, so the slash splits "posts/events_by_kind_count" into two path segments rather
         * than being escaped.
         */
        public static final String URI_PATH_EVENTS_BY_KIND_COUNT    = "posts/events_by_kind_count";
        public static final String URI_PATH_EVENT_POSTS             = "posts/event";
        
		public static final String CONTENT_PATH = "stream/posts";

		public static final String USER_POSTS_PATH = "posts/user";	
		
		//COMMON
		public static final String  ID                              	= _ID;
		
		public static final String  USER_ID                         	= "user_id";

		public static final String  TEXT                            	= "text";

        public static final String  END_DATE                            = "end_date";
        
        public static final String  START_DATE                          = "start_date";
        
		public static final String  FUZZY_DATE                          = "fuzzy_date";
		
		public static final String  PLACE_ID                            = "place_id";

		public static final String  KIND                            	= "kind";
		
		public static final String  RATE                            	= "rate";
		
		public static final String  WITH_MORE_COUNT                     = "with_more_count";
		
		public static final String  FULL_STATUS                         = "full_status";
		
	    public static final String	CREATED_AT                          = "created_at";
	    
	    public static final String	UPDATED_AT                          = "updated_at";

	    public static final String  ORIGINAL_ID                         = "original_id";

	    public static final String  SERVER_ORIGINAL_ID                  = "server_original_id";            
	    
		public static final String  POST_ID                             = "post_id";
		
		public static final String  PLACE_STRING                        = "place_string";
				
	    public static final String  ACTION_OBJECT_ID                    = "action_object_id";
	    
	    public static final String  ACTION_OBJECT_NAME                  = "action_object_name";
				
		public static final String  STATUS_ACTION                       = "status_action";

		public static final String  STATUS_AT                           = "status_at";

		public static final String  EMOCODE                             = "emocode";
		
		public static final String  KIND_TEXT                         	= "kind_text";
	
		public static final String  GUID                                = "guid";

		public static final String  IS_DELETED                          = "is_deleted";

		public static final String  LIKES                               = "likes";

		public static final String  DISLIKES                            = "dislikes";

		public static final String  COMMENTS_COUNT                      = "comments_count";
		
	    public static final String  IS_LIKED                          	= "is_liked";

	    public static final String  IS_STORY                            = "is_story";
	    
	    public static final String  IS_PLAN                             = "is_plan";
	    
	    public static final String  IS_PUBLIC                           = "is_public";
        
        public static final String  IS_INVITE_ONLY                      = "is_invite_only";
        
		public static final String  LAST_ID                             = "last_id";
		
		public static final String  SERIAL                              = "serial";
		
		/**
		 * The table name "posts" is a separate string from the URI paths above. Neither is derived
		 * from the other, so renaming one leaves the others unchanged.
		 */
		public static final String  TABLE_NAME                          = "posts";

		/**
		 * This is plain "id", unlike ID, which resolves to "_id". Both exist in this class, so
		 * choosing the wrong one names a different column.
		 */
		public static final String  TAB_ID                              = "id";


		// extra columns
       
        public static final String  EVENT_ID                           = "event_id";
        
		public static final String  WITH_FRIEND1_ID                     = "with_friend1";
		
		public static final String  WITH_FRIEND2_ID                     = "with_friend2";
		
		public static final String  IS_EVENT                            = "is_event";
		
        public static final String  _PHOTOS_COUNT                       = "_photos_count";

        public static final String  _PHOTOS_COUNT_WITHOUT_ME            = "_photos_count_without_me";
			
		public static final String  _LOCAL_COMMENTS_COUNT               = "_local_comments_count";

		public static final String  _IS_SUBSCRIPTION               		= "_is_subscription";
		
		public static final String  _ITEMS_LIST                         = "_items_list";
		
		public static final String  _ITEM_COUNT                         = "_item_count";
		
		// event extra columns
		public static final String  EVENT_COVER               			= "event_cover";
		
		public static final String  EVENT_LAST_ID               		= "event_last_id";
		
		public static final String  EVENT_NAME               			= "event_name";
		
		public static final String  EVENT_CHECKED_USER_IDS              = "event_checked_user_ids";
		
		public static final String  EVENT_CHECKED_USER_COUNT            = "event_checked_user_count";
		
		public static final String  EVENT_ACCEPTED_USER_COUNT          = "accepted_user_count";
		
		public static final String  EVENT_ACCEPTED_USER_IDS             = "event_accepted_user_ids";
		
		public static final String  EVENT_MY_STATUS                     = "event_my_status";
		
		public static final String  MY_STATUS_TIMESTAMP                 = "my_status_timestamp";
		
        public static final String  END_DATE_ONLY                		= "end_date_only";
        public static final String  CREATE_DATE_ONLY            		= "create_date_only";
        public static final String  START_DATE_ONLY              		= "start_date_only";
	}

	
	/**
	 * Holds only a view name. The view's columns are not declared as constants in this class.
	 */
	public static final class PostOnlyView {
		
        public static final String  VIEW_NAME               = "post_and_user_and_stream";		
	}
	
	
	//PostsView traversal
	public static final class PostsView{
		
        /**
         * Same string as PlacesTable.URI_PATH_NEARBY_CATEGORIES, so the two constants address one
         * path.
         */
        public static final String URI_PATH_NEARBY_CATEGORIES       = "places/nearby/categories";
        
        public static final String URI_PATH_FRIENDS_EVENT_STATISTICS  = "events/friends";
        
		public static final String CONTENT_PATH                     = "stream/view";
		
		public static final String URI_POSTER_STREAM                = "view/posterstream";

        public static final String PATH_TODAY_STATISTIC             = "event_dates_statistic";
        
        public static final String PATH_EVENTS_COUNT_BY_DATES       = "events_count_by_dates";
        
		public static final String FRIEND1_TABLE_NAME = "friend1_table_name";
		
		public static final String FRIEND2_TABLE_NAME = "friend2_table_name";		
	}

	
	//PlacesTable traversal
	public static final class PlacesTable {

		/**
		 * Same value as CONTENT_PATH further down ("places/place"), so either constant builds the
		 * same URI.
		 */
		public static final String URI_PATH_PLACES                  	= "places/place";
		
		//GENERALIZATION
		public static final String ID                               	= _ID;
	
		public static final String CREATED_AT                       	= "created_at";		
		
		public static final String TEMP_USER_ID                     	= "temp_user_id";
		
		public static final String TEXT                             	= "text";
		
		public static final String TYPE                             	= "type";

		public static final String NAME                             	= "name";
		
		public static final String CODE                             	= "code";

		public static final String PHOTOS                           	= "photos";
		
		public static final String PHOTO_IDS                        	= "photo_ids";
		
		public static final String COUNT_USERS_NOW                  	= "count_users_now";		
		
		public static final String STARS                            	= "stars";
		
		public static final String CHECKINS                         	= "checkins";
		
		public static final String LIKES                            	= "likes";

		public static final String DISLIKES                         	= "dislikes";
	
		public static final String PLACES_NEARBY                    	= "places_nearby";
	
		public static final String TABLE_NAME                         	= "places_table";

		//place info
		public static final String VISITS                           	= "visits";
		
		public static final String PHONE                            	= "phone";

		public static final String ADDRESS                          	= "address";

		public static final String URL                              	= "url";

		public static final String WIFI                             	= "wifi";

		public static final String CONS                             	= "cons";
	
		public static final String PROS                             	= "pros";
		
		public static final String IS_LIKED                         	= "is_liked";
		
		public static final String IS_EVENT                         	= "is_event";		

		
		//for PlaceQuery
		
	    public static final String _CATEGORY_ID                     	= "_category_id";
		
	    public static final String _CATEGORY_NAME                   	= "_category_name";
	    
	    public static final String _NEARBY                         		= "_nearby";
	    
        /**
         * DotTable.LATITUDE refers to this constant, so changing the string renames the column for
         * both classes. LONGITUDE is shared the same way.
         */
        public static final String LATITUDE                             = "latitude";

        public static final String LONGITUDE                            = "longitude";
    
		public static final String URI_PATH_CATEGORY                	= "places/category";

		public static final String URI_PATH_USERS_PLACES            	= "places/user";

	    /**
	     * Equal to DotTable.CONTENT_PATH; both resolve to "places/dot".
	     */
	    public static final String URI_PATH_PLACES_DOT               	= "places/dot";
	    
		public static final String CONTENT_PATH                     	= "places/place";

	    /**
	     * Begins with the same two segments as CONTENT_PATH and adds a third. The two paths are
	     * therefore different segment lists of length two and three.
	     */
	    public static final String URI_PATH_INFO                    	= "places/place/info";

	    public static final String URI_PATH_NEARBY                  	= "places/nearby";

	    /**
	     * Extends URI_PATH_NEARBY by one segment. It is the same string as
	     * PostsView.URI_PATH_NEARBY_CATEGORIES.
	     */
	    public static final String URI_PATH_NEARBY_CATEGORIES       	= "places/nearby/categories";

	    
	    //CatigoryTable
	    public static final class CatigoryTable {
		
			/**
			 * The category table is nested inside PlacesTable and links a category row to a place
			 * through PLACE_ID.
			 */
			public static final String TABLE_NAME = "catigory_table";
			
			//COMMON
			public static final String ID                               	= _ID;
			
			public static final String PLACE_ID                             = "place_id";

			public static final String NAME                             	= "name";
	    }	
	    
	    //DotTable 
	    
	    public static final class DotTable{
	    	
			/**
			 * The dot table has a table name and a path but no ID alias. Its columns are PLACE_ID,
			 * RADIUS and the coordinates shared with PlacesTable.
			 */
			public static final String TABLE_NAME = "dot_table";
	    	
		    public static final String CONTENT_PATH = "places/dot";

			//COMMON
			public static final String PLACE_ID                 		= "place_id";
			
			public static final String RADIUS                   		= "radius";
			
			/**
			 * Aliases PlacesTable's coordinate column names instead of repeating the literals, so
			 * the two classes cannot drift apart.
			 */
			public static final String LATITUDE                			= PlacesTable.LATITUDE;
			
			public static final String LONGITUDE                 		= PlacesTable.LONGITUDE;	    	
	    }
	}
	 
	
	/**
	 * Every column here except ID starts with an underscore. That makes each one differ from the
	 * like-named PostTable or PlacesTable column: for example, PostTable.START_DATE is
	 * "start_date", while this START_DATE is "_start_date".
	 */
	public static final class PlacesAndEventsView{
		
        public static final String URI_PATH_PLACES_AND_EVENTS     = "places/events_and_places";
        
        /**
         * Written as the literal "_id", which equals _ID without referring to it.
         */
        public static final String ID                    = "_id";
        public static final String START_DATE            = "_start_date";
        public static final String END_DATE              = "_end_date";
        public static final String CREATED_DATE          = "_created_date";
        public static final String NAME                  = "_name";
        public static final String CATEGORY              = "_category";
        public static final String CHECKED_USER_COUNT    = "_checked_user_count";  
        public static final String ACCEPTED_USER_COUNT   = "_accepted_user_count";  
              
        public static final String IS_EVENT              = "_is_event";
	}
	
	
	public static final class FriendsTable {
		
		/**
		 * A two-segment path. CONTENT_PATH_TABLE below is the single segment "friends", which is
		 * this path's first segment.
		 */
		public static final String CONTENT_PATH = "friends/friend";
		
		/**
		 * Both mutual-friends paths share the first segment "mutual_friends" and differ only in
		 * the second.
		 */
		public static final String MUTUAL_FRIENDS_PATH = "mutual_friends/friend";
		
		public static final String MUTUAL_FRIENDS_AND_POSTS_PATH = "mutual_friends/posts";
		
		public static final String TABLE_NAME    = "friends_table";
		public static final String CONTENT_PATH_TABLE    = "friends";
		public static final String USER_ID   = "user_id";
		public static final String FRIEND_ID = "friend_id";
		public static final String MUTUAL    = "mutual";
	}
	
	
	public static final class FeedsTable {
		public static final String TABLE_NAME = "_feeds";
		public static final String CONTENT_PATH = TABLE_NAME;
		public static final String _GENERATION = "_generation";
		public static final String POST_ID = "post_id";
		public static final String FEED_ID = "feed_id";
	}
	
	//COMMON TABLE
	public static final class GroupsTable {
		public static final String TABLE_NAME         = "groups";
		public static final String ID                 = _ID;
	    public static final String KIND               = "kind";
	    public static final String NAME               = "name";
	    public static final String IS_PUBLIC          = "is_public";
	    
	    public static final String USER_IDS           = "user_ids";
	    public static final String _SERIAL            = "_serial";
	    public static final String _ORDINAL           = "_ordinal";
        
        /**
         * The same text as TABLE_NAME, but a separate literal, so changing one does not change the
         * other.
         */
        public static final String CONTENT_PATH               = "groups";
	}
	
	/**
	 * Links GROUP_ID to USER_ID. No path constant is declared in this class.
	 */
	public static final class GroupsUsersTable {
		
		public static final String TABLE_NAME         = "groups_users_table";
		
		public static final String ID                 = _ID;

	    public static final String GROUP_ID           = "group_id";
	    
	    public static final String USER_ID            = "user_id";
	}
	
	
	/**
	 * The streams table holds an ID alias, KIND, NAME and IS_PUBLIC. No path constant is declared
	 * here.
	 */
	public static final class StreamsTable {
		public static final String TABLE_NAME         = "streams_table";
		public static final String ID                 = _ID;

		
		public static final String KIND               = "kind";
		public static final String NAME               = "name";
		public static final String IS_PUBLIC          = "is_public";
				
	}
	
	/**
	 * Pairs STREAM_ID with USER_ID and has no ID column constant of its own.
	 */
	public static final class StreamUsersTable {   
		
		public static final String TABLE_NAME         = "streams_users_table";
		
		public static final String STREAM_ID          = "stream_id";
		public static final String USER_ID           = "user_id";
	}
	
	public static final class StreamCommentsTable {
		
		public static final String TABLE_NAME         = "streams_comments_table";
		public static final String ID                 = _ID;

		public static final String ROOT_ID             = "root_id"; 
		public static final String USER_ID             = "user_id"; 
		public static final String CREATED_AT          = "created_at";
		/**
		 * The constant is named TEXT, but the column is "comment_text", not "text" as in the other
		 * classes' TEXT constants.
		 */
		public static final String TEXT                = "comment_text";
		public static final String LIKES               = "likes";
		public static final String DISLIKES            = "dislikes";
		public static final String IS_LIKED            = "is_liked";
		//ad-hoc
		public static final String _ITEMS_LIST         = "_items_list";
		/**
		 * This is plural "_items_count". PostTable._ITEM_COUNT is "_item_count", a different
		 * string, while _ITEMS_LIST matches PostTable's exactly.
		 */
		public static final String _ITEMS_COUNT        = "_items_count";
		public static final String _IS_RECENT          = "_is_recent";
				
	}
	
	
	 
	public static final class PosterStreamsTable {
		
		public static final String TABLE_NAME         = "poster_streams";
		
		public static final String POST_ID      	  = "post_id";
		public static final String STREAM_ID          = "stream_id";
		
		/**
		 * Path and table name are the same string "poster_streams".
		 */
		public static final String CONTENT_PATH = TABLE_NAME;
	}
	
	public static final class PosterTable {
		
		public static final String   CONTENT_PATH              = "poster";
		
		/**
		 * The table name reuses CONTENT_PATH, so both are "poster".
		 */
		public static final String  TABLE_NAME                = CONTENT_PATH;

		public static final String  STREAM_ID                   = "stream_id";
		
		
		public static final String  LAST_KNOWN_SERIAL            = "last_known_serial";
		public static final String  LAST_READ_SERIAL             = "last_read_serial";
	
		public static final String  FILTERS                      = "filters";
		public static final String  NEW_POSTS                    = "new_posts";
		public static final String  TOTAL_POSTS                  = "total_posts";
		
		public static final String  IMAGE                        = "image";
		
		public static final String  TITLE                        = "title";
		
		public static final String  TEXT                         = "text";
		
		/**
		 * The constant is named VIEW_TYPE, but the column string is "type".
		 */
		public static final String  VIEW_TYPE                    = "type";
		
		public static final String  TAB_ORDER                   = "tab_order";
		
		public static final String ID                            = _ID;
		
	}
	
	public static final class UserVisitHistoryTable {
		
		public static final String TABLE_NAME = "user_visit_history_table";
		/**
		 * The table name "user_visit_history_table" differs from CONTENT_PATH. The three URI_PATH
		 * values below are separate single-segment paths that start with the same prefix.
		 */
		public static final String CONTENT_PATH = "user_visit_history";

		public static final String URI_PATH_BY_USER = "user_visit_history_users_posts";
		public static final String URI_PATH_EVENT   = "user_visit_history_events_posts";
	    public static final String URI_PATH_SUBSCRIPTION          = "user_visit_history_subscription";                		
		
		/**
		 * Written as the literal "_id", so this key column has the same name as _ID.
		 */
		public static final String ENTITY_ID = "_id";
		public static final String LAST_VISIT_TIME = "last_visit_time"; //التاريخ
		
		public static final String EVENTS_PHOTO_SOW_COUNT = "events_photo_sow_count";
		public static final String EVENTS_PHOTO_TOTAL_COUNT = "events_photo_total_count";

		public static final String EVENTS_SOW_COUNT = "events_sow_count";        //ad-hoc
		public static final String EVENTS_TOTAL_COUNT = "events_total_count";    //ad-hoc

        public static final String ITEMS_COUNT      = "items_count";
		public static final String CHECKED_USERS_COUNT = "checked_users_count";   //ad-hoc
		public static final String ACCEPTED_USERS_COUNT = "accepted_users_count";  //ad-hoc
		
		public static final String COMMENTS_COUNT  = "comments_count";             //ad-hoc 	
	}
	
	/**
	 * Holds a fixed set of event-user slots: six id/avatar pairs numbered 1 to 6, plus four unread
	 * slots, each with an id, an avatar and a count. StreamCacheView declares six EVENT_JOIN_USER
	 * names and four EVENT_UNREAD_USER names, matching those counts.
	 */
	public static final class StreamCacheTable {              
		
		public static final String TABLE_NAME = "_stream_cache";
		
		public static final String ID         = _ID;
		public static final String USER_ID    = "user_id";


        // columns Updates Request
        public final static String EVENT_USER1_ID           = "event_user1_id";
        public final static String EVENT_USER1_AVATAR       = "event_user1_avatar";
        public final static String EVENT_USER2_ID           = "event_user2_id";
        public final static String EVENT_USER2_AVATAR       = "event_user2_avatar";
        public final static String EVENT_USER3_ID           = "event_user3_id";
        public final static String EVENT_USER3_AVATAR       = "event_user3_avatar";
        public final static String EVENT_USER4_ID           = "event_user4_id";
        public final static String EVENT_USER4_AVATAR       = "event_user4_avatar";
        public final static String EVENT_USER5_ID           = "event_user5_id";
        public final static String EVENT_USER5_AVATAR       = "event_user5_avatar";
        public final static String EVENT_USER6_ID           = "event_user6_id";
        public final static String EVENT_USER6_AVATAR       = "event_user6_avatar";
		
		// Updates Request
		public static final String EVENT_UNREAD_USER1_ID          = "event_unread_user1_id";
		public static final String EVENT_UNREAD_USER1_AVATAR      = "event_unread_user1_avatar";
		public static final String EVENT_UNREAD_USER2_ID          = "event_unread_user2_id";
		public static final String EVENT_UNREAD_USER2_AVATAR      = "event_unread_user2_avatar";
		public static final String EVENT_UNREAD_USER3_ID          = "event_unread_user3_id";
		public static final String EVENT_UNREAD_USER3_AVATAR      = "event_unread_user3_avatar";
		public static final String EVENT_UNREAD_USER4_ID          = "event_unread_user4_id";
		public static final String EVENT_UNREAD_USER4_AVATAR      = "event_unread_user4_avatar";

		/**
		 * Counts for the four unread slots, matched by number to the id and avatar columns above.
		 */
		public static final String EVENT_UNREAD_USER1_COUNT       = "event_unread_user1_count";
		public static final String EVENT_UNREAD_USER2_COUNT       = "event_unread_user2_count";
		public static final String EVENT_UNREAD_USER3_COUNT       = "event_unread_user3_count";
		public static final String EVENT_UNREAD_USER4_COUNT       = "event_user4_count";
		
		/**
		 * Ids for two comment slots. StreamImgCacheTable names those comments' image columns with
		 * the same c1_ and c2_ prefixes.
		 */
		public static final String  COMMENT1_ID              = "c1_id";
		public static final String  COMMENT2_ID              = "c2_id";
		
		
		/**
		 * A three-segment path under CONTENT_URI. The two QUERY_PATH values below each have three
		 * segments and start with "event".
		 */
		public static final String CONTENT_PATH              = "cache/stream/post";
		
		public static final String QUERY_PATH_UNREAD_POSTS_COUNT   = "event/posts/unread";
		public static final String QUERY_PATH_UPDATED_EVENT_HISTORY= "event/history/updated";
		
	}
	
	/**
	 * Stores images as fixed slots, each an id column plus a url column. There are four POST_IMAGE
	 * slots, five POST_PHOTO slots, and five slots for each of two comments. These counts match
	 * the POST_IMG, POST_PHT and COMMENTn_IMAGE names in StreamImagesView.
	 */
	public static final class StreamImgCacheTable {
		
		public static final String TABLE_NAME = "_stream_img_cache";

		public static final String CONTENT_PATH = "cache/stream/img";
		
		public static final String ID         = _ID;
		
		public static final String POST_IMAGE_1_ID      = "post_img_1_id";
		public static final String POST_IMAGE_1_URL     = "post_img_1_url";
		public static final String POST_IMAGE_2_ID      = "post_img_2_id";
		public static final String POST_IMAGE_2_URL     = "post_img_2_url";
		public static final String POST_IMAGE_3_ID      = "post_img_3_id";
		public static final String POST_IMAGE_3_URL     = "post_img_3_url";
		public static final String POST_IMAGE_4_ID      = "post_img_4_id";
		public static final String POST_IMAGE_4_URL     = "post_img_4_url";
		
		/**
		 * The photo columns use the "pht" abbreviation, which keeps them distinct from the "img"
		 * columns above.
		 */
		public static final String POST_PHOTO_1_ID      = "post_pht_1_id";
		public static final String POST_PHOTO_1_URL     = "post_pht_1_url";
		public static final String POST_PHOTO_2_ID      = "post_pht_2_id";
		public static final String POST_PHOTO_2_URL     = "post_pht_2_url";
		public static final String POST_PHOTO_3_ID      = "post_pht_3_id";
		public static final String POST_PHOTO_3_URL     = "post_pht_3_url";
		public static final String POST_PHOTO_4_ID      = "post_pht_4_id";
		public static final String POST_PHOTO_4_URL     = "post_pht_4_url";
		public static final String POST_PHOTO_5_ID      = "post_pht_5_id";
		public static final String POST_PHOTO_5_URL     = "post_pht_5_url";
		
		public static final String COMMENT1_IMAGE_1_ID  = "c1_img_1_id";
		public static final String COMMENT1_IMAGE_1_URL = "c1_img_1_url";
		public static final String COMMENT1_IMAGE_2_ID  = "c1_img_2_id";
		public static final String COMMENT1_IMAGE_2_URL = "c1_img_2_url";
		public static final String COMMENT1_IMAGE_3_ID  = "c1_img_3_id";
		public static final String COMMENT1_IMAGE_3_URL = "c1_img_3_url";
		public static final String COMMENT1_IMAGE_4_ID  = "c1_img_4_id";
		public static final String COMMENT1_IMAGE_4_URL = "c1_img_4_url";		
		public static final String COMMENT1_IMAGE_5_ID  = "c1_img_5_id";
		public static final String COMMENT1_IMAGE_5_URL = "c1_img_5_url";
		
		public static final String COMMENT2_IMAGE_1_ID  = "c2_img_1_id";
		public static final String COMMENT2_IMAGE_1_URL = "c2_img_1_url";
		public static final String COMMENT2_IMAGE_2_ID  = "c2_img_2_id";
		public static final String COMMENT2_IMAGE_2_URL = "c2_img_2_url";
		public static final String COMMENT2_IMAGE_3_ID  = "c2_img_3_id";
		public static final String COMMENT2_IMAGE_3_URL = "c2_img_3_url";
		public static final String COMMENT2_IMAGE_4_ID  = "c2_img_4_id";
		public static final String COMMENT2_IMAGE_4_URL = "c2_img_4_url";		
		public static final String COMMENT2_IMAGE_5_ID  = "c2_img_5_id";
		public static final String COMMENT2_IMAGE_5_URL = "c2_img_5_url";

	}
	
	public static final class StreamCacheView {     		  		
	    
	    /**
	     * Resolves through StreamCacheTable.ID to _ID, so the view's key column is "_id".
	     */
	    public static final String  ID                     = StreamCacheTable.ID;       
		
	    public static final String  POST_USER               = "post_user";
		public static final String  POST_COMMENT1           = "post_cmnt1";
		public static final String  POST_COMMENT1_USER      = "post_cmnt1_usr";
		public static final String  POST_COMMENT2           = "post_cmnt2";
		public static final String  POST_COMMENT2_USER      = "post_cmnt2_usr";

		/**
		 * Six join-user names, one for each EVENT_USERn id/avatar pair in StreamCacheTable.
		 */
		public static final String  EVENT_JOIN_USER1        = "event_join_user1";
		public static final String  EVENT_JOIN_USER2        = "event_join_user2";
		public static final String  EVENT_JOIN_USER3        = "event_join_user3";
		public static final String  EVENT_JOIN_USER4        = "event_join_user4";
		public static final String  EVENT_JOIN_USER5        = "event_join_user5";
		public static final String  EVENT_JOIN_USER6        = "event_join_user6";
		
		public static final String  EVENT_UNREAD_USER1   = "event_unread_user1";
		public static final String  EVENT_UNREAD_USER2   = "event_unread_user2";
		public static final String  EVENT_UNREAD_USER3   = "event_unread_user3";
		public static final String  EVENT_UNREAD_USER4   = "event_unread_user4";
		
		public static final String  VIEW_NAME               = "_stream_cache_view";
	}
	
	public static final class StreamImagesView {     		  		
			
		    /**
		     * Resolves through StreamCacheView.ID and StreamCacheTable.ID to _ID.
		     */
		    public static final String  ID                  = StreamCacheView.ID;     
		    
		    /**
		     * Numbered like the slots in StreamImgCacheTable, without the _id or _url suffix: four
		     * post images, five photos, and five for each comment.
		     */
		    public static final String  POST_IMG1           = "post_img1";		
			public static final String  POST_IMG2           = "post_img2";
			public static final String  POST_IMG3           = "post_img3";
			public static final String  POST_IMG4           = "post_img4";
			
			public static final String  POST_PHT1           = "post_pht1";		
			public static final String  POST_PHT2           = "post_pht2";
			public static final String  POST_PHT3           = "post_pht3";
			public static final String  POST_PHT4           = "post_pht4";
			public static final String  POST_PHT5           = "post_pht5";
			
			public static final String  COMMENT1_IMAGE1     = "c1_img1";		
			public static final String  COMMENT1_IMAGE2     = "c1_img2";
			public static final String  COMMENT1_IMAGE3     = "c1_img3";
			public static final String  COMMENT1_IMAGE4     = "c1_img4";		
			public static final String  COMMENT1_IMAGE5     = "c1_img5";

			public static final String  COMMENT2_IMAGE1     = "c2_img1";		
			public static final String  COMMENT2_IMAGE2     = "c2_img2";
			public static final String  COMMENT2_IMAGE3     = "c2_img3";
			public static final String  COMMENT2_IMAGE4     = "c2_img4";		
			public static final String  COMMENT2_IMAGE5     = "c2_img5";
			
			public static final String  VIEW_NAME           = "_stream_images";
	}
	
	public static final class StreamObjectCache {    
		
	    /**
	     * A cache table keyed by _ID, with an OBJECT column and UPDATED_AT. No path constant is
	     * declared in this class.
	     */
	    public static final String TABLE_NAME = "_stream_object_cache";
	    
	    public static final String ID         = _ID;
	    
	    public static final String OBJECT     = "object";
	    
	    public static final String UPDATED_AT = "updated_at";
	    
	}
	
	public static final class ItemsTable {
		public static final String TABLE_NAME       = "items_table";
		public static final String ID               = _ID;
		public static final String USER_ID          = "user_id";   
		public static final String CREATED_AT       = "created_at";
		public static final String IMAGE            = "image";
		public static final String ROOT_ID          = "root_id";
		public static final String SERVER_ROOT_ID   = "server_root_id";
		public static final String TYPE             = "type";
		public static final String URL              = "url";
		/**
		 * Image paths share the "items/images" prefix. The place and friend variants add a third
		 * segment, while URI_PATH_OFFLINE_UPLOADED is a single segment outside that prefix.
		 */
		public static final String URI_PATH_IMAGES  = "items/images";
		public static final String URI_PATH_PLACE_IMAGES = "items/images/place";
		public static final String URI_PATH_FRIENDS = "items/images/friend";
		public static final String URI_PATH_OFFLINE_UPLOADED = "items_offline_uploaded";
	}
	
	public static final class UsersTable {      //users_table
		
		//QUERY TYPE
		public static final String URI_USERS_FRIENDS_PATH = "users_friends";

		/**
		 * These query-type paths are single segments and are appended directly to CONTENT_URI.
		 * CONTENT_PATH below is the two-segment exception "users/user".
		 */
		public static final String URI_USERS_AND_POSTS_PATH = "users_and_posts";
		
		public static final String URI_USERS_DOT_PATH   = "users_dot";

		public static final String URI_USERS_NEW_EVENT_PATH = "users_new_event";
		
		public static final String URI_USERS_NEW_PHOTO_PATH = "users_new_photo";
		
		public static final String URI_USERS_NOW_PATH   = "users_now";
		
		public static final String URI_USERS_NOW_POST_PATH   = "users_now_post";
		
		public static final String URI_USERS_PROFILE_PATH   = "profile";
		
		/**
		 * Same string as PlacesTable._NEARBY.
		 */
		public static final String _NEARBY = "_nearby";
		
		public static final String TABLE_NAME = "users_table";
		public static final String CONTENT_PATH = "users/user";
		
		//COMMON BETWEEN POST AND USER
		public static final String ID                               = _ID;
		
		public static final String FB_ID                            = "fb_id";
		
		public static final String EVENTS                           = "events";
		
		public static final String FRIENDS                          = "friends";
		
		public static final String IMAGES                           = "images";
		
		public static final String LIKES                            = "likes";
		
		public static final String MENTIONS                         = "mentions";
		
		public static final String PLACES                           = "places";

		public static final String COVER                            = "cover";
		
		public static final String RATE                             = "rate";
		
		public static final String UPDATES                          = "updates";

		public static final String PLANS                            = "plans";
		
		//generalization
		public static final String FIRST_NAME                       = "first_name";
	
		public static final String LAST_NAME                        = "last_name";
	
		public static final String FULL_NAME                        = "full_name";

		public static final String AVATAR                           = "avatar";

		public static final String DISTANCE                         = "distance";
	
		public static final String GENDER                           = "gender";
	
		public static final String AGE                              = "age";
	
		public static final String COUNTRY                          = "country";
	
		public static final String CITY                             = "city";
	
		public static final String PLACE_NOW                        = "place_now";
	
		public static final String IS_FRIEND                        = "is_friend";
	
		public static final String IS_INVITED                 		= "is_invited";
		
		//for query
		public static final String IS_FRIEND_ME                     = "is_friend_me";
		
		public static final String LAST_POST_ID                     = "last_comment_id";
	
		public static final String UPDATE_FRIEND                    = "update_friend";
	
		public static final String UPDATE_FRIEND_ME                 = "update_friend_me";

		public static final String IS_REGISTER                 = "register";
		
		public static final String IS_MUTUAL_FRIEND                 = "is_mutual_friend";
		
		public static final String MUTUAL_FRIENDS                   = "mutual_friends";
		
		public static final String TIMESTAMP                        = "timestamp";

	}
	
	public static final class TabsAndGroupsView {
		public static String VIEW_NAME = "_TABS_AND_GROUPS";
		public static String CONTENT_PATH = "tabs_and_groups";
	}
	
	//TabTable
	public static final class TabTable {
		public static final String TABLE_NAME = "tab_table";

		/**
		 * The path "user_tab" and the table name "tab_table" are unrelated strings.
		 */
		public static final String CONTENT_PATH = "user_tab";
		
		public static final String ID                = _ID;
		public static final String USER_ID           = "user_id";
		public static final String TAB_OBJECT_ID     = "tab_object_id";
	    public static final String TAB_OBJECT_TYPE   = "tab_objectType";
		public static final String CREATED_AT        = "created_at";
		public static final String UPDATED_AT        = "updated_at";
		
		public static final String NAME              = "name";
		public static final String FILTERS           = "filters";
		/**
		 * ORDER is an SQL keyword. The column name "order_" can therefore appear in SQL without
		 * quoting.
		 */
		public static final String ORDER             = "order_";
	    
	}
	

	//NotificationTable
	public static final class NotificationTable {
		public static final String TABLE_NAME    = "notification"; 

		/**
		 * "notification/notification" and URI_VIEW_PATH share the first segment and differ in the
		 * second.
		 */
		public static final String CONTENT_PATH = "notification/notification";
		
		public static final String URI_VIEW_PATH = "notification/view";
		
		public static final String ID        	 = _ID; 

	    public static final String USER_ID      = "user_id";
	    
	    public static final String ITEM_ID      = "item_id";
	    
	    public static final String NAME         = "name";
	    
	    public static final String TEXT         = "text";
	    
	    public static final String CREATED_AT   = "created_at";
	    
	    public static final String IS_READ       = "is_read";

	    public static final String IS_SHOWN       = "is_shown";
	    
	}
	
	
	public static final class Meta {
		/**
		 * The metadata table has a NAME column and row-range and count columns, keyed by _ID.
		 */
		public static final String TABLE_NAME             = "glomper_meta";

		public static final String ID                     = _ID;

	    public static final String NAME                   = "name";

	    public static final String MOST_RECENT_ID         = "most_recent_id";
	    
	    public static final String LEAST_RECENT_ID        = "least_recent_id";
	    
	    public static final String TOTAL_COUNT            = "total_count";
	    
	    public static final String UPDATED_AT             = "updated_at";
	}
	
	
	//OfflineQueueTable
	public static final class OfflineQueueTable {
		
		public static final String TABLE_NAME = "_offline_queue"; 

		/**
		 * A two-segment path. The table name "_offline_queue" is a separate string.
		 */
		public static final String CONTENT_PATH = "offline/queue";
		
		public static final String ID        	 = _ID; 

	    public static final String OPERATION      = "operation";
	    
	    /**
	     * Same column string as PostTable.GUID.
	     */
	    public static final String GUID           = "guid";
	    
	    public static final String STATE          = "state";
	    
	    public static final String CREATED_AT     = "created_at";
	    
	    public static final String DATA           = "data";
	    
	    public static final String EXTRA          = "extra";
	}
	
	public static final class UserCoversTable {
		/**
		 * A two-segment path, while the table name is "user_covers".
		 */
		public static final String CONTENT_PATH = "covers/user";
		
		public static final String TABLE_NAME = "user_covers";
		
		public static final String   ID = _ID;
		
		public static final String   FILE = "file";
	    
	}
	
	/**
	 * Prefix of the limit fragment. The count follows with no separator, so a limit of 20 gives
	 * "limit:20". This constant is package-private, unlike the other constants here.
	 */
	static final String FRAGMENT_LIMIT = "limit:";

	
	/**
	 * Copies the URI with buildUpon and sets its fragment, replacing any existing one. A
	 * noNotifyUri result limited to 10 ends in #limit:10 and no longer carries skipnotify. The int
	 * is concatenated unchecked, so 0 or -5 become "limit:0" or "limit:-5".
	 */
	public static Uri limit(Uri uri, int limit) {
		return uri.buildUpon().fragment(FRAGMENT_LIMIT + limit).build();
	}
	
	/**
	 * Sets the fragment on the builder passed in and returns that same builder, so it changes the
	 * caller's builder. A later fragment() call on it replaces the limit.
	 */
	public static Uri.Builder limit(Uri.Builder builder, int limit) {
		return builder.fragment(FRAGMENT_LIMIT + limit);
	}
	
	public static Uri limit(String path, int limit) {
		return limit(contentUri(path), limit);
	}
	
	// the type segment is appended before the key segment
	public static Uri storageContentUri(String key, String type) {
		Uri uri = Uri.withAppendedPath(STORAGE_CONTENT_URI, type);
    	uri = Uri.withAppendedPath(uri, key);
    	return uri;
		
	}
	
	public static Uri storageContentUri() {
		Uri uri = Uri.withAppendedPath(STORAGE_CONTENT_URI, "type");
    	uri = Uri.withAppendedPath(uri, "key");
    	return uri;
		
	}
	
	public static Uri noNotifyUri(String path) {
		Uri uri = Uri.withAppendedPath(CONTENT_URI, path);
		uri = uri.buildUpon().fragment(SKIP_NOTIFY_FRAGMENT).build();
		return uri;
	}
	
	public static Uri noNotifyUriTryToUpdate(String path) {
        Uri uri = Uri.withAppendedPath(CONTENT_URI, path);
        uri = uri.buildUpon().fragment(SKIP_NOTIFY_FRAGMENT).appendQueryParameter(GlomperStore.QUERY_TRY_TO_UPDATE_KEY, "1").build();
        return uri;
    }

	/**
	 * For the same path this produces the same URI as noNotifyUriTryToUpdate: the skipnotify
	 * fragment plus tryToUpdate=1.
	 */
	public static Uri contentUriTryToUpdate(String path) {
		Uri uri = Uri.withAppendedPath(CONTENT_URI, path);
		uri = uri.buildUpon().fragment(SKIP_NOTIFY_FRAGMENT).appendQueryParameter(GlomperStore.QUERY_TRY_TO_UPDATE_KEY, "1").build();
		return uri;
	}
		
	/**
	 * Returns a plain URI with no fragment or query. The path is appended as encoded text, so
	 * "places/place/info" becomes three segments under the authority.
	 */
	public static Uri contentUri(String path) {
		return Uri.withAppendedPath(CONTENT_URI, path);
	}
	
	/**
	 * TextUtils.isEmpty treats null and "" alike, so both give the same result as
	 * contentUri(path). Any other string becomes the fragment; passing SKIP_NOTIFY_FRAGMENT
	 * reproduces noNotifyUri.
	 */
	public static Uri contentUriWithFragment(String path, String fragment) {
		if(TextUtils.isEmpty(fragment)) {
			return Uri.withAppendedPath(CONTENT_URI, path);
		} else {
			return Uri.withAppendedPath(CONTENT_URI, path).buildUpon().fragment(fragment).build();
		}
	}
	
	public static Uri contentUri(String path, long id) {
		Uri uri = Uri.withAppendedPath(CONTENT_URI, path);
		return ContentUris.withAppendedId(uri, id);
	}
}
