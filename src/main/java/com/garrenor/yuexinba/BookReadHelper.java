/*
 * Fetches chapter text for a book and caches it as a file named read<chapterId>.data in a per-book
 * folder under FileUtils.getTxtDir(). getChapterContent first asks chapterContentExist for a
 * cached file. If there is none it downloads the text, unescapes it for books and URLs that
 * AppUtils does not mark as unencrypted, and writes it. Empty, URL-shaped or very short content is
 * reported to the server with submitEmptyBook. Both submit methods post their form fields on
 * ThreadPoolUtils, so callers never wait for the report.
 */
package com.garrenor.yuexinba;

import android.text.TextUtils;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class BookReadHelper {
	/**
	 * Passes the key content_no_secret and the fallback "contentSecret=no" to AppConfig.getConfig.
	 */
	public static final String NO_SECRET = AppConfig.getConfig("content_no_secret", "contentSecret=no");
	
	/**
	 * Builds the same folder and file name as getChapterContent, then returns the full path if
	 * that file exists and null if it does not.
	 */
	public static String chapterContentExist(String bookid, String chapterId) {
		String filePath = null;
		final String path = FileUtils.getTxtDir() + bookid + "/";
		final String name = "read" + chapterId + ".data";
		String url = path + name;
		if (FileUtils.isFileExist(url)) {
			filePath = url;
		}
		return filePath;
	}
	
	/**
	 * 
	 * @param contentUrl 内容下载地址
	 */
	public static boolean getChapterContent(String contentUrl, String bookid, String chapterId, boolean tip, String[] extra) {
		// An empty content URL or chapter id fails at once with false, without touching the cache
		// or the network.
		if (TextUtils.isEmpty(contentUrl) || TextUtils.isEmpty(chapterId)) {
			return false;
		}
		
		boolean result = false;
		
		final String path = FileUtils.getTxtDir() + bookid + "/";
		final String name = "read" + chapterId + ".data";
		
		// Any cached file counts as success, and no request is made.
		final String fileName = chapterContentExist(bookid, chapterId);
		if (TextUtils.isEmpty(fileName)) {
			String originalData = HttpRequest.getResultForHttpGet(
					contentUrl, 5, tip);
			String response = originalData;
			// HttpRequest reports a failed request with the literal string "failed"; that case
			// only records a message in extra[0].
			if (!response.equals("failed")) {
				if (!AppUtils.isUnEncryBookId(bookid) && !AppUtils.isUnEncryUrl(contentUrl)) {
					response = AppUtils.UnscapeXml(response);
				}
				
				// Checked again because the unescape step above may replace the response.
				if (response != null) {
					FileUtils file = new FileUtils();
					// Written only when neither empty nor a URL; such content is reported below.
					if (!TextUtils.isEmpty(response.trim()) && !AppUtils.isHttpUrl(response.trim())
							&& file.write2SDTextFromString(path, name, response, extra) != null) {
						result = true;
					}
					
					// The trimmed text decides what is reported, while the untrimmed response is
					// what gets written.
					final String data = response.trim();
					// Empty or URL-shaped text is never written and returns false. A URL is
					// reported on its own, while empty text is reported together with the raw and
					// unescaped responses.
					if (TextUtils.isEmpty(data) || AppUtils.isHttpUrl(data)) {
						if (extra != null && extra.length > 0) {
							extra[0] = "response data is empty or is url";
						}
						
						String msg = data;
						if (!AppUtils.isHttpUrl(data)) {
							msg = "original data:" + originalData + "  data:" + response;
						}
						
						submitEmptyBook(msg, bookid, chapterId);
					} else {
						// Text under 90 characters is still written and returns true if written,
						// but it is also reported: for example, a 40-character chapter is cached
						// and sent to empty_book.php.
						if (data.length() < 90) {
							String msg = "data:" + data;
							submitEmptyBook(msg, bookid, chapterId);
						}
					}
				}
			} else {
				if (extra != null && extra.length > 0) {
					extra[0] = "net request error";
				}
			}
		} else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Posts the account, message, error code and app version to submit_error.php on a pool thread;
	 * any exception only has its stack trace printed.
	 */
	public static void submitError(final String message, final int errCode) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("account", AppUtils.getAccount());
					map.put("message", message);
					map.put("errCode", String.valueOf(errCode));
					map.put("appver", String.valueOf(Config.getAppver()));
					final String url = Config.REQUEST_URL + "db2/submit_error.php";
					HttpRequest.sendPOSTRequestStr(url, map, 1, false);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Sends the book id, chapter id and message to empty_book.php in the background, ignoring
	 * every error.
	 */
	public static void submitEmptyBook(final String message, final String bookid, final String chapterId) {
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("bookid", bookid);
					map.put("chapterId", chapterId);
					map.put("message", message);
					final String url = Config.REQUEST_URL + "db2/empty_book.php";
					HttpRequest.sendPOSTRequestStr(url, map, 1, false);
				} catch (Throwable e) {
				}
			}
		});
	}
	
	/**
	 * Always formats with one decimal place and at least one integer digit: 12.345f gives "12.3"
	 * and 0.5f gives "0.5".
	 */
	public static String formatFloat(float f) {
		DecimalFormat df = new DecimalFormat("#0.0");
		String strPercent = df.format(f);
		return strPercent;
	}
}
