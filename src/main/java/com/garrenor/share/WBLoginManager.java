/*
 * Static helpers around the stored Sina Weibo token, always read through AccessTokenKeeper with
 * the application context. isTokenValid only checks for a non-empty token. checkToken asks the
 * server about the token and clears it on some error codes. getToken stores its listener in the
 * static field and starts WBLoginActivity, which calls back through that field. Only one listener
 * is held at a time, so a later getToken call replaces an earlier one.
 */
package com.garrenor.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garrenor.yuexinba.YueApplication;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.openapi.ErrorInfo;

public class WBLoginManager {
	/**
	 * 用于查询Token信息的URL
	 */
	private static String getTokenInfo = "https://api.weibo.com/oauth2/get_token_info";

	/**
	 * 获取Token的回调
	 */
	public interface OnGetTokenListener {

		/**
		 * 获取成功
		 */
		void onSuccess();

		/**
		 * 获取错误
		 */
		void onException();

		/**
		 * 用户取消
		 */
		void onCancel();
	}

	/**
	 * Written by getToken and read by WBLoginActivity.AuthListener; it stays set after the login
	 * finishes.
	 */
	public static OnGetTokenListener onGetTokenListener = null;

	/**
	 * 校验Token是否可用
	 */
	public static void checkToken() {
		Oauth2AccessToken mCurrentToken = AccessTokenKeeper
				.readAccessToken(YueApplication.getAppContext());
		// Without a stored token there is nothing to check, so no request is sent.
		if (mCurrentToken == null
				|| TextUtils.isEmpty(mCurrentToken.getToken())) {
			return;
		}
		WeiboParameters params = new WeiboParameters();
		params.put("access_token", mCurrentToken.getToken());
		AsyncWeiboRunner.requestAsync(getTokenInfo, params, "POST",
				new RequestListener() {

					@Override
					public void onComplete(String response) {

					}

					@Override
					public void onWeiboException(WeiboException e) {
						ErrorInfo info = ErrorInfo.parse(e.getMessage());
						if (info != null) {
							try {
								int error_code = Integer
										.parseInt(info.error_code);
								// For example, an error code of 21332 clears the stored token,
								// while 21100 keeps it. A non-numeric code throws, and the
								// exception is swallowed, so the token is kept.
								if (error_code > 21101) {
									// 清除Token
									AccessTokenKeeper
											.clear(YueApplication.getAppContext());
								}
							} catch (Exception e2) {
							}
						}
					}
				});
	}

	/**
	 * 判断token是否有效
	 */
	public static boolean isTokenValid() {
		// Only checks that a token string is stored; its expiry is not examined here.
		boolean ret = false;
		Oauth2AccessToken mCurrentToken = AccessTokenKeeper
				.readAccessToken(YueApplication.getAppContext());
		if (mCurrentToken != null
				&& !TextUtils.isEmpty(mCurrentToken.getToken())) {
			ret = true;
		}
		return ret;
	}

	public static void getToken(Activity activity, OnGetTokenListener listener) {
		// With a null activity nothing starts, and the previous listener is kept.
		if (activity != null) {
			onGetTokenListener = listener;
			Intent intent = new Intent();
			intent.setClass(activity, WBLoginActivity.class);
			intent.putExtra(WBLoginActivity.IS_NEED_LOGIN, false);
			activity.startActivity(intent);
		}
	}
}
