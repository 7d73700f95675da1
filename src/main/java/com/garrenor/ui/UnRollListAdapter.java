package com.garrenor.ui;

import android.widget.BaseAdapter;

/**
 * Adapter for UnRollListView, which builds one child for every item.
 */
public abstract class UnRollListAdapter extends BaseAdapter {
}
