/*
 * Frame that switches between a count badge and a loading block, both inflated from their own
 * layouts when inflation finishes. setCount shows the badge with the given text and hides the
 * loading block, showLoading does the reverse, and the badge starts hidden.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quanolor.event.R;

public class CounterControl extends FrameLayout {
    private View counterBlock;
    private View loadingBlock;
    private TextView countTextView;

    private int counterBg;


    public CounterControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray listStyle = context.obtainStyledAttributes(attrs, R.styleable.CounterView);
        // This reads index 0 of the CounterView styleable and defaults to 0 when it is unset, and
        // a background resource of 0 leaves the badge with no background.
        counterBg = listStyle.getResourceId(0, 0);
    }

    @Override
    protected void onFinishInflate() {
        View v = View.inflate(getContext(), R.layout.counter_component, this);
        counterBlock = v.findViewById(R.id.count_block_view);
        countTextView = (TextView) v.findViewById(R.id.count_view);

        counterBlock.setVisibility(GONE);

        v = View.inflate(getContext(), R.layout.counter_loading, this);
        loadingBlock = v.findViewById(R.id.count_loading_block_view);

        counterBlock.setBackgroundResource(counterBg);
        super.onFinishInflate();
    }

    public void setCount(String count) {
        countTextView.setText(count);

        counterBlock.setVisibility(VISIBLE);
        loadingBlock.setVisibility(GONE);
    }

    public void showLoading() {
        counterBlock.setVisibility(GONE);
        loadingBlock.setVisibility(VISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Clicks are routed to the badge only, and calling this before onFinishInflate fails
        // because counterBlock is still null.
        counterBlock.setOnClickListener(onClickListener);
    }
}
