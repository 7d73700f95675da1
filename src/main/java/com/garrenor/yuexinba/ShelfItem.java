/*
 * Holds one shelf entry: identifiers, title, author, cover URL, reading position and several
 * status values, all mutable through plain setters with no validation. ShelfHistoryAdapter reads
 * the external value to choose between a placeholder and a downloaded cover, treating 1 and 5 as
 * placeholder entries.
 */
package com.garrenor.yuexinba;

public class ShelfItem {
	private int id;
	private int external;
	private String bookid;
	private String name;
	private String author;
	private String coverUrl;
	private int curPos;
	private int txtnum;
	private int updateFlag;
	private int downloaded;
	private boolean more;
	/**
	 * Starts at 0 and is not set by the constructor; only setDownlading changes it.
	 */
	private float downlading=0;
	public int getExternal() {
		return external;
	}

	public void setExternal(int v_external) {
		external = v_external;
	}

	/**
	 * Sets every field except downlading, with arguments in the same order as the field
	 * declarations.
	 */
	public ShelfItem(int v_id,int v_external, String v_bookid, String v_name, 
			String v_author,String v_coverUrl, int v_curPos, int v_txtnum, int v_updateflag,
			int v_downloaded,boolean v_more) {
		id=v_id;
		external = v_external;
		bookid = v_bookid;
		name = v_name;
		author=v_author;
		coverUrl = v_coverUrl;
		curPos = v_curPos;
		txtnum = v_txtnum;
		updateFlag = v_updateflag;
		downloaded=v_downloaded;
		more=v_more;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String v_bookid) {
		bookid = v_bookid;
	}

	public String getName() {
		return name;
	}

	public void setName(String v_name) {
		name = v_name;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String v_coverUrl) {
		coverUrl = v_coverUrl;
	}

	public int getCurPos() {
		return curPos;
	}

	public void setCurPos(int v_curPos) {
		curPos = v_curPos;
	}

	public int getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(int v_updateFlag) {
		updateFlag = v_updateFlag;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String v_author) {
		author = v_author;
	}

	public int getId() {
		return id;
	}

	public void setId(int v_id) {
		id = v_id;
	}

	public int getTxtnum() {
		return txtnum;
	}

	public void setTxtnum(int v_txtnum) {
		txtnum = v_txtnum;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(int v_downloaded) {
		downloaded = v_downloaded;
	}

	public float getDownlading() {
		return downlading;
	}

	public void setDownlading(float v_downlading) {
		downlading = v_downlading;
	}

	public boolean isMore() {
		return more;
	}

	public void setMore(boolean v_more) {
		more = v_more;
	}

	

}
