/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MapView), a map renderer backed by a Google
 * service that is not rebuilt here. This plain view draws no tiles: it keeps its overlays, centre
 * and zoom, draws the overlays over a plain background, pans when dragged, hands a tap to its
 * overlays (topmost first) as a GeoPoint, and places child views given MapView.LayoutParams at
 * their GeoPoint. Inflates from XML with (Context, AttributeSet).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;

	private final int touchSlop;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		onMapMoved();
		return zoom;
	}

	void setCenter(GeoPoint point) {
		if (point != null) {
			center = point;
			onMapMoved();
		}
	}

	private void onMapMoved() {
		requestLayout();
		invalidate();
	}

	private List<Overlay> overlaysSnapshot() {
		synchronized (overlays) {
			return new ArrayList<Overlay>(overlays);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xe8, 0xe4, 0xdc));
		List<Overlay> list = overlaysSnapshot();
		for (Overlay overlay : list) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : list) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = lastY = ev.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
					dragging = true;
				}
				if (dragging) {
					Point c = projection.toPixels(center, null);
					setCenter(projection.fromPixels(c.x - (int) (ev.getX() - lastX), c.y - (int) (ev.getY() - lastY)));
					lastX = ev.getX();
					lastY = ev.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
					List<Overlay> list = overlaysSnapshot();
					for (int i = list.size() - 1; i >= 0; i--) {
						if (list.get(i).onTap(p, this)) {
							break;
						}
					}
					performClick();
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				return true;
			default:
				return super.onTouchEvent(ev);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point px = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
				LayoutParams mlp = (LayoutParams) lp;
				projection.toPixels(mlp.point, px);
				int hor = mlp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int ver = mlp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				left = hor == Gravity.CENTER_HORIZONTAL ? px.x - w / 2 : (hor == Gravity.RIGHT ? px.x - w : px.x);
				top = ver == Gravity.CENTER_VERTICAL ? px.y - h / 2 : (ver == Gravity.BOTTOM ? px.y - h : px.y);
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(getContext(), attrs);
		return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
	}

	/**
	 * Places a child with its alignment point at a GeoPoint; a child without a point sits at the
	 * top left corner.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private class MercatorProjection implements Projection {

		private double worldSize() {
			return (double) TILE_SIZE * (1L << zoom);
		}

		private double worldX(GeoPoint p) {
			return (p.getLongitudeE6() / 1E6 / 360.0 + 0.5) * worldSize();
		}

		private double worldY(GeoPoint p) {
			double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6));
			double s = Math.sin(Math.toRadians(lat));
			return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize();
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in) - worldX(center) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in) - worldY(center) + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			double wx = x - getWidth() / 2.0 + worldX(center);
			double wy = y - getHeight() / 2.0 + worldY(center);
			double lon = (wx / size - 0.5) * 360.0;
			double lat = 90.0 - 360.0 * Math.atan(Math.exp((wy / size - 0.5) * 2 * Math.PI)) / Math.PI;
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	}
}
