package com.norveza.view;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

/** The reader's menu, with the comment box. */
public class BookContentMenuView extends LinearLayout {
	private EditText commentEdit;

	public BookContentMenuView(Context context) {
		super(context);
		commentEdit = new EditText(context);
		addView(commentEdit);
	}

	/** A comment was posted: the box is emptied (may be called off the UI thread). */
	public void sendCommentOK() {
		post(new Runnable() {
			@Override
			public void run() {
				commentEdit.setText("");
			}
		});
	}
}
