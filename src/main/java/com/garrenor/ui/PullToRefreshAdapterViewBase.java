package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Pull-to-refresh around an AbsListView. The list sits in a FrameLayout that also holds the
 * empty view, and it is ready for a pull when its first row shows at its top.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	// Height of a search row at the top of the list, for isReadyForPop in subclasses.
	protected int mSearchHeight;

	private int mSearchHeadState;
	private FrameLayout mRefreshableViewHolder;
	private View mEmptyView;

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, int mode) {
		super(context, mode);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getSearchHeadState() {
		return mSearchHeadState;
	}

	/**
	 * Whether the list has scrolled past its search row; no search row here.
	 */
	public boolean isReadyForPop() {
		return false;
	}

	/**
	 * Makes the footer row a click target that starts a footer refresh.
	 */
	public void addPullClickFooter() {
		mFooterLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OnRefreshListener listener = getOnRefreshListener();
				if (listener != null) {
					((LoadingLayout) mFooterLayout).refreshing();
					listener.onRefresh();
					listener.onFooterRefresh();
				}
			}
		});
	}

	public void removePullClickFooter() {
		mFooterLayout.setOnClickListener(null);
	}

	public void setFooterText(String lable) {
		((LoadingLayout) mFooterLayout).setInternalText(lable);
	}

	public void resetFooter() {
		((LoadingLayout) mFooterLayout).reset();
	}

	/**
	 * Shows emptyView over the list while its adapter is empty.
	 */
	public final void setEmptyView(View newEmptyView) {
		if (mEmptyView != null) {
			mRefreshableViewHolder.removeView(mEmptyView);
		}
		if (newEmptyView != null) {
			newEmptyView.setClickable(true);
			ViewParent newEmptyViewParent = newEmptyView.getParent();
			if (newEmptyViewParent instanceof ViewGroup) {
				((ViewGroup) newEmptyViewParent).removeView(newEmptyView);
			}
			mRefreshableViewHolder.addView(newEmptyView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (mRefreshableView instanceof EmptyViewMethodAccessor) {
			((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
		} else {
			mRefreshableView.setEmptyView(newEmptyView);
		}
		mEmptyView = newEmptyView;
	}

	@Override
	protected void addRefreshableView(Context context, T refreshableView) {
		mRefreshableViewHolder = new FrameLayout(context);
		mRefreshableViewHolder.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(mRefreshableViewHolder, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	@Override
	protected boolean isReadyForPullDown() {
		final Adapter adapter = mRefreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (mRefreshableView.getFirstVisiblePosition() == 0) {
			final View firstVisibleChild = mRefreshableView.getChildAt(0);
			if (firstVisibleChild != null) {
				return firstVisibleChild.getTop() >= mRefreshableView.getPaddingTop();
			}
		}
		return false;
	}
}
