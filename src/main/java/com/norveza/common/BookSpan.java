/*
 * A clickable text span that carries a book name and, when tapped, opens SearchInto to search for
 * that name as a book. The activity that starts the search is found from the clicked view's
 * context, and a page-view count is recorded for three of the host screen types. The span can be
 * written to and rebuilt from a Parcel, which stores only the name.
 */
package com.norveza.common;

import android.content.Intent;
import android.os.Parcel;
import android.text.style.ClickableSpan;
import android.view.View;

import com.norveza.base.ActivityBase;
import com.norveza.controller.Book;
import com.norveza.controller.BookContent;
import com.norveza.controller.BookListComment;
import com.norveza.controller.Main;
import com.norveza.controller.SearchInto;

public class BookSpan extends ClickableSpan {
	private final String bookName;
	/**
	 * Returned from getSpanTypeId to identify this span kind.
	 */
	public static final int BOOK_SPAN = -999;

	public BookSpan(String bookName) {
		this.bookName = bookName;
	}

	/**
	 * Reads the single string that writeToParcel writes, so the two must stay in step.
	 */
	public BookSpan(Parcel parcel) {
		bookName = parcel.readString();
	}

	public String getBookName() {
		return bookName;
	}

	@Override
	public void onClick(View widget) {
		// With a null view the click is ignored, because there is no context to start the activity
		// from.
		if (widget != null) {
			Intent intent = new Intent(widget.getContext(), SearchInto.class);

			intent.putExtra("keyword", bookName);
			intent.putExtra("type", "s_book");

			// The instanceof checks run in order, and only the first match is used. Each branch
			// records a different page-view value, and the BookListComment branch records none.
			if (widget.getContext() instanceof Book) {
				ActivityBase.startActivity(intent, (Book) widget.getContext());
				PVCount.setPV(widget.getContext().getApplicationContext(), 209);

			} else if (widget.getContext() instanceof Main) {
				((Main) widget.getContext()).startActivity(intent,
						(Main) widget.getContext());
				PVCount.setPV(widget.getContext().getApplicationContext(), 20);
			} else if (widget.getContext() instanceof BookContent) {
				((BookContent) widget.getContext()).startActivity(intent,
						(BookContent) widget.getContext());
				PVCount.setPV(widget.getContext().getApplicationContext(), 266);

			} else if (widget.getContext() instanceof BookListComment) {
				ActivityBase.startActivity(intent,
						(BookListComment) widget.getContext());

			} else {
				// In the fallback branch the context must be an ActivityBase, or the cast throws
				// ClassCastException.
				ActivityBase.startActivity(intent,
						((ActivityBase) widget.getContext()));

			}
		}

	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bookName);
	}

	public int getSpanTypeId() {

		return BOOK_SPAN;
	}

}
