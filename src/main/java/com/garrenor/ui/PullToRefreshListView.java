/*
 * Supplies a ListView as the refreshable view, built as InternalListView with the id
 * android.R.id.list. A setEmptyView call made on the inner list is passed to the outer view, and
 * setEmptyViewInternal reaches ListView's own setEmptyView, so the outer view can reach the list
 * without being called back into itself.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView. The header is outside the inner list, so the list's own header rows
 * are the caller's only.
 */
public class PullToRefreshListView extends PullToRefreshHandleViewBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, int mode) {
		super(context, mode);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);
		lv.setId(android.R.id.list);
		return lv;
	}

	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Routes the call to the outer view instead of setting it on this list directly.
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			// Calls ListView's own version, bypassing the redirect above.
			super.setEmptyView(emptyView);
		}
	}
}
