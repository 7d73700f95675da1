/* Stand-in for the Tencent QQ Android SDK: no network, no real sign-in or sharing; it answers its callers plainly. */
package com.tencent.connect.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login completes on the main thread with ret 0 and a plain open id and token, valid for 90
 * days, so the caller's code after a QQ login runs.
 */
public class QQAuth {
	private static final String OPEN_ID = "STANDINQQOPENID00000000000000001";
	private static final String ACCESS_TOKEN = "STANDINQQACCESSTOKEN000000000001";
	private static final long EXPIRES_IN = 7776000;

	private final QQToken token = new QQToken();
	private long expiresAt = 0;

	private QQAuth() {
	}

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token.getAccessToken()) && !TextUtils.isEmpty(token.getOpenId())
				&& expiresAt > System.currentTimeMillis();
	}

	public QQToken getQQToken() {
		return token;
	}

	public void setAccessToken(String accessToken, String expiresInSecond) {
		long expires = Long.parseLong(expiresInSecond);
		token.set(accessToken, expires);
		expiresAt = System.currentTimeMillis() + expires * 1000;
	}

	public void setOpenId(Context context, String openId) {
		token.setOpenId(openId);
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setAccessToken(ACCESS_TOKEN, String.valueOf(EXPIRES_IN));
				setOpenId(null, OPEN_ID);
				if (listener != null) {
					try {
						listener.onComplete(new JSONObject().put("ret", 0).put("openid", OPEN_ID)
								.put("access_token", ACCESS_TOKEN).put("expires_in", EXPIRES_IN));
					} catch (JSONException e) {
					}
				}
			}
		});
		return 0;
	}
}
