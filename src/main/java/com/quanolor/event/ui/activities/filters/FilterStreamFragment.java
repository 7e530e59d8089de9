/*
 * Base list fragment for a filtered poster stream, with a header gallery of cover images;
 * subclasses supply only the filter string and the title. loadContent queries stream rows whose
 * stream_id is the hash of that filter string. On resume, one loader fetches the user's stored
 * cover and another fetches the available cover names. When the cover names arrive they replace
 * the gallery's list, and the user's cover is then selected in it. Once the user's cover query has
 * returned, picking a gallery item saves it as the user's cover, and tapping one opens
 * UserCoverActivity.
 */
package com.quanolor.event.ui.activities.filters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.quanolor.event.ImageUtils;
import com.quanolor.event.R;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.BaseActivity;
import com.quanolor.event.ui.activities.mystream.MyPostStreamAdapter;
import com.quanolor.event.ui.activities.mystream.StreamListFragment;
import com.quanolor.event.ui.activities.streams.AbsAutoRefreshListFragment;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;
import com.quanolor.event.ui.activities.streams.ScrollableAdapter;
import com.quanolor.event.ui.activities.streams.StreamFragmentownerDelegate;
import com.quanolor.event.ui.activities.user.UserCoverActivity;
import com.quanolor.event.utils.view.RemoteImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class FilterStreamFragment extends AbsAutoRefreshListFragment {

    /**
     * Shared by all instances; it picks a fallback cover when the user has none stored.
     */
    private static final Random random = new Random();

    /**
     * Set in onActivityCreated, which runs before onResume, where both loaders use it.
     */
    private long myId;

    /**
     * Backing list of coverAdapter, refilled in place by updateGalleryAdapter. Access is
     * synchronized on the list because selectCurrentCover searches it.
     */
    private List<String> coversCollection = new ArrayList<String>();

    private Gallery photoBgs;

    /**
     * User's cover name, set from the user query or from a result with request code 1. It is
     * compared against gallery names after the prefix swap in selectCurrentCover.
     */
    private String cover;

    /**
     * Becomes true once the user query returns a cursor. Until then, gallery selections are not
     * saved.
     */
    private boolean coverLoaded;

    private CoverAdapter coverAdapter;

    @Override
    protected void initSubArguments(Bundle args) {
    }

    @Override
    protected boolean isListenScroll() {
        // The base class gets no scroll listening from this fragment.
        return false;
    }

    @Override
    protected ScrollableAdapter creaetAdapter() {
        // Built without a cursor; rows appear when the query started in loadContent completes.
        MyPostStreamAdapter adapter = new MyPostStreamAdapter(getActivity(),
                null, true, getImageBinder());
        adapter.setOnStreamItemButtonsClickListener(likeListener);
        return adapter;
    }

    @Override
    protected int getLayout() {
        return R.layout.filter_stream_activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myId = Storage.getUserLongId(getActivity());

        getListView().addHeader(
                View.inflate(getActivity(), R.layout.poster_stream_photo_block,
                        null));
        getListView().setLoadingView(
                getView().findViewById(R.id.screen_progress_block));

        initCoverGallery();

        ((TextView) getView().findViewById(R.id.title))
                .setText(getTitleId());
        ((BaseActivity) getActivity()).initMenuButton();
    }

    protected void initCoverGallery() {

        photoBgs = (Gallery) getView().findViewById(R.id.my_stream_photo_bg);
        // Casts the host activity, so the host must implement StreamFragmentownerDelegate.
        getDelegate().setScrollableArea(photoBgs);

        // Starts with the built-in covers; the image loader later replaces them.
        coversCollection.addAll(StreamListFragment.COVERS_ONLY);
        photoBgs.setAdapter(coverAdapter = new CoverAdapter(getActivity(),
                coversCollection));
        photoBgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Passes 1, the same request code that onActivityResult checks for.
                UserCoverActivity
                        .startActivity(
                                getActivity(),
                                Storage.getUserLongId(getActivity()).longValue(),
                                1);
            }
        });

        photoBgs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                if (coverLoaded) {
                    String cover = coverAdapter.getItem(parent
                            .getSelectedItemPosition());
                    log.d("CoverGallery: OnItemSelected(): cover=%s", cover);
                    // Saves the selected cover name for this user.
                    new ImageLoader().save(myId, cover);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    protected StreamFragmentownerDelegate getDelegate() {
        return (StreamFragmentownerDelegate) getActivity();
    }

    @Override
    protected void loadContent() {
        // A pending query with token 16 is cancelled first, so only the newest query's rows reach
        // the list.
        setProgress(false, false);
        getStreamAsyncLoader().cancelOperation(16);
        setProgress(true);
        // Rows come from the view/posterstream content URI, sorted by posts.last_id from highest
        // to lowest.
        getStreamAsyncLoader().startQuery(
                16,
                this,
                GlomperStore.contentUri("view/posterstream"),
                null,
                "poster_streams.stream_id = " + getFilter().hashCode(),
                null,
                "posts.last_id DESC");
    }

    @Override
    public void onResume() {
        // Both queries are asynchronous; their results arrive in callbacks that update the gallery
        // selection.
        new UserCoverLoader().loadUser(myId);
        new ImageLoader().loadImages();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Only stored here; the gallery moves to it on the next selectCurrentCover call.
            this.cover = data.getStringExtra("cover");
        }
    }

    protected void selectCurrentCover() {
        if (this.cover != null) {
            // Maps a profile-gallery name to this gallery's prefix; for example,
            // "user_profile_gallery_3" becomes "my_stream_gallery_3".
            final String tmpCover = this.cover.replace(
                    "user_profile_gallery_",
                    "my_stream_gallery_");
            synchronized (this.coversCollection) {
                final int index = coversCollection.indexOf(tmpCover);
                // If the cover isn't in the list, or is already selected, the selection is left
                // unchanged.
                if (index != -1
                        && photoBgs.getSelectedItemPosition() != index) {
                    photoBgs.setSelection(index);
                }
            }
        }
    }

    private class CoverAdapter extends ArrayAdapter<String> {

        public CoverAdapter(Context context, List<String> coversCollection) {
            super(context, 0, coversCollection);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final RemoteImageView imageView;
            if (convertView == null) {
                imageView = new RemoteImageView(getContext(), false);
            } else {
                imageView = (RemoteImageView) convertView;
            }

            final String cover = getItem(position);
            // "drawable/" names are looked up as resources of this package; all other names are
            // bound synchronously from their stream cover URL.
            if (cover.startsWith("drawable/")) {
                final int drawableId = getResources().getIdentifier(
                        cover, null, getContext().getPackageName());
                imageView.setImageResource(drawableId);
            } else {
                getImageBinder().bindLocalImageNotAsync(
                        ImageUtils.getStreamCoverUrl(cover), imageView);
            }

            return imageView;
        }
    }

    /**
     * Fetches cover names with the my_stream_gallery_ prefix, in descending order, and hands them
     * to updateGalleryAdapter.
     */
    private class ImageLoader extends UserCoverActivity.AbsImageLoader {

        public ImageLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onImageLoaded(ArrayList<String> names) {
            updateGalleryAdapter(names);
        }

        @Override
        protected String orderBy() {
            return "desc";
        }

        @Override
        public String getCoverPrefix() {
            return "my_stream_gallery_";
        }
    };

    /**
     * Refills the same list the adapter holds, then notifies it and reapplies the user's cover
     * selection.
     */
    private void updateGalleryAdapter(ArrayList<String> covers) {
        synchronized (coversCollection) {
            coversCollection.clear();
            coversCollection.addAll(covers);
        }
        coverAdapter.notifyDataSetChanged();
        selectCurrentCover();
    }

    private class UserCoverLoader extends QuickAsyncQueryHandler {

        public UserCoverLoader() {
            super(getActivity().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor != null) {
                // Set even when the cursor has no rows, which enables saving selections from this
                // point on.
                coverLoaded = true;
                if (cursor.moveToFirst()) {
                    cover = cursor.getString(cursor.getColumnIndex("cover"));
                }
                cursor.close();

                // With no stored cover, one of the built-in covers is picked at random.
                if (cover == null) {
                    cover = StreamListFragment.COVERS_ONLY.get(random
                            .nextInt(StreamListFragment.COVERS_ONLY.size()));

                }
                selectCurrentCover();
            }
        }

        public void loadUser(long id) {
            // Token 0, fetching only the cover column of the user with this id.
            startQuery(0, null, GlomperStore.contentUri("users/user"),
                    new String[] { "cover" }, "_id = ?",
                    new String[] { String.valueOf(id) }, null);
        }
    }

    @Override
    public abstract String getFilter();

    public abstract int getTitleId();
}
