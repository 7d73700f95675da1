/*
 * Posts the given parameters to the bookmark sync URL and maps each Mark element of the reply to a
 * BookMarkInfo of type "1". It then hands the list, with the user id, to
 * BookMarkHelper.saveBookMarks. The context given at construction serves both the request and the
 * save.
 */
package com.norveza.app;

import android.content.Context;

import com.norveza.beans.BookMarkInfo;
import com.norveza.common.Urls;
import com.norveza.database.BookMarkHelper;

import org.apache.http.NameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.List;

/** Downloads the user's bookmarks (&lt;Mark .../&gt; elements) and stores them in book_mark. */
public class SynMarkBagApp extends AppBase<BookMarkInfo> {
	private Context context;

	public SynMarkBagApp(Context context) {
		this.context = context;
	}

	@Override
	protected BookMarkInfo item(String name, Attributes a) {
		if (!"Mark".equals(name)) {
			return null;
		}
		BookMarkInfo info = new BookMarkInfo();
		info.setType("1");
		info.setBookId(a.getValue("bookId"));
		info.setChapterId(a.getValue("chapterId"));
		// The reply's bookName attribute becomes the mark title.
		info.setMarkTitle(a.getValue("bookName"));
		info.setImgUrl(a.getValue("imgUrl"));
		info.setParam1(a.getValue("param1"));
		info.setParam2(a.getValue("param2"));
		return info;
	}

	/**
	 * A failed fetch or parse throws before saveBookMarks runs, so nothing is saved in that case.
	 */
	public void synBookMark(List<NameValuePair> params, String uid) throws IOException, SAXException {
		List<BookMarkInfo> marks = getInfos(context, Urls.getSynBookMark(), getHandler(), params);
		BookMarkHelper.saveBookMarks(context, marks, uid);
	}
}
