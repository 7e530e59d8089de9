/*
 * Replacement for the project's fork of com.markupartist.android.widget.PullToRefreshListView
 * (not served), rebuilt from its callers: a view that wraps a ListView (getListView()) whose first
 * header row is a pull-to-refresh header. Pulling the list down from its top past the header's
 * height and letting go starts refreshing (the header and the loading view show progress and the
 * OnRefreshListener is called); onRefreshComplete() hides them again. Attributes (declare-styleable
 * PullToRefreshListView): list_bg, the list's background; list_loading_color, the colour of the
 * header and loading texts. Layouts: pull_to_refresh_header(_container) and
 * pull_to_refresh_loading (the default loading view, replaced by setLoadingView).
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanolor.event.R;

/**
 * Wraps a ListView in a FrameLayout together with a loading view, and keeps a pull-to-refresh
 * header as the list's first header row, hidden by a negative top padding equal to its measured
 * height. onInterceptTouchEvent takes over a downward drag only when the drag passes the touch
 * slop, pulling is enabled, no refresh is running and the list is at its top. onTouchEvent then
 * opens the header by half the finger travel and shows the release label once the whole header is
 * visible. Letting go at that point shows the progress, the loading view and calls the listener,
 * until onRefreshComplete closes the header and hides the loading view.
 */
public class PullToRefreshListView extends FrameLayout {

	/** The header moves one pixel for this many pixels of finger travel. */
	private static final float PULL_RESISTANCE = 2f;

	private enum State {
		PULL_TO_REFRESH,
		RELEASE_TO_REFRESH,
		REFRESHING
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final ListView listView;
	private final View headerContainer;
	private final View header;
	private final TextView headerText;
	private final ImageView headerImage;
	private final ProgressBar headerProgress;
	private final TextView headerUpdatedAt;
	private View loadingView;
	private final int touchSlop;

	private ListAdapter adapter;
	private OnRefreshListener onRefreshListener;
	private boolean canPullDownToRefresh = true;
	private State state = State.PULL_TO_REFRESH;
	private boolean pulling;
	private float startY;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);

		listView = new ListView(context);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		headerContainer = inflater.inflate(R.layout.pull_to_refresh_header_container, listView, false);
		header = headerContainer.findViewById(R.id.pull_to_refresh_header);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerUpdatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		listView.addHeaderView(headerContainer, null, false);

		loadingView = inflater.inflate(R.layout.pull_to_refresh_loading, this, false);
		addView(loadingView);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefreshListView, defStyle, 0);
		Drawable listBg = a.getDrawable(R.styleable.PullToRefreshListView_list_bg);
		if (listBg != null) {
			listView.setBackground(listBg);
		}
		ColorStateList loadingColor = a.getColorStateList(R.styleable.PullToRefreshListView_list_loading_color);
		if (loadingColor != null) {
			headerText.setTextColor(loadingColor);
			headerUpdatedAt.setTextColor(loadingColor);
			((TextView) loadingView.findViewById(R.id.pull_to_refresh_loading_text)).setTextColor(loadingColor);
		}
		a.recycle();

		setState(State.PULL_TO_REFRESH);
		setHeaderVisibleHeight(0);
	}

	public ListView getListView() {
		return listView;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setCanPullDownToRefresh(boolean canPullDownToRefresh) {
		this.canPullDownToRefresh = canPullDownToRefresh;
	}

	/**
	 * The time of the last update shown under the header's label; null hides it.
	 */
	public void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			headerUpdatedAt.setVisibility(View.VISIBLE);
			headerUpdatedAt.setText(lastUpdated);
		} else {
			headerUpdatedAt.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends refreshing: the header closes and the loading view hides.
	 */
	public void onRefreshComplete() {
		setState(State.PULL_TO_REFRESH);
		setHeaderVisibleHeight(0);
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * The view shown while loading, e.g. a progress block elsewhere in the screen; it replaces
	 * the default one.
	 */
	public void setLoadingView(View view) {
		if (loadingView != null && loadingView != view && loadingView.getParent() == this) {
			loadingView.setVisibility(View.GONE);
		}
		loadingView = view;
	}

	public View getLoadingView() {
		return loadingView;
	}

	/**
	 * A header row below the pull-to-refresh header.
	 */
	public void addHeader(View view) {
		listView.addHeaderView(view);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(adapter);
	}

	public CursorAdapter getCursorAdapter() {
		return adapter instanceof CursorAdapter ? (CursorAdapter) adapter : null;
	}

	public void changeCursor(Cursor cursor) {
		CursorAdapter cursorAdapter = getCursorAdapter();
		if (cursorAdapter != null) {
			cursorAdapter.changeCursor(cursor);
		}
	}

	public void addFooterView(View view) {
		listView.addFooterView(view);
	}

	public boolean removeFooterView(View view) {
		return listView.removeFooterView(view);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		listView.setOnScrollListener(listener);
	}

	public void setSelectionAfterHeaderView() {
		listView.setSelectionAfterHeaderView();
	}

	/**
	 * The number of the adapter's rows, without headers and footers.
	 */
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/**
	 * The list's state (its scroll position).
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		super.onSaveInstanceState();
		return listView.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
		if (state != null) {
			listView.onRestoreInstanceState(state);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!pulling && canPullDownToRefresh && state != State.REFRESHING
						&& ev.getY() - startY > touchSlop && isListAtTop()) {
					pulling = true;
					startY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				break;
			default:
				break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pulling) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int pulled = Math.max(0, (int) ((ev.getY() - startY) / PULL_RESISTANCE));
				setHeaderVisibleHeight(pulled);
				setState(pulled >= headerHeight() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
				break;
			case MotionEvent.ACTION_UP:
				pulling = false;
				if (state == State.RELEASE_TO_REFRESH) {
					startRefreshing();
				} else {
					setHeaderVisibleHeight(0);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				if (state != State.REFRESHING) {
					setState(State.PULL_TO_REFRESH);
					setHeaderVisibleHeight(0);
				}
				break;
			default:
				break;
		}
		return true;
	}

	private void startRefreshing() {
		setState(State.REFRESHING);
		setHeaderVisibleHeight(headerHeight());
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private boolean isListAtTop() {
		if (listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	private int headerHeight() {
		int width = listView.getWidth() > 0 ? listView.getWidth() : getResources().getDisplayMetrics().widthPixels;
		header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return header.getMeasuredHeight();
	}

	/**
	 * Shows the bottom part of the header, this many pixels high, by moving it up inside its row.
	 */
	private void setHeaderVisibleHeight(int height) {
		headerContainer.setPadding(0, height - headerHeight(), 0, 0);
	}

	private void setState(State newState) {
		state = newState;
		switch (newState) {
			case PULL_TO_REFRESH:
				headerProgress.setVisibility(View.GONE);
				headerImage.setVisibility(View.VISIBLE);
				headerImage.setRotation(0f);
				headerText.setText(R.string.pull_to_refresh_pull_label);
				break;
			case RELEASE_TO_REFRESH:
				headerImage.setRotation(180f);
				headerText.setText(R.string.pull_to_refresh_release_label);
				break;
			case REFRESHING:
				headerImage.setVisibility(View.GONE);
				headerProgress.setVisibility(View.VISIBLE);
				headerText.setText(R.string.pull_to_refresh_refreshing_label);
				break;
			default:
				break;
		}
	}
}
