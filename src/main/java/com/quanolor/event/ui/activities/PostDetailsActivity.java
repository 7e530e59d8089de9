/*
 * The post and its comments come from one query on the local store through a
 * QuickAsyncQueryHandler, and the resulting cursor goes straight into a PostStreamAdapter, with
 * the post as row 0 and the comments as the following rows. After the local rows are shown, a
 * server command stores the full comment list and its result triggers the same query again; a
 * newly written comment triggers it too. The adapter owns each delivered cursor, and the last one
 * is closed in onDestroy.
 */
package com.quanolor.event.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;

import com.quanolor.event.R;
import com.quanolor.event.network.commands.post.GetSubscriptionPostCommentsCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.streams.Holders;
import com.quanolor.event.ui.activities.streams.PostStreamAdapter;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.utils.LazyImageBinderAsync2;

/**
 * One post with all its comments below it, drawn as stream rows, and a bar for writing a new
 * comment. The comments stored locally show at once; the full list is then fetched from the
 * server.
 */
public class PostDetailsActivity extends BaseActivity {

    /**
     * Intent keys read back in onCreate; the defaults there are 0 for both ids and for the mode.
     */
    private static final String EXTRA_POST_ID = "post_id_extra";
    private static final String EXTRA_REMOTE_POST_ID = "remote_post_id_extra";
    private static final String EXTRA_MODE = "mode_extra";

    /**
     * Opened from one of the recent comments under a post: the list is scrolled to the comments.
     */
    public static final int MODE_COMMENTS = 17;

    private static final int REQ_NEW_COMMENT = 1;

    private long postId;
    private long remotePostId;
    private int mode;
    /**
     * Makes the jump to the first comment happen once, not again on every later reload of the
     * cursor.
     */
    private boolean scrolled;

    private ListView list;
    private View progress;
    private PostStreamAdapter adapter;
    private LazyImageBinderAsync2 imageBinder;
    private QuickAsyncQueryHandler loader;

    public static void startActivity(Context context, long postId, long remotePostId) {
        // Mode 0 opens at the post itself, without scrolling to the comments.
        startActivity(context, postId, remotePostId, 0);
    }

    public static void startActivity(Context context, long postId, long remotePostId, int mode) {
        Intent intent = new Intent(context, PostDetailsActivity.class);
        intent.putExtra(EXTRA_POST_ID, postId);
        intent.putExtra(EXTRA_REMOTE_POST_ID, remotePostId);
        intent.putExtra(EXTRA_MODE, mode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_details_activity);

        postId = getIntent().getLongExtra(EXTRA_POST_ID, 0L);
        remotePostId = getIntent().getLongExtra(EXTRA_REMOTE_POST_ID, 0L);
        mode = getIntent().getIntExtra(EXTRA_MODE, 0);

        imageBinder = new LazyImageBinderAsync2(this);
        list = (ListView) findViewById(R.id.post_details_comment_view);
        progress = findViewById(R.id.post_details_progress);
        // Starts with no cursor; rows appear when onPostLoaded hands over the first query result.
        adapter = new PostStreamAdapter(this, null, true, imageBinder) {
            /**
             * The post's own recent comments are not repeated above the full list; only its
             * counter stays.
             */
            @Override
            protected void bindComments(Holders.BaseHolder holder, Cursor cursor) {
                super.bindComments(holder, cursor);
                if (holder.getRecentComments() != null) {
                    holder.getRecentComments().setVisibility(View.GONE);
                }
            }
        };
        list.setAdapter(adapter);

        // The hint text and the send button both open the comment editor, whose OK result reloads
        // the list.
        View.OnClickListener onNewComment = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostCommentActivity.startForResult(PostDetailsActivity.this, postId, remotePostId, REQ_NEW_COMMENT);
            }
        };
        findViewById(R.id.post_details_new_comment_text).setOnClickListener(onNewComment);
        findViewById(R.id.post_details_new_comment_btn).setOnClickListener(onNewComment);

        loader = new QuickAsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                onPostLoaded(cursor);
            }
        };
        // Local rows show at once; loadComments then refreshes them from the server.
        loadPost();
        loadComments();
    }

    /**
     * The post first, then its comments oldest first.
     */
    private void loadPost() {
        // The selection matches the post by its own _id and its comments by original_id. The first
        // sort term is 0 for the post (null original_id) and 1 for comments, so the post sorts
        // first, and created_at then orders the comments oldest first.
        loader.startQuery(0, null, GlomperStore.contentUri("stream/view"), null,
                "posts._id = ? or posts.original_id = ?",
                new String[] {String.valueOf(postId), String.valueOf(postId)},
                "posts.original_id is not null, posts.created_at ASC");
    }

    private void onPostLoaded(Cursor cursor) {
        // A result arriving after the screen began finishing is closed here, because the adapter
        // will not take it over.
        if (isFinishing()) {
            cursor.close();
            return;
        }
        adapter.changeCursor(cursor);
        // More than one row means at least one comment exists; selection 1 puts the first comment
        // at the top.
        if (mode == MODE_COMMENTS && !scrolled && cursor.getCount() > 1) {
            scrolled = true;
            list.setSelection(1);
        }
    }

    /**
     * Fetches the post's comments from the server and shows them once stored.
     */
    private void loadComments() {
        // Without a server id there is nothing to fetch, so only the local rows are shown and the
        // progress stays hidden.
        if (remotePostId <= 0) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        new GetSubscriptionPostCommentsCommand(remotePostId, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The result code is not checked, so the progress hides and the list is requeried
                // after a failure as well as a success.
                progress.setVisibility(View.GONE);
                loadPost();
            }
        }).start(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The new comment is already in the local store, so requerying is enough to show it.
        if (requestCode == REQ_NEW_COMMENT && resultCode == RESULT_OK) {
            loadPost();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The image binder follows the screen's start, stop and destroy so that loading pauses and
        // ends with it.
        imageBinder.onStart();
    }

    @Override
    protected void onStop() {
        imageBinder.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // changeCursor ignores null, so the last cursor is closed here.
        Cursor cursor = adapter.getCursor();
        if (cursor != null) {
            cursor.close();
        }
        imageBinder.onDestroy();
        super.onDestroy();
    }
}
