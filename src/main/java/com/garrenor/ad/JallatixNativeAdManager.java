/*
 * Wraps a JallaTixAdNativeFactory that is asked for a batch of ads at construction, and offers
 * several ways to pick one from its current list. The on/off flag is read once, when the singleton
 * is created from config key app_recommend_jallatix_state_new. Contexts passed to later
 * getInstance calls are ignored. When the flag is off, the factory is never built and every
 * instance lookup returns null before touching it. Lookups return null on an empty list, and all
 * but getNativeAd() catch any Throwable.
 */
package com.garrenor.ad;

import android.content.Context;
import android.text.TextUtils;

import com.jallatix.android.JallaTixAdNative;
import com.jallatix.android.JallaTixAdNativeFactory;
import com.jallatix.android.JallaTixAdNativeFactoryListener;
import com.jallatix.android.JallaTixManager;
import com.garrenor.lib.AppConfig;

import java.util.ArrayList;

public class JallatixNativeAdManager {

	private static JallatixNativeAdManager instance;

	private JallaTixAdNativeFactory mJallaTixAdNativeFactory;

	private int mAdWidth;

	private boolean state = true;

	/**
	 * Cursor for the rotation in getNativeAd(); it resets to 0 whenever it reaches the list size.
	 */
	private int lastIndex = 0;

	public static JallatixNativeAdManager getInstance(Context context) {
		if (instance == null) {
			instance = new JallatixNativeAdManager(context);
		}
		return instance;
	}

	private JallatixNativeAdManager(final Context context) {

		state = AppConfig.getConfig("app_recommend_jallatix_state_new", 0) == 1;

		if (!state) {
			return;
		}
		int width = context.getResources().getDisplayMetrics().widthPixels;
		float density = context.getResources().getDisplayMetrics().density;
		// Ad width is the screen width less 20 × density pixels, and height is 7/20 of that width.
		// For example, 1080 px at density 3 gives 1020 × 357.
		mAdWidth = (int) (width - 20 * density);

		JallaTixManager.getInstance().initJallaTixManager(context,
				MyAdManager.getJallatixPublishID());
		mJallaTixAdNativeFactory = new JallaTixAdNativeFactory(context,
				MyAdManager.getJallatixNativeID(), mAdWidth, mAdWidth * 7 / 20);
		mJallaTixAdNativeFactory
				.setJallaTixAdNativeGroupListener(new JallaTixAdNativeFactoryListener() {
					@Override
					public void onJallaTixNativeGroupSuccess(
							JallaTixAdNativeFactory arg0) {
						System.out.println("onJallaTixNativeGroupSuccess:");
					}

					@Override
					public void onJallaTixNativeGroupLoadSuccess(
							JallaTixAdNativeFactory arg0) {
						System.out.println("onJallaTixNativeGroupLoadSuccess:");
					}

					@Override
					public void onJallaTixNativeGroupError(
							JallaTixAdNativeFactory arg0, String arg1) {
						System.out.println("onJallaTixNativeGroupError:" + arg1);
					}
				});
		mJallaTixAdNativeFactory.setIsModule(false);
		mJallaTixAdNativeFactory.LoadAds(10);

	}

	public JallaTixAdNative getNativeAd() {
		JallaTixAdNative jallaTixAd = null;
		if (!state) {
			return jallaTixAd;
		}
		ArrayList<JallaTixAdNative> list = mJallaTixAdNativeFactory
				.getAdNatives();
		if (list != null && list.size() > 0) {
			// The wrap also covers a list that shrank since the last call. With 3 ads, successive
			// calls return indexes 0, 1, 2, 0, and so on.
			if (lastIndex >= list.size()) {
				lastIndex = 0;
			}
			jallaTixAd = list.get(lastIndex);
			lastIndex++;
			return jallaTixAd;
		} else {
			return null;
		}
	}

