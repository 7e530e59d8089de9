/*
 * Draws a bottom-centred plus button that expands into a creation menu and collapses it again,
 * handing the user's choice to the runCreateEvent, runCreatePost and runCreatePhotoPost hooks,
 * which are empty here for subclasses to fill. With EventsApplication.SUPPORT_PLANS the menu is
 * the KindsView panel; otherwise three icon buttons with labels fan out on an arc above the plus,
 * with a background that scales in behind them. onLayout places every child and stores each
 * button's top-left corner as a Coordinates tag, and the fan animations read those tags, so layout
 * must run before opening or closing. The opened flag is shared by the plus button, close() and a
 * full-size clickHolder that closes the menu on an outside tap, while editMode hides the plus
 * controls.
 */
package com.quanolor.event.ui.controls.createpanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;
import com.quanolor.event.ui.activities.events.EventDetailsListActivity;

public class CreatePanel extends ViewGroup {

	/**
	 * Base duration in milliseconds; most durations and offsets below are fractions of it,
	 * truncated by integer division (for example 350*2/3 gives 233).
	 */
	private static final int ANIM_TIME = 350;
	private ImageView plusImg;
	private ImageView plusBg;
	private ImageView plusBgActive;
	private ImageView btn1;
	private ImageView btn2;
	private ImageView btn3;

	private TextView text1;
	private TextView text2;
	private TextView text3;

	private ImageView background;
	/**
	 * Full-size, clickable, invisible layer added first so it sits under every other child; while
	 * visible it takes taps that miss the menu and turns them into close().
	 */
	private View clickHolder;

	private KindsView kindsView;

	private int bottomPadding;
	private int centralPadding;
	private int radius;

	/**
	 * Centre of the button arc: horizontal middle of the panel, and bottomPadding pixels below its
	 * bottom edge, so the arc points lie above the plus button.
	 */
	private int x0;
	private int y0;
	/**
	 * True while the menu is shown; toggled by the plus button, cleared by close() and set by
	 * openForEdit().
	 */
	private boolean opened;
    private boolean editMode;

