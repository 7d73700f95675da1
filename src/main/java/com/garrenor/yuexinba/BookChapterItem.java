package com.garrenor.yuexinba;

/**
 * A chapter found in a local book: its title line and its start as a byte offset.
 */
public class BookChapterItem {
	private String content;
	private int pos;

	public BookChapterItem(String content, int pos) {
		this.content = content;
		this.pos = pos;
	}

	public String getContent() {
		return content;
	}

	public int getPos() {
		return pos;
	}
}
