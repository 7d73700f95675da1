/*
 * Static helpers that open screens, each building an Intent with the needed extras, starting it
 * from the given activity and, in most cases, playing a left-push transition. Several return
 * without doing anything when a key argument is empty, and those that reach system apps swallow
 * any failure.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.zalratec.main.R;

import com.garrenor.ad.AppRmdActivity;
import com.garrenor.data.NewThingsItem;
import com.garrenor.data.UserInfo;
import com.garrenor.lib.ActionUtils;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Utils;
import com.garrenor.ui.MyDialogs;
import com.garrenor.yuexinba.MyWebView.DownloadScan;
import com.garrenor.yuexinba.MyWebView.FavouriteActivity;
import com.garrenor.yuexinba.MyWebView.YueWebView;
import com.garrenor.yuexinba.circle.FeedDetailActivity;
import com.garrenor.yuexinba.circle.MsgListActivity;
import com.garrenor.yuexinba.circle.PersonTimeline;
import com.garrenor.yuexinba.message.ChatActivity;

import java.io.File;

public class SwitchPage {
	
	/**
	 * Returns without navigating if the user or its account is missing; otherwise copies every
	 * profile field into extras keyed by Personinfo constants.
	 */
	public static void gotoPersonInfo(Activity fromActivity, UserInfo item, boolean showSendMesBtn) {
		if (item == null || TextUtils.isEmpty(item.getAccount())) {
			return;
		}
		Intent i = new Intent();
		i.putExtra(Personinfo.ACCOUNT, item.getAccount());
		i.putExtra(Personinfo.AVATAR, item.getAvatar());
		i.putExtra(Personinfo.AVATAR_URL, item.getAvatar_url());
		i.putExtra(Personinfo.FAV_AUTHOR, item.getFavAuthor());
		i.putExtra(Personinfo.FAV_NOVEL, item.getFavNovel());
		i.putExtra(Personinfo.MOTTO, item.getMotto());
		i.putExtra(Personinfo.SEX, item.getSexy());
		i.putExtra(Personinfo.NICKNAME, item.getNickname());
		i.putExtra(Personinfo.LOCATION, item.getLocation());
		i.putExtra(Personinfo.SHOW_SEND_BTN, showSendMesBtn);
		i.setClass(fromActivity, Personinfo.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);

	}

	public static void gotoPersonInfo(Activity fromActivity, String account,
			String nickname, String avatarUrl, boolean showSendMesBtn) {
		if (TextUtils.isEmpty(account)) {
			return;
		}
		Intent i = new Intent();
		i.putExtra(Personinfo.ACCOUNT, account);
		i.putExtra(Personinfo.NICKNAME, nickname);
		// The AVATAR flag is derived from the URL: "0" when it starts with "http", "1" otherwise,
		// including null.
		if (avatarUrl != null && avatarUrl.startsWith("http")) {
			i.putExtra(Personinfo.AVATAR, "0");
		} else {
			i.putExtra(Personinfo.AVATAR, "1");
		}
		i.putExtra(Personinfo.AVATAR_URL, avatarUrl);
		i.putExtra(Personinfo.SHOW_SEND_BTN, showSendMesBtn);
		i.setClass(fromActivity, Personinfo.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);

	}

	/**
	 * Sends only account, nickname and the button flag, with no avatar extras.
	 */
	public static void gotoPersonInfo(Activity fromActivity, String account,
			String nickname, boolean showSendMesBtn) {
		if (TextUtils.isEmpty(account)) {
			return;
		}
		Intent i = new Intent();
		i.putExtra(Personinfo.ACCOUNT, account);
		i.putExtra(Personinfo.NICKNAME, nickname);
		i.putExtra(Personinfo.SHOW_SEND_BTN, showSendMesBtn);
		i.setClass(fromActivity, Personinfo.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);

	}

	public static void gotoBookDetail(Activity fromActivity, String bookid) {
		if (TextUtils.isEmpty(bookid)) {
			return;
		}
		Intent i = new Intent();
		i.putExtra("bookid", bookid);
		i.setClass(fromActivity, BookDetail.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * When not logged in, shows a tip dialog and then opens Login instead of the chat screen.
	 */
	public static void gotoChat(Activity fromActivity, String account,
			String nickname, String avatarUrl) {
		if (!AppUtils.isLogined()) {
			String tip = "亲，你没有登录，还不能给我发消息/smile01";
			int def = 1;
			// Same avatar rule as gotoPersonInfo: a URL starting with "http" gives 0, anything
			// else, null included, gives 1; "" + def turns it into "0" or "1".
			if (avatarUrl != null && avatarUrl.startsWith("http")) {
				def = 0;
			}
			MyDialogs.ShowDialog(fromActivity, "" + def, avatarUrl, nickname,
					tip, 1);
			goLoginActivity(fromActivity);
		} else {
			Intent i = new Intent();
			i.putExtra(ChatActivity.ACCOUNT, account);
			i.putExtra(ChatActivity.NICKNAME, nickname);
			i.putExtra(ChatActivity.AVATAR_URL, avatarUrl);
			i.setClass(fromActivity, ChatActivity.class);
			fromActivity.startActivity(i);
			fromActivity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}

	public static void goAppRecommendActivity(Activity fromActivity, String id) {
		Intent i = new Intent();
		i.putExtra("id", id);
		i.setClass(fromActivity, AppRmdActivity.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);

	}

	public static void gotoWebView(Activity fromActivity, String url) {
		Intent i = new Intent();
		i.putExtra(YueWebView.URL, url);
		i.setClass(fromActivity, YueWebView.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	public static void gotoDownloadScan(Activity fromActivity) {
		Intent i = new Intent();
		i.setClass(fromActivity, DownloadScan.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * Opens the file with whatever app handles its MIME type from Utils; any exception, such as no
	 * matching app, is swallowed and the caller gets no signal.
	 */
	public static void gotoSysFileManager(Activity fromActivity, String filename) {
		try {
			Intent openfile = new Intent();
			openfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			openfile.setAction(Intent.ACTION_VIEW);
			File file = new File(filename);
			String type = Utils.getMIMEType(file);
			openfile.setDataAndType(Uri.fromFile(file), type);
			fromActivity.startActivity(openfile);
			fromActivity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} catch (Exception e) {
		}
	}

	public static void gotoExternalBrowser(Activity fromActivity, String url) {
		if (TextUtils.isEmpty(url))
			return;
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			fromActivity.startActivity(intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			fromActivity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} catch (Throwable e) {
		}
	}

	/**
	 * Sends a plain-text share intent with subject and body; if no app can take it, the error is
	 * swallowed.
	 */
	public static void gotoSysShare(Activity fromActivity, String subject,
			String content) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			fromActivity.startActivity(intent);
			fromActivity.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		} catch (Throwable e) {
		}
	}

	public static void gotoNewThing(Activity fromActivity) {
		Intent i = new Intent();
		i.setClass(fromActivity, NewThings.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	public static void goNewThingPublish(Activity fromActivity) {
		Intent i = new Intent();
		i.setClass(fromActivity, NewThingsPublish.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	public static void gotoOnLineFriend(Activity fromActivity) {
		Intent i = new Intent();
		i.setClass(fromActivity, OnLineFriend.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * The which value travels as the int extra "from".
	 */
	public static void gotoWebFavourite(Activity fromActivity,int which) {
		Intent i = new Intent();
		i.setClass(fromActivity, FavouriteActivity.class);
		i.putExtra("from", which);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * Opens the in-app TingshuSetting screen, unlike goTingshuSetting below.
	 */
	public static void gotoTingshuSetting(Activity fromActivity) {
		Intent i = new Intent();
		i.setClass(fromActivity, TingshuSetting.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	public static void gotoSearchFriend(Activity fromActivity) {
		Intent i = new Intent();
		i.setClass(fromActivity, SearchFriendActivity.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * Opens the system text-to-speech settings by action string; if the device can't handle it, a
	 * tip dialog is shown instead, and no transition is played either way.
	 */
	public static void goTingshuSetting(Activity fromActivity) {
		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("com.android.settings.TTS_SETTINGS");
			fromActivity.startActivity(intent);
		} catch (Throwable e) {
			MyDialogs.ShowTipDialog(fromActivity, 2, "对不起，你手机不支持此设置", 0);
		}
	}

	public static void goLoginActivity(Activity fromActivity) {
		Intent i = new Intent();
		i.setClass(fromActivity, Login.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * Extras use literal string keys here rather than constants, so the names must match what
	 * PersonTimeline reads.
	 */
	public static void goPersonTimeLine(Activity fromActivity, String account,
			String nickname, int avatar, String avatarUrl,
			boolean isAvatarClickable) {
		Intent i = new Intent();
		i.putExtra("account", account);
		i.putExtra("nickname", nickname);
		i.putExtra("avatar", avatar);
		i.putExtra("avatarUrl", avatarUrl);
		i.putExtra("isAvatarClickable", isAvatarClickable);
		i.setClass(fromActivity, PersonTimeline.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	public static void goCircleMsgListActivity(Activity fromActivity) {
		Intent i = new Intent();
		i.setClass(fromActivity, MsgListActivity.class);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);

	}

	public static void goFeedDetailActivity(Activity fromActivity,
			NewThingsItem data, UserInfo userinfo) {
		Intent i = new Intent();
		i.setClass(fromActivity, FeedDetailActivity.class);
		// The putExtra overload for these objects only accepts Parcelable or Serializable types,
		// so both data classes are one of these.
		i.putExtra("data", data);
		i.putExtra("sender", userinfo);
		fromActivity.startActivity(i);
		fromActivity.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	/**
	 * Returns true only when ActionUtils yields an Intent and the activity is non-null; no
	 * transition is played and startActivity errors are not caught.
	 */
	public static boolean startAction(Activity fromActivity,String action){
		boolean ret=false;
		Intent i=ActionUtils.parseAction(action);
		if(i!=null&&fromActivity!=null){
			fromActivity.startActivity(i);
			ret=true;
		}
		return ret;
	}
}
