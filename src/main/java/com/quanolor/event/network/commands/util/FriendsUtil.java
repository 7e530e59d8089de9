/*
 * Recounts the user's registered friends and friend photos through the ContentResolver and stores
 * the totals through Storage, holding ThreadPoolService.friendsLock throughout.
 * calculateStatistics also turns the difference from the previously stored totals into running
 * "new" counters, records a notification time when contacts grew, and fires a change notification
 * on URI_NOTIFY. calculateAndSaveOnly stores the plain totals without touching those counters or
 * notifying.
 */
package com.quanolor.event.network.commands.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quanolor.event.GlomperLogger;
import com.quanolor.event.network.ThreadPoolService;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;

public class FriendsUtil {
    protected static final GlomperLogger log = GlomperLogger.getLogger();
    
    private static Uri buildNotifyUri(Class klass) {
        return Uri.parse("notify://"+klass.getName());
    }

    public static final Uri URI_NOTIFY = buildNotifyUri(FriendsUtil.class);

    public static void calculateStatistics(final Context ctx) {
        // The lock is released in finally, so a failing query does not leave it held; it also
        // keeps two recalculations from interleaving their read-modify-write of the stored
        // counters.
        ThreadPoolService.friendsLock.lock();
        try {
            log.d("FriendsUtil: calculateStatistics: start");
            int photosCount;
            int contactsCount;
            int friendsCount;
            int friendsMeCount;
            // One aggregate row over registered users who are friends in either direction: column
            // 0 counts is_friend = 1, column 1 counts is_friend_me = 1, column 2 counts them all.
            // E.g. 3 mutual, 1 is_friend only and 1 is_friend_me only give 4, 4 and 5.
            Cursor cursor = ctx.getContentResolver().query(GlomperStore.contentUri("users/user"), 
                    new String[]{
                        "sum(CASE  when is_friend = 1 then 1 else 0 end)", 
                        "sum(CASE  when is_friend_me = 1 then 1 else 0 end)", 
                        "count(_id)"}, 
                        "register = 1 and (is_friend = 1 or is_friend_me = 1)", null, null);
            if (cursor.moveToFirst()) {
                friendsCount = cursor.getInt(0);
                friendsMeCount = cursor.getInt(1);
                contactsCount = cursor.getInt(2);
            }
            else {
                // With no row, all three totals are taken as zero.
                friendsMeCount = friendsCount = contactsCount = 0;
            }
            cursor.close();
            String query = "count(items_table._id)";
            // Second query counts friend images; an empty result also means zero.
            cursor = ctx.getContentResolver().query(
                                GlomperStore.contentUri("items/images/friend"), 
                                new String[]{query}, 
                                null, 
                                null, 
                                null);
            if (cursor.moveToFirst()) {
                photosCount = cursor.getInt(0);
            }
            else photosCount = 0;
            cursor.close();
            saveStatistics(ctx, contactsCount, friendsCount, friendsMeCount, photosCount);
        }
        finally {
            ThreadPoolService.friendsLock.unlock();
        }
    }

    /**
     * Same counting as calculateStatistics minus the is_friend_me total, but it only hands the
     * totals to Storage.saveContacts and Storage.savePhotos, with no new-item counters,
     * notification time or change notification.
     */
    public static void calculateAndSaveOnly(final Context ctx) {
        ThreadPoolService.friendsLock.lock();
        try {
            log.d("FriendsUtil: calculateStatistics: start");
            int photosCount;
            int contactsCount;
            int friendsCount;
            Cursor cursor = ctx.getContentResolver().query(GlomperStore.contentUri("users/user"), 
                    new String[]{"sum(CASE  when is_friend = 1 then 1 else 0 end)", "count(_id)"}, 
                    "register = 1 and (is_friend = 1 or is_friend_me = 1)", null, null);
            if (cursor.moveToFirst()) {
                friendsCount = cursor.getInt(0);
                contactsCount = cursor.getInt(1);
            }
            else {
                friendsCount = contactsCount = 0;
            }
            cursor.close();
            String query = "count(items_table._id)";
            cursor = ctx.getContentResolver().query(
                                GlomperStore.contentUri("items/images/friend"), 
                                new String[]{query}, 
                                null, 
                                null, 
                                null);
            if (cursor.moveToFirst()) {
                photosCount = cursor.getInt(0);
            }
            else photosCount = 0;
            cursor.close();
            Storage.saveContacts(ctx, contactsCount, friendsCount);
            Storage.savePhotos(ctx, photosCount);
        }
        finally {
            ThreadPoolService.friendsLock.unlock();
        }
    }


