/*
 * Posts a share to Tencent Weibo using the QQ login token, sending text alone or text with a
 * picture when imgUrl is set. share(listener) checks the QQ session first; if it is invalid,
 * reShare logs in again and calls share() on success. The picture is downloaded on a pool thread,
 * and the result is handed back through the Handler created in the constructor. TQQApiListener
 * then maps the SDK reply onto the stored onShareListener. The static shareApp posts a promotional
 * message at most once per calendar day and ignores the result.
 */
package com.garrenor.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpDownloader;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.yuexinba.QQLoginManager;
import com.tencent.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TWBShareApi extends ShareAPI {

	/**
	 * Created in the constructor, so the download results and login failures run on the
	 * constructing thread's looper.
	 */
	private Handler handler = null;
	private Weibo mWeibo = null;
	/**
	 * Set by share(listener) and read by the login callbacks and TQQApiListener; it may stay null,
	 * so every use is guarded.
	 */
	private OnShareListener onShareListener = null;

	public TWBShareApi(Activity activity) {
		super(activity);
		handler = new Handler();
	}

	/**
	 * Builds the text from the fields without changing them, so a retry sends the same text. The
	 * tag, title, two spaces and summary are cut to 120 characters before the jump link is added,
	 * so the link is never cut.
	 */
	private String getShareContent() {
		String content = "#" + activity.getResources().getString(R.string.app_name)
				+ "#" + title + "  " + summary;
		if (content.length() > 120) {
			content = content.substring(0, 120);
		}
		content += " " + jumpUrl;
		return content;
	}

	private void reShare() {
		// onSuccess calls share() directly, which builds a new Weibo from the refreshed token;
		// only the failure and cancel reports are posted to the handler.
		QQLoginManager.login(activity, new QQLoginManager.OnQQLoginListener() {

			@Override
			public void onSuccess() {
				share();
			}

			@Override
			public void onFailed() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (onShareListener != null) {
							onShareListener.onShareFailed();
						}
					}
				});
			}

			@Override
			public void onCancel() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (onShareListener != null) {
							onShareListener.onShareCanceled();
						}
					}
				});
			}
		}, true);
	}

	public void share(OnShareListener onShareListener) {
		this.onShareListener = onShareListener;
		// With a valid session the share starts at once; otherwise it waits on the login result.
		if (!QQLoginManager.getQQAuth().isSessionValid()) {
			reShare();
		} else {
			share();
		}
	}

	private void share() {
		mWeibo = new Weibo(activity, QQLoginManager.getQQAuth().getQQToken());
		if (TextUtils.isEmpty(imgUrl)) {
			mWeibo.sendText(getShareContent(), new TQQApiListener());
		} else {
			// showWait here is matched by the hideWait in the posted runnable, which runs whether
			// or not the download succeeded.
			showWait();
			ThreadPoolUtils.execute(new Runnable() {

				@Override
				public void run() {
					final Bitmap bitmap = HttpDownloader
							.loadImageFromUrl(imgUrl);
					handler.post(new Runnable() {

						@Override
						public void run() {
							// A failed download reports failure and sends nothing; it does not
							// fall back to text.
							if (bitmap == null) {
								if (onShareListener != null) {
									onShareListener.onShareFailed();
								}
							} else {
								// The downloaded bitmap is used only as a success check;
								// sendPicText gets the path that FileUtils.getTempPath derives
								// from imgUrl.
								String filePaht = FileUtils.getTempPath(imgUrl);
								mWeibo.sendPicText(getShareContent(), filePaht,
										new TQQApiListener());
							}
							hideWait();
						}
					});
				}
			});
		}
	}

	public static void shareApp(Activity activity) {
		// The feature is enabled only when the config value is 1, which is the default when the
		// key is missing.
		if (AppConfig.getConfig("login_share_state", 1) == 1) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			final String today = sDateFormat.format(new Date());
			final String preday = AppUtils.getShareWeiboDay();
			// The stored day is written on every path below, so a second call on the same calendar
			// day posts nothing, whether or not the first post succeeded.
			if (!preday.equals(today)) {
				final IUiListener listener = new IUiListener() {

					@Override
					public void onError(UiError arg0) {

					}

					@Override
					public void onComplete(Object arg0) {

					}

					@Override
					public void onCancel() {

					}
				};
				String tempContent = AppConfig.getConfig("login_share_content",
						"今天无意中发现了一个读书应用，觉得不错，推荐给大家使用   http://share.example/appshow/");
				// A non-empty splash motto replaces the configured text and is followed by the
				// fixed app link.
				if (!TextUtils.isEmpty(AppUtils.getFlashScreenMottoContent())) {
					tempContent = AppUtils.getFlashScreenMottoContent()
							+ "  http://share.example/appshow/";
				}
				final String content = tempContent;
				String tempUrl = AppConfig.getConfig("login_share_img_url",
						"http://files.example/share_img.jpg");
				// A non-empty splash image URL replaces the configured image URL.
				if (!TextUtils.isEmpty(AppUtils.getSplashImgUrl())) {
					tempUrl = AppUtils.getSplashImgUrl();
				}
				final String imgUrl = tempUrl;

				// Binds to the calling thread's looper, so shareApp must be called from a thread
				// that has one, such as the main thread.
				final Handler handler = new Handler();
				final Weibo mWeibo = new Weibo(activity, QQLoginManager
						.getQQAuth().getQQToken());
				if (TextUtils.isEmpty(imgUrl)) {
					mWeibo.sendText(content, listener);
					AppUtils.setShareWeiboDay(today);
				} else {
					ThreadPoolUtils.execute(new Runnable() {

						@Override
						public void run() {
							final Bitmap bitmap = HttpDownloader
									.loadImageFromUrl(imgUrl);
							handler.post(new Runnable() {

								@Override
								public void run() {
									// If the image cannot be downloaded, the text is posted alone
									// with a null listener.
									if (bitmap == null) {
										mWeibo.sendText(content, null);
										AppUtils.setShareWeiboDay(today);
									} else {
										String filePaht = FileUtils
												.getTempPath(imgUrl);
										mWeibo.sendPicText(content, filePaht,
												listener);
										AppUtils.setShareWeiboDay(today);
									}
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * 用来响应分享到腾讯微博的操作 回调
	 */
	private class TQQApiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			// A ret of 0 reports success. A ret of 100030 runs reShare, which logs in and shares
			// again with the same listener. Any other ret, or a reply without "ret", reports
			// failure.
			try {
				JSONObject json = (JSONObject) response;
				int ret = json.getInt("ret");
				if (ret == 0) {
					if (onShareListener != null) {
						onShareListener.onShareSuccess();
					}
				} else if (ret == 100030) {
					reShare();
				} else {
					if (onShareListener != null) {
						onShareListener.onShareFailed();
					}
				}
			} catch (JSONException e) {
				if (onShareListener != null) {
					onShareListener.onShareFailed();
				}
			}
		}

		/**
		 * A cancel from the SDK is reported as onShareFailed, not onShareCanceled.
		 */
		@Override
		public void onCancel() {
			if (onShareListener != null) {
				onShareListener.onShareFailed();
			}
		}

		@Override
		public void onError(UiError error) {
			if (onShareListener != null) {
				onShareListener.onShareFailed();
			}
		}
	}

}
