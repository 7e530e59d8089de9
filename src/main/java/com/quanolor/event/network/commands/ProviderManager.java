/*
 * Appends one insert operation per ContentValues to the caller's list, for the caller to apply
 * later as a batch; nothing runs here. An empty array adds nothing, and a null array throws
 * NullPointerException.
 */
package com.quanolor.event.network.commands;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;

public class ProviderManager {
    public static void bulkInsert(ArrayList<ContentProviderOperation> operations, Uri contentUri, ContentValues[] values) {
        for (ContentValues v : values) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(contentUri);
            builder.withValues(v);
            operations.add(builder.build());
        }
    }
}
