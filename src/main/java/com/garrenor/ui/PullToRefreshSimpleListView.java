package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list variant for screens that set no refresh listener (chat, feed detail, contacts): a
 * pull springs back, and onRefreshPageOver ends a shown refresh.
 */
public class PullToRefreshSimpleListView extends PullToRefreshListView {

	public PullToRefreshSimpleListView(Context context) {
		super(context);
	}

	public PullToRefreshSimpleListView(Context context, int mode) {
		super(context, mode);
	}

	public PullToRefreshSimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onRefreshPageOver() {
		onRefreshComplete();
	}
}
