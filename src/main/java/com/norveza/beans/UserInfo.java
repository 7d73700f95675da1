/*
 * Keeps the signed-in user in one lazily created instance backed by the "userinfo" preferences.
 * getInstance loads uid, session, nickname and vip once, and later calls return the cached object
 * until clear drops it. The setters for the three cached fields update both memory and
 * preferences. The other setters only write preferences, so those values cannot be read back
 * through this class.
 */
package com.norveza.beans;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user, kept in the preferences "userinfo". One instance, loaded on first use;
 * every setter writes through.
 */
public class UserInfo {
	private static final String PREFS = "userinfo";
	private static UserInfo instance;

	private String uid;
	private String session;
	private String nickname;
	private String vip;

	/**
	 * Synchronized so that two threads cannot both build the instance; the context is used only on
	 * the first call. Missing keys load as empty strings, and vip loads as "0".
	 */
	public static synchronized UserInfo getInstance(Context context) {
		if (instance == null) {
			instance = new UserInfo();
			SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			instance.uid = sp.getString("uid", "");
			instance.session = sp.getString("session", "");
			instance.nickname = sp.getString("nickname", "");
			instance.vip = sp.getString("vip", "0");
		}
		return instance;
	}

	/** Drops the loaded instance; the next getInstance reads the preferences again. */
	public static synchronized void clear() {
		// The preferences stay; only the cached copy goes.
		instance = null;
	}

	/**
	 * commit writes synchronously on the calling thread, and its result is ignored.
	 */
	private void put(Context context, String key, String value) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public String getUid() {
		return uid;
	}

	public String getSession() {
		return session;
	}

	public String getNickname() {
		return nickname;
	}

	/**
	 * True unless vip is exactly "1"; for example "0", "" or "2" all count as not VIP.
	 */
	public boolean isNotVIP() {
		return !"1".equals(vip);
	}

	public void setUid(String uid, Context context) {
		this.uid = uid;
		put(context, "uid", uid);
	}

	public void setSession(String session, Context context) {
		this.session = session;
		put(context, "session", session);
	}

	public void setNickname(String nickname, Context context) {
		this.nickname = nickname;
		put(context, "nickname", nickname);
	}

	public void setGender(String gender, Context context) {
		put(context, "gender", gender);
	}

	public void setPwd(String pwd, Context context) {
		put(context, "pwd", pwd);
	}

	public void setMobile(String mobile, Context context) {
		put(context, "mobile", mobile);
	}

	public void setEmail(String email, Context context) {
		put(context, "email", email);
	}

	public void setNickname_qq(String name, Context context) {
		put(context, "nickname_qq", name);
	}

	public void setNickname_sina(String name, Context context) {
		put(context, "nickname_sina", name);
	}

	public void setNickname_renren(String name, Context context) {
		put(context, "nickname_renren", name);
	}

	public void setTposid_qq(String id, Context context) {
		put(context, "tposid_qq", id);
	}

	public void setTposid_sina(String id, Context context) {
		put(context, "tposid_sina", id);
	}

	public void setTposid_renren(String id, Context context) {
		put(context, "tposid_renren", id);
	}

	/** Marks the account as signed in again (a cancelled account is cleared). */
	public void setCancellation(Context context) {
		put(context, "cancellation", "0");
	}
}
