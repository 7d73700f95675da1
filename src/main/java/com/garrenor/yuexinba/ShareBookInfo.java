/*
 * Holds a shared book: the sharing user in the public shareUserInfo field, and the book's id,
 * author, name, brief, coin, num, url and time, all strings set one by one through setters.
 */
package com.garrenor.yuexinba;

import com.garrenor.data.UserInfo;

public class ShareBookInfo {
	/** Who shared the book. */
	public UserInfo shareUserInfo;

	private String id;
	private String author;
	private String bookName;
	private String brief;
	private String coin;
	private String num;
	private String url;
	private String time;

	/**
	 * Every field starts null, so any getter returns null for a value the filler never set, and
	 * shareUserInfo stays null until assigned.
	 */
	public ShareBookInfo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getCoin() {
		return coin;
	}

	public void setCoin(String coin) {
		this.coin = coin;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
