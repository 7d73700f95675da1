/*
 * Looks up the Settings.Secure ANDROID_ID value through the context's ContentResolver; the context
 * must be non-null.
 */
package com.garrenor.lib;

import android.content.Context;
import android.provider.Settings;

public class AndroidDeviceUtils {
	/**
	 * The device's ANDROID_ID.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
