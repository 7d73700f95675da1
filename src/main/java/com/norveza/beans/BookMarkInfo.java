/*
 * A serializable bookmark record with accessors only. SynMarkBagApp fills the type, ids, title,
 * image URL and both params from a Mark element. BookUpdateApp fills the ids, type and title from
 * a Book element. Fields an input lacks stay null, and numchapter stays 0.
 */
package com.norveza.beans;

import java.io.Serializable;

/**
 * One bookmark (a row of book_mark): type "1" a net book at a chapter, "4" a local file;
 * param1/param2 hold the saved position.
 */
public class BookMarkInfo implements Serializable {
	/**
	 * Kept fixed so serialized copies still load while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private String type;
	private String imgUrl;
	private String markTitle;
	private String fileName;
	private String param1;
	private String param2;
	private String bookId;
	private String chapterId;
	/**
	 * Separate from fileName; neither parser here sets it.
	 */
	private String chapterFileName;
	private int numchapter;
	/**
	 * Both parsers leave it null.
	 */
	private DisclaimerInfo disclaimerInfo;

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMarkTitle() {
		return markTitle;
	}

	public void setMarkTitle(String markTitle) {
		this.markTitle = markTitle;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getParam1() {
		return param1;
	}

	public void setParam1(String param1) {
		this.param1 = param1;
	}

	public String getParam2() {
		return param2;
	}

	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterFileName() {
		return chapterFileName;
	}

	public void setChapterFileName(String chapterFileName) {
		this.chapterFileName = chapterFileName;
	}

	public int getNumchapter() {
		return numchapter;
	}

	public void setNumchapter(int numchapter) {
		this.numchapter = numchapter;
	}

	public DisclaimerInfo getDisclaimerInfo() {
		return disclaimerInfo;
	}

	public void setDisclaimerInfo(DisclaimerInfo disclaimerInfo) {
		this.disclaimerInfo = disclaimerInfo;
	}

}
