/*
 * Wraps StatService analytics calls so they run only after init has started the service with an
 * app ID chosen from Config.appName, and swallows any Throwable they raise. When
 * AppUtils.isMtaReportOn returns false, isInit stays false and the other methods do nothing.
 */
package com.garrenor.lib;

import android.content.Context;

import com.tencent.stat.StatService;

import java.util.Properties;

public class MtaReporter {
	public static final String APPID_TIANTIAN = "YOUR_MTA_APPID_TIANTIAN";
	public static final String APPID_YUEXINBA = "YOUR_MTA_APPID_YUEXINBA";
	private static final String Yuexinba = "yuexinba";
	private static boolean isOn = true;
	private static boolean isInit = false;

	public static String getAppID() {
		if (Config.appName.equals(Yuexinba))
			return APPID_YUEXINBA;
		else
			return APPID_TIANTIAN;
	}

	public static void init(Context context) {
		isOn = AppUtils.isMtaReportOn(context);
		if (isOn) {
			try {
				StatService.startStatService(context, getAppID(), "1.0.0");
			} catch (Throwable e) {
			}
			// Set even if starting the service threw, so later calls still reach StatService
			// inside their own try blocks.
			isInit = true;
		}
	}

	public static void onResume(Context context) {
		if (isInit) {
			try {
				StatService.onResume(context);
			} catch (Throwable e) {
			}
		}
	}

	public static void onPause(Context context) {
		if (isInit) {
			try {
				StatService.onPause(context);
			} catch (Throwable e) {
			}
		}
	}

	public static void trackCustomKVEvent(Context context,String EventId,Properties prop){
		if (isInit) {
			try {
				// Events with an empty ID or null properties are dropped silently.
				if(!Utils.isEmpty(EventId)&&prop!=null)
				{
					StatService.trackCustomKVEvent(context, EventId, prop);
				}
			} catch (Throwable e) {
			}
		}
	}
}
