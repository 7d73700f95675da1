/*
 * Adapts the pull-to-refresh base class to a ListView. It decides when the list has scrolled far
 * enough past the search header to be ready to pop. It also attaches or detaches the inherited
 * footer on the ListView before passing the footer bookkeeping to the superclass.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public abstract class PullToRefreshHandleViewBase<T extends ListView> extends PullToRefreshAdapterViewBase<T>{

	public PullToRefreshHandleViewBase(Context context) {
		super(context);
	}

	public PullToRefreshHandleViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshHandleViewBase(Context context, int mode) {
		super(context, mode);
	}
	
	/**
	 * Private and never assigned in this class, so getFirstIndex always returns 0.
	 */
	private int mFirstIndex = 0;
	public int getFirstIndex(){
		return mFirstIndex;
	}

	@Override
	public boolean isReadyForPop() {
		// Ready once the first visible position is past 2. Otherwise it checks child 0, or child 1
		// when getSearchHeadState is non-zero, and is ready if that child is absent or its top
		// plus mSearchHeight is below 0. With mSearchHeight 100, a top of -150 gives -50, so true;
		// a top of -80 gives 20, so false.
		return ((ListView) mRefreshableView).getFirstVisiblePosition()>2 ?
				true:
					(getSearchHeadState() == 0 ? 
							(((ListView) mRefreshableView).getChildAt(0)==null ? 
								true:
									((ListView) mRefreshableView).getChildAt(0).getTop()+mSearchHeight<0)
											: (((ListView) mRefreshableView).getChildAt(1)==null ? 
													true:
														((ListView) mRefreshableView).getChildAt(1).getTop()+mSearchHeight<0));
	}
	
	@Override
	public void addPullClickFooter(){
		// The findViewById check keeps repeated calls from adding the footer twice.
		if (mRefreshableView != null && mFooterLayout != null && ((ListView)mRefreshableView).findViewById(mFooterLayout.getId()) == null) {
			((ListView) mRefreshableView).addFooterView(mFooterLayout);
		}
		super.addPullClickFooter();
		
		
	}
	
	@Override
	public void removePullClickFooter(){
		if (mRefreshableView != null && mFooterLayout != null) {
			// Removal is tried only when a footer is attached, this footer is found in the list,
			// and an adapter is set.
			if (((ListView) mRefreshableView).getFooterViewsCount() > 0
					&& ((ListView) mRefreshableView).findViewById(mFooterLayout
							.getId()) != null && ((ListView) mRefreshableView).getAdapter() != null) {
					((ListView) mRefreshableView).removeFooterView(mFooterLayout);
			}
		}
		super.removePullClickFooter();
	}
	
	
	@Override
	public void setFooterText(String lable) {
		super.setFooterText(lable);
	}
	
	@Override
	public void resetFooter() {
		super.resetFooter();
	}
	
	public View getFooterView() {
		if (mRefreshableView != null && mFooterLayout != null) {
			return ((ListView) mRefreshableView).findViewById(mFooterLayout
					.getId());
		} else {
			return null;
		}
	}
}
