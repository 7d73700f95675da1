/*
 * Holds one category: its id and name plus three title strings and three book-name strings, all
 * set once in the constructor and read through getters, with no setters.
 */
package com.garrenor.yuexinba;

public class AllCategoryItem {
	private String categoryId;
	private String categoryName;
	private String title1;
	private String title2;
	private String title3;
	private String bookname1;
	private String bookname2;
	private String bookname3;

	/**
	 * All eight arguments are strings, so the compiler cannot catch a swapped order; titles come
	 * before book names.
	 */
	public AllCategoryItem(String categoryId, String categoryName, String title1, String title2, String title3, String bookname1, String bookname2, String bookname3) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.title1 = title1;
		this.title2 = title2;
		this.title3 = title3;
		this.bookname1 = bookname1;
		this.bookname2 = bookname2;
		this.bookname3 = bookname3;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getTitle1() {
		return title1;
	}

	public String getTitle2() {
		return title2;
	}

	public String getTitle3() {
		return title3;
	}

	public String getBookname1() {
		return bookname1;
	}

	public String getBookname2() {
		return bookname2;
	}

	public String getBookname3() {
		return bookname3;
	}
}
