/*
 * Holds shared sizes, texts, limits and result codes for the doodle feature, all computed once
 * when the class is first loaded. Sizes come from MobileUtil.dpToPx. Texts and the maximum text
 * size are read through AppConfig, each with a key plus a resource id or a number.
 */
package com.tencent.qqlive.doodle.base;

import android.graphics.Bitmap;

import cn.zalratec.main.R;

import com.garrenor.lib.AppConfig;
import com.tencent.qqlive.doodle.util.DoodleImageUtil;
import com.tencent.qqlive.doodle.util.MobileUtil;

public class DoodleConstant {
	public final static int CTRL_ICON_SIZE = MobileUtil.dpToPx(30);
	public final static int CTRL_ICON_RADIUS = MobileUtil.dpToPx(30);
	public final static int MAX_IDEL_DISTANCE = MobileUtil.dpToPx(10);

    //文字，图片，贴图相关
	public static final String DEFAULT_CONTENT = AppConfig.getConfigTips("doodle_default_content", R.string.doodle_default_content);
	public static final String MAX_TEXT_SIZE_TIPS = AppConfig.getConfigTips("doodle_max_text_size_tips", R.string.doodle_max_text_size_tips);
	public static final String MIN_TEXT_SIZE_TIPS = AppConfig.getConfigTips("doodle_min_text_size_tips", R.string.doodle_min_text_size_tips);
	public static final int MAX_TEXT_SIZE = AppConfig.getConfig("doodle_max_text_size", 50);
	/**
	 * Error codes 0 to 4 form one set. The two button codes below form a separate set and reuse
	 * the values 1 and 2.
	 */
	public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_OUT_OF_MEMORY_KEY = 1;
	public static final int ERROR_SAVE_DOODLE_ERROR_KEY = 2;
    public static final int ERROR_PICTURE_LOAD_ERROR = 3;
	public static final int ERROR_EDITED_CANCLE = 4;
	public static final int ERROR_EDITED_CANCLE_BUTTON_OK = 1;
	public static final int ERROR_EDITED_CANCLE_BUTTON_CANCEL = 2;
	/**
	 * These sizes are static but not final, so code elsewhere can change them after the class
	 * loads.
	 */
	public static int TEXT_STROKE_SIZE = MobileUtil.dpToPx(2);
	public static int TEXT_SHADOW_SIZE = MobileUtil.dpToPx(2);
	public static int TEXT_WIDTH = MobileUtil.dpToPx(90);
	public static int TEXT_HEIGHT = MobileUtil.dpToPx(32);
	public static int TEXT_X = MobileUtil.dpToPx(18);
	public static int TEXT_Y = MobileUtil.dpToPx(27);
	public static int TEXT_IMAGE_WIDTH = MobileUtil.dpToPx(126);
	public static int TEXT_IMAGE_HEIGHT = MobileUtil.dpToPx(112);
	public static int PURE_TEXT_WIDTH = MobileUtil.dpToPx(126);
	public static int PURE_TEXT_HEIGHT = MobileUtil.dpToPx(67);
	public static int PAINT_STROKE_WIDTH = MobileUtil.dpToPx(8);
	public static final DoodleImageUtil.TextImage DEFAULT_PURE_TEXT_IMAGE = new DoodleImageUtil.TextImage();

	/**
	 * Returns the bitmap's height, or TEXT_IMAGE_HEIGHT when the bitmap is null.
	 */
	public static int getImageHeight(Bitmap textBitmap) {
		if (textBitmap == null) {
			return TEXT_IMAGE_HEIGHT;
		}
		return textBitmap.getHeight();
	}

}
