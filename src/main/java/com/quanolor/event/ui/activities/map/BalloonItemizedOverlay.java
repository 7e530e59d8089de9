/*
 * One balloon view is reused for every tapped item. It is rebuilt only when the item's kind
 * changes between items with a start time and items without one. onTap records the focused item
 * and index, fills the balloon and places it at the item's point, and centres the map there. The
 * click listener and disableCurrentPopup both read that recorded focus, and -1 together with null
 * marks that no item is focused.
 */
package com.quanolor.event.ui.activities.map;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

/**
 * Itemized overlay that shows a BalloonOverlayView over the map at a tapped item. A tap on the
 * balloon goes to onBalloonTap; disableCurrentPopup hides the balloon.
 */
public abstract class BalloonItemizedOverlay<Item extends EventOverlay> extends ItemizedOverlay<Item> {

	protected MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	/**
	 * Whether the existing balloonView was built for timed items; it decides when the view must be
	 * rebuilt.
	 */
	private boolean balloonHasTime;
	private Item currentFocusedItem;
	private int currentFocusedIndex = -1;

	/**
	 * Items without a marker of their own show the marker of the default kind, 1000.
	 */
	public BalloonItemizedOverlay(MapView mapView) {
		super(boundCenterBottom(MarkerEventType.getMarkerType(1000)));
		this.mapView = mapView;
	}

	/**
	 * Shows the item's balloon and centres the map on the item.
	 */
	@Override
	protected boolean onTap(int index) {
		currentFocusedIndex = index;
		currentFocusedItem = getItem(index);
		// Keeps the base overlay's focus in step with the item that shows the balloon.
		setLastFocusedIndex(index);

		createAndDisplayBalloonOverlay();

		mapView.getController().animateTo(currentFocusedItem.getPoint());
		// Returning true consumes the tap, so the map does not handle it too.
		return true;
	}

	/**
	 * Called when the shown balloon is tapped; the default does nothing and returns false.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	/**
	 * Hides the balloon when it belongs to the given item; null hides it whatever item it shows.
	 */
	public void disableCurrentPopup(Item item) {
		// A request for an item other than the focused one is ignored, so a stale call cannot hide
		// another item's balloon.
		if (item != null && item != currentFocusedItem) {
			return;
		}
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
		currentFocusedItem = null;
		currentFocusedIndex = -1;
	}

	private void createAndDisplayBalloonOverlay() {
		// An item with a start time gets the balloon that shows its times.
		boolean hasTime = currentFocusedItem.startTime > 0;
		// Rebuilds only on a change of kind: tapping a timed item and then one without a time
		// removes the old view and builds a new one; two timed items in a row reuse it.
		if (balloonView == null || balloonHasTime != hasTime) {
			if (balloonView != null) {
				mapView.removeView(balloonView);
			}
			// BalloonOverlayView pads itself and reads no bottom offset.
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), 0, hasTime);
			balloonHasTime = hasTime;
			balloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After disableCurrentPopup the focus is null, so a late click reaches no
					// handler.
					if (currentFocusedItem != null) {
						onBalloonTap(currentFocusedIndex, currentFocusedItem);
					}
				}
			});
		}

		balloonView.setData(currentFocusedItem);
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, currentFocusedItem.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		balloonView.setVisibility(View.VISIBLE);
		// A new view is added to the map; a reused one is only moved to the new point.
		if (balloonView.getParent() == null) {
			mapView.addView(balloonView, params);
		} else {
			balloonView.setLayoutParams(params);
		}
	}
}
