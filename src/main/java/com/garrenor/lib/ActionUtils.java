/*
 * Turns an action URL into an Intent. getActionParams splits the query into a decoded key/value
 * map. parseAction then loads the class named by "page", keeps the Intent only if it resolves to
 * an exported activity, and copies every other pair in as a String extra. Each step returns null
 * when the URL gives nothing usable.
 */
package com.garrenor.lib;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.garrenor.yuexinba.YueApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 处理action协议
 */
public class ActionUtils {
	
	public static Intent parseAction(String url) {
		/* 参数格式：scheme://host?page=完整类名&key=value...
		 * page 指定要打开的类（须为清单中对外开放的 activity），其余参数作为 extra 传入
		 * */
		Intent intent = null;
		HashMap<String, String> hashMap = getActionParams(url);
		if(hashMap != null) {
			String className = hashMap.get("page");
			if (!TextUtils.isEmpty(className)) {
				intent = new Intent();
				try {
					Class<?> mClass = Class.forName(className);
					intent.setClass(YueApplication.getAppContext(), mClass);
					// Only the activities that the manifest lets other apps open may be named.
					ActivityInfo info = intent.resolveActivityInfo(
							YueApplication.getAppContext().getPackageManager(), 0);
					// An unresolvable or unexported target makes the whole action yield null, not
					// an Intent without a target.
					if (info == null || !info.exported) {
						return null;
					}
					Iterator<Map.Entry<String, String>> it = hashMap.entrySet()
							.iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						String key = entry.getKey();
						String value = entry.getValue();

						if (!"page".equals(key)) {
							intent.putExtra(key, value);
						}
					}
				} catch (java.lang.ClassNotFoundException e) {
					intent = null;
				}
			}
		}
		return intent;
	}

	public static HashMap<String, String> getActionParams(String url) {
		HashMap<String, String> hashMap = null;
		if(!TextUtils.isEmpty(url)) {
			hashMap = new HashMap<String, String>();
			int index = url.indexOf("?");
			if(index != -1) {
				//Stringពីក្រោយតួអក្សរ ?
				String paramsUri = url.substring(index + 1);
				String[] paramsArray = paramsUri.split("&");
				for (String pair : paramsArray) {
					String[] key_value = pair.split("=");
					if (key_value.length == 2) {
						String key = key_value[0];
						String value = key_value[1];
						try {
							// Only values are decoded; keys stay raw. A malformed escape throws
							// and is swallowed, which keeps the undecoded value.
							value = URLDecoder.decode(value, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (Throwable e) {
						}
						// 忽略空的 key 或 value
						if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
							hashMap.put(key, value);
						}
					}
				}
			}   else {
				hashMap = null;
			}
		}
		
		return hashMap;
	}
}
