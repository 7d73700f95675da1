/* Stand-in for the Sina Weibo Android SDK: no network, no real sign-in or posting; it answers its callers plainly. */
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

/** Posts nothing: each post is kept in {@link #sent} and completes on the main thread with a created status echoing the text. */
public class StatusesAPI {
	/** The texts posted, in order. */
	public static final java.util.List<String> sent = new java.util.ArrayList<String>();

	public StatusesAPI(Oauth2AccessToken accessToken) {
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		reply(content, listener);
	}

	public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
		reply(content, listener);
	}

	private void reply(final String content, final RequestListener listener) {
		sent.add(content);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete("{\"created_at\":\"" + new java.util.Date() + "\",\"text\":"
							+ JSONObject.quote(content) + "}");
				}
			}
		});
	}
}
