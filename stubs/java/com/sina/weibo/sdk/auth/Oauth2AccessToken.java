/* Stand-in for the Sina Weibo Android SDK: no network, no real sign-in or posting; it answers its callers plainly. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String token = "";
	private long expiresTime = 0;

	public Oauth2AccessToken() {
	}

	/** Reads access_token and expires_in (seconds from now) from an authorization result. */
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (bundle != null) {
			token.setToken(bundle.getString("access_token", ""));
			String expiresIn = bundle.getString("expires_in");
			if (!TextUtils.isEmpty(expiresIn)) {
				token.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
			}
		}
		return token;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
