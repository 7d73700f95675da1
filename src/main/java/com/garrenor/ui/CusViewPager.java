/*
 * A ViewPager that adds only the two standard constructors, for code and for XML inflation.
 */
package com.garrenor.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The store's page switcher.
 */
public class CusViewPager extends ViewPager {

	public CusViewPager(Context context) {
		super(context);
	}

	public CusViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
