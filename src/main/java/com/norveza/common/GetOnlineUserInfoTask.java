/*
 * Fetches this device's account from the server in the background and stores it in the shared
 * UserInfo, falling back to a guest identity when nothing usable comes back. The list field
 * carries the server's rows from doInBackground to onPostExecute, which reports to the listener
 * whether a real account was found.
 */
package com.norveza.common;

import android.content.Context;

import com.norveza.app.MainLoadingApp;
import com.norveza.beans.UserInfo;
import com.norveza.refactoring.http.MyTask;
import com.sq.sdk.version.ConfigVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetOnlineUserInfoTask extends MyTask {

	private Context context = null;
	private OnGetOnlineUserInfoListener listener = null;
	private List<Map<String, String>> list = null;

	public GetOnlineUserInfoTask(Context context,
			OnGetOnlineUserInfoListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public interface OnGetOnlineUserInfoListener {
		public void OnFinish(boolean isLogin);
	}

	@Override
	protected void doInBackground() {
		final String KEY = "YOUR_APP_KEY";
		List<NameValuePair> parames = new ArrayList<NameValuePair>();
		long timestamp = System.currentTimeMillis();
		String timestampStr = timestamp + "";
		StringBuilder key = new StringBuilder();
		// The signature is the MD5 of the key constant followed by the millisecond timestamp, and
		// that same timestamp is sent as its own parameter.
		key.append(KEY).append(timestamp);
		String keyStr = Util.MD5(key.toString().toString());
		parames.add(new BasicNameValuePair("key", keyStr));
		parames.add(new BasicNameValuePair("timestamp", timestampStr));
		parames.add(new BasicNameValuePair("imei", ConfigVersion.IMEI));
		MainLoadingApp mla = new MainLoadingApp();
		// Any failure leaves list null, which sends onPostExecute into the guest branch.
		try {
			list = mla.getInfos(context, Urls.getMainLoadingUrl(),
					mla.getHandler(), parames);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPostExecute() {
		UserInfo userInfo = UserInfo.getInstance(context);
		if (list != null && list.size() > 0 && list.get(0) != null) {
			HashMap<String, String> map = (HashMap<String, String>) list.get(0);
			userInfo.setUid(map.get("userid"), context);
			userInfo.setSession(map.get("session"), context);
			userInfo.setNickname(map.get("nickname"), context);
			String gender = map.get("gender");
			// Only the exact value "女" maps to gender code "2"; a missing or any other value
			// becomes "1".
			if ((gender != null) && gender.equals("女")) {
				userInfo.setGender("2", context);
			} else {
				userInfo.setGender("1", context);
			}
			if (listener != null) {
				listener.OnFinish(true);
			}
		} else {
			// In the guest fallback, session and gender keep whatever values they already had.
			userInfo.setUid("8000000", context);
			userInfo.setNickname("游客", context);
			if (listener != null) {
				listener.OnFinish(false);
			}
		}
	}

	@Override
	protected void onPreExecute() {
	}
}
