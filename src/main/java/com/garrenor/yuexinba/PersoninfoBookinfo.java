/*
 * Holds one book of a person's list: id, cover URL and name, fixed by the constructor since the
 * class has no setters.
 */
package com.garrenor.yuexinba;

public class PersoninfoBookinfo {
	private String bookid;
	private String cover_url;
	private String bookname;

	public PersoninfoBookinfo(String bookid, String cover_url, String bookname) {
		this.bookid = bookid;
		this.cover_url = cover_url;
		this.bookname = bookname;
	}

	public String getBookid() {
		return bookid;
	}

	public String getCover_url() {
		return cover_url;
	}

	public String getBookname() {
		return bookname;
	}
}
