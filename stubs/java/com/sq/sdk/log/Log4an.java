// Stand-in for the outside SDK class com.sq.sdk.log.Log4an (not served by any registry):
// the four log calls of com.norveza.common, passed on to android.util.Log.
package com.sq.sdk.log;

import android.util.Log;

public class Log4an {

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
