/*
 * Describes one text part of a book to download: its book id, order, URL, status, and total and
 * downloaded sizes. BookDownloadManager creates each item in PREPARE status with a downloaded size
 * of 0.
 */
package com.garrenor.yuexinba.download;

public class DownloadBookItem {

	/**
	 * These are plain int constants, not an enum. The status setter accepts any int, including
	 * values outside 0 to 3.
	 */
	public class DownloadStatus
	{
		public static final int ERROR=0;
		public static final int SUCCESS=1;
		public static final int LOADING=2;
		public static final int PREPARE=3;
	}
	private String bookId;
	private int txtOrder;
	private String txtUrl;
	private int status;
	private int total_size;
	private int downloaded_size;

	public String getBookId() {
		return bookId;
	}
	public int getTxtOrder() {
		return txtOrder;
	}
	public String getTxtUrl() {
		return txtUrl;
	}
	public int getStatus() {
		return status;
	}
	public int getTotal_size() {
		return total_size;
	}
	public int getDownloaded_size() {
		return downloaded_size;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public void setTxtOrder(int txtOrder) {
		this.txtOrder = txtOrder;
	}
	public void setTxtUrl(String txtUrl) {
		this.txtUrl = txtUrl;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setTotal_size(int total_size) {
		this.total_size = total_size;
	}
	public void setDownloaded_size(int downloaded_size) {
		this.downloaded_size = downloaded_size;
	}
}
