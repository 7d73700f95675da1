/*
 * Plain holder of a picture URL, a motto text, the motto's colour kept as a string and an int
 * position, each behind a getter and setter that check nothing; unset strings stay null.
 */
package com.garrenor.data;

public class FlashScreenItem {
	private String imgUrl;
	private String motto;
	private String mottoColor;
	private int mottoPos;


	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}

	public String getMottoColor() {
		return mottoColor;
	}

	public void setMottoColor(String mottoColor) {
		this.mottoColor = mottoColor;
	}

	public int getMottoPos() {
		return mottoPos;
	}

	public void setMottoPos(int mottoPos) {
		this.mottoPos = mottoPos;
	}
}
