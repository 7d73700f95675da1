package com.garrenor.ad;

/**
 * Texts of the ad screens.
 */
public class StringUtils {

	/**
	 * The download button's label for a native ad's status: 3 means the ad was clicked and its
	 * download started (the callers grant coins on it), 8 is an ad without a download (Adwo's
	 * native ad in BookDetail), 5 (no status reported) and any other value offer the download.
	 */
	public static String convertStatus(int status) {
		switch (status) {
		case 3:
			return "下载中";
		case 8:
			return "查看";
		default:
			return "免费下载";
		}
	}
}
