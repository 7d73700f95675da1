/*
 * Plain holder for a section header: an icon resource id, a title, a tip text, a type id and a
 * flag read through isShowMore.
 */
package com.garrenor.yuexinba;

public class TitleGroup {

	private int iconId ;
	private String title = "";
	private String moreTip = "";
	/**
	 * Values meant for typeId, but nothing in this class checks that typeId is one of them.
	 */
	public final static int TYPE_EDITOR = 1;
	public final static int TYPE_BAYOU = 2 ;
	public final static int TYPE_GUESS_LIKE = 3;
	private int typeId ; 
	/**
	 * Defaults to true. The constructor does not set it, so only setShowMore can turn it off.
	 */
	private boolean showMore = true ;
	
	
	
	public boolean isShowMore() {
		return showMore;
	}
	public void setShowMore(boolean showMore) {
		this.showMore = showMore;
	}
	public int getTypeId() {
		return typeId;
	}
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
	public TitleGroup(int icon , String title , String moreTip , int typeId){
		this.iconId = icon ;
		this.title = title ;
		this.moreTip = moreTip ;
		this.typeId = typeId;
		
	}
	public int getIconId() {
		return iconId;
	}
	public String getTitle() {
		return title;
	}
	public String getMoreTip() {
		return moreTip;
	}
	public void setIconId(int icon) {
		this.iconId = icon;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setMoreTip(String moreTip) {
		this.moreTip = moreTip;
	}
	
}
