package com.norveza.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norveza.common.Config;

/** Follows connectivity changes and keeps Config's network type ("wifi", "mobile" or "none"). */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		getNetType(context);
	}

	/** Reads the active network's type, stores it in Config and returns it. */
	public static String getNetType(Context context) {
		String type = "none";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		}
		Config.setNetType(type);
		return type;
	}
}
