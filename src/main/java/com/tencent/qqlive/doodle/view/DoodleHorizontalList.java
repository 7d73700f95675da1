/*
 * Lays out adapter items in a row and scrolls them horizontally, keeping only the children that
 * overlap the visible width. Touches go to a GestureDetector, which moves the target offset mNextX
 * or starts a Scroller fling and then asks for a layout. onLayout clamps the offset, removes
 * children that have left the view, adds items from the adapter on either side and places them, so
 * all scrolling happens in layout passes. Removed children go into a queue and are handed back to
 * the adapter as convertViews. A data change keeps the scroll offset, while an invalidation or a
 * new adapter starts again at zero.
 */
package com.tencent.qqlive.doodle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

import cn.zalratec.main.R;

/**
 * Horizontal list of adapter views, side by side from the left, with a divider of dividerW
 * pixels between them. A drag or fling scrolls it; a tap on a child reports that item to the
 * OnItemClickListener. Views that scroll out are kept for reuse.
 */
public class DoodleHorizontalList extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	// Adapter index of the item just left of the first child, and of the next item on the right.
	private int mLeftViewIndex = -1;
	private int mRightViewIndex = 0;
	/**
	 * Scroll offset, in pixels from the start of the list, that the children were last laid out
	 * for; mNextX is the offset the next layout moves to.
	 */
	private int mCurrentX;
	private int mNextX;
	/**
	 * Greatest scroll offset; it stays Integer.MAX_VALUE until the last item has been added, so
	 * scrolling to the right has no bound until then.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	/**
	 * Left edge of the first child relative to the list's left edge; it is zero or negative while
	 * the first child is partly scrolled off.
	 */
	private int mDisplayOffset = 0;
	private boolean mDataChanged = false;

	private Drawable mDivider;
	private int mDividerWidth = 0;

	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private final Queue<View> mRemovedViewQueue = new LinkedList<View>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only a flag is set here: the next onLayout rebuilds the children but keeps the
			// scroll offset.
			mDataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public DoodleHorizontalList(Context context) {
		this(context, null);
	}

	public DoodleHorizontalList(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DoodleHorizontalList);
			Drawable divider = a.getDrawable(R.styleable.DoodleHorizontalList_android_divider);
			if (divider != null) {
				mDivider = divider;
				// A divider with no intrinsic width gives zero; the dividerW attribute below
				// overrides either value.
				mDividerWidth = divider.getIntrinsicWidth() > 0 ? divider.getIntrinsicWidth() : 0;
			}
			mDividerWidth = a.getDimensionPixelSize(R.styleable.DoodleHorizontalList_dividerW, mDividerWidth);
			if (a.hasValue(R.styleable.DoodleHorizontalList_android_fadingEdgeLength)) {
				setFadingEdgeLength(a.getDimensionPixelSize(
						R.styleable.DoodleHorizontalList_android_fadingEdgeLength, 0));
			}
			if (a.getInt(R.styleable.DoodleHorizontalList_android_requiresFadingEdge, 0) != 0) {
				setHorizontalFadingEdgeEnabled(true);
			}
			a.recycle();
		}
		// ViewGroups skip their own drawing by default; this lets the full draw pass, which paints
		// the fading edges, run for this list.
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter's observer is removed so its changes no longer reach this list.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		reset();
	}

	@Override
	public View getSelectedView() {
		// No selection is kept: there is no selected view, and setSelection does nothing.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void initView() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
	}

	private void reset() {
		initView();
		mScroller.forceFinished(true);
		mRemovedViewQueue.clear();
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height the list is as tall as its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
				&& mAdapter.getCount() > 0) {
			// A view from the reuse queue is passed as convertView (null when the queue is empty)
			// and put back after measuring, so measuring leaves a view ready for the first fill.
			View child = mAdapter.getView(0, mRemovedViewQueue.poll(), this);
			measureChild(child, heightMeasureSpec);
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			mRemovedViewQueue.offer(child);
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		// On a data change the children are dropped and the indices reset, but mNextX is set to
		// the old offset; the fill then rebuilds from index 0 and drops what lies left of the
		// screen, so the same items end up in view.
		if (mDataChanged) {
			int oldCurrentX = mCurrentX;
			initView();
			removeAllViewsInLayout();
			mNextX = oldCurrentX;
			mDataChanged = false;
		}
		// A running fling sets the target offset for this pass.
		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}
		// Clamping at both ends also stops a fling there.
		if (mNextX <= 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		}
		if (mNextX >= mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}

		// A positive dx moves the children right. Example: mCurrentX 100 and mNextX 130 give dx
		// -30, so every child is laid out 30 pixels further left.
		int dx = mCurrentX - mNextX;
		// Removing before filling lets the views that left the screen be reused for the items that
		// come in.
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		mCurrentX = mNextX;

		// While a fling runs, each pass posts another layout request, which animates the fling
		// frame by frame.
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private void measureChild(View child, int heightMeasureSpec) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			child.setLayoutParams(params);
		}
		// An UNSPECIFIED width lets each child take its own width; the height follows the list's
		// spec less the vertical padding.
		int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
				params.width);
		int heightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
				params.height);
		child.measure(widthSpec, heightSpec);
	}

	private void addAndMeasureChild(View child, int viewPos) {
		// Children are measured against the list's current height, exactly.
		measureChild(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		addViewInLayout(child, viewPos, child.getLayoutParams(), true);
	}

	private void fillList(int dx) {
		int edge = 0;
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			// The next item starts one divider after the last child's right edge; with no
			// children, both fills start at 0.
			edge = child.getRight() + mDividerWidth;
		}
		fillListRight(edge, dx);

		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft() - mDividerWidth;
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, int dx) {
		final int count = mAdapter.getCount();
		// Items are added while the next one's left edge, after the pending shift dx, is inside
		// the width. Example: width 480, edge 410 and dx -30 give 380, so one more item is added.
		while (rightEdge + dx < getWidth() && mRightViewIndex < count) {
			View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			// Example: mCurrentX 100, a last right edge of 900 and a width of 480 give mMaxX 520.
			if (mRightViewIndex == count - 1) {
				// The last item's right edge fixes how far the list can scroll.
				mMaxX = Math.max(0, mCurrentX + rightEdge - getWidth());
			}
			rightEdge += mDividerWidth;
			mRightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, int dx) {
		// Items are added on the left while the gap before the first child stays on screen after
		// the shift; each one moves mDisplayOffset left by its width plus one divider.
		while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
			View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth() + mDividerWidth;
			mLeftViewIndex--;
			mDisplayOffset -= child.getMeasuredWidth() + mDividerWidth;
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		// Children whose right edge would be at or left of 0 after the shift are dropped from the
		// left; mDisplayOffset grows by their width plus one divider, so it still marks the new
		// first child.
		while (child != null && child.getRight() + dx <= 0) {
			mDisplayOffset += child.getMeasuredWidth() + mDividerWidth;
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			mLeftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		// Children whose left edge would be at or beyond the width are dropped from the right, and
		// mRightViewIndex steps back to them.
		while (child != null && child.getLeft() + dx >= getWidth()) {
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			mRightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			// The shift is applied once, to the first child's left edge; every other child follows
			// one divider after the previous one.
			mDisplayOffset += dx;
			int left = mDisplayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, getPaddingTop(), left + childWidth, getPaddingTop() + child.getMeasuredHeight());
				left += childWidth + mDividerWidth;
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDivider != null && mDividerWidth > 0) {
			// One divider fills the gap to the right of each child except the last, at full child
			// height.
			for (int i = 0; i < getChildCount() - 1; i++) {
				View child = getChildAt(i);
				mDivider.setBounds(child.getRight(), child.getTop(), child.getRight() + mDividerWidth,
						child.getBottom());
				mDivider.draw(canvas);
			}
		}
	}

	@Override
	protected float getLeftFadingEdgeStrength() {
		int length = getHorizontalFadingEdgeLength();
		// The left fade grows with the offset. Example: a fade length of 40 and mCurrentX 10 give
		// 0.25; from an offset of 40 on, it is 1.
		return length <= 0 ? 0 : Math.min(1f, mCurrentX / (float) length);
	}

	@Override
	protected float getRightFadingEdgeStrength() {
		int length = getHorizontalFadingEdgeLength();
		// There is no right fade until mMaxX is known.
		if (length <= 0 || mMaxX == Integer.MAX_VALUE) {
			return 0;
		}
		return Math.min(1f, Math.max(0, mMaxX - mCurrentX) / (float) length);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event, including those a child consumes, so a drag that starts
		// on a child still scrolls.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			// Returning true lets the detector report the later scroll, fling and tap; touching
			// down also stops a running fling.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is positive when the finger moves left, which raises the offset and brings
			// items further right into view.
			mNextX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because a leftward fling raises the offset; the fling is
			// bounded to 0 through mMaxX.
			mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
					// Child i holds adapter item mLeftViewIndex + 1 + i. Example: mLeftViewIndex 4
					// and i 2 give item 7.
					int position = mLeftViewIndex + 1 + i;
					performItemClick(child, position, mAdapter.getItemId(position));
					return true;
				}
			}
			return false;
		}
	};
}
