/* Stand-in for the Tencent QQ Android SDK: no network, no real sign-in or sharing; it answers its callers plainly. */
package com.tencent.t;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts nothing to Tencent Weibo: each post completes on the main thread with ret 0. */
public class Weibo {

	public Weibo(Context context, QQToken token) {
	}

	public void sendText(String content, IUiListener listener) {
		reply(listener);
	}

	public void sendPicText(String content, String picPath, IUiListener listener) {
		reply(listener);
	}

	private void reply(final IUiListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onComplete(new JSONObject().put("ret", 0));
				} catch (JSONException e) {
				}
			}
		});
	}
}
