/*
 * Shares a link to QZone. share() fills a Bundle from the inherited fields, with no session check
 * beforehand. doShareToQzone() creates a Tencent instance from QQLoginManager.APP_ID and calls
 * shareToQzone on a new thread. Cancel, error and completion are posted through the Handler to the
 * stored listener on the thread that built this object.
 */
package com.garrenor.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.garrenor.yuexinba.QQLoginManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

public class QZoneShareApi extends ShareAPI {

	private Handler handler = null;

	private OnShareListener onShareListener = null;

	private Tencent tencent;

	public QZoneShareApi(Activity activity) {
		super(activity);
		handler = new Handler();
	}
	
	public void share(OnShareListener onShareListener){
		this.onShareListener = onShareListener;
		final Bundle params = new Bundle();
		params.putInt("req_type", 0);
		params.putString("title", title);// 标题
		params.putString("summary", summary);
		params.putString("targetUrl", jumpUrl);

		// The image key is always sent as a list; with a null or empty imgUrl it is an empty list
		// rather than absent.
		ArrayList<String> imageUrls = new ArrayList<String>();
		if (!TextUtils.isEmpty(imgUrl)) {
			imageUrls.add(imgUrl);
		}
		params.putStringArrayList("imageUrl", imageUrls);

		doShareToQzone(params);
	}

	private void doShareToQzone(final Bundle params) {
		final Activity activity = this.activity;
		// A fresh Tencent instance is made on each share and kept in the field so the worker
		// thread can reach it.
		tencent = Tencent.createInstance(QQLoginManager.APP_ID, activity);
		new Thread(new Runnable() {

			@Override
			public void run() {
				tencent.shareToQzone(activity, params, new IUiListener() {

					@Override
					public void onCancel() {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (QZoneShareApi.this.onShareListener != null) {
									QZoneShareApi.this.onShareListener.onShareCanceled();
								}
							}
						});
					}

					@Override
					public void onError(UiError uierror) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (QZoneShareApi.this.onShareListener != null) {
									QZoneShareApi.this.onShareListener.onShareFailed();
								}
							}
						});
					}

					@Override
					public void onComplete(Object obj) {
						// Any completion counts as success; the response is cast but its contents
						// are not inspected.
						try {
							JSONObject jsonObject = (JSONObject) obj;
						} catch (Exception e) {
						}

						handler.post(new Runnable() {

							@Override
							public void run() {
								if (QZoneShareApi.this.onShareListener != null) {
									QZoneShareApi.this.onShareListener.onShareSuccess();
								}
							}
						});
					}
				});
			}

		}).start();
	}

}
