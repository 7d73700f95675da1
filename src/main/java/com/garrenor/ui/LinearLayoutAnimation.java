/*
 * Opens or closes a LinearLayout by rewriting its layout height on each frame. When out is true
 * the height grows from 0 to height, otherwise it shrinks from height to 0, over 200 ms with
 * ease-in-out timing.
 */
package com.garrenor.ui;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class LinearLayoutAnimation extends Animation{
	
	private LinearLayout layout;
	
	private boolean out;
	private int height=0;
	private LinearLayout.LayoutParams layoutParams;
	public LinearLayoutAnimation(LinearLayout layout, boolean out,int height){
		this.setInterpolator(new AccelerateDecelerateInterpolator());
		this.setDuration(200);
		this.layout=layout;
		// The layout must already carry LinearLayout.LayoutParams, or this cast throws.
		this.layoutParams=(LinearLayout.LayoutParams) layout.getLayoutParams();
		this.out=out;
		this.height=height;
		
		
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if(out){//向下拉
			if(interpolatedTime<1){
				// E.g. height 300 at interpolatedTime 0.5 gives 150, in either direction. The
				// final frame sets the exact end value so rounding down cannot leave a gap.
				layoutParams.height=(int) (height*interpolatedTime);
				layout.setLayoutParams(layoutParams);
			}else{
				layoutParams.height=height;
				layout.setLayoutParams(layoutParams);
			}
		}else{//向上缩
			if(interpolatedTime<1){
				layoutParams.height=height-(int) (height*interpolatedTime);
				layout.setLayoutParams(layoutParams);
			}else{
				layoutParams.height=0;
				layout.setLayoutParams(layoutParams);
			}
		}
		
	}
	
}
