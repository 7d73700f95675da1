/* Stand-in for the Tencent QQ Android SDK: no network, no real sign-in or sharing; it answers its callers plainly. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	/** The parameters of the last QZone share. */
	public static Bundle lastQzoneParams;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Shares nothing but keeps the parameters in lastQzoneParams; the share completes at once with ret 0, on the calling thread. */
	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		lastQzoneParams = params;
		if (listener != null) {
			try {
				listener.onComplete(new JSONObject().put("ret", 0));
			} catch (JSONException e) {
			}
		}
	}
}
