/*
 * A ListView that adds no behaviour; its constructors pass straight to the platform's, for code,
 * XML or a style.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The store pages' list.
 */
public class MyListView extends ListView {

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
