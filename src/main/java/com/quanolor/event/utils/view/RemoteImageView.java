/*
 * Wraps an inner ImageView, optionally inside a border layout that can also hold a hidden play
 * icon, and forwards backgrounds, drawables and layout parameters to the right child. Linear
 * layout parameters given to this view are enlarged by a padding so the border shows around the
 * image, while other parameter types stretch the image to fill. Drawables that are RemoteDrawable
 * instances are tracked, so recycle can free their bitmap and drawing is skipped once that bitmap
 * is recycled. Static helpers build or configure stream images with a frame background, click
 * listener, size and placeholder.
 */
package com.quanolor.event.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.ImageCache;
import com.quanolor.event.R;

public class RemoteImageView extends LinearLayout implements IRemoteImageView {

	private static final GlomperLogger log = GlomperLogger.getLogger();
	private ImageView image;
	/**
	 * Set only when the current drawable is a RemoteDrawable; recycle and onDraw look only at
	 * this.
	 */
	private RemoteDrawable remoteDrawable = null;
	/**
	 * Null when built without a border; then backgrounds and the image sit directly in this
	 * layout.
	 */
	private ViewGroup border;
	private ImageCache.ImageCacheTag cacheTag;
	/**
	 * Added to explicit widths and heights in setLayoutParams, so a change takes effect on the
	 * next call.
	 */
	private int imageViewPadding = 8;
	private int gravity = Gravity.CENTER;
	/**
	 * True only when the border is a FrameLayout holding the icon, which decides the image's
	 * parameter type.
	 */
	private boolean showIcon;
	private ImageView icon;
	
	private void setupImageIcon(Context context){
		icon = new ImageView(context);
		icon.setImageResource(R.drawable.play_icon);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		
		icon.setLayoutParams(lp);
		
		icon.setVisibility(View.GONE);
	}
	
	/**
	 * Does nothing when the view was built without the icon.
	 */
	public void showIcon(boolean visibility){
		if(icon != null) icon.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		// The background goes on the border so it frames the image; without a border it lands on
		// the image itself.
		if(border != null)
			border.setBackgroundResource(resid);
		else
			image.setBackgroundResource(resid);
	}

	public void setCacheTag(ImageCache.ImageCacheTag cacheTag) {
		this.cacheTag = cacheTag;

	}

	public ImageCache.ImageCacheTag getCacheTag() {
		return this.cacheTag;
	}

	public void setTag(int key, Object tag) {
		super.setTag(key, tag);
	}

	public Object getTag(int key) {
		return super.getTag(key);
	}
	
