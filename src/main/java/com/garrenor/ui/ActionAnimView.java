/*
 * A text view that plays one float-and-fade animation for each start() call and then hides itself.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * The "+1" shown over a praise button: start() floats it up while it fades, then hides it.
 */
public class ActionAnimView extends TextView {

	public ActionAnimView(Context context) {
		super(context);
	}

	public ActionAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionAnimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void start() {
		// True shares one interpolator between both animations, so the rise and the fade keep pace
		// over the 800 ms set below.
		AnimationSet set = new AnimationSet(true);
		// Both offsets are relative to the view itself: x stays at 0 while y goes from 0 to -1, so
		// the view rises by its own height.
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1));
		set.addAnimation(new AlphaAnimation(1f, 0f));
		set.setDuration(800);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The view stays hidden after this until something makes it visible again.
				setVisibility(View.INVISIBLE);
			}
		});
		startAnimation(set);
	}
}
