package com.norveza.beans;

import java.util.ArrayList;
import java.util.List;

/** The table of contents of a net book: one BookContentInfo per chapter, without its text. */
public class BookContentCatalogData {
	private List<BookContentInfo> infos = new ArrayList<BookContentInfo>();

	/** The catalog entry of the chapter, or null when this book has no such chapter here. */
	public BookContentInfo getInfoById(String bookId, String chapterId) {
		for (BookContentInfo info : infos) {
			if (info != null && chapterId != null && chapterId.equals(info.getChapterid())
					&& (bookId == null || bookId.equals(info.getBookid()))) {
				return info;
			}
		}
		return null;
	}
}
