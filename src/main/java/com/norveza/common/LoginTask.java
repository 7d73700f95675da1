/*
 * Signs a user in on a background task and stores the result on the device. It has two modes: when
 * otherType is 2 it sends a third-party id, otherwise a mobile number and password. onPreExecute
 * shows a progress dialog, doInBackground posts the request and keeps the first returned
 * LoginInfo, and onPostExecute either saves the profile or shows an error. The MyTask hooks must
 * run in that order, because onPostExecute reads both the dialog and the stored result.
 */
package com.norveza.common;

import android.app.ProgressDialog;
import android.content.Context;

import cn.zalratec.main.R;

import com.norveza.app.LoginApp;
import com.norveza.base.ActivityBase;
import com.norveza.beans.LoginInfo;
import com.norveza.beans.UserInfo;
import com.norveza.database.BookMarkHelper;
import com.norveza.refactoring.http.MyTask;
import com.sq.sdk.version.ConfigVersion;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class LoginTask extends MyTask {

	public static final int LOGIN_NO = 0;

	public static final int LOGIN_OK = 1;

	/**
	 * First element of the server response. It stays null if the request threw or returned an
	 * empty or null list, and onPostExecute then shows the generic account error.
	 */
	private LoginInfo info;

	private List<LoginInfo> list;

	private ProgressDialog pdialog;

	private ActivityBase context;

	private String account;

	private String psw;

	private int type;

	/**
	 * 2 selects third-party login; any other value uses the mobile and password form.
	 */
	private int otherType;// 2.第三方登录

	public LoginTask(Context context, String account, String psw, int type,
			int otherType) {
		this.context = (ActivityBase) context;
		this.account = account;
		this.psw = psw;
		this.type = type;
		this.otherType = otherType;
	}

	@Override
	protected void doInBackground() {
		try {
			List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();

			// The same millisecond value goes into the hashed key and into the timestamp
			// parameter, so both carry one matching time.
			long time = System.currentTimeMillis();
			String now = time + "";
			String key = "YOUR_API_SECRET" + time;
			String md5_key = Util.MD5(key.toString());

			// The third-party form sends the hash as "key"; the mobile form sends it as "md5_key"
			// along with the password and device IMEI.
			if (otherType == 2) {
				param.add(new BasicNameValuePair("tpid", account));
				param.add(new BasicNameValuePair("tptype", type + ""));
				param.add(new BasicNameValuePair("key", md5_key));
				param.add(new BasicNameValuePair("imei", Util.getIMEI(context)));
			} else {
				param.add(new BasicNameValuePair("sn", ConfigVersion.SN));
				param.add(new BasicNameValuePair("mobile", account));
				param.add(new BasicNameValuePair("pwd", psw));
				param.add(new BasicNameValuePair("forwhere", "sf"));
				param.add(new BasicNameValuePair("imei", Util.getIMEI(context)));
				param.add(new BasicNameValuePair("type", type + ""));
				param.add(new BasicNameValuePair("md5_key", md5_key));
			}
			param.add(new BasicNameValuePair("timestamp", now));
			LoginApp app = new LoginApp();
			if (otherType == 2) {

				list = app.getInfos(context, Urls.getOtherLoginUrl(type + ""),
						app.getHandler(), param);
			} else {

				list = app.getInfos(context, Urls.getLoginUrl(type + ""),
						app.getHandler(), param);
			}
			if (list != null && list.size() > 0) {
				info = list.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute() {
		if (info != null) {
			// Only status "100" counts as success; a null or different status shows the server
			// message and closes the dialog.
			if (info.getStatus() != null && info.getStatus().equals("100")) {
				// Warns when the server reports a last-used IMEI that differs from this device,
				// unless it is "-1". The profile is saved in either case.
				if (info.getLastimei() != null
						&& !info.getLastimei().equals(Util.getIMEI(context))
						&& !info.getLastimei().equals("-1")) {
					context.showMsg(
							context.getString(R.string.account_last_imei_error),
							true);
				} else {

					context.showMsg(info.getMessage());

				}
				// The password stored is the one typed in, not one from the response.
				UserInfo.getInstance(context).setPwd(psw, context);
				UserInfo.getInstance(context).setCancellation(context);
				UserInfo.getInstance(context).setUid(info.getUid(), context);
				UserInfo.getInstance(context).setNickname(
						info.getNickname(), context);
				UserInfo.getInstance(context).setSession(info.getSession(),
						context);
				UserInfo.getInstance(context).setMobile(info.getMobile(),
						context);
				UserInfo.getInstance(context).setEmail(info.getEmail(), context);
				/** 第三方登录相关 */
				UserInfo.getInstance(context).setNickname_qq(
						info.getNickname_qq(), context);
				UserInfo.getInstance(context).setTposid_qq(info.getTposid_qq(),
						context);
				UserInfo.getInstance(context).setNickname_sina(
						info.getNickname_sina(), context);
				UserInfo.getInstance(context).setTposid_sina(
						info.getTposid_sina(), context);
				UserInfo.getInstance(context).setNickname_renren(
						info.getNickname_renren(), context);
				UserInfo.getInstance(context).setTposid_renren(
						info.getTposid_renren(), context);
				Config.isBindResumeRefresh = true;
				// Moves bookmarks saved under the mobile or email onto the new uid, before the
				// follow-up bookmark task runs.
				BookMarkHelper.updateBookMarkFromAccountToUid(
						context,
						info.getMobile(),
						info.getEmail(),
						info.getUid());
				// The progress dialog is passed on here, so this branch leaves it open; only the
				// failure branches dismiss it directly.
				new AsyncBookMarkAfterLoginTask(context, pdialog).execute();

			} else {
				context.showMsg(info.getMessage());
				pdialog.dismiss();
			}
		} else {
			context.showMsg(context.getString(R.string.account_error));
			pdialog.dismiss();
		}
	}

	@Override
	protected void onPreExecute() {
		// Created here because onPostExecute calls dismiss on it without a null check.
		pdialog = new ProgressDialog(context);
		pdialog.setMessage(context.getString(R.string.dialog_login));
		pdialog.show();
	}
}
