/*
 * Holds server-sent configuration in two maps, one for ints and one for strings, filled by
 * setAppConfig from a JSON object's "config_int" and "config_string" sections. Keys listed as
 * constants in SharedPreferencesKey are also written to preferences through AppUtils. This lets
 * the getters fall back to the last stored value when the map lacks them, e.g. before any server
 * reply. Lookups go to the map first, then to preferences for listed keys, then to the caller's
 * default. The set of listed keys is built once by reflection when the class loads.
 */
package com.garrenor.lib;

import android.text.TextUtils;

import com.garrenor.yuexinba.YueApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Iterator;

import org.json.JSONObject;

public class AppConfig {
	private static HashMap<String, Integer> hashMapInt;
	private static HashMap<String, String> hashMapString;
	private final static String TAG = "AppConfig";
	/**
	 * Must be declared before init: static initialisers run in textual order, so a "= null" placed
	 * after init would wipe the set that traverseSharedPreferencesKey just filled.
	 */
	private static HashSet<String> sharedPrefrenceKeySet = null;
	private static Object lock = new Object();
	/**
	 * Exists only to run traverseSharedPreferencesKey during class initialisation, before any
	 * getter or setter reads the key set.
	 */
	private static boolean init = AppConfig.traverseSharedPreferencesKey();

