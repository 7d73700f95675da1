/*
 * Holds the four values a share needs, a title, a summary, an image URL and a jump URL, set once
 * in the constructor; with no setters they are only read afterwards.
 */
package com.garrenor.share;

public class ShareInfo {
	private String title;
	private String summary;
	private String imgUrl;
	private String jumpUrl;

	public ShareInfo(String title, String summary, String imgUrl, String jumpUrl) {
		this.title = title;
		this.summary = summary;
		this.imgUrl = imgUrl;
		this.jumpUrl = jumpUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getJumpUrl() {
		return jumpUrl;
	}
}
