/*
 * Holds a recommended book's id, cover URL, name and description text, fixed at construction; with
 * only getters, a changed book needs a new instance.
 */
package com.garrenor.yuexinba;

public class RecommendBookInfo {
	private String id;
	private String cover_url;
	private String bookname;
	private String bookinfo;

	public RecommendBookInfo(String id, String cover_url, String bookname, String bookinfo) {
		this.id = id;
		this.cover_url = cover_url;
		this.bookname = bookname;
		this.bookinfo = bookinfo;
	}

	public String getId() {
		return id;
	}

	public String getCover_url() {
		return cover_url;
	}

	public String getBookname() {
		return bookname;
	}

	public String getBookinfo() {
		return bookinfo;
	}
}
