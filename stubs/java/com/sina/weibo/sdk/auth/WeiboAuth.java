/* Stand-in for the Sina Weibo Android SDK: no network, no real sign-in or posting; it answers its callers plainly. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
