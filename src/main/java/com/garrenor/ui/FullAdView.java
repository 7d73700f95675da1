/*
 * Shows a full-screen ad from one of two providers, at most once per interval read from Config.
 * Both show methods check isFullAdShowTime first, then build or reuse a cached static ad object.
 * Each ad is shown from the provider's ready callback, which also stores the show time through
 * AppUtils. destroy clears both cached objects so the next call builds new ones.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.view.View;

import com.jallatix.android.JallaTixAdPoster;
import com.jallatix.android.JallaTixAdPosterListener;
import com.garrenor.ad.MyAdManager;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.sixth.adwoad.ErrorCode;
import com.sixth.adwoad.InterstitialAd;
import com.sixth.adwoad.InterstitialAdListener;

public class FullAdView {
	private static InterstitialAd displayer;
	private static JallaTixAdPoster adv = null;
	
	public static void ShowAdwoView(final Activity activity,View root)
	{
		if (isFullAdShowTime(activity))
		{
			
			try
			{
				// Built once and then reused, so its listener keeps the activity of the call that
				// created it.
				if (displayer == null)
				{
					displayer = new InterstitialAd(activity, MyAdManager
							.getAdwoID(), false,
							new InterstitialAdListener() {
								public void onReceiveAd() {

								}

								@Override
								public void onLoadAdComplete() {
									if(activity!=null&&!activity.isFinishing())
									{
										try {
										
											displayer.displayAd();
											// The time is stored only after the ad is shown, so a
											// failed load does not start a new interval.
											AppUtils.setLastFullAdShowTime(activity, System.currentTimeMillis());
										} catch (Throwable e) {
			
										}
									}
								}

								@Override
								public void onFailedToReceiveAd(ErrorCode arg0) {

								}

								@Override
								public void onAdDismiss() {

								}

								@Override
								public void OnShow() {

								}
							});
				}
				if (displayer != null)
				{
					displayer.prepareAd();
				}
			}
			catch(Throwable e)
			{
				
			}
		}
	}
	public static void showAdJallatix(final Activity activity) {
		if (isFullAdShowTime(activity))
		{
			try
			{
				if (adv == null)
					adv = new JallaTixAdPoster(activity, MyAdManager
							.getJallatixFullID(), 3);
				if (adv != null) {
					// The listener is replaced on every call, so it refers to the latest activity.
					adv
							.setJallaTixAdPosterListener(new JallaTixAdPosterListener() {
								public void onJallaTixPosterPreShow() {
									if(activity!=null&&!activity.isFinishing())
									{
										try {
											
											if (adv != null)
											{
												adv.show();
												AppUtils.setLastFullAdShowTime(activity, System.currentTimeMillis());
											}
										} catch (Throwable e) {
		
										}
									}
									

								}

								@Override
								public void onJallaTixPosterError(String arg0) {

								}

								@Override
								public void onJallaTixPosterClose() {

								}

								@Override
								public void onJallaTixPosterClick() {
									ClickAd(activity);
								}

							});
				}
			} catch (Error e) {

			} catch (Exception e) {

			}
		}
		

	}

	public static void ClickAd(Activity activity) {
		Config.add_goldcion(activity);
	}
	private static boolean  isFullAdShowTime(android.app.Activity activity)
	{
		boolean ret=false;
		long lastShowTime=AppUtils.getLastFullAdShowTime(activity);
		long now=System.currentTimeMillis();
		// Both values are compared as they are. The gap must be strictly larger than the interval,
		// so an equal gap still returns false.
		if(now-lastShowTime>Config. getFullAdShowInternal())
		{
			ret=true;
		}
		return ret;
	}
	/**
	 * Releases the interstitial and the cached poster.
	 */
	public static void destroy(){
		if (displayer != null)
		{
			displayer.dismiss();
			displayer = null;
		}
		adv = null;
	}
}
