/*
 * Wraps a view built by the subclass in a vertical LinearLayout, with a LoadingLayout header above
 * it, and turns a downward drag made while that view is at its top into scrolling the header into
 * sight. onInterceptTouchEvent and onTouchEvent share the motion fields and mIsBeingDragged, and
 * pullEvent maps the drag to a scroll while moving mState between PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH. Releasing in RELEASE_TO_REFRESH, or calling pullDownToRefresh, sets
 * REFRESHING, animates the scroll to -mHeaderHeight and calls the listener. onRefreshComplete
 * animates the scroll back to 0. Scrolls run through one SmoothScrollRunnable at a time, posted on
 * a main-looper Handler.
 */
package com.garrenor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import cn.zalratec.main.R;

/**
 * Vertical layout holding a LoadingLayout header above the refreshable view. The header sits
 * above the top edge (negative top padding), so it is a sibling of the list and never one of its
 * rows. Pulling the view down while it is at its top scrolls the header in; releasing it past
 * the header's height starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * The header moves by the finger's travel divided by this, so a 240-pixel pull scrolls it 120
	 * pixels.
	 */
	static final float FRICTION = 2.0f;

	/**
	 * Values of mState; isRefreshing counts both REFRESHING and MANUAL_REFRESHING, and only
	 * setRefreshing sets MANUAL_REFRESHING.
	 */
	static final int PULL_TO_REFRESH = 0x0;
	static final int RELEASE_TO_REFRESH = 0x1;
	static final int REFRESHING = 0x2;
	static final int MANUAL_REFRESHING = 0x3;

	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	// The pull-up value LoadingLayout knows: reversed arrow, no time row.
	public static final int MODE_PULL_UP_TO_REFRESH = 33;

	private int mTouchSlop;
	private float mInitialMotionY;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Set once a move passes the tests in startDragIfPulled; cleared on up, on cancel and in
	 * resetHeader.
	 */
	private boolean mIsBeingDragged = false;

	private int mState = PULL_TO_REFRESH;
	private int mMode = MODE_PULL_DOWN_TO_REFRESH;
	/**
	 * While true and refreshing, both touch methods consume every event, so the refreshable view
	 * gets no touches until the refresh ends.
	 */
	private boolean mDisableScrollingWhileRefreshing = true;

	protected T mRefreshableView;
	// Clickable "more" row for the bottom; the list variants add it as a list footer on request.
	protected View mFooterLayout;

	private LoadingLayout mHeaderLayout;
	/**
	 * Stays 0 in pull-up mode, where the header is never added or measured; the top padding is
	 * then 0 and a refresh scrolls to 0.
	 */
	private int mHeaderHeight;

	/**
	 * Posting to the main looper runs every scroll step on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnRefreshListener mOnRefreshListener;
	private SmoothScrollRunnable mCurrentSmoothScrollRunnable;

	public PullToRefreshBase(Context context) {
		super(context);
		init(context, null);
	}

	public PullToRefreshBase(Context context, int mode) {
		super(context);
		mMode = mode;
		init(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final boolean isDisableScrollingWhileRefreshing() {
		return mDisableScrollingWhileRefreshing;
	}

	public final void setDisableScrollingWhileRefreshing(boolean disableScrollingWhileRefreshing) {
		mDisableScrollingWhileRefreshing = disableScrollingWhileRefreshing;
	}

	public final boolean isRefreshing() {
		return mState == REFRESHING || mState == MANUAL_REFRESHING;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Ends a refresh: the header returns to its pull state and scrolls back out of sight.
	 */
	public final void onRefreshComplete() {
		// Nothing to undo in the pull state; otherwise resetHeader also clears any drag and
		// animates back to scroll 0.
		if (mState != PULL_TO_REFRESH) {
			resetHeader();
		}
	}

	/**
	 * Shows the header refreshing without telling the listener; the caller loads itself.
	 */
	public final void setRefreshing() {
		if (!isRefreshing()) {
			setRefreshingInternal(true);
			// Set after setRefreshingInternal, which writes REFRESHING, so the manual state is the
			// one kept.
			mState = MANUAL_REFRESHING;
		}
	}

	/**
	 * Does what a pull released past the header does: shows the header refreshing and tells the
	 * listener.
	 */
	public final void pullDownToRefresh() {
		if (!isRefreshing()) {
			setRefreshingInternal(true);
			// Without a listener notifyHeaderRefresh does nothing, yet the header still shows
			// refreshing until onRefreshComplete.
			notifyHeaderRefresh();
		}
	}

	/**
	 * Called from init during construction, so an override runs before the subclass's own field
	 * initializers and must not rely on them.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Asked on every down and on every move before a drag starts; true means the view's content is
	 * at its top.
	 */
	protected abstract boolean isReadyForPullDown();

	protected void addRefreshableView(Context context, T refreshableView) {
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected final OnRefreshListener getOnRefreshListener() {
		return mOnRefreshListener;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true here takes every event from the child while refreshing.
		if (isRefreshing() && mDisableScrollingWhileRefreshing) {
			return true;
		}
		final int action = event.getAction();
		// The end of a gesture clears the drag, so the next down starts fresh.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsBeingDragged = false;
			return false;
		}
		// Once a drag has started, the rest of the gesture goes to onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
			return true;
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(event);
			break;
		case MotionEvent.ACTION_DOWN:
			if (isReadyForPull()) {
				// mInitialMotionY is the origin pullEvent measures the whole pull from; the down
				// still returns false, so the child receives it.
				mLastMotionY = mInitialMotionY = event.getY();
				mLastMotionX = event.getX();
				mIsBeingDragged = false;
			}
			break;
		}
		// True only when this move has just started a drag, which takes the remaining events from
		// the child.
		return mIsBeingDragged;
	}

	private void startDragIfPulled(MotionEvent event) {
		if (isReadyForPull()) {
			final float y = event.getY();
			final float dy = y - mLastMotionY;
			final float yDiff = Math.abs(dy);
			final float xDiff = Math.abs(event.getX() - mLastMotionX);
			// Only a downward move, mostly vertical and past the touch slop, starts a pull.
			if (yDiff > mTouchSlop && yDiff > xDiff && dy > 0) {
				// mInitialMotionY is left at the down point, so the scroll includes the slop: down
				// at 100, drag starting at 120 with a slop of 16 gives (100 - 120) / 2 = -10.
				mLastMotionY = y;
				mIsBeingDragged = true;
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (isRefreshing() && mDisableScrollingWhileRefreshing) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Here too when no child took the touch (an empty list), so no intercept ran.
			if (!mIsBeingDragged) {
				startDragIfPulled(event);
			}
			if (mIsBeingDragged) {
				mLastMotionY = event.getY();
				pullEvent();
				return true;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// Claiming the down only at the top makes later moves come here when no child consumed
			// it.
			if (isReadyForPull()) {
				mLastMotionY = mInitialMotionY = event.getY();
				mLastMotionX = event.getX();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// Without a listener a pull only springs back.
				if (mState == RELEASE_TO_REFRESH && mOnRefreshListener != null) {
					// The scroll goes to -mHeaderHeight, which keeps the whole header in sight
					// while refreshing.
					setRefreshingInternal(true);
					notifyHeaderRefresh();
				} else {
					smoothScrollTo(0);
				}
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * The refreshable view is created and added first; the header is then inserted at index 0,
	 * above it.
	 */
	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		if (a.hasValue(R.styleable.PullToRefresh_mode)) {
			// A mode attribute, when present, overrides the mode given to the constructor.
			mMode = a.getInteger(R.styleable.PullToRefresh_mode, MODE_PULL_DOWN_TO_REFRESH);
		}
		int headerMode = a.getInteger(R.styleable.PullToRefresh_header_mode, MODE_PULL_DOWN_TO_REFRESH);
		int footerMode = a.getInteger(R.styleable.PullToRefresh_footer_mode, MODE_PULL_UP_TO_REFRESH);
		String pullLabel = a.getString(R.styleable.PullToRefresh_pull_up_label);
		String releaseLabel = a.getString(R.styleable.PullToRefresh_release_label);

		mRefreshableView = createRefreshableView(context, attrs);
		addRefreshableView(context, mRefreshableView);

		mHeaderLayout = new LoadingLayout(context, headerMode, releaseLabel, pullLabel, null);
		mFooterLayout = new LoadingLayout(context, footerMode, releaseLabel, pullLabel, null);
		// Gives the footer its own generated id.
		mFooterLayout.setId(View.generateViewId());

		if (a.hasValue(R.styleable.PullToRefresh_headerBackground)) {
			mHeaderLayout.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_headerBackground));
		}
		if (a.hasValue(R.styleable.PullToRefresh_headerTextColor)) {
			mHeaderLayout.setTextColor(a.getColor(R.styleable.PullToRefresh_headerTextColor, 0));
		}
		if (a.hasValue(R.styleable.PullToRefresh_headerTextSize)) {
			mHeaderLayout.setTextSize(a.getDimension(R.styleable.PullToRefresh_headerTextSize, 0));
		}
		if (a.hasValue(R.styleable.PullToRefresh_adapterViewBackground)) {
			mRefreshableView.setBackgroundDrawable(a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground));
		}
		a.recycle();

		// In pull-up mode no header is added and isReadyForPull is always false, so no pull can
		// start.
		if (mMode != MODE_PULL_UP_TO_REFRESH) {
			addView(mHeaderLayout, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			measureView(mHeaderLayout);
			mHeaderHeight = mHeaderLayout.getMeasuredHeight();
		}
		// The negative top padding puts the header above the top edge: scrollY 0 hides it and
		// -mHeaderHeight shows all of it.
		setPadding(0, -mHeaderHeight, 0, 0);
	}

	private boolean isReadyForPull() {
		return mMode != MODE_PULL_UP_TO_REFRESH && isReadyForPullDown();
	}

	private void pullEvent() {
		// The min with 0 keeps a move back above the start point at scroll 0: start 100, finger at
		// 340 gives -240 / 2 = -120, finger at 60 gives 0.
		final int newHeight = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
		setHeaderScroll(newHeight);
		if (newHeight != 0) {
			// With a 100-pixel header, a scroll of -120 switches to RELEASE_TO_REFRESH, and coming
			// back to -100 or less switches back to PULL_TO_REFRESH.
			if (mState == PULL_TO_REFRESH && mHeaderHeight < Math.abs(newHeight)) {
				mState = RELEASE_TO_REFRESH;
				mHeaderLayout.releaseToRefresh();
			} else if (mState == RELEASE_TO_REFRESH && mHeaderHeight >= Math.abs(newHeight)) {
				mState = PULL_TO_REFRESH;
				mHeaderLayout.pullToRefresh();
			}
		}
	}

	private void notifyHeaderRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
			mOnRefreshListener.onHeaderRefresh();
		}
	}

	private void setRefreshingInternal(boolean doScroll) {
		mState = REFRESHING;
		mHeaderLayout.refreshing();
		if (doScroll) {
			smoothScrollTo(-mHeaderHeight);
		}
	}

	private void resetHeader() {
		mState = PULL_TO_REFRESH;
		mIsBeingDragged = false;
		mHeaderLayout.reset();
		smoothScrollTo(0);
	}

	private void setHeaderScroll(int y) {
		scrollTo(0, y);
	}

	private void smoothScrollTo(int y) {
		if (mCurrentSmoothScrollRunnable != null) {
			mCurrentSmoothScrollRunnable.stop();
		}
		// The previous animation is always stopped first so two never fight; nothing is posted
		// when the scroll is already at y.
		if (getScrollY() != y) {
			mCurrentSmoothScrollRunnable = new SmoothScrollRunnable(getScrollY(), y);
			mHandler.post(mCurrentSmoothScrollRunnable);
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		// Measures the header before any layout so its height is known inside the constructor; a
		// positive height in its params is used exactly, otherwise the header takes its own
		// height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec = p.height > 0 ? MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(childWidthSpec, childHeightSpec);
	}

	final class SmoothScrollRunnable implements Runnable {

		static final int ANIMATION_DURATION_MS = 190;
		/**
		 * Integer division gives a 16 ms delay between frames.
		 */
		static final int ANIMATION_FPS = 1000 / 60;

		private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
		private final int mScrollToY;
		private final int mScrollFromY;
		private boolean mContinueRunning = true;
		private long mStartTime = -1;
		private int mCurrentY = -1;

		SmoothScrollRunnable(int fromY, int toY) {
			mScrollFromY = fromY;
			mScrollToY = toY;
		}

		@Override
		public void run() {
			// The first run only records the start time and moves nothing.
			if (mStartTime == -1) {
				mStartTime = SystemClock.uptimeMillis();
			} else {
				// Elapsed time is scaled to 0..1000 and clamped: from -100 to 0, after 95 ms it is
				// 500, the interpolator gives 0.5, deltaY is -50 and the scroll is -50.
				long normalizedTime = (1000 * (SystemClock.uptimeMillis() - mStartTime)) / ANIMATION_DURATION_MS;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				final int deltaY = Math.round((mScrollFromY - mScrollToY)
						* mInterpolator.getInterpolation(normalizedTime / 1000f));
				mCurrentY = mScrollFromY - deltaY;
				setHeaderScroll(mCurrentY);
			}
			// Reposts itself until it reaches the target or stop() clears mContinueRunning.
			if (mContinueRunning && mScrollToY != mCurrentY) {
				mHandler.postDelayed(this, ANIMATION_FPS);
			}
		}

		/**
		 * Also removes any frame already posted, so no step runs after stop.
		 */
		void stop() {
			mContinueRunning = false;
			mHandler.removeCallbacks(this);
		}
	}

	public static interface OnRefreshListener {

		/** Any refresh starts. */
		public void onRefresh();

		/** The header was pulled past its height and released, or pullDownToRefresh ran. */
		public void onHeaderRefresh();

		/** The footer row was clicked. */
		public void onFooterRefresh();
	}
}
