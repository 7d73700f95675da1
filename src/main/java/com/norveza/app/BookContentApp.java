package com.norveza.app;

import android.content.Context;

import com.norveza.beans.BookContentInfo;

/** The source of the text the reader shows: the current chapter or file, and the one before it. */
public abstract class BookContentApp {
	protected BookContentInfo bookInfos;
	protected BookContentInfo prevInfo;

	public BookContentInfo getBookInfos() {
		return bookInfos;
	}

	/** The part before the current one; throws when there is none. */
	public BookContentInfo getPrevInfo(Context context) throws Exception {
		if (prevInfo == null) {
			throw new IllegalStateException("no previous part");
		}
		return prevInfo;
	}
}
