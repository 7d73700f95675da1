package com.norveza.beans;

/**
 * One laid-out row of a page: the offsets of its first and last character in the chapter text,
 * its text and the x/y position of each character. A negative first index marks a bold row.
 */
public class BookContentLineInfo {
	private int firstIndex;
	private int endIndex;
	private String contentStr;
	private float[] xys;
	private boolean foot;

	public BookContentLineInfo(int firstIndex, int endIndex, String contentStr) {
		this.firstIndex = firstIndex;
		this.endIndex = endIndex;
		this.contentStr = contentStr;
	}

	public int getFirstIndex() {
		return firstIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public String getContentStr() {
		return contentStr;
	}

	public void setContentStr(String contentStr) {
		this.contentStr = contentStr;
	}

	public float[] getXys() {
		return xys;
	}

	public void setXys(float[] xys) {
		this.xys = xys;
	}

	/** A foot row (a note under the text) is drawn in gray. */
	public boolean isFoot() {
		return foot;
	}
}
