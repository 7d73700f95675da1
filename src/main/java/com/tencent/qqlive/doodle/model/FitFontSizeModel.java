/*
 * Holds a count and a font size as two plain mutable fields with getters and setters, with no
 * other logic.
 */
package com.tencent.qqlive.doodle.model;

public class FitFontSizeModel {
	
	private int countNum;
	
	private float fontSize;
	
	public int getCountNum() {
		return countNum;
	}
	public void setCountNum(int countNum) {
		this.countNum = countNum;
	}
	public float getFontSize() {
		return fontSize;
	}
	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}
	
	

}
