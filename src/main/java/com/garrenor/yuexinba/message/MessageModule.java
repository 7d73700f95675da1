/*
 * Sends one chat message to the server on a background thread and reports the outcome on the main
 * thread through OnResponseListener. sendMessage picks the picture path when the item has a
 * non-empty imgUrl and the text path otherwise; both read the sender account from AppUtils. Each
 * send makes a Handler on the main looper, does the network work on a new Thread, turns the reply
 * into an integer code, and posts the callback back, so listeners may update views. A code of zero
 * means success, and any other value reaches onFailed along with the messageId.
 */
package com.garrenor.yuexinba.message;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.UrlBuilder;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.YueApplication;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageModule {

	/**
	 * Callbacks run on the main thread, and messageId echoes the id the caller passed in so it can
	 * match the result to its row.
	 */
	public interface OnResponseListener {
		public void onSuccess(int messageId);
		public void onFailed(int messageId, int errCode);
	}
	
	/**
	 * A non-empty imgUrl wins even when content is also set, so a picture item never sends its
	 * text.
	 */
	public static void sendMessage(int messageId, MessageItem item, OnResponseListener onResponseListener) {
		if (!TextUtils.isEmpty(item.imgUrl)) {
			sendPic(messageId, item.imgUrl, item.imgWidth, item.imgHeight, item.account, AppUtils.getAccount(), onResponseListener);
		} else {
			sendContennt(messageId, item.content, item.account, AppUtils.getAccount(), onResponseListener);
		}
	}
	
	private static void sendContennt(final int messageId, final String content, final String toAccount, final String meAccount, final OnResponseListener onResponseListener) {
		final Handler handler = new Handler(Looper.getMainLooper());  
		new Thread() {
			
			@Override
			public void run() {
				super.run();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("to", toAccount);
				map.put("from", meAccount);
				map.put("mes", content);
				String result = HttpRequest.sendPOSTRequestStr(UrlBuilder.makeSendMsgUrl(),
						map, 3);
				// -1 stays when the reply is not valid JSON, and -2 marks the "failed" string from
				// HttpRequest. A reply without errCode yields 0 from optInt and counts as success.
				int errTmp = -1;
				if ("failed".equals(result)) {
					errTmp = -2;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(result);
						errTmp = jsonObj.optInt("errCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final int errCode = errTmp;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (errCode == 0) {
							if (onResponseListener != null) {
								onResponseListener.onSuccess(messageId);
							}
						} else {
							if (onResponseListener != null) {
								onResponseListener.onFailed(messageId, errCode);
							}
						}
					}
				});
			}
		}.start();
	}
	
	private static void sendPic(final int messageId,final String path, final int width, final int height, final String toAccount, final String meAccount, final OnResponseListener onResponseListener) {
		final Handler handler = new Handler(Looper.getMainLooper());  
		new Thread() {
			
			@Override
			public void run() {
				super.run();
				// Here imgUrl is a local file path. A missing file shows a tip dialog and fails
				// with code -1 without any upload.
				File file = new File(path);
				if (!file.exists()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							MyDialogs.ShowTipDialog(YueApplication.getAppContext(), 1, R.string.pic_no_exist, 0);
							if (onResponseListener != null) {
								onResponseListener.onFailed(messageId, -1);
							}
						}
					});
					return;
				}
				
				String url = UrlBuilder.makeSendPicUrl();
				String result = SendPicUtils.uploadFile(file, url, meAccount,toAccount, width, height);
				int errTmp = -1;
				if (result == null) {
					errTmp = -2;
				} else {
					try {
						JSONObject jsonObj = new JSONObject(result);
						errTmp = jsonObj.optInt("errCode");
						String imgUrl = jsonObj.optString("path");
						// On success the stored row's image URL is replaced by the server path
						// before the listener runs, so a reload shows the uploaded image.
						if (errTmp == 0) {
							MessageDBHelper.getInstance().updateChatImgUrl(messageId, imgUrl);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final int errCode = errTmp;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (errCode == 0) {
							if (onResponseListener != null) {
								onResponseListener.onSuccess(messageId);
							}
						} else {
							if (onResponseListener != null) {
								onResponseListener.onFailed(messageId, errCode);
							}
						}
					}
				});
			}
		}.start();
	}
}