	public JallaTixAdNative getNativeAdByName(String appName,String bookid) {
		JallaTixAdNative jallaTixAd = null;
		if (!state) {
			return jallaTixAd;
		}
		// An exact title match wins. An empty name, or no match, falls through to the hash pick
		// keyed by bookid.
		if(!TextUtils.isEmpty(appName)){
			try {
				ArrayList<JallaTixAdNative> list = mJallaTixAdNativeFactory.getAdNatives();
				if (list != null) {
					JallaTixAdNative nativeAd = null;
					for (int i = 0, size = list.size(); i < size; i++) {
						nativeAd = list.get(i);
						if (nativeAd == null) {
							continue;
						}
						String title = nativeAd.getTitle();
						if (!appName.equals(title)) {
							continue;
						}
						jallaTixAd = nativeAd;
						break;
					}
				}
			} catch (Throwable e) {
			}
		}
		if(jallaTixAd == null){
			jallaTixAd = getNativeAd(bookid);
		}
		return jallaTixAd;
	}

	public JallaTixAdNative getNativeAd(String key) {
		JallaTixAdNative jallaTixAd = null;
		if (!state || TextUtils.isEmpty(key)) {
			return jallaTixAd;
		}
		try {
			// The same key maps to the same ad as long as the list size holds; for example, a code
			// of 17 over 5 ads gives index 2.
			int code = Math.abs(key.hashCode());
			ArrayList<JallaTixAdNative> list = mJallaTixAdNativeFactory
					.getAdNatives();
			if (list != null && list.size() > 0) {
				int index = code % list.size();
				jallaTixAd = list.get(index);
			}
		} catch (Throwable e) {
		}
		return jallaTixAd;
	}

	public JallaTixAdNative getRamdomNativeAd() {
		JallaTixAdNative jallaTixAd = null;
		if (!state) {
			return jallaTixAd;
		}
		try {
			ArrayList<JallaTixAdNative> list = mJallaTixAdNativeFactory
					.getAdNatives();
			if (list != null && list.size() > 0) {
				// Draws 0 to 9, then reduces by the list size, so with 3 ads a draw of 7 picks
				// index 1.
				int index = (int) (Math.random() * 10);
				index %= list.size();
				jallaTixAd = list.get(index);
			}
		} catch (Throwable e) {
		}
		return jallaTixAd;
	}

	public JallaTixAdNative getNativeAdWithoutUrl(String url) {
		JallaTixAdNative jallaTixAd = null;
		if (!state || TextUtils.isEmpty(url)) {
			return jallaTixAd;
		}
		try {
			ArrayList<JallaTixAdNative> list = mJallaTixAdNativeFactory
					.getAdNatives();
			if (list == null) {
				return jallaTixAd;
			}
			int index = -1;
			JallaTixAdNative tmp;
			for (int i = 0; i < list.size(); i++) {
				tmp = list.get(i);
				if (url.equals(getNativeAdImgUrl(tmp))) {
					index = i;
					break;
				}
			}
			// Picks a neighbour of the ad with that image: the previous one for a match past index
			// 0, otherwise the next one. No match (-1) gives index 0. A match at 0 in a one-item
			// list gives index 1, and so null.
			if (index > 0) {
				index--;
			} else {
				index++;
			}
			if (index < list.size()) {
				jallaTixAd = list.get(index);
			}
		} catch (Throwable e) {
		}
		return jallaTixAd;
	}

	public JallaTixAdNative getNativeAdById(String id) {
		JallaTixAdNative jallaTixAd = null;
		if (!state || TextUtils.isEmpty(id)) {
			return jallaTixAd;
		}
		try {
			ArrayList<JallaTixAdNative> list = mJallaTixAdNativeFactory
					.getAdNatives();
			if (list == null) {
				return jallaTixAd;
			}
			JallaTixAdNative tmp;
			for (int i = 0; i < list.size(); i++) {
				tmp = list.get(i);
				// Ids are compared as decimal text, so "42" matches ad id 42 but "042" does not.
				if (id.equals(String.valueOf(getNativeAdId(tmp)))) {
					jallaTixAd = tmp;
					break;
				}
			}
		} catch (Throwable e) {
		}
		return jallaTixAd;
	}

	/**
	 * A null ad yields a null URL instead of throwing.
	 */
	public static String getNativeAdImgUrl(JallaTixAdNative mobiNativeAd) {
		String imgurl = null;
		if (mobiNativeAd != null) {
			imgurl = mobiNativeAd.getImage();
		}
		return imgurl;
	}

	/**
	 * A null ad yields id 0.
	 */
	public static int getNativeAdId(JallaTixAdNative mobiNativeAd) {
		int id = 0;
		if (mobiNativeAd != null) {
			id = mobiNativeAd.getAdId();
		}
		return id;
	}
}
