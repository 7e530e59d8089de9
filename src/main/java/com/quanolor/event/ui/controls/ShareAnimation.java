package com.quanolor.event.ui.controls;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One-second animation that sets the transformation matrix scale in steps by interpolated time.
 */
public class ShareAnimation extends Animation {

    public ShareAnimation() {

        // this defines, how long the animation will take
        setDuration(1000L);
    }

    @Override
    protected void  applyTransformation (float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);

        // interpolatedTime runs from 0 to 1, so none of these thresholds are reached and shift
        // stays 0.
        int shift = 0;
        if (interpolatedTime> 750){
            shift = 3;
        } else if(interpolatedTime> 500){
            shift = 2;
        } else if(interpolatedTime> 350){
            shift = 4;
        }
        Matrix matrix = transformation.getMatrix();
        // Integer division: 20*shift/100 is 0 for every shift value here, and y scale is 0.
        matrix.setScale(20*shift/100, 0);
    }
}
