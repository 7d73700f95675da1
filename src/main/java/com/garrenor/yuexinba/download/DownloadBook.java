/*
 * Holds one book queued for download: its id and the text items that BookDownloadManager appends
 * in cursor order. totalSize is not computed from the items; it is only set through its setter.
 */
package com.garrenor.yuexinba.download;

import java.util.ArrayList;

public class DownloadBook {

	private String bookId;
	private ArrayList<DownloadBookItem> items;
	private int totalSize;
	public int getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	public String getBookId() {
		return bookId;
	}
	public ArrayList<DownloadBookItem> getItems() {
		return items;
	}
	public DownloadBook(String bookId)
	{
		this.bookId=bookId;
		this.items=new ArrayList<DownloadBookItem>();
	}
	public void addItems(DownloadBookItem item)
	{
		this.items.add(item);
	}
}
