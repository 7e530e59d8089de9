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

        // interpolatedTime runs from 0 to 1, so the thresholds are fractions of the run.
        int shift = 0;
        if (interpolatedTime> 0.75f){
            shift = 3;
        } else if(interpolatedTime> 0.5f){
            shift = 2;
        } else if(interpolatedTime> 0.35f){
            shift = 4;
        }
        Matrix matrix = transformation.getMatrix();
        // Both axes are scaled by 20*shift/100, computed in floating point.
        matrix.setScale(20f*shift/100, 20f*shift/100);
    }
}
