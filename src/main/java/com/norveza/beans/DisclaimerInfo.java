package com.norveza.beans;

import java.io.Serializable;

/** The source notice shown with a net chapter: cover, book, author and the chapter's source URL. */
public class DisclaimerInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String imgUrl;
	private String bookName;
	private String author;
	private String chapterSourceUrl;

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setChapterSourceUrl(String chapterSourceUrl) {
		this.chapterSourceUrl = chapterSourceUrl;
	}

}
