/*
 * Shows a small counter bubble at a fixed screen position, plays a sound when a new bubble
 * appears, and opens the menu through BubbleDelegate when it is tapped. The popup field is
 * non-null only while a bubble exists. showPopup either updates its number or builds a new one,
 * and showPopop places it again by dismissing and re-showing it. During that re-show, updatePos
 * stops the dismiss listener from dropping the reference.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;
import com.quanolor.event.ui.activities.map.BaseMapActivity;

public class BubblePopup {
	
	/**
	 * Static, so it is created once and shared by every bubble instance.
	 */
	private static MediaPlayer mediaPlayer;
	private PopupWindow popup;
	private boolean updatePos=false;
	private int popupSize; 
	private int popupLeftMargin; 
	private int popupBottomMargin;
	private Animation popupAnimation;
	private int popupMapLeftMargin;
	private int popupMapBottomMargin;
	private BubbleDelegate bubbleDelegate;
	
	public interface BubbleDelegate{
		void openMenu();
	}

	public BubblePopup(Activity context,BubbleDelegate bubbleDelegate) {
		this.bubbleDelegate=bubbleDelegate;
		popupSize=(int)(context.getResources()).getDimension(R.dimen.popup_size);
		popupLeftMargin=(int)(context.getResources()).getDimension(R.dimen.popup_margin_left);
		// The bubble height is added to the bottom margin because showPopop subtracts the total
		// from the display height to get the top edge. Example: a display height of 800, a margin
		// of 20 and a size of 60 give y = 720, so the bottom edge sits at 780.
		popupBottomMargin=(int)(context.getResources()).getDimension(R.dimen.popup_margin_bottom)+popupSize;
		popupMapLeftMargin=(int)(context.getResources()).getDimension(R.dimen.popup_map_margin_left);
		popupMapBottomMargin=(int)(context.getResources()).getDimension(R.dimen.popup_map_margin_bottom)+popupSize;
		
		popupAnimation = AnimationUtils.loadAnimation(context, R.anim.popup);
		if(mediaPlayer==null){
			// Any failure here is only printed; showPopup checks for null before playing the
			// sound.
			try {
				mediaPlayer = MediaPlayer.create(context, R.raw.push);
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void showPopup(Activity context,View anchor,int count){
		// An existing bubble only gets its new count, without sound, animation or repositioning.
		if(popup!=null){
			TextView counter=(TextView)popup.getContentView().findViewById(R.id.text);
			counter.setText(String.valueOf(count));
		}else{
			if(mediaPlayer!=null && !mediaPlayer.isPlaying()){
				mediaPlayer.start();
			}
			final View v=View.inflate(context, R.layout.counter_popup, null);
	        final TextView counter=(TextView)v.findViewById(R.id.text);
			counter.setText(String.valueOf(count));
			popup= new PopupWindow(
					v, popupSize,
					popupSize);  
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The reference is cleared before the delegate opens the menu, so the next
					// count builds a new bubble.
					popup.dismiss();
					popup=null;
					bubbleDelegate.openMenu();
				}
			});
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// An ordinary dismiss drops the reference; a dismiss done to reposition keeps
					// it.
					if(!updatePos)
						popup=null;
				}
			});
			showPopop(context, anchor);
			counter.startAnimation(popupAnimation);
		}
	}
	
	/**
	 * Does nothing when no bubble exists. The position uses the map margins only when the activity
	 * is a BaseMapActivity showing its map.
	 */
	public void showPopop(Activity context,View anchor){
		if(popup!=null){
			updatePos=true;
			boolean isMapView=false;
			if(context instanceof BaseMapActivity){
				isMapView=((BaseMapActivity)context).isMapShown();
			}
			try {
				popup.dismiss();
				updatePos=false;
				// With LEFT|TOP gravity, the x and y values are offsets from the top-left corner
				// of the screen.
				popup.showAtLocation(anchor, Gravity.LEFT|Gravity.TOP, isMapView?popupMapLeftMargin:popupLeftMargin, EventsApplication.getDisplayHeight()-(isMapView?popupMapBottomMargin:popupBottomMargin));
			} catch (Exception e) {
				// On any failure the bubble is dropped, so the next showPopup creates a new one.
				updatePos=false;
				popup=null;
			}
		}
	}
	
	public void closePopup(){
		// Dismissing fires the dismiss listener, which also clears popup.
		if(popup!=null)
			popup.dismiss();
	}
	
}
