// Stand-in for the outside SDK class com.sq.sdk.version.ConfigVersion (not served by any registry):
// the channel fields and the version query tail that com.norveza.common appends to its URLs.
// Fixed plain values; SN is all digits (BookBagUtil uses it as its key). No network.
package com.sq.sdk.version;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigVersion {

	public static final String VERSIONINFO = "131024";
	public static final String PLACEID = "100";

	public static String FR = "";
	public static String KLINK = "";
	public static String FIRST_PLACEID = PLACEID;
	public static String ANSITEID = "8000000";
	public static String IMEI = "000000000000000";
	public static String SN = "1234567890123456";
	public static String PRE_PLACEID = "";
	public static String PRE_VERSIONINFO = "";

	/** The query tail the URLs append after "?" or "&" (no leading separator). */
	public static String getVersion() {
		return "sn=" + SN + "&imei=" + IMEI + "&ver=" + VERSIONINFO + "&placeid=" + PLACEID + "&soft_id=" + ANSITEID;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("sq_sdk_version", Context.MODE_PRIVATE);
	}

	/** True when a different version than this one ran before and its upgrade was not yet reported. */
	public static boolean isApkUpdated(Context context) {
		SharedPreferences sp = prefs(context);
		String pre = sp.getString("version", "");
		if (pre.length() == 0) {
			sp.edit().putString("version", VERSIONINFO).putString("placeid", PLACEID).commit();
			return false;
		}
		PRE_VERSIONINFO = pre;
		PRE_PLACEID = sp.getString("placeid", "");
		return !VERSIONINFO.equals(pre);
	}

	/** Records this version as reported. */
	public static void hasApkUpdatedDone(Context context) {
		prefs(context).edit().putString("version", VERSIONINFO).putString("placeid", PLACEID).commit();
	}
}
