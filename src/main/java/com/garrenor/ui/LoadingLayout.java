/*
 * Header view for a pull-to-refresh list, showing an arrow, a spinner and an optional last-update
 * row. Its owner calls the state methods as the gesture goes on. pullToRefresh and
 * releaseToRefresh turn the arrow back and forth, refreshing swaps the arrow for the spinner, and
 * reset brings the arrow back. Mode 33 uses a reversed arrow and hides the time row.
 */
package com.garrenor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalratec.main.R;

public class LoadingLayout extends FrameLayout {
	
	/**
	 * Each turns the arrow half a turn, or back, around its own centre. Fill-after holds the end
	 * angle between state changes.
	 */
	private final Animation mRotateAnimation, mResetRotateAnimation;

	private final View mTimelayout;
	
	private final TextView mTimeText;

	private final ImageView mHeaderImage;
	private final ProgressBar mHeaderProgress;

	
	public LoadingLayout(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
		super(context);
		// Inflated with this view as parent and attached, so the lookups below find its children.
		View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, true);
		mHeaderImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		mTimelayout =  header.findViewById(R.id.refreshTime_layout);
		mTimeText = (TextView) header.findViewById(R.id.update_lasttime);
		Interpolator interpolator = new LinearInterpolator();
		mRotateAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(interpolator);
		mRotateAnimation.setDuration(300);
		mRotateAnimation.setFillAfter(true);

		mResetRotateAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mResetRotateAnimation.setInterpolator(interpolator);
		mResetRotateAnimation.setDuration(300);
		mResetRotateAnimation.setFillAfter(true);
		switch (mode) {
		case 33: // pull-up mode
			mHeaderImage.setImageResource(R.drawable.find_new_thing_ic_reverse);
			mTimelayout.setVisibility(View.GONE);
			break;
		default:
			mHeaderImage.setImageResource(R.drawable.find_new_thing_ic);
			break;
		}
	}

	/**
	 * Hides both arrow and spinner; setLastPage and resetFailed do the same.
	 */
	public void setInternalText(String lable) {
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	public void setLastPage() {
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	public void reset() {
		
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	public void resetFailed() {
		
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.GONE);
	}

	public void setPullLabel(String pullLabel) {

	}

	public void setRefreshingLabel(String refreshingLabel) {

	}

	public void setReleaseLabel(String releaseLabel) {

	}

	public void setReleaseImg(int img) {
		mHeaderImage.setImageResource(img);
	}

	public void pullToRefresh() {
		// Clearing first drops a running or held rotation, so the new one starts from its own
		// start angle.
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(mResetRotateAnimation);
	}

	public void setTextColor(int color) {
	
	}

	public void setTextSize(float size) {
	}

	public void releaseToRefresh() {
		mHeaderImage.clearAnimation();
		mHeaderImage.startAnimation(mRotateAnimation);
	}

	public void refreshing() {
		// Clearing the held rotation means the arrow is upright when reset shows it again.
		mHeaderImage.clearAnimation();
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
	}

	public void setUpdateTime(String time) {
		// Null or empty text hides the whole time row rather than showing a blank.
		if (TextUtils.isEmpty(time)) {
			mTimelayout.setVisibility(View.GONE);
		} else {
			mTimelayout.setVisibility(View.VISIBLE);
			mTimeText.setText(time);
		}
	}

}
