/*
 * Turns each Book element of a reply into a BookMarkInfo holding its book id, chapter id, type and
 * mark title. Any other element is skipped.
 */
package com.norveza.app;

import com.norveza.beans.BookMarkInfo;

import org.xml.sax.Attributes;

/** Book states: &lt;Book bookId chapterId type markTitle/&gt; elements. */
public class BookUpdateApp extends AppBase<BookMarkInfo> {

	@Override
	protected BookMarkInfo item(String name, Attributes a) {
		if (!"Book".equals(name)) {
			return null;
		}
		BookMarkInfo info = new BookMarkInfo();
		info.setBookId(a.getValue("bookId"));
		info.setChapterId(a.getValue("chapterId"));
		info.setType(a.getValue("type"));
		info.setMarkTitle(a.getValue("markTitle"));
		return info;
	}
}
