package com.garrenor.yuexinba.MyWebView;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Reports the page events to YueWebView's handler with the MessageInfo codes. A web link is
 * loaded in the same view with the headers WebViewConfig gives its URL; any other scheme (the
 * app's own deep links, tel:, market:, ...) is handed to the system.
 */
public class MyWebViewClient extends WebViewClient {
	private Activity mActivity;
	private Handler mHandler;

	public MyWebViewClient(Handler mHandler, Activity mActivity) {
		this.mHandler = mHandler;
		this.mActivity = mActivity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url == null) {
			return false;
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			HashMap<String, String> header = WebViewConfig.getUrlHeader(url);
			if (header != null) {
				view.loadUrl(url, header);
			} else {
				view.loadUrl(url);
			}
			// A page was opened from this one, so there is a page to go back to.
			mHandler.sendEmptyMessage(MessageInfo.PAGE_OVER_LOAD);
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mActivity.startActivity(intent);
				mHandler.sendEmptyMessage(MessageInfo.MSG_START_SPECIAL_URL);
			} catch (ActivityNotFoundException e) {
				// No app takes this scheme: the link does nothing.
			}
		}
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		mHandler.sendEmptyMessage(MessageInfo.PAGE_STARTED);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mHandler.sendEmptyMessage(MessageInfo.PAGE_FINISH);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		mHandler.sendEmptyMessage(MessageInfo.PAGE_ERROR);
	}
}
