/*
 * Stand-in for Google Maps v1 (com.google.android.maps.ItemizedOverlay): a list of OverlayItems
 * read through size()/createItem(int) at each populate(), drawn as markers on the MapView
 * stand-in, with a focused item and its listener. A tap on the map that hits an item's marker
 * focuses the item and calls onTap(index); a tap that hits none clears the focus.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Half the side of the square that counts as a hit on an item that has no marker bounds. */
	private static final int HIT_SLOP = 16;

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();
	private Item focus;
	private int lastFocusedIndex = -1;
	private OnFocusChangeListener onFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	public abstract int size();

	protected abstract Item createItem(int i);

	/**
	 * Reads the items again from size() and createItem(int). A focused item that is gone loses
	 * the focus.
	 */
	protected final void populate() {
		int n = size();
		List<Item> list = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++) {
			list.add(createItem(i));
		}
		items = list;
		if (focus != null && !list.contains(focus)) {
			focus = null;
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * Sets the bounds of the drawable so its bottom centre is the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		if (balloon != null) {
			int w = Math.max(0, balloon.getIntrinsicWidth());
			int h = Math.max(0, balloon.getIntrinsicHeight());
			balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return balloon;
	}

	protected int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	public Item getFocus() {
		return focus;
	}

	/**
	 * Focuses the item (null clears the focus) and tells the listener when the focus changes.
	 */
	public void setFocus(Item item) {
		if (item != null) {
			lastFocusedIndex = items.indexOf(item);
		}
		if (item != focus) {
			focus = item;
			if (onFocusChangeListener != null) {
				onFocusChangeListener.onFocusChanged(this, item);
			}
		}
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		onFocusChangeListener = listener;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point at = new Point();
		// The item drawn last is on top, so it is tried first.
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), at);
			if (hitBounds(item).contains(tap.x - at.x, tap.y - at.y)) {
				setFocus(item);
				return onTap(i);
			}
		}
		setFocus(null);
		return false;
	}

	private Rect hitBounds(Item item) {
		Drawable marker = markerOf(item);
		Rect bounds = marker == null ? new Rect() : new Rect(marker.getBounds());
		if (bounds.isEmpty()) {
			bounds.set(-HIT_SLOP, -HIT_SLOP, HIT_SLOP, HIT_SLOP);
		}
		return bounds;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		Point at = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			projection.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
