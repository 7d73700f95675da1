package com.norveza.beans;

/** The index entry of a book bag: its book name. */
public class BookIndexInfo {
	private String bookname;

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public String getBookname() {
		return bookname;
	}

}
