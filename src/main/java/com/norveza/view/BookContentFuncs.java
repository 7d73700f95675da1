package com.norveza.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.norveza.controller.BookComment;

/** The reader's function panel; its comment page takes newly posted comments. */
public class BookContentFuncs extends FrameLayout {
	private BookComment comment;

	public BookContentFuncs(Context context) {
		super(context);
		comment = new BookComment(context);
		addView(comment);
	}

	public BookComment getFragment() {
		return comment;
	}
}
