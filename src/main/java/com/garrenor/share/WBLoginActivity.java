/*
 * Runs Sina Weibo SSO authorization as soon as it is created and has no title bar. It forwards its
 * activity results to the SsoHandler so that AuthListener receives the outcome. A valid token is
 * saved through AccessTokenKeeper. Each outcome is reported to the static
 * WBLoginManager.onGetTokenListener, which WBLoginManager.getToken sets before starting this
 * activity. The activity finishes in every callback.
 */
package com.garrenor.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;

public class WBLoginActivity extends Activity {

	/** 微博认证实例 */
	private WeiboAuth mWeiboAuth;

	/** 微博Token */
	private Oauth2AccessToken mAccessToken;

	private SsoHandler mSsoHandler;

	/**
	 * 是否需要登录
	 */
	private boolean isNeedLogin = true;
	public static final String IS_NEED_LOGIN = "IS_NEED_LOGIN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(IS_NEED_LOGIN)) {
			// The default is true when the extra is absent; WBLoginManager.getToken always passes
			// false.
			isNeedLogin = intent.getBooleanExtra(IS_NEED_LOGIN, true);
		}

		mWeiboAuth = new WeiboAuth(this, "WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// Authorization starts here in onCreate, so the SSO flow begins immediately when the
		// activity opens.
		mSsoHandler = new SsoHandler(this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		if (mSsoHandler != null) {
			// The SSO flow returns through onActivityResult; without this forwarding, none of the
			// AuthListener callbacks would fire.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 微博认证授权回调类，授权成功后保存 Token 并通知监听者。
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// The token is saved only when its session is valid. An invalid token is not stored
			// and is reported as onException.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(WBLoginActivity.this,
						mAccessToken);
				if (WBLoginManager.onGetTokenListener != null) {
					WBLoginManager.onGetTokenListener.onSuccess();
				}
			} else {
				if (WBLoginManager.onGetTokenListener != null) {
					WBLoginManager.onGetTokenListener.onException();
				}
			}
			// Finishing in each callback closes the activity after every outcome, so the caller's
			// screen is shown again.
			finish();
		}

		@Override
		public void onCancel() {
			if (WBLoginManager.onGetTokenListener != null) {
				WBLoginManager.onGetTokenListener.onCancel();
			}
			finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			if (WBLoginManager.onGetTokenListener != null) {
				WBLoginManager.onGetTokenListener.onException();
			}
			finish();
		}
	}
}
