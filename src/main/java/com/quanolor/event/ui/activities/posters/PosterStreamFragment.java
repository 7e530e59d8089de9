/*
 * Shows the posts of one poster stream as a list. create stores the base-class arguments
 * (POSTER_STREAM mode, stream id 1, group flag) along with the poster stream id and name, and
 * initSubArguments reads the last two back. onActivityCreated turns off pull to refresh, adds a
 * header with the name as title and a randomly chosen background, and sets up the menu button.
 * loadContent cancels any pending query that uses token 16, then starts a new one against the
 * posterstream view, filtered by stream id and sorted by last id, newest first. The fragment
 * itself is passed as the query cookie.
 */
package com.quanolor.event.ui.activities.posters;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.streams.StreamMode;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.mystream.MyPostStreamAdapter;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;

import java.util.Random;

public class PosterStreamFragment extends AbsAutoRefreshListFragment {

    private static final String ARG_POSTER_STREAM_ID = "ARG_POSTER_STREAM_ID";
    private static final String ARG_POSTER_NAME = "ARG_POSTER_NAME";

    /**
     * One Random is shared by every instance and is only used to pick the header background.
     */
    private static Random random = new Random();

    public static PosterStreamFragment create(String posterName, long posterStreamId) {
        final PosterStreamFragment f = new PosterStreamFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_FEED_MODE_ENUM, StreamMode.POSTER_STREAM.name());
        args.putLong(ARG_STREAM_ID_LONG, 1);
        args.putBoolean(ARG_IS_GROUP_BOOL, true);

        // These two keys sit alongside the base-class keys, and initSubArguments reads them back
        // under the same names.
        args.putLong(ARG_POSTER_STREAM_ID, posterStreamId);
        args.putString(ARG_POSTER_NAME, posterName);

        f.setArguments(args);
        return f;
    }

    private long posterStreamId;
    private String posterStreamName;

    @Override
    protected void initSubArguments(Bundle arg) {
        this.posterStreamId = arg.getLong(ARG_POSTER_STREAM_ID);
        this.posterStreamName = arg.getString(ARG_POSTER_NAME);
    }

    @Override
    protected boolean isListenScroll() {
        return false;
    }

    @Override
    protected ScrollableAdapter creaetAdapter() {
        // The adapter starts without a cursor, and its item buttons report to the inherited
        // likeListener.
        MyPostStreamAdapter adapter = new MyPostStreamAdapter(getActivity(), null, true, getImageBinder());
        adapter.setOnStreamItemButtonsClickListener(likeListener);
        return adapter;
    }

    @Override
    protected int getLayout() {
        return R.layout.my_stream_activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        disablePullToReshresh();

        // The header has to be added before the title and background lookups below, because those
        // views come from the inflated header block.
        getListView().addHeader(View.inflate(getActivity(), R.layout.poster_stream_photo_block, null));
        getListView().setLoadingView(getView().findViewById(R.id.screen_progress_block));

        TextView textView = (TextView) getView().findViewById(R.id.title);
        textView.setText(posterStreamName);

        View bg = getView().findViewById(R.id.my_stream_photo_bg);
        // nextInt(21) returns 0 to 20, so one of the first 21 entries of the drawable array is
        // shown. Each new fragment may show a different one.
        bg.setBackgroundDrawable(getResources().obtainTypedArray(R.array.my_stream_photo_bg).getDrawable(random.nextInt(21)));

        ((BaseActivity) getActivity()).initMenuButton();
    }

    @Override
    protected void loadContent() {
        setProgress(false, false);
        // Cancelling the same token before starting again means a pending query cannot deliver a
        // stale result after the new one.
        getStreamAsyncLoader().cancelOperation(16);
        setProgress(true);

        getStreamAsyncLoader().startQuery(
                16,
                this,
                GlomperStore.contentUri("view/posterstream"),
                null,
                "poster_streams.stream_id = " + posterStreamId,
                null,
                "posts.last_id DESC");
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
