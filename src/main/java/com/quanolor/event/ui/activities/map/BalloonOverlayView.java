package com.quanolor.event.ui.activities.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.utils.format.DateToDescription;

/**
 * Popup view shown above a map marker; shows title, snippet and, when hasTime is set, start and
 * end times of an EventOverlay.
 */
public class BalloonOverlayView<Item extends EventOverlay> extends FrameLayout {
	
	private boolean hasTime;
	private LinearLayout layout;
	private TextView title;
	private TextView snippet;
	private TextView startTime;
	private TextView endTime;
	private DateToDescription dateFormat;

	/**
	 * Create a new BalloonOverlayView.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset, boolean hasTime) {
		super(context);
		// The 50 pixel bottom padding lifts the balloon above its anchor; balloonBottomOffset is
		// not used here.
		setPadding(0, 0, 0, 50);
		this.hasTime = hasTime;
		dateFormat = new DateToDescription(context);

		// Customize visual representation of the balloon
		// Create the LinearLayout
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		// Set up the views
		setupView(context, layout);

		// Add to the custom balloon view
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	/**
	 * Sets up the content view, subclasses can override this to provide their
	 * own view
	 */
	protected void setupView(Context context, final ViewGroup parent) {
		// Inflate the layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a parent attaches the layout to it, so v is the parent itself and the
		// lookups below search inside it.
		View v = inflater.inflate(hasTime ? R.layout.popup_time_overlay : R.layout.popup_overlay, parent);
		title = (TextView) v.findViewById(R.id.popup_item_title);
		snippet = (TextView) v.findViewById(R.id.popup_item_snippet);
		
		// The time views exist only in the timed layout, so startTime and endTime stay null when
		// hasTime is false.
		if (hasTime) {
			startTime = (TextView) v.findViewById(R.id.start_time);
			endTime = (TextView) v.findViewById(R.id.end_time);
		}
	}

	/**
	 * Sets the view data from a given overlay item
	 * 
	 * @param item
	 *            The overlay item containing the relevant view data (title and
	 *            snippet).
	 */
	public void setData(Item item) {
		layout.setVisibility(VISIBLE);

		setBalloonData(item, layout);
	}

	/**
	 * Sets the view data from a given overlay item, subclasses can override
	 * this to customize the view
	 */
	protected void setBalloonData(Item item, ViewGroup parent) {
		// Map to view elements
		if (item.getTitle()!= null ){
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		}else {
			// A null title or snippet becomes empty text and INVISIBLE, not GONE, so the balloon
			// keeps its size and layout.
			title.setText("");
			title.setVisibility(INVISIBLE);
		}
		
		if (item.getSnippet() != null) {
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		} else{
			snippet.setText("");
			snippet.setVisibility(INVISIBLE);
		}	
		
		// This must stay guarded by hasTime, because startTime and endTime are null otherwise.
		if(hasTime){
			startTime.setText(dateFormat.dateFormatTimeOnly(item.startTime));
			endTime.setText(dateFormat.dateFormatTimeOnly(item.endTime));
		}
	}
}
