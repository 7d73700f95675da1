/* Stand-in for the Tencent MTA statistics SDK: no network, nothing is counted or reported. */
package com.tencent.stat;

import android.content.Context;

import java.util.Properties;

public class StatService {

	public static boolean startStatService(Context context, String appKey, String sdkVersion) {
		return true;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
	}
}