	public Object getTag() {
		return super.getTag();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// For example, width 100 with padding 8 gives 108; the margins are copied over unchanged.
		if (params instanceof LinearLayout.LayoutParams) {
			// FILL_PARENT and WRAP_CONTENT are negative constants and are kept as they are,
			// without the padding.
			LayoutParams mainLp = new LinearLayout.LayoutParams(
					params.width < 0 ? params.width : params.width + imageViewPadding,
					params.height < 0 ? params.height : params.height + imageViewPadding);
			LayoutParams args = (LayoutParams) params;
			mainLp.setMargins(args.leftMargin, args.topMargin,
					args.rightMargin, args.bottomMargin);
			super.setLayoutParams(mainLp);
		} else {
			// Other parameter types are kept for this view, and the image fills it using
			// parameters matching its parent, a FrameLayout when the icon is present.
			super.setLayoutParams(params);
			ViewGroup.LayoutParams lp;
			if(showIcon){
				lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);	
			} else {
				lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			}
			image.setLayoutParams(lp);
		}
		// Applies the stored gravity, CENTER unless setOurGravity changed it, to position the
		// children.
		setGravity(gravity);
	}

	public void setOurGravity(int gravity) {
		this.gravity = gravity;
	}

	public RemoteImageView(Context context) {
		super(context);
		image = new ImageView(context);
		// The plain constructor always adds a border with the play icon.
		addImage(context, image, true, true);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		// The XML attributes and style go to the inner image, so image attributes set there apply
		// to it.
		image = new ImageView(context, attrs, defStyle);
		// Index 0 of the styleable is read as a background resource. A nonzero id turns the border
		// on and is then applied through setBackgroundResource.
		TypedArray listStyle = context.obtainStyledAttributes(attrs, R.styleable.RemoteImageView);
		int bg = listStyle.getResourceId(0,0);
		addImage(context, image,bg != 0);
		setBackgroundResource(bg);
	}

	public RemoteImageView(Context context, boolean addBorder) {
		super(context);
		image = new ImageView(context);
		addImage(context, image, addBorder);
	}
	
	public RemoteImageView(Context context, boolean addBorder, boolean isAllRounded, int radius) {
		super(context);
		if(isAllRounded)
			image = new RoundedImageView(context,radius);
		else			
			image = new ImageView(context);
		addImage(context, image, addBorder);
	}

	private void addImage(Context context, ImageView image, boolean addBorder){
		addImage(context, image, addBorder, false);
	}
	
	private void addImage(Context context, ImageView image, boolean addBorder, boolean needIcon) {
		showIcon = needIcon;
		if (addBorder) {
			image.setScaleType(ImageView.ScaleType.CENTER);
			image.setAdjustViewBounds(false);
			
			// A FrameLayout is used with the icon so the icon can sit centered over the image.
			border = needIcon ? new FrameLayout(context) : new LinearLayout(context);
			border.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			border.addView(image);
			if(needIcon) {
				setupImageIcon(context);
				border.addView(icon);
			}
			addView(border);			
		} else {
			image.setScaleType(ImageView.ScaleType.CENTER);
			image.setAdjustViewBounds(false);
			addView(image);
		}
	}

	public void recycle() {
		// Only bitmaps set as RemoteDrawable are freed; placeholders and resource images are left
		// alone.
		if (remoteDrawable != null) {
			// The bitmap is recycled and detached here, so the drawable is first removed from the
			// inner image so that it is not drawn again.
			image.setImageDrawable(null);
			remoteDrawable.mBitmap.recycle();
			// it is important to drop the reference to the bitmap here so that it can be gc'd.
			remoteDrawable.mBitmap = null;
			remoteDrawable = null;
		}
	}

	public void setImageDrawable(Drawable drawable) {	
		// Any other drawable clears tracking, so a later recycle does not free the previous
		// bitmap.
		remoteDrawable = (drawable instanceof RemoteDrawable) ? (RemoteDrawable) drawable
				: null;
		image.setImageDrawable(drawable);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Skips this view's own drawing while the tracked bitmap is recycled.
		if (remoteDrawable == null || !remoteDrawable.isRecycled()) {
			super.onDraw(canvas);
		}
	}
	
	public void setImageResource(int id){
		image.setImageResource(id);
	}
	
	public static RemoteImageView createStreamImage(Context context, OnClickListener onClickListener){
		RemoteImageView item = new RemoteImageView(context);
		item.setBackgroundResource(R.drawable.image_frame);
		if(onClickListener != null){
			item.setOnClickListener(onClickListener);
		}
		return item;
	}
	
	/**
	 * Same frame and listener setup as createStreamImage, applied to an existing view.
	 */
	public static RemoteImageView initImageView(RemoteImageView item, OnClickListener onClickListener){
        
        item.setBackgroundResource(R.drawable.image_frame);       
        if(onClickListener != null){
            item.setOnClickListener(onClickListener);
        }
        return item;
	}
	
	public static RemoteImageView setupStreamImageParams(RemoteImageView item, int w, int h, int marginRigth){
		// Uses the application's default placeholder and a padding of 8.
		return setupStreamImageParams(item, w, h, marginRigth, EventsApplication.placeholder, 8);
	}
	
	public static RemoteImageView setupStreamImageParams(RemoteImageView item, int w, int h, int marginRigth, Drawable placeHodler, int imageViewPadding){
		// Assigned before setLayoutParams so the new padding is used. For example, w 100, h 80 and
		// padding 8 make the view 108 by 88.
		item.imageViewPadding = imageViewPadding;
		LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(w, h);
		lp.gravity = Gravity.CENTER;
		lp.setMargins(0, 0, marginRigth, 0);
		item.setLayoutParams(lp);
		if(placeHodler != null) {
			// The placeholder is sized to w by h, without the padding.
			item.setImageDrawable(new PlaceholderDrawable(placeHodler , w, h));
		}
		return item;
	}
	
    /**
     * Sets only the sized placeholder; layout parameters stay as they are.
     */
    public static RemoteImageView setupSizeParams(RemoteImageView item, int w, int h){    
        item.setImageDrawable(new PlaceholderDrawable(EventsApplication.placeholder , w, h));
        return item;
    }
	
	public void setScaleCenter(){
		image.setScaleType(ImageView.ScaleType.CENTER);
		image.setAdjustViewBounds(false);
	}
}
