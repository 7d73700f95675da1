/*
 * An image button that turns taps and holds into change events. A tap sends onStart, onChange and
 * onStop once. A long press sends onStart, then onChange every mSpeed milliseconds through the
 * Handler, until a release, a cancel, or a DPAD-center or Enter key-up clears isNeedChange and
 * sends onStop.
 */
package com.garrenor.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class NumberPickerButton extends ImageButton {

	private OnChangedListener mListener;

	private Handler mHandler;

	private long mSpeed = 80;

	private boolean isNeedChange;

	public NumberPickerButton(Context context) {
		super(context);
		isNeedChange = false;
		mHandler = new Handler();
		setOnLickListener();
	}

	public NumberPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		isNeedChange = false;
		mHandler = new Handler();
		setOnLickListener();
	}

	public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		isNeedChange = false;
		mHandler = new Handler();
		setOnLickListener();
	}

	/**
	 * On a tap, the UP event reaches cancelLongpress before the click runs, so the listener sees
	 * onStop and then onStart, onChange and onStop.
	 */
	private void setOnLickListener() {
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onStart();
					mListener.onChange();
					mListener.onStop();
				}
			}
		});
		this.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true marks the long press as handled, so the release that follows does
				// not also fire the click.
				isNeedChange = true;
				if (mListener != null) {
					mListener.onStart();
				}
				mHandler.post(mRunnable);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		cancelLongpressIfRequired(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		cancelLongpressIfRequired(event);
		return super.onTrackballEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			cancelLongpress();
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * UP and CANCEL both end a hold, and onStop is sent even when no hold was running.
	 */
	private void cancelLongpressIfRequired(MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_CANCEL)
				|| (event.getAction() == MotionEvent.ACTION_UP)) {
			cancelLongpress();
		}
	}

	private void cancelLongpress() {
		isNeedChange = false;
		if (mListener != null) {
			mListener.onStop();
		}
	}

	/**
	 * Each run sends one change and reposts itself while the flag holds; at the default 80 ms, one
	 * second of repeating gives about 13 onChange calls. Once the flag is cleared, the next run
	 * does not repost.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			if (isNeedChange) {
				if (mListener != null) {
					mListener.onChange();
				}
				mHandler.postDelayed(this, mSpeed);
			}
		}
	};

	/**
	 * set the listener of NumberPickerButton.
	 * 
	 * @param l
	 */
	public void setOnChangedListener(OnChangedListener l) {
		mListener = l;
	}

	/**
	 * Set the speed, when the number is long pressed
	 * 
	 * @param speed
	 *            the speed, in millisecond, default 80
	 */
	public void setSpeed(long speed) {
		mSpeed = speed;
	}

	/**
	 * 按钮点击事件触发监听器
	 * 
	 */
	public interface OnChangedListener {

		void onStart();

		void onChange();

		void onStop();
	}
}
