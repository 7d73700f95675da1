/*
 * Holds three int fields with plain getters and setters: txt_order and txt_file start at 1 and
 * cur_pos at 0, with no range checks.
 */
package com.garrenor.yuexinba;

class OnlineBookItem{
	private int txt_order=1;
	private int txt_file =1;
	private int cur_pos =0;
	
	public int getTxt_order() {
		return txt_order;
	}
	
	public int getTxt_file() {
		return txt_file;
	}
	
	public int getCur_pos() {
		return cur_pos;
	}
	
	public void setTxt_order(int txt_order) {
		this.txt_order = txt_order;
	}
	
	public void setTxt_file(int txt_file) {
		this.txt_file = txt_file;
	}
	
	public void setCur_pos(int cur_pos) {
		this.cur_pos = cur_pos;
	}
		

}
