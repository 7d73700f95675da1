package com.norveza.controller;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norveza.beans.BbsInfo;

/** A book's comment list; a new comment is put at the top. */
public class BookComment extends LinearLayout {

	public BookComment(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/** Adds the comment just posted (may be called off the UI thread). */
	public void refreshBbs(final BbsInfo info) {
		post(new Runnable() {
			@Override
			public void run() {
				TextView tv = new TextView(getContext());
				tv.setText(info.getHtmlContent());
				addView(tv, 0);
			}
		});
	}
}
