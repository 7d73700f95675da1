/*
 * Holds one book request. All eight values come through the constructor and each has only a
 * getter, so an item does not change once it is built.
 */
package com.garrenor.yuexinba;

/**
 * A book request: who asked (account, avatar, avatar_url, nickname), the book's name and
 * author, when (time) and a brief.
 */
public class FindBookItem {
	private String account;
	private String avatar;
	private String avatar_url;
	private String nickname;
	private String book_name;
	private String book_author;
	private String time;
	private String brief;

	/**
	 * The arguments are positional strings in this order, with avatar and avatar_url before
	 * nickname, unlike CommentListItem. Swapping two of them compiles and goes unnoticed, and none
	 * is checked for null.
	 */
	public FindBookItem(String account, String avatar, String avatar_url, String nickname, String book_name, String book_author, String time, String brief) {
		this.account = account;
		this.avatar = avatar;
		this.avatar_url = avatar_url;
		this.nickname = nickname;
		this.book_name = book_name;
		this.book_author = book_author;
		this.time = time;
		this.brief = brief;
	}

	public String getAccount() {
		return account;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public String getNickname() {
		return nickname;
	}

	public String getBook_name() {
		return book_name;
	}

	public String getBook_author() {
		return book_author;
	}

	public String getTime() {
		return time;
	}

	public String getBrief() {
		return brief;
	}
}
