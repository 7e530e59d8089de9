/*
 * Avatar image view with a small inflated counter badge anchored at the top left, which shows a
 * number only when the count is above one.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.utils.view.RemoteImageView;

public class UserPickWithCounter extends RemoteImageView {
    private TextView counter;

    public UserPickWithCounter(Context context) {
        super(context, false);
        View.inflate(getContext(), R.layout.counter_popup_small, this);
        counter = (TextView) findViewById(R.id.popup_counter_text);

        setOurGravity(Gravity.LEFT | Gravity.TOP);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Each time layout params are set, the badge gets a negative left margin that shifts it
        // left and a top margin from the second dimension.
        LinearLayout.LayoutParams counterParams = (LinearLayout.LayoutParams) counter.getLayoutParams();

        counterParams.setMargins(-(int) getResources().getDimension(R.dimen.event_stream_counter_margin_left),
            (int) getResources().getDimension(R.dimen.event_stream_counter_margin_top),
            0, 0);
    }

    public void setUntreadCounts(int count) {
        // A count of 1 or less leaves the badge INVISIBLE, so it still keeps its space.
        if (count > 1) {
            counter.setText(String.valueOf(count));
            counter.setVisibility(VISIBLE);
        } else {
            counter.setVisibility(INVISIBLE);
        }
    }


}
