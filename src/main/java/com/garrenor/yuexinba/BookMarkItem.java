/*
 * Holds one bookmark record: numeric id, external and txt_order, mark_pos, the book id, the
 * context text and the add time as strings. It has a single constructor that takes every value and
 * plain getters and setters, with no checks or conversion.
 */
package com.garrenor.yuexinba;

public class BookMarkItem
{
	/**
	 * These -1 and null initial values never survive construction, because the only constructor
	 * assigns every field.
	 */
	private int id = -1;
	private int external = -1;
	private String bookid = null;
	private int txt_order = -1;
	private int mark_pos = -1;
	private String context = null;
	private String add_time = null;

	
	/**
	 * 构造函数
	 * */
	public BookMarkItem(int id, int external, String bookid, int txt_order, int mark_pos, String context, String add_time)
	{
		this.id = id;
		this.external = external;
		this.bookid = bookid;
		this.txt_order = txt_order;
		this.mark_pos = mark_pos;
		this.context = context;
		this.add_time = add_time;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public int getExternal() {
		return external;
	}


	public void setExternal(int external) {
		this.external = external;
	}


	public String getBookid() {
		return bookid;
	}


	public void setBookid(String bookid) {
		this.bookid = bookid;
	}


	public int getTxt_order() {
		return txt_order;
	}


	public void setTxt_order(int txt_order) {
		this.txt_order = txt_order;
	}


	public int getMark_pos() {
		return mark_pos;
	}


	public void setMark_pos(int mark_pos) {
		this.mark_pos = mark_pos;
	}


	public String getAdd_time() {
		return add_time;
	}


	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}


	public String getContext() {
		return context;
	}


	public void setContext(String context) {
		this.context = context;
	}
	
}
