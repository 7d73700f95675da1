/*
 * Parses a book bag's cover XML from the stream passed to the constructor, using AppBase's element
 * handler. That handler keeps one BookIndexInfo for each Book element.
 */
package com.norveza.app;

import android.content.Context;

import com.norveza.base.HandlerBase;
import com.norveza.beans.BookIndexInfo;
import com.norveza.common.XMLHelper;

import org.xml.sax.Attributes;

import java.io.InputStream;
import java.util.List;

/** Reads a book bag's bookcover.xml: &lt;Book bookname=""/&gt;. */
public class BookIndexLocalApp extends AppBase<BookIndexInfo> {
	private InputStream is;

	public BookIndexLocalApp(InputStream is) {
		this.is = is;
	}

	@Override
	protected BookIndexInfo item(String name, Attributes a) {
		if (!"Book".equals(name)) {
			return null;
		}
		BookIndexInfo info = new BookIndexInfo();
		info.setBookname(a.getValue("bookname"));
		return info;
	}

	public List<BookIndexInfo> getInfos(Context context) {
		// getHandler returns the same handler on every call, and its list is reset at each new
		// document, so the result holds only this parse's books.
		HandlerBase<BookIndexInfo> handler = getHandler();
		XMLHelper.doISParse(handler, is);
		return handler.getParsedData();
	}
}
