/* Stand-in for the Sina Weibo Android SDK: no network, no real sign-in or posting; it answers its callers plainly. */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
