/*
 * Pairs one TitleGroup with the list of RecommendBookInfo items under it; the setters store the
 * given references as they are, so the list is not copied.
 */
package com.garrenor.yuexinba;

import java.util.ArrayList;

public class ExpandGroup {
	private TitleGroup titleGroup;
	private ArrayList<RecommendBookInfo> bookList;

	public TitleGroup getTitleGroup() {
		return titleGroup;
	}

	public ArrayList<RecommendBookInfo> getBookList() {
		return bookList;
	}

	public void setTitleGroup(TitleGroup titleGroup) {
		this.titleGroup = titleGroup;
	}

	public void setBookList(ArrayList<RecommendBookInfo> bookList) {
		this.bookList = bookList;
	}

}
