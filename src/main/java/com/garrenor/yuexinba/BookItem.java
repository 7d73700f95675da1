/*
 * Holds one book's details as strings, set once in the constructor and read through getters;
 * nothing here parses or checks them.
 */
package com.garrenor.yuexinba;

public class BookItem {
	private String id;
	private String cover_url;
	private String name;
	private String author;
	/**
	 * Kept as text; any meaning of its value is left to the code that reads it.
	 */
	private String finish;
	private String brief;
	private String last_chapter;

	public BookItem(String id, String cover_url, String name, String author, String finish, String brief, String last_chapter) {
		this.id = id;
		this.cover_url = cover_url;
		this.name = name;
		this.author = author;
		this.finish = finish;
		this.brief = brief;
		this.last_chapter = last_chapter;
	}

	public String getId() {
		return id;
	}

	public String getCover_url() {
		return cover_url;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getFinish() {
		return finish;
	}

	public String getBrief() {
		return brief;
	}

	public String getLast_chapter() {
		return last_chapter;
	}
}
