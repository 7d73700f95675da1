/*
 * Shares to Sina Weibo through StatusesAPI. share(type, listener) stores the listener in a static
 * field, then shares at once when a token exists, or starts a Weibo login and shares after it
 * succeeds. With imgUrl set, prepareThumb downloads and shrinks the picture on a pool thread and
 * then messages the handler. The handler uploads the picture with the text, or falls back to text
 * only. mListener turns the server reply into success or failure and clears the stored token on
 * some error codes.
 */
package com.garrenor.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.lib.BitmapUtils;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.YueApplication;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.openapi.ErrorInfo;
import com.sina.weibo.sdk.openapi.StatusList;
import com.sina.weibo.sdk.openapi.StatusesAPI;

/**
 * 微博分享接口
 */
public class WBShareApi extends ShareAPI {

	/** 微博Token */
	private Oauth2AccessToken mAccessToken;

	/**
	 * Rebuilt on every send from the token read at that moment, so a token saved by a login that
	 * just finished is used.
	 */
	private StatusesAPI mStatusesAPI;

	/** 分享的图片的缩略图 */
	private Bitmap shareBitmap;

	private static final int IMG_DATA_FINISH = 1;

	private static final int IMG_DATA_PREPARE = 2;

	private static final int IMG_DATA_FAILED = 3;

	public static OnShareListener onShareListener = null;

	/**
	 * Created when the object is built, so the sends it triggers run on the constructing thread's
	 * looper. IMG_DATA_PREPARE expects the image URL in msg.obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case IMG_DATA_PREPARE:
				String imgUrl = (String) msg.obj;
				prepareThumb(imgUrl);
				break;
			case IMG_DATA_FAILED:
				sendTextMsg(getShareContent());
				break;
			case IMG_DATA_FINISH:
				sendImageMsg(getShareContent(), shareBitmap);
				break;
			}
		}
	};

	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				// Replies are classified by their JSON prefix. "{\"created_at\"" reports success,
				// "{\"statuses\"" reports nothing, any other text reports failure, and an empty
				// reply reports nothing.
				if (response.startsWith("{\"statuses\"")) {
					StatusList statuses = StatusList.parse(response);
					if (statuses != null) {
						int total_number = statuses.total_number;
					}
				} else if (response.startsWith("{\"created_at\"")) {
					if (onShareListener != null) {
						onShareListener.onShareSuccess();
					}
				} else {
					if (onShareListener != null) {
						onShareListener.onShareFailed();
					}
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ErrorInfo info = ErrorInfo.parse(e.getMessage());
			if (info != null) {
				try {
					int error_code = Integer.parseInt(info.error_code);
					// The same rule as WBLoginManager.checkToken applies: a code above 21101
					// clears the stored token, and failure is reported either way.
					if (error_code > 21101) {
						// 清除Token
						AccessTokenKeeper.clear(YueApplication.getAppContext());
					}
				} catch (Exception e2) {
				}
			}

			if (onShareListener != null) {
				onShareListener.onShareFailed();
			}
		}
	};

	public WBShareApi(Activity activity) {
		super(activity);
	}

	public void share(int type, final OnShareListener onShareListener) {
		// Static, so a newer WBShareApi replaces the listener of an earlier one still waiting for
		// a reply.
		WBShareApi.onShareListener = onShareListener;
		if (WBLoginManager.isTokenValid()) {
			share();
		} else {
			WBLoginManager.getToken(activity,
					new WBLoginManager.OnGetTokenListener() {

						@Override
						public void onSuccess() {
							share();
						}

						@Override
						public void onException() {

						}

						@Override
						public void onCancel() {

						}
					});
		}
	}

	private void prepareThumb(final String imgUrl) {
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				// shareBitmap is written on the pool thread and read by the handler only after the
				// message posted below.
				shareBitmap = HttpDownloader.loadImageFromUrl(imgUrl);
				if (shareBitmap != null) {
					shareBitmap = BitmapUtils.zoomOutBitmap(shareBitmap, 1048576);
				}

				// A failed download, or a null from zoomOutBitmap, sends the text without a
				// picture.
				if (shareBitmap == null) {
					handler.sendEmptyMessage(IMG_DATA_FAILED);
				} else {
					handler.sendEmptyMessage(IMG_DATA_FINISH);
				}
			}
		});
	}

	private String getShareContent() {
		// For example, a tag, title and summary totalling 150 characters keep their first 120
		// characters, then a space and the full jumpUrl are appended.
		String content = "#" + activity.getResources().getString(R.string.app_name)
				+ "#" + title + "  " + summary;
		if (content.length() > 120) {
			content = content.substring(0, 120);
		}
		content += " " + jumpUrl;
		return content;
	}

	private void share() {
		if (!TextUtils.isEmpty(imgUrl)) {
			prepareThumb(imgUrl);
		} else {
			sendTextMsg(getShareContent());
		}
	}

	private void sendTextMsg(String content) {
		mAccessToken = AccessTokenKeeper.readAccessToken(activity);
		mStatusesAPI = new StatusesAPI(mAccessToken);
		mStatusesAPI.update(content, null, null, mListener);
	}

	private void sendImageMsg(String content, Bitmap bitmap) {
		mAccessToken = AccessTokenKeeper.readAccessToken(activity);
		mStatusesAPI = new StatusesAPI(mAccessToken);
		mStatusesAPI.upload(content, bitmap, null, null, mListener);
	}
}
