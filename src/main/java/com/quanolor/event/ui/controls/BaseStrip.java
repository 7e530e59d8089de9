/*
 * Hosts a horizontal Gallery inflated from the timestrip layout and turns its selection changes
 * into item-id callbacks. onFinishInflate runs init, which finds the gallery and the selector
 * frame, and only after that may setAdapter, setSelection or setSelectorVisible be called, since
 * they use those fields. setAdapter stores the adapter, hands it to the gallery and then jumps to
 * the position that getInitSelection returns, which subclasses override.
 */
package com.quanolor.event.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.quanolor.event.R;

public class BaseStrip extends RelativeLayout {
    protected BaseAdapter mAdapter;
    protected Gallery mGallery;
    protected StripItemSelectedListener mListener;
    protected View selector;
    protected View mSelectorView;

    public interface StripItemSelectedListener {
        void onItemSelected(long id);
    }

    public BaseStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(getContext());
    }

    protected void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.timestrip, this);
        mGallery = (Gallery) findViewById(R.id.gallery);
        // With false, the gallery reports a selection only once a fling settles, not for each item
        // it passes.
        mGallery.setCallbackDuringFling(false);

        selector = findViewById(R.id.frame_view);

        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // The change is dropped unless both the adapter and the listener are set, and the
                // listener receives the adapter's id for the position rather than the position
                // itself.
                if (mAdapter != null && mListener != null) {
                    mListener.onItemSelected(mAdapter.getItemId(i));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {}
        });
    }


    public void setAdapter(BaseAdapter adapter) {
        this.mAdapter = adapter;
        mGallery.setAdapter(adapter);
        // This runs after the adapter is stored, so an override of getInitSelection can read it.
        mGallery.setSelection(getInitSelection());
    }

    protected int getInitSelection() {
        return 0;
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public void setSelection(int pos) {
        mGallery.setSelection(pos);
    }

    public int getSelectedItemPosition() {
        return mGallery.getSelectedItemPosition();
    }

    public void setStripItemSelectedListener(StripItemSelectedListener listener) {
        mListener = listener;
    }

    public void setSelectorVisible(boolean isVisible) {

        selector.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setItemsSpacing(float toDip) {
        // The float is truncated, so 7.9 gives a spacing of 7.
        mGallery.setSpacing((int) toDip);
    }
}
