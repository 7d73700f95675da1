/*
 * A plain holder for one login reply, filled attribute by attribute by LoginApp. Every field is a
 * raw string, null when the reply omitted it, and nothing here parses or checks the values. This
 * class stores nothing itself.
 */
package com.norveza.beans;

/** One login reply: status, account fields and the bound third-party names. */
public class LoginInfo {
	/**
	 * Kept as sent; this class gives no meaning to any value.
	 */
	private String status;
	/**
	 * Copied as sent in the lastimei attribute; nothing here compares it with this device's id.
	 */
	private String lastimei;
	private String message;
	private String uid;
	private String nickname;
	/**
	 * The session token from the reply. UserInfo keeps its own stored session, which this class
	 * does not update.
	 */
	private String session;
	private String mobile;
	private String email;
	/**
	 * The three third-party nickname and tposid pairs are independent fields, and each one may be
	 * null on its own.
	 */
	private String nickname_qq;
	private String nickname_sina;
	private String nickname_renren;
	private String tposid_qq;
	private String tposid_sina;
	private String tposid_renren;

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setLastimei(String lastimei) {
		this.lastimei = lastimei;
	}

	public String getLastimei() {
		return lastimei;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname() {
		return nickname;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getSession() {
		return session;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMobile() {
		return mobile;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setNickname_qq(String nickname_qq) {
		this.nickname_qq = nickname_qq;
	}

	public String getNickname_qq() {
		return nickname_qq;
	}

	public void setNickname_sina(String nickname_sina) {
		this.nickname_sina = nickname_sina;
	}

	public String getNickname_sina() {
		return nickname_sina;
	}

	public void setNickname_renren(String nickname_renren) {
		this.nickname_renren = nickname_renren;
	}

	public String getNickname_renren() {
		return nickname_renren;
	}

	public void setTposid_qq(String tposid_qq) {
		this.tposid_qq = tposid_qq;
	}

	public String getTposid_qq() {
		return tposid_qq;
	}

	public void setTposid_sina(String tposid_sina) {
		this.tposid_sina = tposid_sina;
	}

	public String getTposid_sina() {
		return tposid_sina;
	}

	public void setTposid_renren(String tposid_renren) {
		this.tposid_renren = tposid_renren;
	}

	public String getTposid_renren() {
		return tposid_renren;
	}

}