	public CreatePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Index 0 of the CreatePanelView styleable is read as the edit-mode flag, defaulting to
        // false.
        TypedArray listStyle = context.obtainStyledAttributes(attrs, R.styleable.CreatePanelView);
        editMode = listStyle.getBoolean(0,false);
        init();
        // Runs after init() because editMode() hides the plus views that init() creates.
        if (editMode)
            editMode();
	}

	public CreatePanel(Context context) {
		super(context);
        init();
	}
	
	/**
	 * Children are added in drawing order: clickHolder at the bottom, then background, kindsView,
	 * buttons, labels, and the three plus views on top. Touches go to the topmost child first, so
	 * the plus and menu buttons get taps before clickHolder.
	 */
	private void init() {
		bottomPadding = (int) getResources().getDimension(R.dimen.create_panel_bottom_padding);
		centralPadding = (int) getResources().getDimension(R.dimen.create_panel_center_button_padding);
		radius = (int) getResources().getDimension(R.dimen.create_panel_radius);
	    clickHolder = new View(getContext());
	    clickHolder.setClickable(true);
	    clickHolder.setVisibility(View.GONE);
	    addView(clickHolder);
	    background = new ImageView(getContext());
		background.setImageResource(R.drawable.opened_add_block_bg);
		addView(background, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		background.setVisibility(View.GONE);
		
		addKindsViews();
		
		btn1 = new ImageView(getContext());
		btn1.setImageResource(R.drawable.btn_add_event);
		btn1.setVisibility(View.GONE);
		addView(btn1);
		
		btn2 = new ImageView(getContext());
		btn2.setImageResource(R.drawable.btn_add_post);
		btn2.setVisibility(View.GONE);
		addView(btn2);
		
		btn3 = new ImageView(getContext());
		btn3.setImageResource(R.drawable.btn_add_photo);
		btn3.setVisibility(View.GONE);
		addView(btn3);
		
		text1 = new TextView(getContext());
		text1.setTextColor(Color.parseColor("#CAD1D4"));
        // The first label reads as a story or as an event depending on
        // EventsApplication.SUPPORT_STORY; the button and its listener are the same in both cases.
        if(EventsApplication.SUPPORT_STORY) {
		    text1.setText(R.string.menu_add_story);
        }else {
            text1.setText(R.string.menu_add_event);
        }
		text1.setVisibility(View.GONE);
		addView(text1);
		
		text2 = new TextView(getContext());
		text2.setTextColor(Color.parseColor("#CAD1D4"));
		text2.setText(R.string.menu_add_post);
		text2.setVisibility(View.GONE);
		addView(text2);
		
		text3 = new TextView(getContext());
		text3.setTextColor(Color.parseColor("#CAD1D4"));
		text3.setText(R.string.menu_add_photo);
		text3.setVisibility(View.GONE);
		addView(text3);

		plusBg = new ImageView(getContext());
		plusBg.setImageResource(R.drawable.create_panel_plus_normal);
		addView(plusBg);
	
		plusBgActive = new ImageView(getContext());
		plusBgActive.setImageResource(R.drawable.create_panel_plus_active);
		plusBgActive.setVisibility(View.GONE);
		addView(plusBgActive);

		plusImg = new ImageView(getContext());
		// The plus glyph is a frame animation set as a background, so animateOpen and animateClose
		// cast getBackground() to AnimationDrawable to start it.
		plusImg.setBackgroundResource(R.anim.plus_animation);
		addView(plusImg);
		
		initListeners();
	}
	
	private void addKindsViews() {
		// The KindsView forwards the chosen kind to the same hooks the subclass overrides, so both
		// menu styles end in runCreateEvent or runCreatePost.
		kindsView = new KindsView(this, new KindsView.CreateKindListener() {
			
			@Override
			public void onCreatePost(int kind) {
				runCreatePost(kind);
			}
			
			@Override
			public void onCreateEvent(int kind) {
				runCreateEvent(kind);
			}
		});
		kindsView.setVisibility(View.GONE);
		addView(kindsView);
	}

	/**
	 * Does nothing when already closed, so repeated outside taps or calls do not replay the close
	 * animation.
	 */
	public void close() {
		if (isOpened()) {
			setOpened(false);
			animateClose();		
		}
	}

	private void initListeners() {
		
		// Each fan button opens the KindsView on its own page: 0 for events, 1 for posts, 2 for
		// photos. The photo listener also calls runCreatePhotoPost right away.
		OnClickListener createEventListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				kindsView.openAnimateButtonsPanel(0);
			}
		};
		
		OnClickListener createPhotoListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				kindsView.openAnimateButtonsPanel(2);
				runCreatePhotoPost();
			}
		};
		
		OnClickListener createPostListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				kindsView.openAnimateButtonsPanel(1);
			}
		};
		
		
		// Each label shares its button's listener, so tapping the text acts like tapping the icon.
		btn1.setOnClickListener(createEventListener);
		text1.setOnClickListener(createEventListener);

		btn2.setOnClickListener(createPostListener);
		text2.setOnClickListener(createPostListener);

		btn3.setOnClickListener(createPhotoListener);
		text3.setOnClickListener(createPhotoListener);

		OnClickListener plusListener = new OnClickListener() {
			@Override
			public void onClick(View v) {

                // On the event details screen with plans, the plus button creates a post directly
                if(getContext().getClass() == EventDetailsListActivity.class && EventsApplication.SUPPORT_PLANS){
                    // The match uses exact class equality, so a subclass of
                    // EventDetailsListActivity or a wrapped context takes the toggle branch
                    // instead. This path leaves opened unchanged.
                    runCreatePost(0);
                }else {
                    if (opened) {
                        animateClose();
                    } else {
                        animateOpen(0);
                    }
                    // Plain toggle of the flag, done after the animation is chosen from the old
                    // value.
                    opened = !opened ? true : false;
                }
			}
		};
		
		plusImg.setOnClickListener(plusListener);
		plusImg.setOnClickListener(plusListener);
		
		clickHolder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions are computed only when the bounds change, so the Coordinates tags keep their
		// values between ordinary relayouts.
		if (changed) {
			// Shifts to local coordinates: r becomes the width and b the height, with l and t
			// zero. For bounds 0..1080 wide, x0 is 540.
			r -= l;
			b -= t;
			l = 0;
			t = 0;
			int screenWidth = (r-l);
			x0 = (r - l) / 2 + l;
			y0 = getMeasuredHeight() + bottomPadding;
			
			kindsView.layout(l, t, r, b);
			
			clickHolder.layout(l, t, r, b);
			
			// Angles in degrees in screen space, where y grows downward: -150 puts btn1 up and
			// left, -90 straight up, -30 up and right. With radius 300, btn1's arc point is about
			// (x0 - 259, y0 - 150) and btn2's is (x0, y0 - 300).
			int d = -150;
			layoutButton(btn1, text1, x0, y0, radius, d, false); // 0 * 60
			d +=60;
			layoutButton(btn2, text2, x0, y0, radius, d, true); // 1 * 60
			d +=60;
			layoutButton(btn3, text3, x0, y0, radius, d, false); // 2 * 60
			
			int x;
			x = x0 - plusBg.getMeasuredWidth() / 2;
			plusBg.layout(x, b - plusBg.getMeasuredHeight(), x + plusBg.getMeasuredWidth(), b);
			
			x = x0 - plusBgActive.getMeasuredWidth() / 2;
			plusBgActive.layout(x, b - plusBgActive.getMeasuredHeight(), x + plusBgActive.getMeasuredWidth(), b);
			
			x = x0 - plusImg.getMeasuredWidth() / 2;
			plusImg.layout(x, b - plusImg.getMeasuredHeight(), x + plusImg.getMeasuredWidth(), b);
			
			// A background wider than the panel is centred by a negative left offset; for 1200 px
			// in a 1080 px panel x is -60. A narrower one stays at the left edge.
			x = 0;
			if(background.getMeasuredWidth() > screenWidth){
				x = -(background.getMeasuredWidth() - screenWidth) / 2;
			}
			background.layout(x, b - background.getMeasuredHeight(), x + background.getMeasuredWidth(), b);
			// Labels are placed last because layoutText reads each button's final left and bottom.
			layoutText(btn1, text1);
			layoutText(btn2, text2);
			layoutText(btn3, text3);
		}
	}

	private void layoutButton(View btn, View text, int x0, int y0, int radius, int d, boolean center) {
		// The double is cast to int, which truncates toward zero, so a point at x0 - 259.8 lands
		// at x0 - 259.
		int x = (int) (x0 + radius * Math.cos(Math.toRadians(d)));
		int y = (int) (y0 + radius * Math.sin(Math.toRadians(d)));
		x -= btn.getMeasuredWidth() / 2;
		// The side buttons centre their icon and label pair on the arc point. The middle button
		// instead puts its top edge centralPadding above the point.
		if (!center)
			y -= (btn.getMeasuredHeight() + text.getMeasuredHeight()) / 2;
		else
			y -= centralPadding;
		btn.layout(x, y, x + btn.getMeasuredWidth(), y + btn.getMeasuredHeight());
		// Stores the button's top-left corner; animateOpen and animateClose read these tags to
		// build the curve paths.
		btn.setTag(new Coordinates(x,y));
	}
	private static void layoutText(View btn, View text){
		// Centres the label under its button: with a 100 px button at left 200 and a 160 px label,
		// x is 200 - 30 = 170.
		int x = btn.getLeft() - (text.getMeasuredWidth() - btn.getMeasuredWidth()) / 2;
		int y = btn.getBottom();
		text.layout(x, y, x + text.getMeasuredWidth(), y + text.getMeasuredHeight());
		text.setTag(new Coordinates(x,y));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	    for (int i = 0; i < getChildCount(); i++) {
	    	// The background alone gets an AT_MOST width equal to its drawable's intrinsic width,
	    	// so it can be wider than the panel. onLayout then centres it.
	    	if(background == getChildAt(i)){
	    		int MeasuredWidth = MeasureSpec.makeMeasureSpec(background.getDrawable().getIntrinsicWidth(), MeasureSpec.AT_MOST);
	    		measureChild(getChildAt(i), MeasuredWidth, heightMeasureSpec);
	    	}else{
	    		measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
	    	}
	    }
	    // Takes the full sizes from both specs whatever their mode, so the panel fills the space
	    // its parent offers.
	    setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Top-left pixel position of a laid-out child, kept in the view's tag.
	 */
	public static class Coordinates{
		int x;
		int y;
		
		public Coordinates(int x, int y){
			this.x = x;
			this.y = y;
		}
	}

	private void animateClose() {
		// Hidden before anything else so outside taps stop closing the menu while it is already
		// closing.
		clickHolder.setVisibility(View.GONE);
		kindsView.hide(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		// In the plans branch the plus glyph plays the background it holds, which
		// runOpenPlusBgAnimation set to the back animation. Edit mode skips the cross-fade because
		// the plus views are hidden.
		if(EventsApplication.SUPPORT_PLANS){
            ((AnimationDrawable)plusImg.getBackground()).start();
            if(!editMode)
			    runClosePlusBgAnimation();
		}else{
			Coordinates coord1 = (Coordinates) btn1.getTag();
			Coordinates coord2 = (Coordinates) btn2.getTag();
			Coordinates coord3 = (Coordinates) btn3.getTag();
			int startX = coord2.x;
			// btn2 starts from no horizontal offset, while btn1 and btn3 take mirrored offsets of
			// coord2.x. All three share a vertical start of a quarter of coord2.y, and the random
			// end points vary each path a little between runs.
			int startY = coord2.y/4;
			btn2.startAnimation(getAnimationBackSet(btn2, 0, startY, randomInRange(coord2.x,coord3.x),
									-randomInRange(coord3.y,coord2.y)));
			btn1.startAnimation(getAnimationBackSet(btn1, startX, startY,
									randomInRange(coord1.x,coord2.x),
									-randomInRange(coord1.y,coord2.y)+20));
			btn3.startAnimation(getAnimationBackSet(btn3, -startX, startY,
									-randomInRange(coord2.x,coord3.x),
									-randomInRange(coord3.y,coord2.y)+20));
			text1.startAnimation(getTextAnimationBack(text1));
			text2.startAnimation(getTextAnimationBack(text2));
			text3.startAnimation(getTextAnimationBack(text3));

			// Collapses toward the bottom centre, with pivots 0.5 and 1.0 of its own size, in 233
			// ms. The view is set GONE only when this ends.
			ScaleAnimation scale = new ScaleAnimation(1.0f, 0.0f,
					1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			scale.setDuration(ANIM_TIME*2/3);
			scale.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					background.setVisibility(View.GONE);
				}
			});
			background.startAnimation(scale);
			((AnimationDrawable)plusImg.getBackground()).start();
			runClosePlusBgAnimation();
		}
	}
	
	/**
	 * Cross-fades back to the normal plus background. When plusBg's fade ends, plusImg is reset to
	 * the forward frame animation so the next open plays it.
	 */
	private void runClosePlusBgAnimation(){
		Animation plusAnim = getPlusAnimationAnimation(true);
		plusAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				plusBg.setVisibility(View.VISIBLE);
				plusImg.setBackgroundResource(R.anim.plus_animation);
			}
		});
		plusBg.startAnimation(plusAnim);
		
		plusAnim = getPlusAnimationAnimation(false);
		plusAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				plusBgActive.setVisibility(View.GONE);
			}
		});
		plusBgActive.startAnimation(plusAnim);

	}

	/**
	 * In the fan branch the tags set by layoutButton must exist, so this needs a completed layout.
	 * The page picks the KindsView page to show in the plans branch.
	 */
	private void animateOpen(int page) {
		Coordinates coord1 = (Coordinates) btn1.getTag();
		Coordinates coord2 = (Coordinates) btn2.getTag();
		Coordinates coord3 = (Coordinates) btn3.getTag();
		if(EventsApplication.SUPPORT_PLANS){
            if(!editMode)
                ((AnimationDrawable)plusImg.getBackground()).start();
			kindsView.open(page, new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// clickHolder becomes clickable only after the panel finishes opening, so an
					// early tap cannot close it halfway.
					clickHolder.setVisibility(View.VISIBLE);
				}
			});
			if(!editMode)
			    runOpenPlusBgAnimation();

		}else{
			int startX = coord2.x;
			// Mirrors the close paths: btn1 and btn3 start at opposite horizontal offsets of
			// coord2.x, and the randomized targets come from neighbouring buttons' coordinates.
			int startY = coord2.y/4;
			btn2.startAnimation(getAnimationSet(btn2, 0, startY, -randomInRange(coord2.x, coord3.x),
					-randomInRange(coord3.y, coord2.y)));
			btn1.startAnimation(getAnimationSet(btn1, startX, startY, randomInRange(coord1.x, coord2.x),
					-randomInRange(coord1.y, coord2.y)+20));
			btn3.startAnimation(getAnimationSet(btn3, -startX, startY, -randomInRange(coord2.x, coord3.x),
					-randomInRange(coord3.y, coord2.y)+20));
			text1.startAnimation(getTextAnimation(text1));
			text2.startAnimation(getTextAnimation(text2));
			text3.startAnimation(getTextAnimation(text3));
			((AnimationDrawable)plusImg.getBackground()).start();
			// Grows from the bottom centre over 233 ms. When it ends, the background is set
			// visible and clickHolder is enabled.
			ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f,
										   0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
										   Animation.RELATIVE_TO_SELF, 1.0f);
			scale.setDuration(ANIM_TIME*2/3);
			scale.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					background.setVisibility(View.VISIBLE);
					clickHolder.setVisibility(View.VISIBLE);
				}
			});
			background.startAnimation(scale);
			runOpenPlusBgAnimation();
		}
	}
	
	private void runOpenPlusBgAnimation(){
		Animation plusAnim = getPlusAnimationAnimation(false);
		plusAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				plusBg.setVisibility(View.GONE);
				// Swaps the glyph to the back animation so the next animateClose plays the reverse
				// frames.
				plusImg.setBackgroundResource(R.anim.plus_animation_back);
			}
		});
		plusBg.startAnimation(plusAnim);
		
		plusAnim = getPlusAnimationAnimation(true);
		plusAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				plusBgActive.setVisibility(View.VISIBLE);
			}
		});
		plusBgActive.startAnimation(plusAnim);
	}
	
	private Animation getPlusAnimationAnimation(boolean show){
		// show=true fades from transparent to opaque, and show=false the other way, each over 350
		// ms.
		AlphaAnimation alpha = new AlphaAnimation(show ? 0.0f : 1.0f, !show ? 0.0f : 1.0f);
		alpha.setDuration(ANIM_TIME);

		return alpha;
	}
	
	private Animation getTextAnimation(final View v){
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		// Fades in over 200 ms after a 300 ms delay, so the labels appear once the buttons have
		// nearly finished their 350 ms flight.
		alpha.setDuration(ANIM_TIME*4/7);
		alpha.setStartOffset(ANIM_TIME*6/7);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
		});
		
		return alpha;
	}
	
	private Animation getTextAnimationBack(final View v){
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(ANIM_TIME*4/7);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		
		return alpha;
	}
	
	private AnimationSet getAnimationSet(final View v, int startX, int startY, int toX, int toY){
		// The set shares one interpolator across a 300 ms fade-in, a full 360-degree spin about
		// the view's centre, and the curve movement. The view is set visible when the set ends.
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(ANIM_TIME*6/7);
		set.addAnimation(alpha);
			
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setRepeatCount(0);
		rotate.setDuration(ANIM_TIME);
		set.addAnimation(rotate);
		
		CurveAnimation anim = new CurveAnimation(startX, startY, toX, toY, ANIM_TIME);
		set.addAnimation(anim);
		
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
		});
		
		
		return set;
	}
	
	private AnimationSet getAnimationBackSet(final View v, int startX, int startY, int toX, int toY){
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		// This fade-out runs 400 ms, longer than the 350 ms spin and curve. When the set ends the
		// view is set GONE.
		alpha.setDuration(400);
		set.addAnimation(alpha);
			
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setRepeatCount(0);
		rotate.setDuration(ANIM_TIME);
		set.addAnimation(rotate);
		
		CurveAnimation anim = new CurveAnimation(startX, startY, toX, toY, ANIM_TIME, true);
		set.addAnimation(anim);
		
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
		});
		
		
		return set;
	}
	
	/**
	 * Returns an integer from min to max inclusive: for 3 and 5, Math.random()*3 lies in [0,3) and
	 * truncates to 0, 1 or 2. If min exceeds max the product is negative and truncates toward
	 * zero, so the result falls between max+2 and min.
	 */
	private int randomInRange(int min, int max){
		return min + (int)(Math.random() * (max - min + 1));
	}
	
	public boolean isOpened(){
		return opened;
	}

	protected void runCreateEvent(int kind) {
		
	}

	protected void runCreatePost(int kind) {
		
	}
	
	protected void runCreatePhotoPost() {
		
	}
	
	protected void setOpened(boolean opened) {
		this.opened = opened;
	}
	
	public View getKindsPanel(){
		return kindsView;
	}

	/**
	 * The KindsView maps the kind to its page. The flag is set before animating so a later close()
	 * or plus tap treats the panel as open.
	 */
	protected void openForEdit(int curKind) {
		int page = kindsView.setCurrentKind(curKind);
		opened = true;	
		animateOpen(page);
	}

    /**
     * Hides all three plus views. In the plans branch, animateOpen and animateClose then skip the
     * plus cross-fade, and animateOpen skips the glyph animation.
     */
    public void editMode(){
        editMode = true;
        plusBg.setVisibility(View.GONE);
        plusBgActive.setVisibility(View.GONE);
        plusImg.setVisibility(View.GONE);
    }

    public boolean isEditMode(){
        return editMode;
    }
}
