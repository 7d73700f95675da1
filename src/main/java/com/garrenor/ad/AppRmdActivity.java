/*
 * Shows one native ad as a full page: logo, image, title, star rating, description, a people count
 * and a status button. The ad is looked up by the "id" intent extra through
 * JallatixNativeAdManager. A tip bubble picks one of two avatar and text sets by AppUtils.getSexy.
 * Clicks on the button or image go to the ad, and the ad's status listener keeps the button text
 * current. The ad is attached to the content layout in onCreate and detached in onDestroy.
 */
package com.garrenor.ad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.jallatix.android.JallaTixAdNative;
import com.jallatix.android.JallaTixAdStatusListener;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.ui.RCImageView;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.YueApplication;

public class AppRmdActivity extends SlideActivity {

	private JallaTixAdNative nativeAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_app);
		
		// Without an id, or when no loaded ad has that id, the screen closes at once and no view
		// is filled.
		String id = getIntent().getStringExtra("id");
		if(TextUtils.isEmpty(id)){
			finish();
			return;
		}
		nativeAd = JallatixNativeAdManager.getInstance(this).getNativeAdById(id);
		if(nativeAd == null){
			finish();
			return;
		}
		initTitleBar();
		int sexy = AppUtils.getSexy(YueApplication.getAppContext());
		// Value 1 selects the second tip set; any other value falls back to set 0.
		if (sexy == 1) {
			initTipsView(1);
		} else {
			initTipsView(0);
		}
		final float mDensity = getResources().getDisplayMetrics().density;

		ImageView nai_logo = (ImageView) findViewById(R.id.native_sample_item_lgo);
		String url = nativeAd.getLogo();
		ImageDownLoader.loadImage(url, nai_logo, 0);

		int fillWidth = AppUtils.getScreenWidth(this)
				- AppUtils.dip2px(this, 20);
		ImageView nai_image = (ImageView) findViewById(R.id.native_sample_item_image);
		android.view.ViewGroup.LayoutParams params = nai_image.getLayoutParams();
		ImageDownLoader.loadImage(nativeAd.getImage(), nai_image, params,
				fillWidth, 0, 0, 0);

		TextView nai_title = (TextView) findViewById(R.id.native_sample_item_title);
		String title = nativeAd.getTitle();
		nai_title.setText(title);

		double stars = nativeAd.getStar();

		// Truncation splits the rating: 3.5 gives 3 full stars plus a half star, while 4.0 gives 4
		// full stars and no half.
		int zheng = (int) stars;

		// 半星
		final ImageView half = new ImageView(this);
		// Every star icon shares this one square size of 10 × density pixels, for example 20 px at
		// density 2.
		android.view.ViewGroup.LayoutParams lay = new android.view.ViewGroup.LayoutParams(
				(int) (10 * mDensity), (int) (10 * mDensity));
		half.setLayoutParams(lay);
		half.setBackgroundResource(R.drawable.star_2);

		LinearLayout nai_l = (LinearLayout) findViewById(R.id.native_sample_item_stars);

		for (int i = 0; i < zheng; i++) {
			// 整星
			ImageView one = new ImageView(this);
			one.setLayoutParams(lay);
			one.setBackgroundResource(R.drawable.star);
			nai_l.addView(one);
		}

		// 半星显示
		if (zheng != stars) {
			// There is a single half-star view, so it is added at most once, right after the full
			// stars.
			nai_l.addView(half);
		}

		// 空星显示
		if (zheng == 0) {
			// With no full stars the row is 5 empty icons, or 4 after a half star (rating 0.5).
			for (int i = 0; i < 5 - (zheng != stars ? 1 : 0); i++) {
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(lay);
				iv.setBackgroundResource(R.drawable.star_none);
				nai_l.addView(iv);
			}
		} else {
			// 5 icons in all: the full stars, the half star if any, then empty ones.
			for (int i = 0; i < 5 - zheng - (zheng != stars ? 1 : 0); i++) {
				// For a 3.5 rating this runs 5 − 3 − 1 = 1 time.
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(lay);
				iv.setBackgroundResource(R.drawable.star_none);
				nai_l.addView(iv);
			}
		}

		TextView nai_brief = (TextView) findViewById(R.id.native_sample_item_brief);
		String brief = nativeAd.getDesc();
		nai_brief.setText(brief);

		TextView nai_people = (TextView) findViewById(R.id.native_sample_item_people);
		nai_people.setText("有" + nativeAd.getPeople() + "人正在玩");

		final Button download2 = (Button) findViewById(R.id.native_sample_item_downlaod_btn_bottom);
		Integer object = nativeAd.getState();
		// 5 is the fallback status used when the ad reports none.
		int status = 5;
		if (object != null) {
			status = (Integer) object;
		}
		download2.setText(StringUtils.convertStatus(status));
		download2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				nativeAd.performClick();
			}
		});
		nai_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				nativeAd.performClick();
			}
		});

		nativeAd.setJallaTixAdStatusListener(new JallaTixAdStatusListener() {
			@Override
			public void updateAdStatus(int adId, int status) {
				// Only events for this page's ad update the button, and each status-3 event for it
				// calls Config.add_goldcion again.
				if (nativeAd.getAdId() != adId) {
					return;
				}
				download2.setText(StringUtils.convertStatus(status));
				if (status == 3) {
					Config.add_goldcion(YueApplication.getAppContext());
				}
			}
		});
		nativeAd.attachToView((ViewGroup) findViewById(R.id.layout_content));
	}

	/**
	 * Tip set 0 takes the bage avatar and text, and any other value takes the bamei ones. An
	 * avatar flag of 1 means avatarUrl holds an index into Config.avatar_icon; otherwise avatarUrl
	 * is loaded as an image URL.
	 */
	private void initTipsView(int sexy) {
		RCImageView user_img_iv = (RCImageView) findViewById(R.id.chatting_avatar_iv);
		SmilesTextView contentTv = (SmilesTextView) findViewById(R.id.chatting_content_itv);
		int avatar;
		String avatarUrl;
		String content;
		if (sexy == 0) {
			avatar = Config.bage_avatar;
			avatarUrl = Config.bage_avatar_url;
			content = AppConfig.getConfigTips("app_recommend_bage",
					R.string.app_recommend_bage);
		} else {
			avatar = Config.bamei_avatar;
			avatarUrl = Config.bamei_avatar_url;
			content = AppConfig.getConfigTips("app_recommend_bamei",
					R.string.app_recommend_bamei);
		}
		if (avatar == 1) {
			try {
				int avatarID = Integer.parseInt(avatarUrl);
				// An out-of-range index falls back to icon 0, and a non-numeric value leaves the
				// avatar unset through the empty catch.
				if (avatarID >= Config.avatar_icon.length || avatarID < 0) {
					avatarID = 0;
				}
				user_img_iv.setImageBitmap(ImageDownLoader.getInstance()
						.loadImage(Config.avatar_icon[avatarID]));
			} catch (NumberFormatException e) {
			}
		} else {
			ImageDownLoader.loadImage(avatarUrl, user_img_iv, 0);
		}
		contentTv.setMultiText(content);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only Back is handled, closing with the slide-right animation; every other key returns
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			ret = true;
		}
		return ret;
	}

	private void initTitleBar() {
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// The wider layout forwards its clicks to the back button, so both share one handler.
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// nativeAd is null when onCreate closed early, so detach runs only after a successful
		// lookup.
		if(nativeAd != null){
			nativeAd.detachFromView();
		}
	}
}
