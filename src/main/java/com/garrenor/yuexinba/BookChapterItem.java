package com.garrenor.yuexinba;

/**
 * One chapter found in a local book: its title line and the byte offset where it starts.
 */
public class BookChapterItem
{
	private String content = null;
	private int pos = 0;

	public BookChapterItem(String content, int pos)
	{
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
