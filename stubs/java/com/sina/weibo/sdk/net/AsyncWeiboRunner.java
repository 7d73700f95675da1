/* Stand-in for the Sina Weibo Android SDK: no network, no real sign-in or posting; it answers its callers plainly. */
package com.sina.weibo.sdk.net;

import android.os.Handler;
import android.os.Looper;

/** Sends nothing: every request completes on the main thread with an empty JSON object. */
public class AsyncWeiboRunner {

	public static void requestAsync(String url, WeiboParameters params, String httpMethod,
			final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onComplete("{}");
				}
			}
		});
	}
}
