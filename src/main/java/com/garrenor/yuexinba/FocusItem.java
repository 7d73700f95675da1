package com.garrenor.yuexinba;

import com.jallatix.android.JallaTixAdNative;
import com.sixth.adwoad.NativeAdView;

/**
 * A banner of the recommend page. type "1" theme, "2" paper, "3" inform, "4" book detail,
 * "5" web page; the two ad types carry their ad view in adwoNativead or mobiNativead.
 */
public class FocusItem {
	public static final String TYPE_ADWO_AD = "adwo_ad";
	public static final String TYPE_MOBI_AD = "mobi_ad";

	private String imgurl;
	private String type;
	private String id;

	public NativeAdView adwoNativead = null;
	public JallaTixAdNative mobiNativead = null;

	public FocusItem(String imgurl, String type, String id) {
		this.imgurl = imgurl;
		this.type = type;
		this.id = id;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}
}
