/*
 * A view flipper that plays slide animations on next and previous. When built with fling enabled,
 * it turns horizontal flings into requests to a FlipListener instead of flipping itself.
 * dispatchTouchEvent passes every event to the children and then to the gesture detector. The
 * detector's onFling applies distance and speed thresholds and checks the current index against
 * the externally set viewCount.
 */
package com.garrenor.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import cn.zalratec.main.R;

public class MyViewFlipper extends ViewFlipper implements GestureDetector.OnGestureListener
{
	public int viewCount;

	private Context mContext;
	
	private GestureDetector mGestureDetector;
	
	boolean isFling;
	
	private FlipListener listener;

	/**
	 * The detector exists only when isfling is true; otherwise touches still reach the children
	 * but no flings are reported.
	 */
	public MyViewFlipper(Context context, boolean isfling)
	{
		super(context);
		mContext = context;
		
		isFling = isfling;
		if(isFling)
			mGestureDetector = new GestureDetector(this);
	}

	public int getCurrentViewIndex()
	{
		return getDisplayedChild();
	}

	public void showNext()
	{
		setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
		setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
		super.showNext();
	}

	public void showPrevious()
	{
		setOutAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.right_out));
		setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
		super.showPrevious();
	}

	public int getViewCount()
	{
		return viewCount;
	}

	public void setViewCount(int viewCount)
	{
		this.viewCount = viewCount;
	}
	
	/**
	 * Returning true claims the whole gesture even when no child handles it, so the rest of its
	 * events keep arriving; the detector sees them only while there are children.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		super.dispatchTouchEvent(ev);

		if(getChildCount() != 0)
		{
			if (isFling && null != mGestureDetector) {
				mGestureDetector.onTouchEvent(ev);
			}
		}

		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {

	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
	{
		if ( e1 == null || e2 == null )
			return false;

		// Rejects mostly vertical gestures: more than 200 px of vertical travel, or a vertical
		// speed above half the horizontal speed. For example, vx = -600 and vy = 250 passes, since
		// 500 < 600.
		if ( (e2.getY() - e1.getY() < -200) || (e2.getY() - e1.getY() > 200) || 2 * Math.abs( velocityY ) > Math.abs( velocityX ) )
		{
			return false;
		}
		
		boolean ret = false;
		// A leftward fling needs 200 px of travel or a speed below -150. It asks for the next view
		// unless the flipper is at index viewCount - 1. If viewCount is never set, it stays 0, the
		// last index reads as -1, and every left fling is allowed.
		if ( ((e2.getX() - e1.getX()) < -200)|| velocityX < -150)
		{
			// 向左滑动
			if ( getCurrentViewIndex() != getViewCount() - 1 ) // 不是最后一张才允许翻
			{
				if ( null != listener )
				{
					this.listener.flingtoNext();
				}

				ret = true;
			}
		} else if ( (e2.getX() - e1.getX() > 200) || velocityX > 150 )
		{
			// 向右滑动
			if ( getCurrentViewIndex() != 0 )
			{
				if ( null != listener )
				{
					this.listener.flingtoPre();
				}

				ret = true;
			}
		}

		return ret;

	}
	
	public void setOnFlipListener( FlipListener listener )
	{
		this.listener = listener;
	}
	
	public interface FlipListener
	{
		void flingtoNext();

		void flingtoPre();
	}
}
