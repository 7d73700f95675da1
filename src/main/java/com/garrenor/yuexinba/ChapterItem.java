/*
 * Holds one chapter, filled field by field through setters after the default constructor; each
 * string field stays null and Status stays 0 until it is set. The getters return the stored values
 * unchanged.
 */
package com.garrenor.yuexinba;

public class ChapterItem {
	private String BookId;
	private String CurId;
	private String PreId;
	private String NextId;
	private String ChapterName;
	private String ContentUrl;
	/**
	 * Kept as text; nothing here parses it or checks its range.
	 */
	private String Percent;
	/**
	 * A plain int with no range check, 0 until setStatus is called.
	 */
	private int Status;

	public String getBookId() {
		return BookId;
	}

	public void setBookId(String BookId) {
		this.BookId = BookId;
	}

	public String getCurId() {
		return CurId;
	}

	public void setCurId(String CurId) {
		this.CurId = CurId;
	}

	public String getPreId() {
		return PreId;
	}

	public void setPreId(String PreId) {
		this.PreId = PreId;
	}

	public String getNextId() {
		return NextId;
	}

	public void setNextId(String NextId) {
		this.NextId = NextId;
	}

	public String getChapterName() {
		return ChapterName;
	}

	public void setChapterName(String ChapterName) {
		this.ChapterName = ChapterName;
	}

	public String getContentUrl() {
		return ContentUrl;
	}

	public void setContentUrl(String ContentUrl) {
		this.ContentUrl = ContentUrl;
	}

	public String getPercent() {
		return Percent;
	}

	public void setPercent(String Percent) {
		this.Percent = Percent;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int Status) {
		this.Status = Status;
	}
}
