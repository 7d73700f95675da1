/*
 * Answers whether the running Android API level is at least Honeycomb, Honeycomb MR1 or KitKat, by
 * comparing SDK_INT with each version code.
 */
package com.garrenor.lib;

import android.os.Build;

public class AndroidUtils {
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