	public static void setAppConfig(JSONObject jsonObj) {
		// Each section present in the JSON clears its map and refills it, while an absent section
		// leaves its map as it was. If a section is not a JSON object, optJSONObject gives null,
		// keys() throws, and the swallowed exception leaves that map empty.
		synchronized (lock) {
			if (jsonObj != null) {
				try {
					if (jsonObj.has("config_int")) {// 判断是否有指定的元素
						JSONObject jsonObjInt = jsonObj
								.optJSONObject("config_int");
						if (hashMapInt == null) {
							hashMapInt = new HashMap<String, Integer>();
						}
						hashMapInt.clear();
						Iterator<?> iter = jsonObjInt.keys();
						if (iter != null) {
							while (iter.hasNext()) {
								String configName = (String) iter.next();
								if (!TextUtils.isEmpty(configName)) {
									// MIN_VALUE marks a miss for optInt, so non-numeric values are
									// skipped, and a value equal to Integer.MIN_VALUE cannot be
									// configured.
									int configValue = jsonObjInt.optInt(
											configName, Integer.MIN_VALUE);
									if (configValue != Integer.MIN_VALUE) {
										hashMapInt.put(configName, configValue);
										if (isSharedPreferenceKey(configName)) {
											AppUtils.setValueToPrefrences(
													configName, configValue);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {

				}
				try {
					if (jsonObj.has("config_string")) {// 是否有指定的元素
						JSONObject jsonObjStr = jsonObj
								.optJSONObject("config_string");
						if (hashMapString == null) {
							hashMapString = new HashMap<String, String>();
						}
						hashMapString.clear();
						Iterator<?> iter = jsonObjStr.keys();
						if (iter != null) {
							while (iter.hasNext()) {
								String configName = (String) iter.next();
								if (!TextUtils.isEmpty(configName)) {
									// optString stores non-string JSON values as their text form,
									// e.g. 5 becomes "5".
									String configValue = jsonObjStr
											.optString(configName);
									if (configValue != null) {
										hashMapString.put(configName,
												configValue);
										if (isSharedPreferenceKey(configName)) {
											AppUtils.setValueToPrefrences(
													configName, configValue);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * get int config value, if not find then read from SharePrefrence,
	 * otherwise return defaultValue
	 */
	public static int getConfig(String configKey, int defaultValue) {
		int ret = defaultValue;
		if (!TextUtils.isEmpty(configKey)) {
			boolean isFindedConfig = false;
			// The lock only guards the map against a concurrent setAppConfig; preferences are read
			// after it is released.
			synchronized (lock) {
				if (hashMapInt != null) {
					Integer value = hashMapInt.get(configKey);
					if (value != null) {
						ret = value.intValue();
						isFindedConfig = true;
					}
				}
			}
			// Keys not listed in SharedPreferencesKey never reach preferences, so they yield
			// defaultValue until the server sends them.
			if (!isFindedConfig && isSharedPreferenceKey(configKey)) {//是否是sharedPref 的key 值，如果是，再将内容取出来
				ret = AppUtils.getValueFromPrefrences(configKey, defaultValue);
			}
		}
		return ret;
	}

	/**
	 * get String config value, if not find then read from SharePrefrence
	 */
	public static String getConfig(String configKey, String defaultValue) {
		String ret = defaultValue;
		if (!TextUtils.isEmpty(configKey)) {
			boolean isFindedConfig = false;
			synchronized (lock) {
				if (hashMapString != null) {
					String value = hashMapString.get(configKey);//先从 config 中取出对应的值
					if (value != null) {
						ret = value;
						isFindedConfig = true;
					}
				}
			}
			if (!isFindedConfig && isSharedPreferenceKey(configKey)) {//没有取到且是sharedpref的key，则从sharedpref里面取出对应的值
				ret = AppUtils.getValueFromPrefrences(configKey, defaultValue);
			}
		}
		return ret;
	}

	/**
	 * The string resource is the default, or "" if it cannot be loaded; a server value for
	 * configKey overrides it.
	 */
	public static String getConfigTips(String configKey, int strResId) {
		String defalutTips = "";
		try {
			defalutTips = YueApplication.getAppContext().getResources()
					.getString(strResId);
		} catch (Exception e) {

		}
		return AppConfig.getConfig(configKey, defalutTips);
	}

	public static String getConfigTips(String configKey, int strResId,
			Object... tipsFormateParams) {
		// E.g. a template "%d left" with argument 3 gives "3 left"; if the template and arguments
		// do not fit, the unformatted template is returned.
		String strTemplete = AppConfig.getConfigTips(configKey, strResId);// 模板
		try {
			if (strTemplete != null) {
				strTemplete = String.format(strTemplete, tipsFormateParams);// 按照模板格式输出
			}
		} catch (IllegalFormatException e) {

		}
		return strTemplete;
	}

	/**
	 * 列出哪些字符串需要缓存到SharedPreferences中，以便在网络不好的情况下默认使用这些缓存的数值。
	 * 
	 * 定义key时，请注意key名的统一风格
	 */
	public static class SharedPreferencesKey {
		/** 加框最大数量 */
		public static final String doodle_max_text_size = "doodle_max_text_size";
		/** 最大字号提示文字 */
		public static final String doodle_max_text_size_tips = "doodle_max_text_size_tips";
		/** 最小字号提示 */
		public static final String doodle_min_text_size_tips = "doodle_min_text_size_tips";
		/** 弹框次数 */
		public static final String doodle_max_pop_up_count = "doodle_max_pop_up_count";
		/** 无内容时的提示语 */
		public static final String doodle_default_content = "doodle_default_content";
		/** 创建涂鸦加载图片提示语 */
		public static final String doodle_loading_pic = "doodle_loading_pic";

		/** 开通test按钮 */
		public static final String OPEN_BTN_NEW = "open_btn_new";

		/** bamei推荐数据 */
		public static final String APP_RECOMMEND_JALLATIX_STATE = "app_recommend_jallatix_state_new";
		public static final String APP_RECOMMEND_ADWO_DETAIL = "app_recommend_adwo_detail_new";
		public static final String APP_RECOMMEND_ADWO_FOCUS = "app_recommend_adwo_focus_new";
		public static final String APP_RECOMMEND_BAMEI = "app_recommend_bamei";
		public static final String APP_RECOMMEND_TIPS = "app_recommend_tips";
		public static final String APP_RECOMMEND_BAGE = "app_recommend_bage";
		/** end */

		/** 预览图片加载提示语 */
		public static final String photo_preview_loading_pic = "photo_preview_loading_pic";
		/** 预览图片保存成功 */
		public static final String photo_preview_save_success = "photo_preview_save_success";
		/** 预览图片保存失败 */
		public static final String photo_preview_save_error = "photo_preview_save_error";

		public static final String TIAN_ID_ADCHINA_BANNER = "tian_id_adchina_banner";
		public static final String TIAN_ID_ADCHINA_FULL = "tian_id_adchina_full";
		public static final String YUE_ID_ADCHINA_BANNER = "yue_id_adchina_banner";
		public static final String YUE_ID_ADCHINA_FULL = "yue_id_adchina_full";
		public static final String TIAN_ID_ADWO = "tian_id_adwo";
		public static final String YUE_ID_ADWO = "yue_id_adwo";

		//登陆分享内容
		public static final String LOGIN_SHARE_CONTENT = "login_share_content";
		public static final String LOGIN_SHARE_IMG_URL = "login_share_img_url";
		public static final String NEW_THING_BG = "new_thing_bg";
		public static final String CRASH_GATHER = "crash_gather";
		
		/** 开关 */
		//登陆是否分享
		public static final String APP_LOGIN_SHARE = "login_share_state";
		public static final String RELEASE_OPEN_RESOURCE = "release_open_resource";
		public static final String SHARE_WB = "SHARE_WB";//微博
		public static final String SHARE_QWB = "SHARE_QWB";//腾讯微博
		public static final String SHARE_QQ = "SHARE_QQ";//QQ分享
		public static final String SHARE_QZONE = "SHARE_QZONE";//QQ空间	
		public static final String SHARE_WX = "SHARE_WX";//微信
		public static final String content_no_secret = "content_no_secret";//（开关）防自己可见
		public static final String doodle_click_can_doodle =  "doodle_click_can_doodle" ;//（开关）控制是否可以点击“涂鸦”按钮
		public static final String getMsgFastModeInternal = "getMsgFastModeInternal";
		public static final String getMsgNormalModeInternal = "getMsgNormalModeInternal";
	}

	public static class Key {

	}

	private static boolean traverseSharedPreferencesKey() {
		// Every declared field's value is read, and fields that are not Strings throw and are
		// skipped. Any String constant added to SharedPreferencesKey therefore becomes a persisted
		// key with no other change.
		Class<SharedPreferencesKey> t = SharedPreferencesKey.class;
		SharedPreferencesKey sharedPreferencesKey = new SharedPreferencesKey();
		Field[] fs = t.getDeclaredFields();
		if (sharedPrefrenceKeySet == null) {
			sharedPrefrenceKeySet = new HashSet<String>();
		}
		sharedPrefrenceKeySet.clear();
		for (Field ff : fs) {
			try {
				String key = (String) ff.get(sharedPreferencesKey);
				if (!TextUtils.isEmpty(key)) {
					sharedPrefrenceKeySet.add(key);
				}
			} catch (Throwable e) {
			}
		}
		return true;
	}

	/**
	 * Takes no lock: the set is filled during class initialisation and only read afterwards.
	 */
	private static boolean isSharedPreferenceKey(String key) {
		boolean ret = false;
		if (sharedPrefrenceKeySet != null) {
			ret = sharedPrefrenceKeySet.contains(key);
		}
		return ret;
	}

}
