/*
 * Reuses the PostStatusActivity selection list to choose an event kind. It supplies the title, the
 * parallel id and text arrays, and the row layout.
 */
package com.quanolor.event.ui.activities.posts;

import com.quanolor.event.R;

/**
 * Activity to select an event kind.
 * 
 */
public class EventKindActivity extends PostStatusActivity {

    @Override
    protected int getListTitle() {
        return R.string.select_event_kind_title;
    }

    @Override
    protected int getIdsArrayId() {
        return R.array.event_kinds_all_ids;
    }

    @Override
    protected int getTextArrayId() {
        return R.array.event_kinds_all_text;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.event_kind_item;
    }
}
