/*
 * Holds one comment's formatted text, user name and time. Only the text can be read back, for
 * display.
 */
package com.norveza.beans;

/** One comment as shown in a comment list. */
public class BbsInfo {
	private android.text.Spanned htmlContent;
	private String userName;
	private String userTime;

	public android.text.Spanned getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(android.text.Spanned htmlContent) {
		this.htmlContent = htmlContent;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserTime(String userTime) {
		this.userTime = userTime;
	}

}
