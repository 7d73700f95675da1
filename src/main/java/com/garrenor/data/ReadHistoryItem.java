/*
 * Holds an id of its own, a separate bookId, a name, an author, a cover URL and a date kept as
 * text, each behind a plain getter and setter; no value is checked or parsed.
 */
package com.garrenor.data;

public class ReadHistoryItem {
	/**
	 * Distinct from bookId; neither is ever filled from the other here.
	 */
	private String id;
	private String bookId;
	private String name;
	private String author;
	private String coverUrl;
	private String date;


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
