/* Stand-in for the Tencent QQ Android SDK: no network, no real sign-in or sharing; it answers its callers plainly. */
package com.tencent.connect.auth;

public class QQToken {
	private String openId;
	private String accessToken;
	private long expireTimeInSecond;

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpireTimeInSecond() {
		return expireTimeInSecond;
	}

	void set(String accessToken, long expireTimeInSecond) {
		this.accessToken = accessToken;
		this.expireTimeInSecond = expireTimeInSecond;
	}

	void setOpenId(String openId) {
		this.openId = openId;
	}
}
