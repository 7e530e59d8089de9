/*
 * Shows a grid of event cover drawables and returns the one the user taps to the caller. onCreate
 * reads the currently chosen drawable id from the starting intent, builds the grid and attaches
 * the adapter. The adapter's item ids are the drawable resource ids themselves, and it frames the
 * cell matching the current id in blue and every other cell plainly. A tap turns the item id into
 * a numeric cover code through getCoverId, puts the code and the drawable id into the result
 * intent under the two extra keys, and finishes the screen.
 */
package com.quanolor.event.ui.activities.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.quanolor.event.utils.view.RemoteImageView;

public class EventCoverActivity extends TaskManagerActivity
		implements
			AdapterView.OnItemClickListener {

	/**
	 * Result extra holding the numeric cover code produced by getCoverId.
	 */
	public static final String COVER_ID_EXTRA = "cover_id_extra";
	/**
	 * Used in both directions: read from the starting intent to mark the current cover, and
	 * written to the result with the tapped drawable id.
	 */
	public static final String COVER_RES_ID_EXTRA = "cover_res_id_extra";

	private ImageAdapter coverAdapter;
	private GridView coverGrid;
	/**
	 * Drawable id of the cover to highlight. It is -1 when the starting intent lacks the extra,
	 * which matches no cell, so nothing is framed blue.
	 */
	private int curCoverResId;
	/**
	 * Cell width and height in pixels, from the dimension resource; getView reads it whenever it
	 * creates a new cell.
	 */
	private int imageSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_cover_activity);

		curCoverResId = getIntent().getIntExtra(COVER_RES_ID_EXTRA, -1);

		coverGrid = (GridView) findViewById(R.id.event_cover_grid);
		coverAdapter = new ImageAdapter(this);
		coverGrid.setAdapter(coverAdapter);
		coverGrid.setOnItemClickListener(this);

		imageSize = (int) getResources().getDimension(
				R.dimen.cover_grid_item_size);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent();
		// id is the drawable resource id returned by getItemId, not the grid position. For
		// example, tapping the first cell sends getCoverId(icon_event_cover_coffee), which is 21,
		// along with the drawable id itself.
		intent.putExtra(COVER_ID_EXTRA, getCoverId((int) id));
		intent.putExtra(COVER_RES_ID_EXTRA, (int) id);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Maps a cover drawable id to its numeric code by comparing it with each known drawable in
	 * turn. The codes do not follow grid order: the first cell, coffee, yields 21 while
	 * coffee_main yields 1. Any id not listed, including -1, yields 0, so a cover added to
	 * mThumbIds also needs a branch here or it is reported as 0.
	 */
	public static int getCoverId(int resourceId) {

		return resourceId == R.drawable.icon_event_cover_meetup_main
				? 3
				: resourceId == R.drawable.icon_event_cover_party_main
						? 2
						: resourceId == R.drawable.icon_event_cover_coffee_main
								? 1
								: resourceId == R.drawable.icon_event_cover_exhibition_main
										? 4
										: resourceId == R.drawable.icon_event_cover_eat_main
												? 5
												: resourceId == R.drawable.icon_event_cover_drinks_main
														? 6
														: resourceId == R.drawable.icon_event_cover_eat
																? 24
																: resourceId == R.drawable.icon_event_cover_concert_main
																		? 8
																		: resourceId == R.drawable.icon_event_cover_conference_main
																				? 9
																				: resourceId == R.drawable.icon_event_cover_watch_main
																						? 10
																						: resourceId == R.drawable.icon_event_cover_travel_main
																								? 11
																								: resourceId == R.drawable.icon_event_cover_concert_2
																										? 12
																										: resourceId == R.drawable.icon_event_cover_concert_3
																												? 13
																												: resourceId == R.drawable.icon_event_cover_drinks
																														? 14
																														: resourceId == R.drawable.icon_event_cover_drinks_2
																																? 15
																																: resourceId == R.drawable.icon_event_cover_drinks_3
																																		? 16
																																		: resourceId == R.drawable.icon_event_cover_drinks_4
																																				? 17
																																				: resourceId == R.drawable.icon_event_cover_drinks_5
																																						? 18
																																						: resourceId == R.drawable.icon_event_cover_meetup
																																								? 19
																																								: resourceId == R.drawable.icon_event_cover_party
																																										? 20
																																										: resourceId == R.drawable.icon_event_cover_coffee
																																												? 21
																																												: resourceId == R.drawable.icon_event_cover_sport_main
																																														? 22
																																														: resourceId == R.drawable.icon_event_cover_festival_main
																																																? 23
																																																: 0;
	}

	private class Holder {

		private final ImageView image;

		public Holder(ImageView image) {
			this.image = image;
		}

	}

	/**
	 * Feeds the grid from the fixed mThumbIds array. The count is the array's length and each
	 * position's item id is the drawable id stored there, which onItemClick relies on.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return mThumbIds.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns the drawable id at this position, which onItemClick turns into the result.
			return mThumbIds[position];
		}

		// reuse the recycled view or create a new RemoteImageView
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RemoteImageView imageView;
			// Only newly created views are sized, so a recycled view keeps the square size it was
			// given when it was created.
			if (convertView == null) {
				imageView = new RemoteImageView(EventCoverActivity.this);
				RemoteImageView.setupSizeParams(imageView, imageSize, imageSize);
			} else {
				imageView = (RemoteImageView) convertView;
			}

			imageView.setImageResource(mThumbIds[position]);
			// The background is set on every bind, so a recycled cell that was framed blue loses
			// the frame when it is shown at another position.
			imageView.setBackgroundResource(curCoverResId == mThumbIds[position]
					? R.drawable.image_frame_blue
					: R.drawable.image_frame);
			return imageView;
		}

		// references to our images
		private int[] mThumbIds = {R.drawable.icon_event_cover_coffee,
				R.drawable.icon_event_cover_coffee_main,
				R.drawable.icon_event_cover_concert_2,
				R.drawable.icon_event_cover_concert_3,
				R.drawable.icon_event_cover_concert_main,
				R.drawable.icon_event_cover_travel_main,
				R.drawable.icon_event_cover_conference_main,
				R.drawable.icon_event_cover_drinks,
				R.drawable.icon_event_cover_drinks_2,
				R.drawable.icon_event_cover_drinks_3,
				R.drawable.icon_event_cover_drinks_4,
				R.drawable.icon_event_cover_drinks_5,
				R.drawable.icon_event_cover_drinks_main,
				R.drawable.icon_event_cover_eat,
				R.drawable.icon_event_cover_eat_main,
				R.drawable.icon_event_cover_exhibition_main,
				R.drawable.icon_event_cover_festival_main,
				R.drawable.icon_event_cover_meetup,
				R.drawable.icon_event_cover_meetup_main,
				R.drawable.icon_event_cover_party,
				R.drawable.icon_event_cover_party_main,
				R.drawable.icon_event_cover_sport_main,
				R.drawable.icon_event_cover_watch_main,};
	}
}
