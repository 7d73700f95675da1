/*
 * Plain data holder for one offline download entry: download id, title, status, current page and
 * chapter count of a book, plus a list of chapter items.
 */
package com.garrenor.yuexinba;

import java.util.ArrayList;

public class OffCacheItem {
	 private String id; //下载id
	 private String title; //下载内容名称
	 private int statue; //下载状态
	 private int pageid;  //当前下载id
	 private int chapterNum=0;
	 private String bookid;
	 /**
	  * Defaults to "" rather than null, unlike title and bookid.
	  */
	 private String bookName="";
	 /**
	  * Created empty by the constructor and has no setter, so callers fill the very list that
	  * getList returns.
	  */
	 private ArrayList<ChapterItem> list=null; 
	 public OffCacheItem(){
		 list = new ArrayList<ChapterItem>();
	 }
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public int getStatue() {
		return statue;
	}
	public int getPageid() {
		return pageid;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setStatue(int statue) {
		this.statue = statue;
	}
	public void setPageid(int pageid) {
		this.pageid = pageid;
	}
	public int getChapterNum() {
		return chapterNum;
	}
	public void setChapterNum(int chapterNum) {
		this.chapterNum = chapterNum;
	}
	public String getBookid() {
		return bookid;
	}
	public void setBookid(String bookid) {
		this.bookid = bookid;
	}
	public ArrayList<ChapterItem> getList() {
		return list;
	}
	public String getBookName() {
		return bookName;
	}
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
	 
}
