/*
 * A ViewPager that stops intercepting touches that land on registered views, so those views can
 * handle their own horizontal drags. onInterceptTouchEvent walks the registered views in order,
 * returns false on the first visible one whose area contains the touch, and otherwise lets
 * ViewPager decide. WebView and MapView get their area from the global visible rectangle, other
 * views from window locations offset by the pager's own. The list is filled by setScrollableView
 * and trimmed by removeScrollableArea.
 */
package com.quanolor.event.ui.activities;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.maps.MapView;

import java.util.Vector;

public class HScrollableViewPager extends ViewPager {

    private Vector<View> scrollableViews = new Vector<View>();
    
    /**
     * Scratch buffer shared by both getLocationInWindow calls below; the second call overwrites
     * the first result.
     */
    int loc[] = new int[2];

    public HScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Touches inside a visible registered scrollable view are left to that view instead of paging.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        for (View scroll : scrollableViews) {
            if (scroll.isShown()) {
                if (scroll instanceof WebView || scroll instanceof MapView) {
                    Rect webViewRect = new Rect();
                    scroll.getGlobalVisibleRect(webViewRect);

                    // Keeps the visible left edge but stretches to the pager's right and bottom,
                    // with the top at pager height minus view height; a 500px view in an 800px
                    // pager gives top 300.
                    webViewRect.set(webViewRect.left, this.getMeasuredHeight() - scroll.getMeasuredHeight(), getWidth(), getHeight());
                    try {
                        if (webViewRect.contains((int) ev.getX(), (int) ev.getY())) {
                            return false;
                        }
                    } catch (Exception e) {
                        // A failing hit test skips this view and moves on to the next one.
                        continue;
                    }
                } else {
                    Rect rect = new Rect();
                    // The view's window location gives its bounds in window coordinates; the pager's
                    // window location is then subtracted so the rectangle matches the pager-local touch.
                    scroll.getLocationInWindow(loc);
                    rect.set(loc[0], loc[1], loc[0] + scroll.getWidth(), loc[1] + scroll.getHeight());
                
                    getLocationInWindow(loc);
                    rect.offset(-loc[0], -loc[1]);
                    
                    try {
                        if (rect.contains((int) ev.getX(), (int) ev.getY())) {
                            return false;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
        return  super.onInterceptTouchEvent(ev);
    }

    public void setScrollableView(View... views) {
        // Replaces the whole list; passing null or nothing leaves no scrollable views.
        scrollableViews.clear();

        if (views != null) {
            for (View v : views) {
                scrollableViews.add(v);
            }
        }
    }

    /**
     * Only the given views are removed; any others stay registered.
     */
    public void removeScrollableArea(View[] views) {
        if (views != null) {
            for (View v : views) {
                scrollableViews.remove(v);
            }
        }
    }
}
