package com.norveza.controller;

import android.os.Bundle;

import com.norveza.base.ActivityBase;
import com.norveza.beans.BbsInfo;

/** The comments of a book list. */
public class BookListComment extends ActivityBase {
	private BookComment comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		comment = new BookComment(this);
		setContentView(comment);
	}

	/** Adds the comment just posted (may be called off the UI thread). */
	public void refreshBbs(BbsInfo info) {
		comment.refreshBbs(info);
	}
}
