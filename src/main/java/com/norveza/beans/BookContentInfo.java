/*
 * A serializable value object for one chapter or file, with fields and accessors and no logic.
 * BookContentNetHandler fills the net fields from a Chapter element. The reading screen receives
 * the same type as its "params" intent extra.
 */
package com.norveza.beans;

import java.io.Serializable;

/**
 * One chapter of a book being read, and the open parameters passed to the reader: ids, names,
 * type ("net", "txt", "umd", "epub", "bag"), the saved position (percent1, percent2) and, for a
 * local file, its name and total length.
 */
public class BookContentInfo implements Serializable {
	/**
	 * Kept fixed because instances travel serialized, as in the "params" extra. Changing it would
	 * make serialized copies made earlier fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String bookid;
	private String chapterid;
	private String bookname;
	private String type;
	private String imageUrl;
	private String chaptercontent;
	private String chaptername;
	/**
	 * The ids of the neighbouring chapters as the server sent them, null when the Chapter element
	 * lacked the attribute.
	 */
	private String prechapterid;
	private String nextchapterid;
	/**
	 * Where the chapter's text can be fetched (the contenturl attribute), kept apart from
	 * chapterSrcUrl, the source address (srcurl).
	 */
	private String chapterContentUrl;
	private String author;
	private String chapterSrcUrl;
	/**
	 * Stored as strings, as given; nothing here parses them or checks their range.
	 */
	private String percent1;
	private String percent2;
	private String fileName;
	private String mark_title;
	/**
	 * 0 until it is set.
	 */
	private int numchapter;
	/**
	 * Set only when the chapter reply carries disclaimer="1", and null otherwise, so readers must
	 * check for null.
	 */
	private DisclaimerInfo disclaimerInfo;
	/**
	 * A string separate from percent1 and percent2; nothing in this class links them.
	 */
	private String precent;
	/**
	 * A local file's total length, 0 until it is set.
	 */
	private long totalNumber;

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getChapterid() {
		return chapterid;
	}

	public void setChapterid(String chapterid) {
		this.chapterid = chapterid;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getChaptercontent() {
		return chaptercontent;
	}

	public void setChaptercontent(String chaptercontent) {
		this.chaptercontent = chaptercontent;
	}

	public String getChaptername() {
		return chaptername;
	}

	public void setChaptername(String chaptername) {
		this.chaptername = chaptername;
	}

	public String getPrechapterid() {
		return prechapterid;
	}

	public void setPrechapterid(String prechapterid) {
		this.prechapterid = prechapterid;
	}

	public String getNextchapterid() {
		return nextchapterid;
	}

	public void setNextchapterid(String nextchapterid) {
		this.nextchapterid = nextchapterid;
	}

	public String getChapterContentUrl() {
		return chapterContentUrl;
	}

	public void setChapterContentUrl(String chapterContentUrl) {
		this.chapterContentUrl = chapterContentUrl;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getChapterSrcUrl() {
		return chapterSrcUrl;
	}

	public void setChapterSrcUrl(String chapterSrcUrl) {
		this.chapterSrcUrl = chapterSrcUrl;
	}

	public String getPercent1() {
		return percent1;
	}

	public void setPercent1(String percent1) {
		this.percent1 = percent1;
	}

	public String getPercent2() {
		return percent2;
	}

	public void setPercent2(String percent2) {
		this.percent2 = percent2;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMark_title() {
		return mark_title;
	}

	public void setMark_title(String mark_title) {
		this.mark_title = mark_title;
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

	public String getPrecent() {
		return precent;
	}

	public void setPrecent(String precent) {
		this.precent = precent;
	}

	public long getTotalNumber() {
		return totalNumber;
	}

	public void setTotalNumber(long totalNumber) {
		this.totalNumber = totalNumber;
	}

}
