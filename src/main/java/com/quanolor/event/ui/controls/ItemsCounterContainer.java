/*
 * Horizontal row of reusable image items plus a "more" counter inflated from the layout named in
 * the attributes. Callers fetch items by position with getItem, which reuses existing children or
 * appends new ones from createItem. They then call hideFrom to hide leftover items and
 * setMoreCount to show the overflow number.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.utils.view.RemoteImageView;

public abstract class ItemsCounterContainer<T extends RemoteImageView> extends LinearLayout {
    private String strMoreLabel;
    private View moreContainer;
    private TextView more;
    private TextView moreLabel;
    private int countLayoutId;

    public ItemsCounterContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray listStyle = context.obtainStyledAttributes(attrs, R.styleable.ItemsCounterContainer);
        // Attribute 0 is the more-label string and attribute 1 is the counter layout, and an unset
        // label becomes an empty string.
        int moreStrId = listStyle.getResourceId(0, 0);
        countLayoutId = listStyle.getResourceId(1, 0);
        if (moreStrId != 0) {
            strMoreLabel = getResources().getString(moreStrId);
        } else {
            strMoreLabel = "";
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View.inflate(getContext(), countLayoutId, this);
        moreContainer = findViewById(R.id.more_count_container);
        more = (TextView) moreContainer.findViewById(R.id.more_count);
        moreLabel = (TextView) moreContainer.findViewById(R.id.more_label);
        moreLabel.setText(strMoreLabel);
    }

    public T getItem(int position, OnClickListener clickListener) {
        T img;
        // child 0 is the "more" counter, items start at index 1
        if (getChildCount() - 1 < position + 1) {
            // For example, with the counter and two items there are 3 children, so position 2
            // gives 2 < 3 and a new item is appended; appending lands at the right index only when
            // positions are requested in order with no gaps.
            img = createItem();
            // The listener is set only on new items, and reused items keep the one they were
            // created with.
            if (clickListener != null) {
                img.setOnClickListener(clickListener);
            }
            addView(img);
        }
        else {
            img = (T) getChildAt(position + 1);
            img.setVisibility(VISIBLE);
        }
        return img;
    }

    protected abstract T createItem();

    public void hideFrom(int index) {
        // Position index sits at child index + 1, so hideFrom(2) hides the third item and every
        // item after it.
        for (int childIndex = index + 1; childIndex < getChildCount(); childIndex++) {
            View child = getChildAt(childIndex);
            if (child != null) {
                child.setVisibility(GONE);
            }
        }
    }

    public void setMoreCount(int postsCount) {
        if (postsCount > 0) {
            more.setText("+" + postsCount);
            moreContainer.setVisibility(VISIBLE);
        } else {
            moreContainer.setVisibility(GONE);
        }
    }
}
