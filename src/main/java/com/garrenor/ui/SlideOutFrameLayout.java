/*
 * Turns a rightward horizontal fling over its children into a one-time slide-back callback. Touch
 * handling stays off until enableSlideBack is called and 500 ms have passed since inflation.
 * onInterceptTouchEvent watches down and move events and claims the gesture once a move passes the
 * touch slop mostly sideways. onTouchEvent then feeds the rest into a GestureDetector: its
 * onScroll accumulates mMoveX, and its onFling checks speed, direction and mMoveX before notifying
 * the SlideBackObserver. While RoofSlideIntercepter reports an intercept, which is cleared on
 * every down, this layout lets events pass to its children.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlideOutFrameLayout extends FrameLayout {

	private static final String TAG = "HorizentalSlideFrameLayout";
	private static final int SLIDE_OUT_MINI_DISTANCE = 80;

	private static final int SLIDE_OUT_MINI_VELOCITY = 400;

	/**
	 * Running sum of 0.9 times each scroll distance. GestureDetector reports distance as previous
	 * x minus current x, so a rightward drag drives it negative. The int cast truncates toward
	 * zero, so a step of -1 px adds 0 while a step of -10 px adds -9.
	 */
	private int mMoveX = 0;

	/**
	 * Anchor for the slop test in onInterceptTouchEvent; set on down and moved to the current
	 * point once a drag is recognized.
	 */
	private float mLastMotionX = -1;

	private float mLastMotionY = -1;

	/**
	 * Stays 0 until onFinishInflate reads the scaled slop.
	 */
	private int mTouchSlop = 0;

	/**
	 * Returned by onInterceptTouchEvent; once true, the rest of the gesture is taken from the
	 * children and delivered to onTouchEvent.
	 */
	private boolean mIsDraging = false;

	private GestureDetector mGestureDetector;

	// 是否已经slide out成功了
	private boolean mSlideOuted = false;
	// 是否允许slide out
	private boolean mEnableSlideBack = false;

	// 是否正在执行activity动画
	private boolean mIsMakingActivityAnim = true;

	public SlideOutFrameLayout(Context context) {
		super(context);
	}

	public SlideOutFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideOutFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();

		// Created only here. A layout built in code without inflation has no detector, but it is
		// never used then either, because mIsMakingActivityAnim is cleared only by the runnable
		// posted below.
		mGestureDetector = new GestureDetector(this.getContext(),
				new GestureDetector.OnGestureListener() {

					public boolean onDown(MotionEvent e) {
						return false;
					}

					public void onShowPress(MotionEvent e) {
					}

					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

						final int deltaX = (int) (0.9 * distanceX);
						mMoveX += deltaX;
						if (mMoveX < -SLIDE_OUT_MINI_DISTANCE) {
						}

						return true;
					}

					public void onLongPress(MotionEvent e) {
					}

					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Slide back needs three things: a rightward fling faster than 400 px/s,
						// |velocityY|/velocityX below 0.6, and mMoveX below -80 (about 89 px of
						// rightward drag at the 0.9 factor).
						if (velocityX > SLIDE_OUT_MINI_VELOCITY && !mSlideOuted) {
							if (Math.abs(velocityY) / velocityX >= 0.6) { // 偏差比大于0.6当做上下滑动
								//纵式
							} else if (mMoveX < -SLIDE_OUT_MINI_DISTANCE) {
								// mSlideOuted is set after the first success and never cleared, so
								// the observer fires at most once per view.
								if (mSlideBackObserver != null) {
									mSlideBackObserver.onSlideBack();
								}
								if (!mSlideOuted) {
									mSlideOuted = true;
								}
							}
						}

						return true;
					}
				});

		// 500ms之后才能slide out
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsMakingActivityAnim = false;
			}

		}, 500);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Falls back to default interception while slide back is disabled or during the first 500
		// ms.
		if (false == mEnableSlideBack || mIsMakingActivityAnim) {
			return super.onInterceptTouchEvent(ev);
		}
		boolean result = false;
		final int action = ev.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			// Clears the shared intercept flag at the start of each gesture, so a flag left from
			// an earlier gesture cannot block this one.
			RoofSlideIntercepter.cancelSlideIntercept();//设置为false
		}

		if (RoofSlideIntercepter.isBeingIntercepted()) {
			mIsDraging = false;
			return false;
		}

		final int x = (int) ev.getX(0);
		final int y = (int) ev.getY(0);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mMoveX = 0;
			mIsDraging = false;
			mLastMotionX = x;
			mLastMotionY = y;
			// Only the down goes to the detector here; it becomes e1, and the later moves and
			// fling delivered through onTouchEvent are measured from it.
			mGestureDetector.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:

			final int xDiff = (int) Math.abs(x - mLastMotionX);
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			// A drag counts as horizontal when it is past the slop and the vertical-to-horizontal
			// ratio is under 0.6. For example, 60 px across and 30 px down gives 0.5 and starts a
			// drag. Because xDiff > mTouchSlop >= 0, the divisor is at least 1.
			if (xDiff > mTouchSlop && (yDiff / (float) xDiff < 0.6)) {
				// 偏差比大于0.6当做上下滑动

				mIsDraging = true;
				mMoveX = 0;
				mLastMotionX = x;
				mLastMotionY = y;

			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsDraging = false;
			break;

		}

		result = mIsDraging;

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (false == mEnableSlideBack || mIsMakingActivityAnim) {
			return false;
		}
		int action = event.getAction();
		// Only gestures whose first pointer has id 0 are handled.
		if (event.getPointerId(0) != 0) {
			return false;
		}
		boolean rc = mGestureDetector.onTouchEvent(event);

		if (!rc
				&& (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP)) {
			mIsDraging = false;
			if (mMoveX < -SLIDE_OUT_MINI_DISTANCE) {
			}
		}
		// Returns true whenever active so the layout keeps receiving the rest of the gesture.
		return true;
	}

	private SlideBackObserver mSlideBackObserver;

	public void setOnSlideBackListener(
			SlideBackObserver paramSlideBackObserver) {
		mSlideBackObserver = paramSlideBackObserver;
	}

	/**
	 * 允许slide out
	 */
	public void enableSlideBack() {
		mEnableSlideBack = true;
	}

	/**
	 * 手指slideout的动作回调
	 */
	public static interface SlideBackObserver {
		/**
		 * 手指从左边滑动到右边时回调
		 */
		public void onSlideBack();
	}

}
