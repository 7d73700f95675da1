/*
 * Sends a link share to mobile QQ. share() packs the inherited title, summary, image URL and
 * target URL into a Bundle and logs in through QQLoginManager first if the QQ session is not
 * valid. doShareToQQ() then calls the Tencent QQShare SDK on a new thread. Every SDK or login
 * outcome is posted through the Handler to the stored listener, so setShareInfo must run before
 * share(), and a later share() on the same instance replaces the listener that earlier callbacks
 * reach.
 */
package com.garrenor.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.QQLoginManager;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQShareApi extends ShareAPI {

	/**
	 * 分享到手机腾讯QQ
	 */
	public static final int SHARE_QQ = 1;
	/**
	 * 分享到QQ空间
	 */
	public static final int SHARE_QZONE = 2;

	/**
	 * Created in the constructor with no Looper argument, so it posts to the thread that built
	 * this object rather than the SDK's worker thread.
	 */
	private Handler handler = null;

	private int mExtarFlag = 0x00;
	private QQShare mQQShare = null;

	private OnShareListener onShareListener = null;

	public QQShareApi(Activity activity) {
		super(activity);
		handler = new Handler();
	}

	public void share(int qqShare, OnShareListener onShareListener){
		this.onShareListener = onShareListener;
		// 分享到QQ
		final Bundle params = new Bundle();
		params.putString("title", title); // 标题
		params.putString("targetUrl", jumpUrl);// 调转url
		params.putString("summary", summary); // 摘要
		// A null or empty image URL leaves the imageUrl key out of the bundle rather than sending
		// an empty value.
		if (!TextUtils.isEmpty(imgUrl)) {
			params.putString("imageUrl", imgUrl);
		}
		params.putString("appName", activity.getResources()
				.getString(R.string.app_name));
		params.putInt("req_type", 1);
		params.putInt("cflag", mExtarFlag);

		// With no valid session the share waits for login: login success starts the share, while
		// login failure or cancel maps to onShareFailed or onShareCanceled without sharing.
		if (!QQLoginManager.getQQAuth().isSessionValid()) {
			QQLoginManager.login(activity, new QQLoginManager.OnQQLoginListener() {

				@Override
				public void onSuccess() {
					doShareToQQ(params);
				}

				@Override
				public void onFailed() {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (QQShareApi.this.onShareListener != null) {
								QQShareApi.this.onShareListener.onShareFailed();
							}
						}
					});
				}

				@Override
				public void onCancel() {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (QQShareApi.this.onShareListener != null) {
								QQShareApi.this.onShareListener.onShareCanceled();
							}
						}
					});
				}
			}, false);
		} else {
			doShareToQQ(params);
		}

	}

	private void doShareToQQ(final Bundle params) {
		final Activity activity = this.activity;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The QQShare is built from the current session token, so it is created only after
				// any login started in share() has succeeded.
				mQQShare = new QQShare(activity, QQLoginManager.getQQAuth().getQQToken());
				mQQShare.shareToQQ(activity, params, new IUiListener() {

					@Override
					public void onCancel() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (QQShareApi.this.onShareListener != null) {
									QQShareApi.this.onShareListener.onShareCanceled();
								}
							}
						});
					}

					@Override
					public void onComplete(Object response) {
						// Every completion is reported as success; ret is read but not compared,
						// and a failed cast or missing key is swallowed.
						try {
							JSONObject jsonResponse = (JSONObject) response;
							jsonResponse.getInt("ret");
						} catch (Exception e) {
						}

						handler.post(new Runnable() {

							@Override
							public void run() {
								if (QQShareApi.this.onShareListener != null) {
									QQShareApi.this.onShareListener.onShareSuccess();
								}
							}
						});
					}

					@Override
					public void onError(UiError e) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (QQShareApi.this.onShareListener != null) {
									QQShareApi.this.onShareListener.onShareFailed();
								}
							}
						});
					}
				});
			}

		}).start();
	}

}
