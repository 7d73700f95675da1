/*
 * Opens the Square browser screen with a search URL, or shows a VIP toast instead when the check
 * is on and the user is not VIP. A null or empty URL falls back to the web index URL, and a launch
 * from Book also records page view 508.
 */
package com.norveza.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import cn.zalratec.main.R;

import com.norveza.beans.UserInfo;
import com.norveza.controller.Book;
import com.norveza.controller.Square;
import com.sq.sdk.log.Log4an;

/**
 * 跳转浏览器工具
 */
public class UcTools {

	public static void jumpToUc(Context context, String searchUrl) { // 默认vip检查
		jumpToUc(context, searchUrl, true);
	}

	/**
	 * 检查是否vip后再跳转到浏览器界面
	 * @param checkAuth 是否需要检查是否是vip
	 */
	public static void jumpToUc(Context context, String searchUrl, boolean checkAuth) {
		if (context == null) {
			Log4an.e("yhw.UcTools", "jumpToUc() context == null ");
			return;
		}
		// Returns before the intent is built, so a blocked user gets neither a launch nor a
		// page-view count.
		if (checkAuth && UserInfo.getInstance(context).isNotVIP()) {
			Toast.makeText(context, context.getResources().getString(R.string.vip_tips),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(searchUrl)) {
			searchUrl = Urls.getWebIndexUrl();
		}
		Intent intent = new Intent();
		intent.setClass(context, Square.class);
		intent.putExtra("searchurl", searchUrl);
		intent.putExtra("fullscreen", false); // 跳入浏览器 不全屏
		// Android needs the new-task flag to start an activity from a non-Activity context,
		// otherwise startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (context instanceof Book) {
			// 从书城跳转浏览器的统计
			PVCount.setPV(context.getApplicationContext(), 508);
		}
		context.startActivity(intent);
		try {
			((Activity)context).overridePendingTransition(R.anim.fade_in,R.anim.fade_in_from_bottom);
		} catch (Exception e) {
			Log4an.e("webview----->", "切入动画未知错误"); //context不一定能转成activity
		}
	}
}
