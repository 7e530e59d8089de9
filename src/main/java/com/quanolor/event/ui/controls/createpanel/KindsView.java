/*
 * Shows a panel of creation choices that slides up from the bottom. It holds two MoreGridView
 * pagers of kinds, one for events and one for posts, over stacked background and tab images, with
 * a title placed at the tab. The constructor reads the dimensions, creates every child and
 * prepares both animations, so open and hide only change visibility and start a prepared
 * animation. Clicks in either grid are passed on as kind ids to the CreateKindListener. open and
 * hide each store a listener, and the matching animation's end handler calls it before setting the
 * final visibility.
 */
package com.quanolor.event.ui.controls.createpanel;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;
import com.quanolor.event.ui.controls.createpanel.MoreGridView.GridItem;

import java.util.ArrayList;

public class KindsView extends ViewGroup {
	
	/**
	 * Receives the id of the chosen item: onCreateEvent for the event grid and onCreatePost for
	 * the post grid.
	 */
	public static interface CreateKindListener {
		void onCreatePost(int kind);
		void onCreateEvent(int kind);
	}
	
	/**
	 * Duration in milliseconds shared by the slide and fade parts of both animations.
	 */
	private final static int ANIM_TIME = 350;
	private CreatePanel createPanel;
	private CreateKindListener listener;
	private TextView kindTitle;
	private ImageView kidsBgTop;
	private ImageView kidsBgBottom;
	private ImageView kidsTab1;
	private ImageView kidsTab2;
	private ImageView kidsTab3;
	private MoreGridView storyKinds;
	private MoreGridView postKinds;
	private int kindButtonsH;
	private int kindsPaddingLeft;
	private int kindsPaddingRight;
	private int kindsPaddingBottom;
	private int kindsPaddingActiveTop;
	private AnimationSet showKindsAnimation;
	private AnimationSet hideKindsAnimation;
	private AnimationListener hideAnimListener;
	private AnimationListener showAnimListener;
	
	
	
	/**
	 * addKindsViews reads root's edit mode, so edit mode must be set on the panel before
	 * construction; the kind lists stay fixed after that.
	 */
	public KindsView(CreatePanel root, CreateKindListener listener)	{
		super(root.getContext());
		this.createPanel = root;
		this.listener = listener;
		kindButtonsH = (int) getResources().getDimension(R.dimen.create_buttons_height);
		kindsPaddingLeft = (int) getResources().getDimension(R.dimen.create_buttons_kids_padding_left);
		kindsPaddingRight = (int) getResources().getDimension(R.dimen.create_buttons_kids_padding_right);
		kindsPaddingBottom = (int) getResources().getDimension(R.dimen.create_buttons_kids_padding_bottom);
		kindsPaddingActiveTop = (int) getResources().getDimension(R.dimen.create_buttons_kids_active_padding_top);
		addKindsViews();
		initKindsAnimation();
	}
	
	
	/**
	 * Slides the view down by its own height while it fades to 0.2 alpha. The hide animation's end
	 * handler calls the given listener, which may be null, and then sets the view GONE.
	 */
	public void hide(AnimationListener listener)
	{
		hideAnimListener = listener;
		if (!EventsApplication.SUPPORT_PLANS)
		{
			closeAnimateButtonsPanel();
		}
		startAnimation(hideKindsAnimation);
	}

