/*
 * Keeps one shared native ad, fetched with NativeAdView only while config key
 * app_recommend_adwo_detail_new equals 1. The parsed ADInfo and its view are stored together in
 * the receive callback alone. The getters stay null until the first ad arrives and keep the
 * previous ad when a later request fails.
 */
package com.garrenor.ad;

import android.content.Context;
import android.view.View;

import com.garrenor.lib.AppConfig;
import com.sixth.adwoad.ErrorCode;
import com.sixth.adwoad.NativeAdListener;
import com.sixth.adwoad.NativeAdView;

public class AdwoNativeAdManager {
	private static AdwoNativeAdManager instance;
	private ADInfo adInfo;
	private NativeAdView mNativeAd;
	private long lastLoadTime;

	public static AdwoNativeAdManager getInstance() {
		if (instance == null) {
			instance = new AdwoNativeAdManager();
		}
		return instance;
	}

	public void load(Context context) {
		long now = System.currentTimeMillis();
		if (now - lastLoadTime > 60000) {
			loadAd(context);
		}
	}

	private void loadAd(Context context) {
		boolean openAdwoFocus = AppConfig.getConfig(
				"app_recommend_adwo_detail_new", 0) == 1;
		if (openAdwoFocus) {
			// The stamp comes before the request outcome is known, so even a failed request blocks
			// reloads for 60000 ms. lastLoadTime starts at 0, so the first enabled call always
			// loads.
			lastLoadTime = System.currentTimeMillis();
			final NativeAdView ad = new NativeAdView(context,
					MyAdManager.getAdwoID(), false, null);
			ad.setAdListener(new NativeAdListener() {

				@Override
				public void onReceiveAd(String arg0) {
					adInfo = ADInfo.parse(arg0);
					mNativeAd = ad;
				}

				@Override
				public void onPresentScreen() {
				}

				@Override
				public void onFailedToReceiveAd(View arg0, ErrorCode arg1) {
				}

				@Override
				public void onDismissScreen() {
				}
			});
			ad.prepareAd();
		}
	}

	public ADInfo getAdInfo() {
		return adInfo;
	}

	public NativeAdView getNativeAd() {
		return mNativeAd;
	}
}
