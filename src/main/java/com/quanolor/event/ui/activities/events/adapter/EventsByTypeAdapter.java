/*
 * Extends the event list adapter with a divider and a per-day date header on each row. newView
 * lets the base class build the row, then wraps the base holder in this class's Holder, which
 * exposes the same post ids and adds the two views. bindView first runs the base binding, then
 * hides the divider on the first row and decides whether the date header shows. postsDates records
 * which post currently owns the header for each day; it is cleared whenever the content changes,
 * so headers are worked out again from scratch.
 */
package com.quanolor.event.ui.activities.events.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.utils.LazyImageBinderAsync2;

import java.util.HashMap;
import java.util.Map;

public class EventsByTypeAdapter extends EventsAdapter {

    // *********************************************************
    //
    // Adapter Holder
    //
    // *********************************************************

    public class Holder implements PostIdHolder {
        /**
         * The base holder built by EventsAdapter; getPostId and getRemoteId pass straight through
         * to it.
         */
        private EventsAdapter.Holder base;
        private View divider;
        private TextView date;

        public Holder(EventsAdapter.Holder base) {
            this.base = base;
        }

        @Override
        public long getPostId() {
            return base.getPostId();
        }

        @Override
        public long getRemoteId() {
            return base.getRemoteId();
        }
    }

    // *********************************************************
    //
    // Fields
    //
    // *********************************************************

    private Map<Long, Long> postsDates = new HashMap<>();
    private boolean showDate = true;

    // *********************************************************
    //
    // Constructor
    //
    // *********************************************************

    public EventsByTypeAdapter(Context context, LazyImageBinderAsync2 imageProxy) {
        // Uses the default event-by-type row layout.
        this(context, R.layout.event_by_type_list_item, imageProxy);
    }

    public EventsByTypeAdapter(Context context, int layout, LazyImageBinderAsync2 imageProxy) {
        super(context, layout, imageProxy);
    }

    // *********************************************************
    //
    // CursorAdapter methods
    //
    // *********************************************************

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View root = super.newView(context, cursor, parent);
        // The base class tags the row with its own holder; that tag is replaced with the wrapper
        // below, so bindView has to unwrap it.
        EventsAdapter.Holder base = (EventsAdapter.Holder) root.getTag();

        Holder holder = new Holder(base);
        holder.divider = root.findViewById(R.id.event_divider);
        holder.date = ((TextView) root.findViewById(R.id.event_date));

        root.setTag(holder);
        return root;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();
        // Fills the base fields first; only the divider and the date are handled here.
        bindView(cursor, holder.base);
        // The first row has no divider above it.
        holder.divider.setVisibility(cursor.isFirst() ? View.GONE : View.VISIBLE);

        if (showDate) {
            // The start date is used when it is non-zero, otherwise the post date.
            long postDate = cursor.getLong(startDateIdx) != 0 ? cursor.getLong(startDateIdx) : cursor.getLong(dateIdx);
            postDate = Utils.cutTime(postDate);

            // The date this post claimed on an earlier bind, or null if it has none.
            Long oldPostDate = postsDates.get(holder.base.postId);

            // the date header is shown only on the first post of each day
            if (!postsDates.containsValue(postDate) ||
                    (oldPostDate != null && postDate == oldPostDate)) {
                // A post with no entry, or one whose date changed, claims the date. For example,
                // if posts A and B share a date and A is bound first, B is hidden because the date
                // is taken and B has no entry; rebinding A still shows its header because its
                // stored date matches.
                if (oldPostDate == null || postDate != oldPostDate)
                    postsDates.put(holder.base.postId, postDate);

                holder.date.setText(dateFormat.dateFormatDateOnly(postDate));
                holder.date.setVisibility(View.VISIBLE);
            } else {
                holder.date.setVisibility(View.GONE);
            }
        } else {
            // With dates switched off, postsDates is left untouched.
            holder.date.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onContentChanged() {
        // Cleared before the base class reacts, so the next binds start with no dates claimed.
        postsDates.clear();
        super.onContentChanged();
    }

    /**
     * Takes effect the next time rows are bound.
     */
    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }
}
