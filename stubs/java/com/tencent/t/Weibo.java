/* Stand-in for the Tencent QQ Android SDK: no network, no real sign-in or sharing; it answers its callers plainly. */
package com.tencent.t;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts nothing to Tencent Weibo: each post is kept in {@link #sent} and completes on the main
 * thread with ret 0, or once with {@link #nextRet} when that is set (100030: log in again).
 */
public class Weibo {
	/** The texts posted, in order. */
	public static final java.util.List<String> sent = new java.util.ArrayList<String>();
	/** The ret of the next post only; 0 after it. */
	public static int nextRet = 0;

	public Weibo(Context context, QQToken token) {
	}

	public void sendText(String content, IUiListener listener) {
		reply(content, listener);
	}

	public void sendPicText(String content, String picPath, IUiListener listener) {
		reply(content, listener);
	}

	private void reply(String content, final IUiListener listener) {
		sent.add(content);
		final int ret = nextRet;
		nextRet = 0;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onComplete(new JSONObject().put("ret", ret));
				} catch (JSONException e) {
				}
			}
		});
	}
}
