package com.garrenor.ui;

import android.view.View;

/**
 * Lets callers set an empty view. setEmptyViewInternal is a second entry point taking the same
 * parameter.
 */
public interface EmptyViewMethodAccessor {
	
    /**
     * 动态设置emptyview
     * @param emptyView
     */
    public void setEmptyView(View emptyView);

    /**
     * 动态设置emptyview
     * @param emptyView
     */
    public void setEmptyViewInternal(View emptyView);
}
