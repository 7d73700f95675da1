/* Stand-in for the Tencent QQ Android SDK: no network, no real sign-in or sharing; it answers its callers plainly. */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class QQShare {
	/** The parameters of the last share. */
	public static Bundle lastParams;

	public QQShare(Context context, QQToken token) {
	}

	/** Shares nothing but keeps the parameters in lastParams; the share completes at once with ret 0, on the calling thread. */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastParams = params;
		if (listener != null) {
			try {
				listener.onComplete(new JSONObject().put("ret", 0));
			} catch (JSONException e) {
			}
		}
	}
}