    private static void saveStatistics(Context ctx, int contactsCount, int friendsCount,
            int friendsMeCount, int photosCount) {
        // Stored totals from the previous run are the baseline; the friends baseline is the
        // is_friend_me total, matching friendsMeCount below rather than friendsCount.
        final int oldContactsCount = Storage.getContactsCount(ctx);
        final int oldPhotosCount = Storage.getPhotosCount(ctx);
        final int oldFriendsCount = Storage.getFriendsMeCount(ctx);
        final int oldNewContactsCount = Storage.getNewContactsCount(ctx);
        final int oldNewFriendsCount = Storage.getNewFriendsMeCount(ctx);
        final int oldNewPhotosCount = Storage.getNewPhotosCount(ctx);
        log.d("FriendsUtil: saveStatistics: oldContactsCount=%d, oldFriendsCount=%d, oldPhotosCount=%d, "
                + "oldNewContactsCount=%d, oldNewFriendsCount=%d, oldNewPhotosCount=%d", 
                oldContactsCount, oldFriendsCount, oldPhotosCount, 
                oldNewContactsCount, oldNewFriendsCount, oldNewPhotosCount);
        // Deltas are negative when friends or photos were removed.
        final int newContactsCount = contactsCount - oldContactsCount;
        final int newFriendsCount = friendsMeCount - oldFriendsCount;
        final int newPhotosCount = photosCount - oldPhotosCount; 

        // Only growth in contacts records a notification time; friend or photo growth does not.
        if (newContactsCount > 0) {
            Storage.saveNotificationTime(ctx);
        }
        int newNewContactsCount;
        // A stored -1 resets the counter to 0 instead of adding the delta; otherwise it
        // accumulates and is clamped at 0. Example: old total 10, new 13, old counter 2 gives 5; a
        // new total of 7 gives 2 - 3 = -1, stored as 0.
        if (oldNewContactsCount == -1) newNewContactsCount = 0;
        else newNewContactsCount = oldNewContactsCount + newContactsCount;
        if (newNewContactsCount < 0) newNewContactsCount = 0;
        int newNewFriendsCount;
        if (oldNewFriendsCount == -1) newNewFriendsCount = 0;
        else newNewFriendsCount = oldNewFriendsCount + newFriendsCount;
        if (newNewFriendsCount < 0) newNewFriendsCount = 0;
        int newNewPhotosCount;
        if (oldNewPhotosCount == -1) newNewPhotosCount = 0;
        else newNewPhotosCount = oldNewPhotosCount + newPhotosCount;
        if (newNewPhotosCount < 0) newNewPhotosCount = 0;
        log.d("FriendsUtil: calculateStatistics: contactsCount=%d, newContactsCount=%d, "
                + "friendsCount=%d, newFriendsCount=%d, photosCount=%d, newPhotosCount=%d done",
                    contactsCount, newNewContactsCount, friendsCount, newNewFriendsCount, photosCount, newNewPhotosCount);
        Storage.saveContacts(ctx, contactsCount, newNewContactsCount, friendsCount, friendsMeCount, newNewFriendsCount);
        Storage.savePhotos(ctx, photosCount, newNewPhotosCount);
        // Observers of URI_NOTIFY are notified only after both Storage saves have been called.
        ctx.getContentResolver().notifyChange(URI_NOTIFY, null);
    }
}
