package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list inside a scroll view: it is as tall as all its rows, so it never scrolls itself.
 */
public class MyListViewThree extends ListView {

	public MyListViewThree(Context context) {
		super(context);
	}

	public MyListViewThree(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListViewThree(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
