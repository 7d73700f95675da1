package com.norveza.beans;

/** A keyword pair; the login history keeps an account in keywordId and its password in keyword. */
public class KeyWordInfo {
	private String keywordId;
	private String keyword;

	public String getKeywordId() {
		return keywordId;
	}

	public void setKeywordId(String keywordId) {
		this.keywordId = keywordId;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

}