	/**
	 * page picks the pager page inside both grids, not the tab. The visible tab and grid are
	 * always reset to the first tab and the event grid by openAnimateButtonsPanel(0). The view is
	 * made VISIBLE before the animation starts so that it is drawn while sliding in.
	 */
	public void open(int page, AnimationListener listener)
	{
		storyKinds.setCurrentItem(page);
		postKinds.setCurrentItem(page);
		showAnimListener = listener;
		openAnimateButtonsPanel(0);
		setVisibility(View.VISIBLE);
		startAnimation(showKindsAnimation);
	}

	
	/**
	 * Children are added back to front, so the grids draw over the background and tab images and
	 * the title draws over everything. At first only tab1 and the event grid are visible among the
	 * tabs and grids. Inside the click handlers, listener is the field set in the constructor.
	 */
	private void addKindsViews() {
		kindTitle = (TextView) View.inflate(getContext(), R.layout.kinds_grid_title, null);
		kindTitle.setText("Let's do it");
		// Edit mode selects a different pair of id and text arrays for the event grid.
		storyKinds = createKindsViews(createPanel.isEditMode() ? R.array.event_kinds_edit_all_ids			: R.array.event_kinds_all_ids
				, createPanel.isEditMode() ? R.array.event_kinds_edit_all_text		: R.array.event_kinds_all_text
				, new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						listener.onCreateEvent(((MoreGridView.GridItem)parent.getItemAtPosition(position)).id);
					}
				});
		postKinds = createKindsViews(R.array.post_status_ids
				, R.array.post_statuses
				, new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						listener.onCreatePost(((MoreGridView.GridItem)parent.getItemAtPosition(position)).id);
					}
				});
		kidsBgTop = new ImageView(getContext());
		kidsBgTop.setImageResource(R.drawable.post_buttons_top);
		kidsBgBottom = new ImageView(getContext());
		kidsBgBottom.setImageResource(R.drawable.post_buttons_bottom);
		kidsTab1 = new ImageView(getContext());
		kidsTab1.setImageResource(R.drawable.post_buttons_tab1);
		kidsTab2 = new ImageView(getContext());
		kidsTab2.setImageResource(R.drawable.post_buttons_tab2);
		kidsTab3 = new ImageView(getContext());
		kidsTab3.setImageResource(R.drawable.post_buttons_tab3);

		addView(kidsBgTop);
		addView(kidsBgBottom);
		addView(kidsTab1);
		addView(kidsTab2);
		addView(kidsTab3);
		addView(postKinds);
		addView(storyKinds);
		addView(kindTitle);
		kidsTab2.setVisibility(View.GONE);
		kidsTab3.setVisibility(View.GONE);
		postKinds.setVisibility(View.GONE);
	}	
	
	private void initKindsAnimation() {
		// The hide set moves the view from offset 0 to 1 of its own height, straight down, with
		// acceleration, while alpha goes from 1 to 0.2. Both parts last ANIM_TIME and run
		// together.
		hideKindsAnimation = new AnimationSet(true);
		Animation hideAlphaAnimation = new AlphaAnimation(1, 0.2f);
		hideAlphaAnimation.setDuration(ANIM_TIME);
		TranslateAnimation hideTransitionAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
		hideTransitionAnimation.setDuration(ANIM_TIME);
		hideTransitionAnimation.setInterpolator(new AccelerateInterpolator());
		hideKindsAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(hideAnimListener != null)
					hideAnimListener.onAnimationEnd(animation);
				// The listener runs before the view is made GONE.
				setVisibility(View.GONE);
			}
		});
		hideKindsAnimation.addAnimation(hideTransitionAnimation);
		hideKindsAnimation.addAnimation(hideAlphaAnimation);
		
		showKindsAnimation = new AnimationSet(true);
		// The show set reverses the move, from one own height below back to the laid-out position,
		// fading from 0.3 to 1 with the default interpolator.
		Animation showAlphaAnimation = new AlphaAnimation(0.3f, 1);
		showAlphaAnimation.setDuration(ANIM_TIME);
		Animation showTransitionAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 1, 
				Animation.RELATIVE_TO_SELF, 0);
		showTransitionAnimation.setDuration(ANIM_TIME);
		showKindsAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(showAnimListener != null)
					showAnimListener.onAnimationEnd(animation);
				setVisibility(View.VISIBLE);
			}
		});
		showKindsAnimation.addAnimation(showTransitionAnimation);
		showKindsAnimation.addAnimation(showAlphaAnimation);
	}	

	/**
	 * Page 0 shows tab1 with the event grid, page 1 shows tab2 with the post grid, and page 2
	 * shows tab3 with no grid. Any other value hides all tabs and both grids, while both
	 * background images are made visible in every case.
	 */
	public void openAnimateButtonsPanel(final int page) {
		kidsBgTop.setVisibility(VISIBLE);
		kidsBgBottom.setVisibility(VISIBLE);
		kidsTab1.setVisibility(page == 0 ? VISIBLE:GONE);
		kidsTab2.setVisibility(page == 1 ? VISIBLE:GONE);
		kidsTab3.setVisibility(page == 2 ? VISIBLE:GONE);
		storyKinds.setVisibility(page == 0 ? VISIBLE : GONE);
		postKinds.setVisibility(page == 1 ? VISIBLE : GONE);
	}

	private void closeAnimateButtonsPanel() {
	}
	


	/**
	 * Pairs ids[i] with texts[i] in order. The loop runs over the id array, so the text array
	 * needs at least as many entries or an ArrayIndexOutOfBoundsException is thrown; extra texts
	 * are ignored.
	 */
	private MoreGridView createKindsViews(int kindsIdsRes, int textsRes,  final OnItemClickListener clicListener) {
		final int ids[] = getResources().getIntArray(kindsIdsRes);
		final String texts[] = getResources().getStringArray(textsRes);
		final ArrayList<GridItem> kids = new ArrayList<MoreGridView.GridItem>();
		for (int i = 0; i < ids.length; i++) {
			kids.add(new GridItem(ids[i], texts[i]));
		}		
		return new MoreGridView(getContext(), kids, clicListener);
	}
	
	
	/**
	 * Both grids are limited, AT_MOST, to the width minus the left and right padding and to
	 * kindButtonsH in height. For example, width 480 with paddings of 20 and 20 allows at most
	 * 440. Every other child gets this view's own specs, and this view takes the spec sizes
	 * whatever their mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			if(storyKinds == getChildAt(i) || postKinds == getChildAt(i)){
				measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(width - kindsPaddingLeft - kindsPaddingRight, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(kindButtonsH, MeasureSpec.AT_MOST));
			} else {
				measureChild(getChildAt(i), widthMeasureSpec,
						heightMeasureSpec);
			}
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Works in local coordinates, with b turned into the height and l set to 0. Children stack
	 * from the bottom up: the bottom background at the bottom, the three tabs in one slot above
	 * it, then the top background above that slot, whose size comes from tab1's height. For
	 * example, height 800, bottom background 300, tab 60 and top background 40 give spans of
	 * 500–800, 440–500 and 400–440. Both grids sit at the left padding, kindsPaddingBottom above
	 * the bottom, in the same slot.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		b -= t;
		l = 0;
		int top = b - kidsBgBottom.getMeasuredHeight();
		kidsBgBottom.layout(0, top, kidsBgBottom.getMeasuredWidth(), b);
		kidsTab1.layout(0, top - kidsTab1.getMeasuredHeight(), kidsTab1.getMeasuredWidth(), top);
		kidsTab2.layout(0, top - kidsTab2.getMeasuredHeight(), kidsTab2.getMeasuredWidth(), top);
		kidsTab3.layout(0, top - kidsTab3.getMeasuredHeight(), kidsTab3.getMeasuredWidth(), top);
		top -= kidsTab1.getMeasuredHeight();
		kidsBgTop.layout(0, top - kidsBgTop.getMeasuredHeight(), kidsBgTop.getMeasuredWidth(), top);
		
		postKinds.layout(l + kindsPaddingLeft,  b - postKinds.getMeasuredHeight() - kindsPaddingBottom
				, l + kindsPaddingLeft + postKinds.getMeasuredWidth() , b - kindsPaddingBottom);
		storyKinds.layout(l + kindsPaddingLeft, b - storyKinds.getMeasuredHeight() - kindsPaddingBottom
				, l + kindsPaddingLeft + storyKinds.getMeasuredWidth(), b - kindsPaddingBottom);
		
		// The title is anchored at tab1's top-left corner, even when tab2 or tab3 is the one
		// shown.
		final int left2 = kidsTab1.getLeft();
		final int top2 = kidsTab1.getTop();
		kindTitle.layout(left2, top2, left2 + kindTitle.getMeasuredWidth(), top2 
				+ kindTitle.getMeasuredHeight());
	}

	/**
	 * Updates only the event grid and returns the pager page index that
	 * MoreGridView.setCurrentKind reports for the kind.
	 */
	public int setCurrentKind(int currentKind) {
		return storyKinds.setCurrentKind(currentKind);
	}

	
}
