/*
 * Holds four values that the constructor sets once and getters read; nothing is checked, so nulls
 * pass through.
 */
package com.garrenor.yuexinba;

/**
 * A chat partner. avatar "1" means avatar_url holds an index into Config.avatar_icon.
 */
public class MesItem {
	private String account;
	private String nickname;
	private String avatar;
	private String avatar_url;

	public MesItem(String account, String nickname, String avatar, String avatar_url) {
		this.account = account;
		this.nickname = nickname;
		this.avatar = avatar;
		this.avatar_url = avatar_url;
	}

	public String getAccount() {
		return account;
	}

	public String getNickname() {
		return nickname;
	}

	/**
	 * Kept as the string received, so it is compared as text, for example with "1".
	 */
	public String getAvatar() {
		return avatar;
	}

	public String getAvatar_url() {
		return avatar_url;
	}
}
