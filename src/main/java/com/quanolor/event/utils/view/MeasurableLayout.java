/*
 * Fills its parent and infers soft keyboard visibility from height changes during measurement. It
 * reports that guess to an overridable hook before normal measuring runs.
 */
package com.quanolor.event.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MeasurableLayout extends LinearLayout 
{

    public MeasurableLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        this.setLayoutParams(lp);
    }

    public MeasurableLayout(Context context) 
    {
        super(context);
        this.setOrientation(VERTICAL);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        this.setLayoutParams(lp);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {    

        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();
        int dif = Math.abs(actualHeight - proposedheight);
        // A change of at least 70 pixels counts as the keyboard. For example, current height 800
        // and proposed 500 give dif 300 and shrinking, so true is passed. On the first pass
        // getHeight is 0, so any proposed height of 70 or more reports false.
        if(dif >= 70){
            if (actualHeight > proposedheight) 
                onSoftKeyboardShown(true);
            else 
                onSoftKeyboardShown(false);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Does nothing here and is meant to be overridden. It runs before super.onMeasure on every
     * pass that meets the threshold, so it can fire repeatedly.
     */
    public void onSoftKeyboardShown(boolean isShown)
    {
        
    }

}
