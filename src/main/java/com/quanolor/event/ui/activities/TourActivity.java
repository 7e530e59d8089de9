/*
 * Shows a swipeable tutorial gallery with a row of step indicator images kept in step with it, and
 * returns RESULT_OK to the caller when the login button is tapped. onCreate reads the slide count,
 * builds one indicator per slide, and gives the gallery an adapter that reports that same count.
 * Selecting a gallery item lights its indicator. Tapping an indicator scrolls the gallery to that
 * slide.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quanolor.event.R;
import com.quanolor.event.ui.controls.TourGallery;

/**
 * Show application quick tutorial.
 */
public class TourActivity extends Activity {

    private TourGallery gallery;

    /**
     * Number of tutorial slides.
     */
    private int slidesCount;
    private ViewGroup stepContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_activity);

        // Must be read before initSteps and before the adapter is set, because both use this
        // count.
        slidesCount = getResources().getInteger(R.integer.tour_slides_counts);

        findViewById(R.id.bt_tour_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result goes to whoever used startForResult; leaving by back instead gives
                // the caller RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });

        stepContainer = (ViewGroup) findViewById(R.id.step_container);
        // Indicators must exist before setSelectedStep runs, since that method walks
        // stepContainer's children.
        initSteps();

        gallery = (TourGallery) findViewById(R.id.tour_gallery);
        gallery.setAdapter(new TourAdapter(this));
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                setSelectedStep(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Lights the first indicator at creation, matching the gallery's starting slide.
        setSelectedStep(0);
    }

    private void initSteps() {
        // Each indicator's listener captures its own index i, so tapping the third image selects
        // slide 2.
        for (int i = 0; i < slidesCount; i++) {
            ImageView img = new ImageView(this);
            img.setBackgroundResource(R.drawable.tour_step_btn);
            img.setOnClickListener(new OnImageClick(i));
            stepContainer.addView(img);
        }
    }

    /**
     * Factory method to show activity for result.
     * 
     * @param activity
     *            parent activity.
     */
    public static void startForResult(Activity activity) {
        final Intent intent = new Intent(activity, TourActivity.class);
        // Uses request code 0; the caller's onActivityResult tells a login tap from a back press
        // only by the result code.
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Holds no items of its own: getCount reports slidesCount, and each view's background drawable
     * level is set to the slide position, so the image shown depends on that drawable's levels.
     */
    private class TourAdapter extends ArrayAdapter<Integer> {

        public TourAdapter(Context context) {
            // Resource id 0 is never inflated, because getView is overridden and inflates its own
            // layout.
            super(context, 0);
        }

        @Override
        public int getCount() {
            return slidesCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.tour_gallery_item, null);
            }
            // The level is set on every call, so a recycled view shows the image for its new
            // position, not its old one.
            convertView.getBackground().setLevel(position);
            return convertView;
        }
    }

    /**
     * Gives the drawable of the indicator at pos level 1 and every other indicator level 0; a pos
     * past the last child leaves them all at 0.
     */
    private void setSelectedStep(int pos) {
        for (int i = 0; i < stepContainer.getChildCount(); i++) {
            if (pos == i) {
                stepContainer.getChildAt(i).getBackground().setLevel(1);
            } else {
                stepContainer.getChildAt(i).getBackground().setLevel(0);
            }
        }
    }

    private class OnImageClick implements View.OnClickListener {
        private int step;

        public OnImageClick(int step) {
            this.step = step;
        }

        @Override
        public void onClick(View v) {
            // Selecting the slide also fires the gallery's selection listener, which updates the
            // indicators.
            gallery.setSelection(step);
        }
    }

}
