package com.tencent.qqlive.doodle.util;

import android.content.res.Resources;

public class MobileUtil {

	/**
	 * dp to pixels at the screen's density, rounded.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
