/*
 * Shows list dialogs of actions on a post or comment and turns the tapped row's index into an
 * action. Index 0 edits or hides; index 1 deletes or reports abuse. The meaning of each index
 * depends on the order of the matching array resource. Deletes made from the generic edit dialog
 * report back to OnDeleteReceiver, which can close the hosting details screen. The other dialogs
 * send results to a receiver supplied by the caller.
 */
package com.quanolor.event.ui.activities.posts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;
import com.quanolor.event.network.PostType;
import com.quanolor.event.network.commands.events.HidePostCommand;
import com.quanolor.event.network.commands.events.ReportAbuseCommand;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.ui.activities.PostCommentActivity;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;

public class EditDialogsUtils {

    public static void showEditCommentDialog(final Context context, final long localCommentId, final ResultReceiver deleteReceiver) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.post_actions);
        builder.setItems(R.array.post_edit_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The context is cast to Activity here, so this dialog must be shown from an
                    // Activity. 16 is the request code for the edit screen.
                    PostCommentActivity.startEdit((Activity) context, localCommentId, 16);
                } else if (which == 1) {
                    new UpdatePostCommand(localCommentId, true, deleteReceiver).start(context);
                }
            }
        });
        builder.show();
    }

    public static void showReportAbuseDialog(final Context context, final PostType postType, final long localId) {
        // Without a caller receiver, results go to an OnDeleteReceiver for this post type.
        showReportAbuseDialog(context, postType, localId, new OnDeleteReceiver(context, postType));

    }

    public static void showReportAbuseDialog(final Context context, final PostType postType, final long localId, final ResultReceiver deleteReceiver) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.post_actions);
        builder.setItems(R.array.post_report_abuse_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    new HidePostCommand(localId, deleteReceiver).start(context);
                } else if (which == 1) {
                    new ReportAbuseCommand(localId, deleteReceiver).start(context);
                }
            }
        });
        builder.show();

    }

    public static void showEditDialog(final Context context, final PostType postType, final long localId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.post_actions);
        builder.setItems(R.array.post_edit_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ((EventsApplication) context.getApplicationContext()).getActivityNavigator().startEdit(context, localId, postType);
                } else if (which == 1) {
                    onDelete(context, postType, localId);
                }
            }
        });
        builder.show();
    }

    /**
     * Each instance builds its Handler on the thread that constructs it, so it must be created on
     * a thread that has a Looper, such as the UI thread.
     */
    private static class OnDeleteReceiver extends ResultReceiver {

        private final Context context;
        private final PostType postType;

        public OnDeleteReceiver(Context context, PostType postType) {
            super(new Handler());
            this.context = context;
            this.postType = postType;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The result code is ignored. Only non-POST types shown in EventDetailsListActivity
            // close that screen, so deleting an event from its details screen finishes it, while
            // deleting a POST leaves it open.
            if (postType != PostType.POST && context instanceof EventDetailsListActivity) {
                ((EventDetailsListActivity) context).finish();
            }
        }
    };

    private static void onDelete(Context context, PostType postType, long localId) {
        new UpdatePostCommand(localId, true, new OnDeleteReceiver(context, postType)).start(context);
    }

}
