/*
 * Builds one BookContentInfo of type "net" for each Chapter element. startElement fills the fields
 * from the attributes, characters collects the text while a chapter is open, and endElement stores
 * that text as the chapter content and adds the info to the list. Any attribute the element lacks
 * leaves its field null.
 */
package com.norveza.app;

import android.content.Context;

import com.norveza.base.HandlerBase;
import com.norveza.beans.BookContentInfo;
import com.norveza.beans.DisclaimerInfo;

import org.xml.sax.Attributes;

/**
 * Chapters from the book server: each &lt;Chapter&gt; element carries the chapter's fields as
 * attributes and its text as content. A "disclaimer" attribute of 1 asks for the source notice.
 */
public class BookContentNetHandler extends HandlerBase<BookContentInfo> {
	private BookContentInfo cur;
	private StringBuilder text = new StringBuilder();

	public BookContentNetHandler(Context context) {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes a) {
		// The name is qName when the parser reports one, otherwise localName, so the match holds
		// whether or not the parser is namespace-aware.
		if (!"Chapter".equals(qName.length() > 0 ? qName : localName)) {
			return;
		}
		cur = new BookContentInfo();
		cur.setType("net");
		cur.setBookid(a.getValue("bookid"));
		cur.setChapterid(a.getValue("chapterid"));
		cur.setChaptername(a.getValue("chaptername"));
		cur.setPrechapterid(a.getValue("prechapterid"));
		cur.setNextchapterid(a.getValue("nextchapterid"));
		cur.setBookname(a.getValue("bookname"));
		cur.setAuthor(a.getValue("author"));
		cur.setImageUrl(a.getValue("imageurl"));
		cur.setChapterContentUrl(a.getValue("contenturl"));
		cur.setChapterSrcUrl(a.getValue("srcurl"));
		if ("1".equals(a.getValue("disclaimer"))) {
			cur.setDisclaimerInfo(new DisclaimerInfo());
		}
		// All chapters share one buffer, so it is emptied here. Without this, the second chapter's
		// content would begin with the first chapter's text.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (cur != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (cur != null && "Chapter".equals(qName.length() > 0 ? qName : localName)) {
			cur.setChaptercontent(text.toString());
			list.add(cur);
			cur = null;
		}
	}
}
