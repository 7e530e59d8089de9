/*
 * Reads rows from the GlomperStore content provider and flattens them into the fixed slots of a
 * cached stream row: user info, up to two comments with their images, image and photo slots,
 * accepted-user and unread-user columns, and visit-history counters. Query helpers build
 * StreamObject pieces from cursors, and getImgCacheValues turns a finished StreamObject into
 * ContentValues plus one ImageFetchRequest per image, each keyed by the column that holds its URL.
 * Methods that open a cursor close it before returning. The Cursor overload of getUnreadUsersCount
 * leaves closing to its caller, while the Cursor overload of getEventVisitHistoryUpdatedRow closes
 * the cursor it is given. No state is shared between calls except the static logger and image URI.
 */
package com.quanolor.event.network.commands.tabs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.store.StreamObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RebuildCacheUtils {

	protected static final GlomperLogger log = GlomperLogger.getLogger();
	/**
	 * Every image query below goes through this URI, wrapped once by GlomperStore.limit with 5,
	 * the same number of slots an ImagesObject is built with.
	 */
	private static final Uri URI_IMAGES = GlomperStore.limit(Uri.withAppendedPath(GlomperStore.CONTENT_URI, "items/images"), 5);

	
	
	/**
	 * Reads only the first matching row. When no row comes back, the result still carries the id,
	 * with empty name and avatar, so callers always get a UserInfo and never null.
	 */
	public static UserInfo getUserInfo(ContentResolver cr, long id){

		final Cursor cursor = cr.query(Uri.withAppendedPath(GlomperStore.CONTENT_URI,
				"users/user/" + id), null, null, null, null);
		UserInfo user;
		if (cursor.moveToFirst()) {

			final String name = cursor
					.getString(cursor.getColumnIndex("full_name"));
			final String avatar = cursor.getString(cursor
					.getColumnIndex("avatar"));
			user = new UserInfo(id, name, avatar);
		} else {
			user = new UserInfo(id, "", "");
		}
		cursor.close();

		return user;
	}
	
	/**
	 * Passes the sub-comment table's column names, including "_items_list", so each comment's
	 * images are looked up by the id list stored on the row instead of by root_id.
	 */
	static StreamObject.CommentObject[] buildSubCommentObject(Uri commentsUri, String filterColumn, String orderBy, ContentResolver cr, long id) {

		return buildCommentObject(commentsUri, filterColumn, orderBy, cr, id,
				"user_id",
				"text",
				"created_at",
				"_id",
				"likes",
				"is_liked",
				"_items_list");
	}
	
	
	/**
	 * Uses "comment_text" and passes null for the items-list column, so every comment's images are
	 * found by root_id equal to the comment's id.
	 */
	static StreamObject.CommentObject[] buildStreamCommentObject(Uri commentsUri, String filterColumn, String orderBy, ContentResolver cr, long id) {
		return buildCommentObject(commentsUri, filterColumn, orderBy, cr,  id,
				"user_id",
				"comment_text",
				"created_at",
				"_id",
				"likes",
				"is_liked",
				null);
	}
	
	/**
	 * Always returns an array of exactly two slots, filled in the order set by orderBy, with
	 * unused slots left null: one matching row gives [comment, null], none gives [null, null]. The
	 * column names are parameters so one loop serves both comment tables.
	 */
	static StreamObject.CommentObject[] buildCommentObject(
			Uri commentsUri, String filterColumn, String orderBy, ContentResolver cr, long id,
			String COMMENTS_USER_ID, String COMMENTS_TEXT,
			String COMMENTS_CREATED_AT, String _ID, String COMMENTS_LIKES,
			String COMMENTS_IS_LIKE, String COMMENTS_ITEMS_LIST) {
		int maxComments = 2;
		StreamObject.CommentObject[] commments = new StreamObject.CommentObject[maxComments];

		int index = 0;

		// filterColumn is concatenated into the selection; only the id is bound as an argument.
		final Cursor comment = cr.query(commentsUri, null, filterColumn + " = ?",
				new String[] { Long.toString(id) }, orderBy);

		if (comment.moveToFirst()) {

			int commentUserIdIdx = comment.getColumnIndex(COMMENTS_USER_ID);
			int commentTextIdx = comment.getColumnIndex(COMMENTS_TEXT);
			int commentCreatedIdx = comment.getColumnIndex(COMMENTS_CREATED_AT);
			int idIdx = comment.getColumnIndex(_ID);
			int commentLikesIdx = comment.getColumnIndex(COMMENTS_LIKES);
			int commentIsLikeIdx = comment.getColumnIndex(COMMENTS_IS_LIKE);
			// Zero marks that no items-list column name was given, and the image lookup below then
			// falls back to the root_id query.
			int commentItemList = 0;
			if (COMMENTS_ITEMS_LIST != null) {
				commentItemList = comment.getColumnIndex(COMMENTS_ITEMS_LIST);
			}

			do {
				// Each comment triggers its own image query, capped at five images.
				commments[index] = new StreamObject.CommentObject(comment.getLong(idIdx),
						comment.getLong(commentCreatedIdx),
						comment.getString(commentTextIdx),
						comment.getInt(commentLikesIdx),
						(comment.getInt(commentIsLikeIdx) > 0) ? true : false,
						(commentItemList != 0) ? buildImagesObject(cr, comment.getString(commentItemList), 5)
								: buildImagesObject(cr, comment.getLong(idIdx), 5));

				// Short-circuit order matters: when the cursor is exhausted the loop breaks
				// without incrementing. Trace with three rows: row one fills slot 0 and index
				// becomes 1, row two fills slot 1 and index becomes 2, so the loop stops and the
				// third row is never read.
				if (!comment.moveToNext() || (++index) >= maxComments)
					break;
			} while (true);
		}

		comment.close();
		return commments;
	}
	
	 /**
	  * _id is a comma-separated id list spliced into an "_id in (...)" clause. A null list skips
	  * the query and yields an ImagesObject whose slots are all null.
	  */
	 static StreamObject.ImagesObject buildImagesObject(ContentResolver cr, String _id, int maxImages){
		 StreamObject.ImagesObject imagesObj;
		 if (_id != null) {
			 imagesObj = buildImagesObject(cr, "_id in (" + _id + ")", null, maxImages);
		 } else {
			 imagesObj = new StreamObject.ImagesObject(null, null, null, null);
		 }
		 return imagesObj;
	 }
	 
	/**
	 * Selects images whose root_id equals the given id, bound as a selection argument.
	 */
	private static StreamObject.ImagesObject buildImagesObject(ContentResolver cr, long root_id, int maxImages) {
		return buildImagesObject(cr, "root_id=?",
				new String[] { Long.toString(root_id) }, maxImages);
	}
	
	
	/**
	 * Immutable holder filled by getUserInfo. The name and avatar are empty strings, not null,
	 * when the user row is missing.
	 */
	public static class UserInfo {

		final long userId;
		final String name;
		final String avatarUrl;

		public UserInfo(long id, String name, String avatarUrl) {
			this.userId = id;
			this.name = name;
			this.avatarUrl = avatarUrl;
		}
	}
	/**
	 * Pairs the column values for one cached row with the download requests for its images.
	 * fetchRequests starts empty and is filled only by getImgCacheValues.
	 */
	public static class ImageCacheValues {
		final ContentValues content;
		final List<RebuildImageCacheCommand.ImageFetchRequest> fetchRequests = new ArrayList<RebuildImageCacheCommand.ImageFetchRequest>();

		public ImageCacheValues(ContentValues content) {
			this.content = content;
		}
	}
	/**
	 * Loads up to maxImages images matching the selection, newest first, skipping links.
	 */
	private static StreamObject.ImagesObject buildImagesObject(ContentResolver cr,
			String selection, String[] selectionArgs, int maxImages) {
		
		// The result reads slots 0 to 4 through getImage, so rows beyond index 4 are dropped and
		// slots beyond maxImages come back null.
		StreamObject.Image[] images = new StreamObject.Image[maxImages];

		int index = 0;

		// An empty selection leaves where empty, which also drops the type filter. With
		// "root_id=?" the clause becomes "root_id=? AND type != 'Entity::Link'".
		String where = TextUtils.isEmpty(selection) ? ""
				: selection + " AND " + "type"
						+ " != 'Entity::Link'";
		

		// Sorted newest first by _id, so the kept images are the highest ids.
		final Cursor cursor = cr.query(URI_IMAGES, null,where,selectionArgs,
				"_id" + " DESC");

		if (cursor.moveToFirst()) {

			final int idIdx = cursor.getColumnIndex("_id");
			final int imageIdx = cursor.getColumnIndex("image");

			// The first row is written before any check, and ++index runs before moveToNext so the
			// cursor is not advanced once the array is full. With maxImages 5 and seven rows,
			// exactly five are written.
			do {
				images[index] = new StreamObject.Image(cursor.getLong(idIdx), cursor
						.getString(imageIdx));
			} while (++index < maxImages && cursor.moveToNext());

		}

		cursor.close();
		
				
		return new StreamObject.ImagesObject(getImage(images, 0), getImage(images, 1),
				getImage(images, 2), getImage(images, 3), getImage(images, 4));
	
	}
	/**
	 * Collects the photos of the posts whose post_id or place_id equals the given id.
	 */
	static StreamObject.ImagesObject buildPhotosObject(ContentResolver cr, long id, int maxImages) {

		// Finds posts where either post_id or place_id equals the id. The long is concatenated
		// into the selection.
		Cursor cursor = cr.query(GlomperStore.contentUri("stream/posts"), new String[] { "_items_list" }, 
				"post_id" + " = " + id + " or " + "place_id" + " = " + id, null, null);

		StringBuilder concat = new StringBuilder();
		// Each row's _items_list is itself comma-separated; null or empty values are skipped and
		// the rest joined with commas, so "3,4", "" and "9" become "3,4,9".
		while (cursor.moveToNext()) {
			String ids = cursor.getString(0);
			if (!TextUtils.isEmpty(ids)) {
				if (concat.length() > 0) {
					concat.append(",");
				}
				concat.append(ids);
			}
		}
		cursor.close();
		
		// No ids means no second query and an all-null result.
		if (concat.length() == 0) {
			return new StreamObject.ImagesObject(null, null, null, null);
		} else {
			StreamObject.Image[] images = new StreamObject.Image[maxImages];
			// Unlike buildImagesObject, only rows of type 'Entity::Photo' pass here.
			cursor = cr.query(URI_IMAGES, new String[] {"_id", "image"},
					"_id" +" in (" + concat.toString() + ") and " + "type" + "='Entity::Photo'", null, "_id" + " DESC");

			if (cursor.moveToFirst()) {
				int index = 0;
				final int idIdx = cursor.getColumnIndex("_id");
				final int imageIdx = cursor.getColumnIndex("image");
				do {
					images[index] = new StreamObject.Image(cursor.getLong(idIdx), cursor.getString(imageIdx));
				} while (++index < maxImages && cursor.moveToNext());
			}
			cursor.close();
			return new StreamObject.ImagesObject(getImage(images, 0), getImage(images, 1),
					getImage(images, 2), getImage(images, 3), getImage(images, 4));
		}
	}
	

	/**
	 * The bounds check lets callers always ask for five slots, whatever length the array was
	 * created with.
	 */
	private static StreamObject.Image getImage(StreamObject.Image[] images, int index) {
		if (index < images.length) {
			return images[index];
		}
		return null;
	}
	
	/**
	 * "_id" is always set. Each non-null image writes an id column and a URL column, then adds a
	 * fetch request naming that URL column so a later download can be written back to it. A null
	 * group or image leaves its columns absent rather than null. With only image1 and image3
	 * present, the post_img_1 and post_img_3 columns are written and two requests are added.
	 */
	public static ImageCacheValues getImgCacheValues(long id, StreamObject object) {

		final ContentValues content = new ContentValues();
		
		ImageCacheValues values = new ImageCacheValues(content);
		
		String urlKey;
		String idKey;

		content.put("_id", id);

		// Only image1 to image4 of the post images are copied, while photos and comment images use
		// five slots each.
		if (object.images != null) {

			if (object.images.image1 != null) {
				urlKey = "post_img_1_url";
				idKey = "post_img_1_id";
				content.put(idKey, object.images.image1.id);
				content.put(urlKey, object.images.image1.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.images.image1.url, urlKey));
			}
			if (object.images.image2 != null) {
				urlKey = "post_img_2_url";
				idKey = "post_img_2_id";
				content.put(idKey, object.images.image2.id);
				content.put(urlKey, object.images.image2.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.images.image2.url, urlKey));
			}
			if (object.images.image3 != null) {
				urlKey = "post_img_3_url";
				idKey = "post_img_3_id";
				content.put(idKey, object.images.image3.id);
				content.put(urlKey, object.images.image3.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.images.image3.url, urlKey));
			}
			if (object.images.image4 != null) {
				urlKey = "post_img_4_url";
				idKey = "post_img_4_id";
				content.put(idKey, object.images.image4.id);
				content.put(urlKey, object.images.image4.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.images.image4.url, urlKey));
			}

		}
		if (object.photos != null) {

			if (object.photos.image1 != null) {
				urlKey = "post_pht_1_url";
				idKey = "post_pht_1_id";
				content.put(idKey, object.photos.image1.id);
				content.put(urlKey, object.photos.image1.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.photos.image1.url, urlKey));
			}
			if (object.photos.image2 != null) {
				urlKey = "post_pht_2_url";
				idKey = "post_pht_2_id";
				content.put(idKey, object.photos.image2.id);
				content.put(urlKey, object.photos.image2.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.photos.image2.url, urlKey));
			}
			if (object.photos.image3 != null) {
				urlKey = "post_pht_3_url";
				idKey = "post_pht_3_id";
				content.put(idKey, object.photos.image3.id);
				content.put(urlKey, object.photos.image3.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.photos.image3.url, urlKey));
			}
			if (object.photos.image4 != null) {
				urlKey = "post_pht_4_url";
				idKey = "post_pht_4_id";
				content.put(idKey, object.photos.image4.id);
				content.put(urlKey, object.photos.image4.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.photos.image4.url, urlKey));
			}
			if (object.photos.image5 != null) {
				urlKey = "post_pht_5_url";
				idKey = "post_pht_5_id";
				content.put(idKey, object.photos.image5.id);
				content.put(urlKey, object.photos.image5.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.photos.image5.url, urlKey));
			}

		}

		// A comment group is copied only when both the comment and its images are non-null.
		if (object.comment1 != null && object.comment1.images != null) {

			if (object.comment1.images.image1 != null) {
				urlKey = "c1_img_1_url";
				idKey = "c1_img_1_id";
				content.put(idKey, object.comment1.images.image1.id);
				content.put(urlKey, object.comment1.images.image1.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment1.images.image1.url, urlKey));
			}
			if (object.comment1.images.image2 != null) {
				urlKey = "c1_img_2_url";
				idKey = "c1_img_2_id";
				content.put(idKey, object.comment1.images.image2.id);
				content.put(urlKey, object.comment1.images.image2.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment1.images.image2.url, urlKey));
			}
			if (object.comment1.images.image3 != null) {
				urlKey = "c1_img_3_url";
				idKey = "c1_img_3_id";
				content.put(idKey, object.comment1.images.image3.id);
				content.put(urlKey, object.comment1.images.image3.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment1.images.image3.url, urlKey));
			}
			if (object.comment1.images.image4 != null) {
				urlKey = "c1_img_4_url";
				idKey = "c1_img_4_id";
				content.put(idKey, object.comment1.images.image4.id);
				content.put(urlKey, object.comment1.images.image4.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment1.images.image4.url, urlKey));
			}
			if (object.comment1.images.image5 != null) {
				urlKey = "c1_img_5_url";
				idKey = "c1_img_5_id";
				content.put(idKey, object.comment1.images.image5.id);
				content.put(urlKey, object.comment1.images.image5.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment1.images.image5.url, urlKey));
			}

		}
		if (object.comment2 != null && object.comment2.images != null) {

			if (object.comment2.images.image1 != null) {
				urlKey = "c2_img_1_url";
				idKey = "c2_img_1_id";
				content.put(idKey, object.comment2.images.image1.id);
				content.put(urlKey, object.comment2.images.image1.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment2.images.image1.url, urlKey));
			}
			if (object.comment2.images.image2 != null) {
				urlKey = "c2_img_2_url";
				idKey = "c2_img_2_id";
				content.put(idKey, object.comment2.images.image2.id);
				content.put(urlKey, object.comment2.images.image2.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment2.images.image2.url, urlKey));
			}
			if (object.comment2.images.image3 != null) {
				urlKey = "c2_img_3_url";
				idKey = "c2_img_3_id";
				content.put(idKey, object.comment2.images.image3.id);
				content.put(urlKey, object.comment2.images.image3.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment2.images.image3.url, urlKey));
			}
			if (object.comment2.images.image4 != null) {
				urlKey = "c2_img_4_url";
				idKey = "c2_img_4_id";
				content.put(idKey, object.comment2.images.image4.id);
				content.put(urlKey, object.comment2.images.image4.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment2.images.image4.url, urlKey));
			}
			if (object.comment2.images.image5 != null) {
				urlKey = "c2_img_5_url";
				idKey = "c2_img_5_id";
				content.put(idKey, object.comment2.images.image5.id);
				content.put(urlKey, object.comment2.images.image5.url);
				values.fetchRequests.add(new RebuildImageCacheCommand.ImageFetchRequest(id, object.comment2.images.image5.url, urlKey));
			}

		}
		return values;
	}
	
	/**
	 * All twelve slot columns start as null, so writing these values clears slots left over from
	 * an earlier list. Slot 1 goes to the last id in the string, slot 2 to the one before it, and
	 * so on. An id whose user row is not found keeps its slot null.
	 */
	public static ContentValues getAcceptedUsers(Context context, ContentResolver cr, String acceptedUsers) {
		// takes the most recent ids from the end of the list, skipping the current user
		int maxUsers = 6;
		ContentValues values = new ContentValues();
		
		values.putNull("event_user1_id");
		values.putNull("event_user1_avatar");
		
		values.putNull("event_user2_id");
		values.putNull("event_user2_avatar");

		values.putNull("event_user3_id");
		values.putNull("event_user3_avatar");
		
		values.putNull("event_user4_id");
		values.putNull("event_user4_avatar");
		
		values.putNull("event_user5_id");
		values.putNull("event_user5_avatar");
		
		values.putNull("event_user6_id");
		values.putNull("event_user6_avatar");
		
		
		if (!TextUtils.isEmpty(acceptedUsers) ) {
			String[] userIds = acceptedUsers.split(",");
			StringBuilder where = new StringBuilder();
			// Without a stored current user id, the all-null values are returned and no query
			// runs.
			String currentId = Storage.getUserIdFromPreference(context);
			if (!TextUtils.isEmpty(currentId)) {
				
				final ArrayList<String> sorderIds = new ArrayList<String>(maxUsers);
				
				// Walks the list backwards and skips the current user. With "1,2,3" and current
				// user "2", sorderIds becomes [3, 1] and where becomes "3,1,". count runs from 0
				// through 6, so up to seven ids are gathered, but only positions 0 to 5 map to a
				// slot below.
				for (int i = userIds.length - 1, count = 0; count <= maxUsers; i--) {
					if (i < 0) {
						break;
					}
					String id = userIds[i];
					if (!currentId.equals(id)) {
						where.append(id);
						where.append(",");
						sorderIds.add(id);
						count++;
					}
				}
				// Drops the trailing comma before the ids go into the "in" clause.
				if (where.length() != 0) {
					where.setLength(where.length() - 1);
					final String selection = where.toString();
					Cursor curUsers = cr.query(GlomperStore.contentUri("users/user"), new String[] {
							"_id", "avatar" }, "_id" + " in ( "
							+ selection + ") ", null, null);
					
					while (curUsers.moveToNext()) {
						long userId = curUsers.getLong(0);
						String userAvatar = curUsers.getString(1);
						
						String usr_id;
						String usr_avatar;
						
						// The slot follows the id's position in sorderIds, not the cursor's row
						// order, so the result does not depend on how the provider sorts. A
						// duplicated id maps to its first position.
						switch (sorderIds.indexOf(String.valueOf(userId))) {
						case 0:
							usr_id = "event_user1_id";
							usr_avatar = "event_user1_avatar";
							break;
						case 1:
							usr_id = "event_user2_id";
							usr_avatar = "event_user2_avatar";
							break;
						case 2:
							usr_id = "event_user3_id";
							usr_avatar = "event_user3_avatar";
							break;
						
						case 3:
							usr_id = "event_user4_id";
							usr_avatar = "event_user4_avatar";
							break;
						case 4:
							usr_id = "event_user5_id";
							usr_avatar = "event_user5_avatar";
							break;
						case 5:
							usr_id = "event_user6_id";
							usr_avatar = "event_user6_avatar";
							break;
						default:
							continue;
						}

						values.put(usr_id, userId);
						values.put(usr_avatar, userAvatar);
					}
					curUsers.close();

				}
			}
		}
		
		return values;
	}
	
	/**
	 * Opens the unread cursor for the given id, fills the values from it and closes the cursor
	 * here.
	 */
	public static ContentValues getUnreadUsersCount(ContentResolver cr, long id) {
		Cursor cursor = cr.query(GlomperStore.contentUri("event/posts/unread", id), null, null, null, null);
		ContentValues values = getUnreadUsersCount(cursor);
		cursor.close();
		return values;
	}
	
	
	/**
	 * Expects column 0 to hold the user id, column 1 the avatar and column 2 the count. Slots are
	 * filled in cursor order, four at most. The caller owns the cursor and must close it.
	 */
	public static ContentValues getUnreadUsersCount(Cursor cursor) {

		final ContentValues values = new ContentValues();

		values.putNull("event_unread_user1_id");
		values.putNull("event_unread_user1_count");
		values.putNull("event_unread_user1_avatar");

		values.putNull("event_unread_user2_id");
		values.putNull("event_unread_user2_count");
		values.putNull("event_unread_user2_avatar");

		values.putNull("event_unread_user3_id");
		values.putNull("event_unread_user3_count");
		values.putNull("event_unread_user3_avatar");

		values.putNull("event_unread_user4_id");
		values.putNull("event_user4_count");
		values.putNull("event_unread_user4_avatar");

		int index = 0;
		while (cursor.moveToNext()) {
			long userId = cursor.getLong(0);
			String userAvatar = cursor.getString(1);
			int count = cursor.getInt(2);

			String cache_user_id;
			String cache_user_count;
			String cache_user_avatar;

			switch (index) {
			case 0:
				cache_user_id = "event_unread_user1_id";
				cache_user_count = "event_unread_user1_count";
				cache_user_avatar = "event_unread_user1_avatar";
				break;
			case 1:
				cache_user_id = "event_unread_user2_id";
				cache_user_count = "event_unread_user2_count";
				cache_user_avatar = "event_unread_user2_avatar";
				break;
			case 2:
				cache_user_id = "event_unread_user3_id";
				cache_user_count = "event_unread_user3_count";
				cache_user_avatar = "event_unread_user3_avatar";
				break;

			case 3:
				cache_user_id = "event_unread_user4_id";
				cache_user_count = "event_user4_count";
				cache_user_avatar = "event_unread_user4_avatar";
				break;
			default:
				// continue skips the increment, so once four slots are filled every later row ends
				// up here.
				continue;
			}

			values.put(cache_user_id, userId);
			values.put(cache_user_count, count);
			values.put(cache_user_avatar, userAvatar);

			index++;
		}
		return values;
	}
	
	
	/**
	 * Opens the history cursor; the Cursor overload closes it.
	 */
	public static ContentValues[] getEventVisitHistoryUpdatedRow(Context context, ContentResolver cr, long eventId) {
		Cursor cursor = cr.query(GlomperStore.contentUri("event/history/updated", eventId), null, null, null, null);
		return getEventVisitHistoryUpdatedRow(context, cursor, eventId);
	}
	
	/**
	 * Columns are read by position: 0 event id, 1 post id, 2 parent id, 3 last id, 4 photo count,
	 * 5 last-visit marker, 6 author id. Photo counts are kept per post in a map, and a reply
	 * subtracts its own count from its parent's entry.
	 */
	public static ContentValues[] getEventVisitHistoryUpdatedRow(Context context, Cursor cursor, long eventId) {
		long userId = Storage.getUserLongId(context);

		int totalPostsCount = 0;
		int totalPhotosCount;
		int newPostsCount = 0;
		int newPhotosCount;
		long currentEventId = 0;
		long lastId = 0;

		HashMap<Long, Integer> totalPhotos = new HashMap<Long, Integer>();
		HashMap<Long, Integer> newPhotos = new HashMap<Long, Integer>();

		while (cursor.moveToNext()) {
			currentEventId = cursor.getLong(0);
			long postId = cursor.getLong(1);
			long parentId = cursor.getLong(2);
			long cursoLastId = cursor.getLong(3);
			int countPhotos = cursor.getInt(4);
			long countLastVisit = cursor.getLong(5);
			long postUserId = cursor.getLong(6);

			// lastId takes the maximum over all rows, the current user's own posts included.
			lastId = Math.max(lastId, cursoLastId);

			if (userId != postUserId) {
				// count posts and photos only when created by another user
				totalPostsCount++;
				totalPhotos.put(postId, countPhotos);
			}
			
			// A zero last-visit value marks the post as new. The parent adjustment in the
			// new-photos map also runs for replies by the current user.
			if (countLastVisit == 0) {
				if (userId != postUserId) {
					newPostsCount++;
					newPhotos.put(postId, countPhotos);
				}
				if (parentId != 0) {
					// The parent is adjusted only if its entry already exists, so the result
					// depends on the parent's row coming earlier in the cursor.
					checkParentCounts(newPhotos, parentId, countPhotos);
				}
			}
			if (parentId != 0) {
				// Trace: another user's post 10 has 5 photos and their reply 11 under it has 2.
				// totalPhotos ends as {10: 3, 11: 2}, totalling 5, so the reply's photos are
				// counted once.
				checkParentCounts(totalPhotos, parentId, countPhotos);
			}
		}
		cursor.close();

		totalPhotosCount = collectPhotos(totalPhotos);
		newPhotosCount = collectPhotos(newPhotos);

		// values[0] holds the counters keyed by _id and values[1] holds only the last id. Both
		// stay empty when no event row was read.
		final ContentValues[] values = new ContentValues[2];

		values[0] = new ContentValues();
		values[1] = new ContentValues();

		// currentEventId keeps the last row's event id, so it is 0 when the cursor returned no
		// rows.
		if (0 == currentEventId) {
			log.d("updateEventsVisitHistory: id not found for eventId = %d", eventId);
			return values;
		}

		log.d("updateEventsVisitHistory: eventId = %d; totalPosts=%d; newPosts=%d; totalPHOTOS=%d; newPHOTOS=%d", eventId, totalPostsCount, newPostsCount, totalPhotosCount, newPhotosCount);

		values[0].put("_id", currentEventId);

		values[0].put("events_total_count", totalPostsCount);
		// The "sow" count is total minus new, clamped at zero: 8 total and 3 new give 5.
		values[0].put("events_sow_count", (totalPostsCount > newPostsCount) ? totalPostsCount - newPostsCount : 0);

		values[0].put("events_photo_total_count", totalPhotosCount);
		values[0].put("events_photo_sow_count", (totalPhotosCount > newPhotosCount) ? totalPhotosCount - newPhotosCount : 0);

		values[1].put("event_last_id", lastId);

		return values;
	}
	
	/**
	 * Only positive entries are summed, so a parent whose replies reduced it to zero or below adds
	 * nothing.
	 */
	private static int collectPhotos(HashMap<Long, Integer> map) {
		int count = 0;
		for (Integer amount : map.values()) {
			if (amount != null && amount > 0) {
				count += amount;
			}
		}
		return count;
	}
	
	/**
	 * A parent missing from the map is left out rather than added with a negative count.
	 */
	private static void checkParentCounts(HashMap<Long, Integer> map, long parentId, int postCount) {
		final Integer parentAmount = map.get(parentId);
		if (parentAmount != null) {
			map.put(parentId, parentAmount - postCount);
		}
	}
}
