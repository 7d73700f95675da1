/*
 * Pages sideways between children, each as wide as this view and laid side by side, with scrollX
 * equal to screen index times width. onInterceptTouchEvent takes a gesture from a child once it
 * moves mostly sideways past the touch slop, and onTouchEvent then drags the content with the
 * finger, kept between the first and last screen. On release a fast fling steps one screen from
 * mCurScreen and a slow one snaps to the nearest screen; snapToScreen starts the Scroller and
 * computeScroll drives it frame by frame.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: each child is one screen as wide as this view, laid out side by side. A
 * drag or fling moves to the neighbouring screen; the PageListener hears every snap.
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Pixels per second, the unit computeCurrentVelocity(1000) reports in.
	 */
	private static final int SNAP_VELOCITY = 600;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private int mCurScreen = 0;
	private int mTouchState = TOUCH_STATE_REST;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;

	private PageListener pageListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	/**
	 * Scrolls to the screen (clamped to the children) and reports it to the PageListener.
	 */
	public void snapToScreen(int whichScreen) {
		// Clamped to the children: with 3 children a request for 5 gives 2, and with none it gives
		// 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		final int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is twice the distance in ms: from scroll 0 to screen 1 at width 480
			// takes 960 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		mCurScreen = whichScreen;
		// The listener hears the screen even when no scroll was needed.
		if (pageListener != null) {
			pageListener.page(mCurScreen);
		}
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		if (screenWidth > 0) {
			// Rounds to the nearest screen: scroll 300 at width 480 gives (300 + 240) / 480 = 1; a
			// zero width is skipped so there is no division by zero.
			snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
		// Only realigned when no snap is running, so an animation is not cut short, and a change
		// of width keeps the current screen in place.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// GONE children take no room here.
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// postInvalidate brings another frame, which calls this again until the Scroller
			// finishes.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(mLastMotionX - x);
			final int yDiff = (int) Math.abs(mLastMotionY - y);
			// A mostly horizontal move past the slop takes the gesture from the child.
			if (xDiff > mTouchSlop && xDiff > yDiff) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A down during a running snap is taken at once, so the pager keeps the gesture.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			// Obtained on first use and recycled on up or cancel.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		final float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// Stops the scroll where it is, so the finger takes over mid-animation.
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// Kept between the first and the last screen.
			final int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			// Example: width 480 and 3 children give maxX 960; at scroll 900 a delta of 100 is cut
			// to 60.
			deltaX = Math.max(-getScrollX(), Math.min(deltaX, maxX - getScrollX()));
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			final int velocityX = (int) velocityTracker.getXVelocity();
			// A positive velocity is the finger moving right, toward the previous screen; a fling
			// moves one screen from mCurScreen however far the drag went.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			// Nulled so the next gesture obtains a new tracker.
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	public interface PageListener {
		void page(int page);
	}
}
